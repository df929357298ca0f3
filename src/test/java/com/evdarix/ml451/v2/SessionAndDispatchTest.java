/*
 * Drives the bridge only through the native function, by way of send, and reads back what the
 * bridge sends the script from received, using the bridge and temporary root set up fresh by
 * startBridge for each test. Session tests wait on callbacks that may arrive later, while the
 * batch tests check how far a bad or repeated instruction reaches.
 */
package com.evdarix.ml451.v2;

import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.*;

import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.constants.ObjectType;
import com.evdarix.ml451.v2.core.constants.WidgetType;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * Session binding and the dispatch rules the jobs rest on, through the bridge's native function.
 */
public class SessionAndDispatchTest extends BridgeTestSupport {

    @Test
    public void startLoadsTheConfigAndGivesThePageTheConstants() {
        // startBridge wrote config.data as {"app":{"name":"test"}}, so the dotted key reaches the
        // nested name.
        assertEquals("test", com.evdarix.ml451.v2.core.utils.Config.get("app.name"));
        // The page is the data last loaded into the WebView with a base URL; the config and the
        // constants are written into it as script text.
        String page = org.robolectric.Shadows.shadowOf(webView()).getLastLoadDataWithBaseURL().data;

        assertTrue(page.contains("\"app\":{\"name\":\"test\"}"));
        // The page's constants are the enum ordinals, so the script and the bridge agree only
        // while both use the same InstructionType order.
        assertTrue(page.contains("this.INSTRUCTION_CREATE_OBJECT=" + CREATE_OBJECT.ordinal() + ";"));
        // Custom asset types have no enum ordinal; the bridge gives each a number, looked up here
        // by name.
        assertTrue(page.contains("this.ASSET_JSON=" + bridge.getIntegerForCustomType("JSON") + ";"));
        assertTrue(page.contains("bridge.native.sendInstructions=function(){"));
    }

    @Test
    public void sessionContextCallsBackWithTheValueAndAgainWhenItChanges() {
        // The context is tied to object 1 and answers on its callback number 3, which callbacks(1,
        // 3) reads back.
        send(i(CREATE_OBJECT, 1, ObjectType.APPLICATION.ordinal()),
                i(SET_SESSION_VALUE, 0, "user.name", "Ada"),
                i(RUN_SESSION_CONTEXT, 1, "user.name", 3, -1));
        // The answer can come after send's 50 ms idle, so await polls for up to 5 s.
        await(() -> !callbacks(1, 3).isEmpty());
        assertEquals("Ada", callbacks(1, 3).get(0).get(0));
        assertEquals("Ada", bridge.getSession().get("user.name"));

        send(i(SET_SESSION_VALUE, 0, "user.name", "Grace"));
        // A change to the watched key must run the context callback again; the latest run carries
        // the new value.
        await(() -> callbacks(1, 3).size() > 1);

        List<List<Object>> runs = callbacks(1, 3);
        assertEquals("Grace", runs.get(runs.size() - 1).get(0));
    }

    @Test
    public void aBadInstructionDropsTheRestOfItsBatchOnly() {
        // The third instruction's type is one past every InstructionType ordinal by 5, so it is
        // invalid: "kept" before it stands, "dropped" after it never runs.
        send(widget(11, WidgetType.TEXT), i(WIDGET_SET_TEXT, 11, "kept"),
                Arrays.asList(InstructionType.values().length + 5, 11),
                i(WIDGET_SET_TEXT, 11, "dropped"));
        // A separate batch still runs after the first was cut; the assertion on 12 shows that an
        // instruction for the unknown id 99 does not stop the widget created after it.
        send(i(WIDGET_SET_TEXT, 99, "unknown object"), widget(12, WidgetType.TEXT));

        show(11);
        assertEquals("kept", ((android.widget.TextView) viewOf(11)).getText().toString());
        assertNotNull(bridge.get(12));
    }

    @Test
    public void destroyingAnObjectUnregistersItAndTellsTheScript() {
        send(widget(11, WidgetType.TEXT), i(DESTROY_OBJECT, 11), i(DESTROY_OBJECT, 11));

        assertNull(bridge.get(11));
        int destroys = 0;
        for (List<Object> raw : received) {
            if (((Number) raw.get(0)).intValue() == DESTROY_OBJECT.ordinal() && ((Number) raw.get(1)).intValue() == 11) {
                destroys++;
            }
        }
        // The second DESTROY_OBJECT names an id that is already gone, so the script is told only
        // once.
        assertEquals(1, destroys);
    }
}
