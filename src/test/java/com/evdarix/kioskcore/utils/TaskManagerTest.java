package com.evdarix.kioskcore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.evdarix.kioskcore.operation.KioskCoreContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    @Test
    public void aNamedWorkerRunsItsTasksInOrderOnItsOwnThreadUntilTheContextStops() {
        KioskCoreContext.initDefaultContext(Robolectric.buildActivity(Activity.class).setup().get());
        TaskManager worker = TaskManager.byName("worker");
        assertSame(worker, TaskManager.byName("worker"));

        List<String> done = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < 5; i++) {
            final String step = "" + i;
            worker.add(() -> {
                done.add(step + Thread.currentThread().getName());
                // A task added from the worker's own thread runs at once, inline.
                worker.add(() -> done.add("inline"), false);
            }, false);
        }
        // Waiting adds run after the queued ones and return once they are done.
        worker.add(() -> done.add("last"), true);

        assertEquals(List.of("0worker", "inline", "1worker", "inline", "2worker", "inline",
                "3worker", "inline", "4worker", "inline", "last"), done);
        assertSame(TaskManager.main(), TaskManager.current());

        KioskCoreContext.defaultContext().stop();
        assertThrows(RejectedExecutionException.class, () -> worker.add(() -> done.add("late"), false));
    }

    @Test
    public void aFailingWaitedTaskReturnsToTheCallerAndKillAllStopsEveryManager() throws Exception {
        KioskCoreContext.initDefaultContext(Robolectric.buildActivity(Activity.class).setup().get());
        TaskManager worker = TaskManager.byName("worker");
        // Called from another thread with a time limit, so a caller left blocked fails the test.
        CompletableFuture.runAsync(() -> worker.add(() -> { throw new IllegalStateException("task failed"); }, true))
                .get(10, TimeUnit.SECONDS);

        TaskManager.killAll();
        assertFalse(TaskManager.areBackgroundThreadsRunning());
        assertThrows(RejectedExecutionException.class, () -> worker.add(() -> { }, false));
    }
}
