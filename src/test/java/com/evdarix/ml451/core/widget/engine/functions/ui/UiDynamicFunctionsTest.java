/*
 * Checks the user-interface functions against a Robolectric activity and a fresh session. alert
 * and prompt build AlertDialogs that the test reads back through ShadowAlertDialog; fade and
 * translate report to a callback stored in the call variables; activity posts notifications; and
 * modal, popover and close manage overlays kept in the root layout view's related objects. Dialogs
 * and widget events run on the main looper, so each step idles it or waits before checking.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.list;
import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.PopoverView;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.base.LayoutHarness;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;
import com.evdarix.ml451.core.widget.utilities.ui.ModalView;
import com.evdarix.ml451.core.widget.widgets.components.label.LabelWidgetView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiDynamicFunctionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FunctionCalls f = new FunctionCalls();
    /**
     * Arguments passed to the callback function, in order of arrival.
     */
    private final List<Object> received = new ArrayList<>();
    /**
     * A DynamicFunction passed as a "callback" value. It records its arguments and returns null.
     */
    private final DynamicFunction callback = new DynamicFunction() {
        @Override
        public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
            received.addAll(arguments);
            return null;
        }
    };

    @Before
    public void setUp() {
        TaskManager.init();
        // The dialogs need a running activity, and prompt writes into the session set as the
        // context.
        f.env.activity = Robolectric.buildActivity(Activity.class).setup().get();
        f.env.context = Session.byName("functions-test-" + System.nanoTime());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertShowsItsMessageAndReportsItsButton() {
        // A plain string is taken as the message, shown under the default title "Information".
        f.call("alert", "Saved");
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Information", shadowOf(first).getTitle().toString());
        assertEquals("Saved", shadowOf(first).getMessage().toString());

        // The map form sets the title, the message and the close button label, plus a function to
        // call on close.
        f.call("alert", map("title", "Erreur", "message", "R\u00e9seau", "close", "Fermer", "callback", callback));
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erreur", shadowOf(second).getTitle().toString());
        // The close label is on the negative button. Clicking it calls the callback with that
        // label as its only argument.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(list("Fermer"), received);

        // A missing argument shows nothing.
        f.call("alert");
        idle();
        // The latest dialog is still the second one, so no new dialog was shown.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promptWritesTheTypedTextToItsTarget() {
        // The second argument is the session path that receives the answer.
        f.call("prompt", "Your name?", "user.name");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ada");
        // The confirming button is the negative one. Clicking it stores the typed text at the
        // target path.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("Ada", f.env.context.get("user.name"));

        // The authenticate type masks its password field.
        f.call("prompt", map("type", "authenticate", "title", "Sign in", "message", "Account"));
        idle();
        // The authenticate prompt shows a layout of fields, whose second child is the password
        // field.
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((EditText) fields.getChildAt(1)).getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void transformsAndActivityAreReported() {
        final List<Object> transforms = new ArrayList<>();
        // Transforms are reported through a callback that must be stored in the call variables
        // under this key.
        f.variables.put("__animation_transform_infos", new WidgetView.TransformCallback() {
            @Override
            public void run(Map<String, Object> info) {
                transforms.add(info);
            }
        });
        final List<String> notes = new ArrayList<>();
        // One observer per notification, each recording its name in the order received.
        for (final String name : new String[] { "BeginActivity", "EndActivity" }) {
            NotificationCenter.defaultCenter().addObserver(name, new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object object) {
                    notes.add(name);
                }
            });
        }

        // fade takes an alpha, and its duration defaults to 0.3.
        f.call("fade", d("0.5"));
        // translate takes x, y and a duration, reported as given.
        f.call("translate", d("10"), d("-5"), d("1"));
        // Missing arguments report nothing.
        f.call("fade");
        f.call("translate", d("10"));
        assertEquals(list(map("type", "fade", "alpha", d("0.5"), "duration", d("0.3")),
                map("type", "translate", "x", d("10"), "y", d("-5"), "duration", d("1"))), transforms);

        f.call("activity", d("1"));
        f.call("activity", d("0"));
        f.call("activity");
        // 1 begins activity and 0 ends it. A call without an argument also ends it.
        assertEquals(list("BeginActivity", "EndActivity", "EndActivity"), notes);
    }

    @Test
    public void modalPopoverAndCloseManageTheRootOverlays() throws Exception {
        LayoutHarness h = new LayoutHarness(folder.getRoot());
        // Tapping the button opens ":dialog" as a modal, and a long press opens it as a 200 by 100
        // popover. The dialog's own action runs _close.
        h.show("{'root': {'__is_widget': 1, 'type': 'stack', 'source': [':button']},"
                + " 'button': {'__is_widget': 1, 'type': 'label', 'id': 'open', 'source': 'Open', 'on': {'action': ['_modal', ':dialog'],"
                + "   'longpress': ['_popover', ':dialog', {'width': 200, 'height': 100}]}},"
                + " 'dialog': {'__is_widget': 1, 'type': 'label', 'source': 'Bonjour', 'on': {'action': ['_close']}}}");
        final WidgetLayoutView root = h.layoutView;
        WidgetView button = h.widget("open");

        h.tap(button);
        // The content's "on" events are bound once its load has shown its text.
        h.waitFor("the modal", () -> root.getRelatedObjectsMap().get("modal") != null
                && "Bonjour".equals(h.text((ModalView) root.getRelatedObjectsMap().get("modal"))));
        ModalView modal = (ModalView) root.getRelatedObjectsMap().get("modal");
        // The modal is added directly to the root view, and its content is the label widget.
        assertSame(root, modal.getParent());
        assertTrue(modal.getContent() instanceof LabelWidgetView);

        button.triggerWidgetEvent("longpress", null);
        h.waitFor("the popover", () -> root.getRelatedObjectsMap().get("popover") != null);
        // The root keeps popovers in a list, and this test opens only one.
        PopoverView popover = (PopoverView) ((List<Object>) root.getRelatedObjectsMap().get("popover")).get(0);
        assertSame(root, popover.getParent());
        // Setting the shown content again keeps it, once.
        WidgetView content = null;
        // Finds the widget view among the popover's children, which also hold other views.
        for (int i = 0; i < popover.getChildCount(); i++) {
            if (popover.getChildAt(i) instanceof WidgetView) content = (WidgetView) popover.getChildAt(i);
        }
        int children = popover.getChildCount();
        // Passing the content that is already shown must neither add it a second time nor move it.
        popover.setContentView(content);
        assertEquals(children, popover.getChildCount());
        assertSame(popover, content.getParent());

        // Without an argument, close takes the popover first, then the modal.
        modal.getContent().triggerWidgetEvent("action", null);
        h.waitFor("the popover to close", () -> root.getRelatedObjectsMap().get("popover") == null);
        assertNull(popover.getParent());
        // The modal survives the first close, because the popover was closed before it.
        assertSame(modal, root.getRelatedObjectsMap().get("modal"));
        modal.getContent().triggerWidgetEvent("action", null);
        h.waitFor("the modal to close", () -> root.getRelatedObjectsMap().get("modal") == null);
        assertNull(modal.getParent());

        // Modal needs an argument that gives a widget, popover a calling widget.
        FunctionCalls calls = new FunctionCalls(h.dataSource.getEnv());
        // No argument gives no widget, so no modal opens.
        calls.call("modal");
        // Plain text is not a widget description, so no modal opens either.
        calls.call("modal", "dialog");
        // A widget description is given, but the call comes from no widget, so no popover opens.
        calls.call("popover", new InstructionParser().getRunnableInstruction(":dialog").getComputedObject(calls.env, Collections.<String, Object>emptyMap()));
        // Lets pending work run, so that anything opened by mistake would show before the checks.
        h.settle(100);
        assertNull(root.getRelatedObjectsMap().get("modal"));
        assertNull(root.getRelatedObjectsMap().get("popover"));
    }
}
