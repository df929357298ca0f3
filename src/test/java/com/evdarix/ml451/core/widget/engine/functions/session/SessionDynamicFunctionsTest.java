package com.evdarix.ml451.core.widget.engine.functions.session;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionDynamicFunctionsTest {

    private final FunctionCalls f = new FunctionCalls();
    private Session session;

    @Before
    public void setUp() {
        TaskManager.init();
        session = Session.byName("functions-test-" + System.nanoTime());
        f.env.context = session;
    }

    @Test
    public void setSetallUnsetAndGetWorkOnKeyPaths() {
        assertEquals(d("2"), f.call("set", "issue.page", d("2")));
        assertEquals(d("2"), session.get("issue.page"));
        assertEquals(map("page", d("2")), f.call("get", "issue"));

        f.call("setall", map("issue.title", "Mars", "reader.open", d("1")));
        assertEquals("Mars", f.call("get", "issue.title"));
        assertEquals(d("1"), session.get("reader.open"));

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
        SessionContext context = new SessionContext(session, null, (owner, c) -> invalidated.set(true));
        context.setOwner(this);
        f.env.context = context;

        assertNull(f.call("get", "catalog.loaded"));
        f.env.context = session;
        f.call("set", "other", d("1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(invalidated.get());

        f.call("set", "catalog", map("loaded", d("1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(invalidated.get());
    }

    @Test
    public void triggerBroadcastsToTheObserversOfTheEvent() {
        final List<Object> notes = new ArrayList<>();
        NotificationCenter.defaultCenter().addObserver("WidgetKitEvent_opened", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object object) {
                notes.add(object);
            }
        });

        f.call("trigger", "opened", map("page", d("4")));
        f.call("trigger", "closed");
        f.call("trigger");

        assertEquals(1, notes.size());
        assertEquals(map("widget", null, "info", map("page", d("4"))), notes.get(0));
    }
}
