/*
 * Checks the session functions set, setall, unset, get, trigger and internal against a Session
 * reached through env.context, using a new session name for each test. Writes go through the
 * functions, while reads go either through them or straight to the Session, so both paths must
 * agree on dotted key paths. Notifications and widget actions are delivered on the main looper, so
 * the tests idle it before asserting.
 */
package com.evdarix.ml451.core.widget.engine.functions.session;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;
import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionDynamicFunctionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FunctionCalls f = new FunctionCalls();
    private Session session;

    @Before
    public void setUp() {
        // Initialized before any session is created or used.
        TaskManager.init();
        // nanoTime gives each test a session name of its own.
        session = Session.byName("functions-test-" + System.nanoTime());
        // The functions read and write whatever env.context holds, here the session itself.
        f.env.context = session;
    }

    @Test
    public void setSetallUnsetAndGetWorkOnKeyPaths() {
        // set returns the value it stored. The dotted path nests it, so reading "issue" gives the
        // map {page: 2}.
        assertEquals(d("2"), f.call("set", "issue.page", d("2")));
        assertEquals(d("2"), session.get("issue.page"));
        assertEquals(map("page", d("2")), f.call("get", "issue"));

        // setall takes a map whose keys are paths and stores each value as set would.
        f.call("setall", map("issue.title", "Mars", "reader.open", d("1")));
        assertEquals("Mars", f.call("get", "issue.title"));
        assertEquals(d("1"), session.get("reader.open"));

        // unset takes several keys. Removing "reader" drops its whole subtree, while the sibling
        // "issue.title" remains.
        f.call("unset", "issue.page", "reader");
        assertNull(session.get("issue.page"));
        assertNull(session.get("reader"));
        assertEquals("Mars", session.get("issue.title"));

        // A missing key sets nothing and reads nothing.
        assertNull(f.call("set"));
        assertNull(f.call("get"));
    }

    @Test
    public void getThroughAContextIsRedoneWhenTheKeyChanges() {
        final AtomicBoolean invalidated = new AtomicBoolean();
        // The callback only records that the context was invalidated.
        SessionContext context = new SessionContext(session, null, (owner, c) -> invalidated.set(true));
        context.setOwner(this);
        f.env.context = context;

        // Reading through the context registers "catalog.loaded" as a key that the context depends
        // on.
        assertNull(f.call("get", "catalog.loaded"));
        // Writes go straight to the session, so only the earlier read is tracked.
        f.env.context = session;
        f.call("set", "other", d("1"));
        shadowOf(Looper.getMainLooper()).idle();
        // A change to an unrelated key must not invalidate the context.
        assertFalse(invalidated.get());

        // Replacing the parent "catalog" changes the watched path, so the context is invalidated.
        f.call("set", "catalog", map("loaded", d("1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(invalidated.get());
    }

    @Test
    public void triggerBroadcastsToTheObserversOfTheEvent() {
        final List<Object> notes = new ArrayList<>();
        // Observers receive the event under its name with the "WidgetKitEvent_" prefix.
        NotificationCenter.defaultCenter().addObserver("WidgetKitEvent_opened", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object object) {
                notes.add(object);
            }
        });

        f.call("trigger", "opened", map("page", d("4")));
        // No observer listens for "closed", and a trigger without a name reaches no observer here,
        // so only one note arrives.
        f.call("trigger", "closed");
        f.call("trigger");

        assertEquals(1, notes.size());
        // The payload holds the calling widget, null here, and the info map.
        assertEquals(map("widget", null, "info", map("page", d("4"))), notes.get(0));
    }

    @Test
    public void internalRunsTheActionOfTheWidgetWithThatId() throws Exception {
        File dir = folder.newFolder("bin");
        // A one-widget layout whose "refresh" action stores the variable page under "refreshed" in
        // the session.
        Files.write(new File(dir, "root.data").toPath(), ("{\"title\": {\"__is_widget\": 1, \"type\": \"label\", \"id\": \"internal-test\","
                + " \"source\": \"Mars\", \"on\": {\"refresh\": [\"_set\", \"refreshed\", \"<@page>\"]}}}").getBytes(StandardCharsets.UTF_8));
        WidgetLayoutDataSource dataSource = new WidgetLayoutDataSource("file://" + dir.getAbsolutePath(), "title", "root", "data", session);
        InstructionsEngineEnvironment env = dataSource.getEnv();
        // An activity is attached to the data source's environment before the widget is built in
        // it.
        env.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Calls go through the same environment that the widget is built in.
        FunctionCalls calls = new FunctionCalls(env);
        // Parses ":title" into the widget description and builds the widget in that environment.
        WidgetRunnableInstruction.instantiate(new InstructionParser().getRunnableInstruction(":title")
                .getComputedObject(env, Collections.<String, Object>emptyMap()), env);

        // The widget loads its params, and so its actions, in the background.
        long end = System.currentTimeMillis() + 5000;
        // The call is repeated until the action has run or 5 seconds have passed. The map passed
        // to internal supplies page = 3.
        while (session.get("refreshed") == null && System.currentTimeMillis() < end) {
            calls.call("internal", "internal-test", "refresh", map("page", d("3")));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The action's "<@page>" read the variable passed to internal.
        assertEquals(d("3"), session.get("refreshed"));

        // An unknown id or a missing action does nothing.
        assertNull(calls.call("internal", "nobody", "refresh"));
        assertNull(calls.call("internal", "internal-test"));
    }
}
