/*
 * Tests how a SessionBridge dispatches commands. Commands naming an "asset" go to a generator
 * registered under that name and keep one asset per target, while commands naming an "action" go
 * to the handler registered under that name. A JSONSessionAsset run with no widget reports through
 * the callback functions in its params. The base SessionAsset is checked for its choice between
 * success and error callbacks and for the disk flags it reads from its "disk" param.
 */
package com.evdarix.ml451.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.assets.JSONSessionAsset;
import com.evdarix.ml451.core.widget.base.LayoutHarness;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Commands reaching the generators and handlers registered by name.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionBridgeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Values the assets and actions write, such as "c1.loaded", are read back from this session.
     */
    private final Session session = Session.byName("bridge-test");
    /**
     * The first test also expects SessionBridge.forSession(session) to return this bridge.
     */
    private final SessionBridge bridge = new SessionBridge(session);

    /** An asset that writes "loaded" under its target on every command. */
    public static class CountingAsset extends SessionAsset {
        /**
         * Counts calls on this one instance, so the stored value shows how often the bridge reused
         * it.
         */
        int interactions = 0;

        @Override
        public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String event) {
            // The first test checks that after this call getBridge returns the bridge passed in.
            super.interact(bridge, params, widget, event);
            interactions++;
            // The key is prefixed with the command's target, so a command for target c1 writes
            // "c1.loaded".
            getSession().put(getPrefixedKey("loaded"), interactions);
        }
    }

    @Test
    public void assetCommandGoesToItsGeneratorAndKeepsOneAssetPerTarget() {
        final List<SessionAsset> created = new ArrayList<>();
        bridge.addSessionAssetGenerator((command, widgetId, current, event, widget) -> {
            // Returns the target's current asset unless mode is "fresh", so repeated commands
            // reuse one asset.
            if (current != null && !"fresh".equals(command.get("mode"))) return current;
            CountingAsset asset = new CountingAsset();
            // Only newly built assets are recorded, so created.size() counts the real creations.
            created.add(asset);
            return asset;
        }, "counter");

        SessionAsset first = bridge.runAssetCommand(Maps.asMap("asset", "counter", "target", "c1"), "show", null);
        SessionAsset again = bridge.runAssetCommand(Maps.asMap("asset", "counter", "target", "c1"), "show", null);
        assertSame(first, again);
        // Two commands for c1 reach the same asset twice, so c1.loaded is 2.
        assertEquals(2, session.get("c1.loaded"));
        assertSame(bridge, first.getBridge());

        // A different target gets its own asset: created now holds 2, and c2.loaded is 1.
        SessionAsset other = bridge.runAssetCommand(Maps.asMap("asset", "counter", "target", "c2"), "show", null);
        assertEquals(2, created.size());
        assertEquals(1, session.get("c2.loaded"));

        // The "fresh" mode makes the generator return a new asset. The bridge releases the old c1
        // asset, stores the new one under c1 and leaves c2 alone.
        SessionAsset replacing = bridge.runAssetCommand(Maps.asMap("asset", "counter", "target", "c1", "mode", "fresh"), "show", null);
        assertTrue(first.isReleased());
        assertFalse(other.isReleased());
        assertSame(replacing, bridge.getAssets().get("c1"));

        // No generator is registered as "unknown", so the bridge returns null and stores nothing
        // under c3.
        assertNull(bridge.runAssetCommand(Maps.asMap("asset", "unknown", "target", "c3"), "show", null));
        assertFalse(bridge.getAssets().containsKey("c3"));
        assertSame(bridge, SessionBridge.forSession(session));
    }

    @Test
    public void actionCommandGoesToItsHandler() {
        final List<Map<String, Object>> handled = new ArrayList<>();
        // The factory builds a new anonymous SessionAction per command. That action records its
        // params and writes done.<what>.
        bridge.addSessionActionHandler((command, event, widget) -> new SessionAction() {
            @Override
            public void handleAction(SessionBridge bridge, Map<String, Object> params, WidgetView view, String name) {
                super.handleAction(bridge, params, view, name);
                handled.add(params);
                getSession().put("done." + params.get("what"), 1);
            }
        }, "remember");

        Map<String, Object> command = Maps.asMap("action", "remember", "what", "x");
        SessionAction action = bridge.runActionCommand(command, "action", null);
        assertEquals(1, handled.size());
        // The params given to handleAction are the command map itself, the same instance and not a
        // copy.
        assertSame(command, handled.get(0));
        assertEquals(1, session.get("done.x"));
        // The command is also reachable from the action's variables under "action".
        assertSame(command, action.getVariables().get("action"));
        // No handler is registered as "unknown", so the bridge returns null.
        assertNull(bridge.runActionCommand(Maps.asMap("action", "unknown"), "action", null));
    }

    @Test
    public void assetWithoutWidgetReportsToTheFunctionsItsParamsHold() throws Exception {
        // as v2's legacy adapters run core assets: no widget, the callbacks in the params
        final List<Object> calls = new ArrayList<>();
        // Used as both the load and the error callback. It logs "load" when called with a null
        // first argument, and otherwise the "error" value of the map it gets.
        DynamicFunction report = new DynamicFunction() {
            @Override
            public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
                calls.add(arguments.get(0) == null ? "load" : ((Map<?, ?>) arguments.get(0)).get("error"));
                return null;
            }
        };
        File feed = folder.newFile("feed.json");
        Files.write(feed.toPath(), "{\"n\": 1}".getBytes(StandardCharsets.UTF_8));
        new JSONSessionAsset().interact(bridge, Maps.asMap("target", "feed", "url", "file://" + feed, "load", report), null, "json");
        // Points at a file that does not exist, so the error callback, report, should fire.
        new JSONSessionAsset().interact(bridge, Maps.asMap("target", "gone", "url", "file://" + feed + ".missing", "error", report), null, "json");

        long deadline = System.currentTimeMillis() + 5000;
        // The callbacks arrive asynchronously, so the main looper is idled until both have come or
        // 5 s pass.
        while (calls.size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, calls.size());
        assertTrue(calls.contains("load"));
        // Exactly one of the two calls was not "load", namely the error call.
        assertEquals(1, calls.size() - Collections.frequency(calls, "load"));
        // The JSON number 1 is stored as a BigDecimal under "feed.n".
        assertEquals(new BigDecimal(1), session.get("feed.n"));
    }

    @Test
    public void adapterRunsTheErrorCallbackOnlyForAnErrorResult() throws Exception {
        // callbacks run in the environment of the dashboard's root layout
        new LayoutHarness(folder.getRoot()).show("{'root': {'__is_widget': 1, 'type': 'label', 'source': 'x'}}");
        final List<Object> calls = new ArrayList<>();
        DynamicFunction success = new DynamicFunction() {
            @Override
            public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
                calls.add("success:" + ((Map<?, ?>) arguments.get(0)).get("member"));
                return null;
            }
        };
        DynamicFunction error = new DynamicFunction() {
            @Override
            public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
                calls.add("error:" + ((Map<?, ?>) arguments.get(0)).get("error"));
                return null;
            }
        };
        SessionAsset asset = new SessionAsset();
        // The "disk" map sets "exists" to "reload" and "success" to "store"; the assertions at the
        // end check the flags these turn on.
        asset.interact(bridge, Maps.asMap("asset", "account", "target", "me", "disk", Maps.asMap("exists", "reload", "success", "store")), null, "show");

        // A result without "error" goes to the success callback, which logs "success:m1".
        asset.executeSuccessOrErrorCallback(success, error, asset.getVariables(), Maps.asMap("member", "m1"));
        // An error result with a null error callback calls nothing, not even success, so calls
        // stays at one entry.
        asset.executeSuccessOrErrorCallback(success, null, asset.getVariables(), Maps.asMap("error", "refused"));
        // An error result with an error callback logs "error:refused", giving the two-entry list
        // asserted next.
        asset.executeSuccessOrErrorCallback(success, error, asset.getVariables(), Maps.asMap("error", "refused"));
        assertEquals(java.util.Arrays.asList("success:m1", "error:refused"), calls);

        assertTrue(asset.shouldLoadFromDiskIfExists());
        assertTrue(asset.shouldReloadAfterReadingFromDisk());
        assertTrue(asset.shouldStoreToDiskOnSuccess());
        // No failure behaviour was given in "disk", so load-on-failure stays off.
        assertFalse(asset.shouldLoadFromDiskOnFailure());
    }
}
