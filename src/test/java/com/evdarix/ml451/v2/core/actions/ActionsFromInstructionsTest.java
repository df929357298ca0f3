/*
 * Each test creates an action, sets its parameters with SET_RAW_PARAM, registers a callback number
 * and starts it in one batch, then plays the user's or the system's part and checks the
 * RUN_CALLBACK the bridge sent back. Dialogs come from Robolectric's latest dialog, started
 * intents from the application's queue of started activities, and network answers from a local
 * HTTP server. Answers that arrive after send's short idle are waited for with await or a longer
 * idle.
 */
package com.evdarix.ml451.v2.core.actions;

import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.evdarix.ml451.v2.BridgeTestSupport;
import com.evdarix.ml451.v2.core.constants.ActionType;
import com.evdarix.ml451.v2.core.constants.ObjectType;
import com.evdarix.ml451.v2.core.constants.WidgetType;
import com.evdarix.ml451.v2.core.containers.WidgetActivity;
import com.evdarix.ml451.v2.core.containers.WidgetModalView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Each action kind configured, started and answered through the bridge's native function.
 */
public class ActionsFromInstructionsTest extends BridgeTestSupport {

    @Test
    public void alertAnswersSuccessWhenClosed() {
        send(action(50, ActionType.ALERT), i(SET_RAW_PARAM, 50, "title", "Note"), i(SET_RAW_PARAM, 50, "message", "Saved"),
                i(ADD_ON_SUCCESS_CALLBACK, 50, 1), i(START_OBJECT, 50));
        // The dialog is already showing after send's 50 ms idle.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the success callback that closing the dialog posts reach received.
        idle(300);

        // Exactly one answer: closing the dialog must not answer twice.
        assertEquals(1, callbacks(50, 1).size());
    }

    @Test
    public void promptAnswersTheTypedText() {
        send(action(51, ActionType.PROMPT), i(SET_RAW_PARAM, 51, "title", "Name?"),
                i(ADD_ON_RESULT_CALLBACK, 51, 2), i(START_OBJECT, 51));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // The prompt's text field is reached by walking the dialog's view tree, since the dialog
        // holds no direct handle to it.
        findEditText(dialog.getWindow().getDecorView()).setText("Ada");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);

        // The result callback's first argument is a map; the typed text is under "text".
        assertEquals("Ada", lastCallbackMap(51, 2).get("text"));
    }

    @Test
    public void httpAnswersTheBodyAndTheErrorCode() throws Exception {
        // Port 0 lets the system pick a free port on loopback; a backlog of 0 leaves the queue
        // length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/hello", exchange -> {
            // Echoes the request body behind "you sent ", so a body of "ping" answers "you sent
            // ping".
            byte[] body = ("you sent " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Two requests in one batch: 52 posts "ping" to /hello with the method given in lower
            // case; 53 sets no method and gets the 404.
            send(action(52, ActionType.HTTP), i(SET_RAW_PARAM, 52, "url", base + "/hello"), i(SET_RAW_PARAM, 52, "method", "post"),
                    i(SET_RAW_PARAM, 52, "body", "ping"), i(ADD_ON_SUCCESS_CALLBACK, 52, 3), i(START_OBJECT, 52),
                    action(53, ActionType.HTTP), i(SET_RAW_PARAM, 53, "url", base + "/missing"),
                    i(ADD_ON_ERROR_CALLBACK, 53, 4), i(START_OBJECT, 53));
            // Requests finish on their own time, so await polls until both callbacks have come
            // back.
            await(() -> !callbacks(52, 3).isEmpty() && !callbacks(53, 4).isEmpty());

            assertEquals("you sent ping", lastCallbackMap(52, 3).get("data"));
            // The error code arrives as the string "404", not as a number.
            assertEquals("404", lastCallbackMap(53, 4).get("code"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void openViewsTheURL() {
        send(action(54, ActionType.OPEN), i(SET_RAW_PARAM, 54, "url", "https://example.org/page"),
                i(ADD_ON_SUCCESS_CALLBACK, 54, 5), i(START_OBJECT, 54));

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/page", intent.getDataString());
        // Success is answered as soon as the view intent starts; no activity has to be built for
        // it.
        assertEquals(1, callbacks(54, 5).size());
    }

    @Test
    public void pushActivityShowsTheWidgetAnswersSuccessAndBackClosesIt() {
        send(widget(10, WidgetType.TEXT), i(WIDGET_SET_TEXT, 10, "pushed"),
                action(55, ActionType.PUSH_ACTIVITY), i(SET_RAW_PARAM, 55, "widget", 10),
                i(ADD_ON_SUCCESS_CALLBACK, 55, 6), i(START_OBJECT, 55));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(10, intent.getIntExtra("WIDGET_ID", -1));
        // No success yet: the answer waits for the WidgetActivity to be created.
        assertTrue(callbacks(55, 6).isEmpty());

        WidgetActivity activity = org.robolectric.Robolectric.buildActivity(WidgetActivity.class, intent).setup().get();
        idle(300);

        assertSame(activity, bridge.getCurrentActivity());
        // The pushed widget's view is the first child of the activity's content.
        assertSame(viewOf(10), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(1, callbacks(55, 6).size());

        // Back finishes the activity and the bridge no longer treats it as current.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNotSame(activity, bridge.getCurrentActivity());
    }

    @Test
    public void pushModalShowsTheWidgetOverTheActivityUntilClosed() {
        // The application object is created and started before widget 10 is shown as the base
        // activity.
        send(i(CREATE_OBJECT, 1, ObjectType.APPLICATION.ordinal()), i(START_OBJECT, 1), widget(10, WidgetType.EMPTY));
        WidgetActivity activity = show(10);
        send(widget(20, WidgetType.TEXT), i(WIDGET_SET_TEXT, 20, "modal"),
                action(56, ActionType.PUSH_MODAL), i(SET_RAW_PARAM, 56, "widget", 20),
                i(ADD_ON_SUCCESS_CALLBACK, 56, 7), i(START_OBJECT, 56));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The modal is the last child added to the content view.
        View modal = content.getChildAt(content.getChildCount() - 1);

        assertTrue(modal instanceof WidgetModalView);
        // The pushed widget's view is placed inside the modal, not straight in the content.
        assertSame(modal, viewOf(20).getParent());
        assertEquals(1, callbacks(56, 7).size());

        send(i(CLOSE_CURRENT_VIEW, 1));
        // A long idle gives the close time to finish before its result is checked.
        idle(1000);

        assertNull(modal.getParent());
        assertSame(activity, bridge.getCurrentActivity());
        // Closing removes only the modal; the activity under it stays current and running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pushOfAnUnknownWidgetAnswersAnError() {
        // No object 4242 was ever created, so the push cannot find its widget.
        send(action(57, ActionType.PUSH_ACTIVITY), i(SET_RAW_PARAM, 57, "widget", 4242),
                i(ADD_ON_ERROR_CALLBACK, 57, 8), i(START_OBJECT, 57));

        // lastCallbackMap returns null when no error came back, so a missing answer fails on the
        // next line.
        Map<String, Object> error = lastCallbackMap(57, 8);
        assertEquals("unknown", error.get("code"));
    }

    /**
     * Depth-first search in child order for the first EditText; null when the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(n));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
