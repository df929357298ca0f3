package com.evdarix.ml451.core.widget.base;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.session.Session;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shows layout files the way the dashboard does: an ML451Activity holding a WidgetLayoutView fed
 * by a WidgetLayoutDataSource over a directory of .data files, on the "widgets" session.
 */
public class LayoutHarness {

    public final ActivityController<ML451Activity> controller;
    public final ML451Activity activity;
    public final File dir;
    public final Session session = Session.byName("widgets");
    public WidgetLayoutDataSource dataSource;
    public WidgetLayoutView layoutView;

    public LayoutHarness(File dir) throws Exception {
        this.dir = dir;
        // Each test starts a new dashboard: the first layout view built becomes the root.
        Field root = WidgetLayoutView.class.getDeclaredField("sRootLayoutView");
        root.setAccessible(true);
        root.set(null, null);
        controller = Robolectric.buildActivity(ML451Activity.class).setup();
        activity = controller.get();
    }

    public LayoutHarness file(String name, String json) throws IOException {
        Files.write(new File(dir, name + ".data").toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Writes root.data and shows its "root" entry full screen. */
    public LayoutHarness show(String json) throws IOException {
        file("root", json);
        dataSource = new WidgetLayoutDataSource("file://" + dir.getAbsolutePath(), "root", "root", "data", session);
        layoutView = new WidgetLayoutView(activity, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutView.setDataSource(dataSource);
        activity.setContentView(layoutView);
        return this;
    }

    /** Runs the main looper (and its clock) until condition holds, for at most 5 seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        if (!runLooperUntil(condition, 5000)) {
            fail("timed out waiting for " + what);
        }
    }

    /** Runs the main looper (and its clock) until condition holds; false after millis of real time. */
    public static boolean runLooperUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Runs the main looper for a while, letting background work settle. */
    public void settle(int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public <T extends View> List<T> findAll(Class<T> type) {
        return findAll(activity.getWindow().getDecorView(), type);
    }

    /** The views of type in root's tree, root included, in drawing order. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> result = new ArrayList<>();
        collect(root, type, result);
        return result;
    }

    public <T extends View> T find(Class<T> type) {
        List<T> all = findAll(type);
        return all.isEmpty() ? null : all.get(0);
    }

    public <T extends View> T waitForView(Class<T> type) {
        waitFor(type.getSimpleName(), () -> find(type) != null);
        return find(type);
    }

    /**
     * The widget whose "id" param is wid, once it is attached and its first load (which binds its
     * "on" events on the main thread after the id is set in the background) is done.
     */
    public WidgetView widget(String wid) {
        waitFor("widget " + wid, () -> {
            for (WidgetView widget : findAll(WidgetView.class)) {
                if (wid.equals(widget.getWid()) && !widget.isBusy()) return true;
            }
            return false;
        });
        for (WidgetView widget : findAll(WidgetView.class)) {
            if (wid.equals(widget.getWid())) return widget;
        }
        return null;
    }

    /** The text of the first TextView in view, or null while there is none. */
    public String text(View view) {
        List<android.widget.TextView> texts = findAll(view, android.widget.TextView.class);
        return texts.isEmpty() ? null : texts.get(0).getText().toString();
    }

    /** A tap: down then up at the middle of the view. */
    public static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> result) {
        if (type.isInstance(view)) {
            result.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, result);
            }
        }
    }
}
