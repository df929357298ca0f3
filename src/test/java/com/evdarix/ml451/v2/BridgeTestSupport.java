package com.evdarix.ml451.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.v2.core.constants.ActionType;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.constants.ObjectType;
import com.evdarix.ml451.v2.core.constants.WidgetType;
import com.evdarix.ml451.v2.core.containers.BridgeRootActivity;
import com.evdarix.ml451.v2.core.containers.WidgetActivity;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import net.arnx.jsonic.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Plays the JavaScript side for the v2 tests: starts the bridge from its root activity, sends
 * instruction batches through the native function the bridge exposes to the WebView, and reads
 * back the instructions the bridge sends to bridge.local.receiveInstructions.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestSupport {

    protected Bridge bridge;
    protected File root;
    protected final List<List<Object>> received = new ArrayList<>();
    private final List<ActivityController<WidgetActivity>> mShown = new ArrayList<>();
    private String mLastLoadedUrl;

    @Before
    public void startBridge() throws IOException {
        root = Files.createTempDirectory("v2root").toFile();
        write("config.data", "{\"app\":{\"name\":\"test\"}}");
        write("ml", "{\"js\":[]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BridgeRootActivity.class);
        intent.putExtra(BridgeRootActivity.EXTRA_ROOT_URL, "file://" + root.getAbsolutePath() + "/");
        Robolectric.buildActivity(BridgeRootActivity.class, intent).setup();
        bridge = Bridge.getInstance();
        // The bridge outlives each test's activities: with no widget activity left on its stack
        // it falls back to the current root activity, this test's.
        bridge.removeWidgetActivity(null);
        mLastLoadedUrl = shadowOf(webView()).getLastLoadedUrl();
        idle(50);
        received.clear();
    }

    @After
    public void closeShown() throws ReflectiveOperationException {
        for (ActivityController<WidgetActivity> controller : mShown) {
            controller.pause().stop().destroy();
        }
        // Past the bridge's 500 ms touch lock after a tap: the looper is reset between tests, and
        // a lock whose release was still queued would block the taps of later tests.
        idle(600);
        // This test's root stops being the current ML451Activity of later tests. Destroying it
        // would stop the app's task managers, as the app's exit does.
        Field current = ML451Activity.class.getDeclaredField("sCurrent");
        current.setAccessible(true);
        current.set(null, null);
    }

    protected File write(String name, String content) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    protected WebView webView() {
        return (WebView) bridge.getJavascriptBridge();
    }

    /** One raw instruction: [type ordinal, object id, params...]. */
    protected static List<Object> i(InstructionType type, int objectId, Object... params) {
        List<Object> raw = new ArrayList<>();
        raw.add(type.ordinal());
        raw.add(objectId);
        raw.addAll(Arrays.asList(params));
        return raw;
    }

    protected static List<Object> widget(int id, WidgetType type) {
        return i(InstructionType.CREATE_OBJECT, id, ObjectType.WIDGET.ordinal(), type.ordinal());
    }

    protected static List<Object> action(int id, ActionType type) {
        return i(InstructionType.CREATE_OBJECT, id, ObjectType.ACTION.ordinal(), type.ordinal());
    }

    /**
     * Calls bridge.native.sendInstructions(batch) the way the page's stub does: the arguments as a
     * JSON array, handed to the JavaScript interface the bridge registered on its WebView.
     */
    @SafeVarargs
    protected final void send(List<Object>... batch) {
        Object sendInstructions = shadowOf(webView()).getJavascriptInterface("ml_web_bridge_sendInstructions");
        try {
            Method run = sendInstructions.getClass().getMethod("run", String.class);
            run.setAccessible(true);
            run.invoke(sendInstructions, JSON.encode(Arrays.asList(Arrays.asList(batch))));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(50);
    }

    /**
     * Runs the main looper task by task for the given time, keeping each script call the bridge
     * makes on its WebView.
     */
    protected void idle(long millis) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        for (int n = 0; n < 100000; n++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > end) {
                looper.idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
                collect();
                break;
            }
            // One task at a time, so no script call is overwritten by the next before it is read.
            looper.runOneTask();
            collect();
        }
    }

    /** Waits, within a bound, for work on other threads to post its answer back. */
    protected void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            idle(20);
        }
    }

    @SuppressWarnings("unchecked")
    private void collect() {
        String url = shadowOf(webView()).getLastLoadedUrl();
        if (url != null && !url.equals(mLastLoadedUrl)) {
            mLastLoadedUrl = url;
            String prefix = "javascript:bridge.local.receiveInstructions(";
            if (url.startsWith(prefix)) {
                received.addAll((List<List<Object>>) JSON.decode(url.substring(prefix.length(), url.length() - 2)));
            }
        }
    }

    /** The arguments of each RUN_CALLBACK the bridge sent for this object and callback number. */
    protected List<List<Object>> callbacks(int objectId, int callbackNumber) {
        List<List<Object>> result = new ArrayList<>();
        for (List<Object> raw : received) {
            if (((Number) raw.get(0)).intValue() == InstructionType.RUN_CALLBACK.ordinal()
                    && ((Number) raw.get(1)).intValue() == objectId
                    && ((Number) raw.get(2)).intValue() == callbackNumber) {
                result.add((List<Object>) raw.get(3));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> lastCallbackMap(int objectId, int callbackNumber) {
        List<List<Object>> calls = callbacks(objectId, callbackNumber);
        return calls.isEmpty() ? null : (Map<String, Object>) calls.get(calls.size() - 1).get(0);
    }

    /**
     * Pushes the widget the way scripts do, with a PUSH_ACTIVITY action, and builds the
     * WidgetActivity from the intent the bridge started.
     */
    protected WidgetActivity show(int widgetId) {
        int actionId = 900 + widgetId;
        send(action(actionId, ActionType.PUSH_ACTIVITY),
                i(InstructionType.SET_RAW_PARAM, actionId, "widget", widgetId),
                i(InstructionType.START_OBJECT, actionId));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<WidgetActivity> controller = Robolectric.buildActivity(WidgetActivity.class, intent).setup();
        mShown.add(controller);
        idle(50);
        return controller.get();
    }

    protected View viewOf(int widgetId) {
        return ((Widget) bridge.get(widgetId)).getView();
    }
}
