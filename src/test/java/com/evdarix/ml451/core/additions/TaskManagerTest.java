package com.evdarix.ml451.core.additions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Named managers run their tasks on their own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    @Test
    public void aFailingWaitedTaskReturnsToTheCaller() throws Exception {
        TaskManager.init();
        TaskManager worker = TaskManager.byName("failing-worker");

        // Called from another thread with a time limit, so a caller left blocked fails the test.
        CompletableFuture.runAsync(() -> worker.add(() -> { throw new IllegalStateException("task failed"); }, true))
                .get(10, TimeUnit.SECONDS);
    }
}
