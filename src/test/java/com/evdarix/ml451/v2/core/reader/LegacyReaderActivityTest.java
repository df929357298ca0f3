/*
 * Checks under Robolectric that LegacyReaderActivity shows a spinner and no widget container until
 * the session's reader.url is set. It then expects the spinner replaced by the reader widget,
 * still one container after the URL changes again, and no reader entry in the session once the
 * activity is destroyed. The find helper counts views of a type in the content tree.
 */
package com.evdarix.ml451.v2.core.reader;

import static com.evdarix.ml451.v2.core.constants.InstructionType.SET_SESSION_VALUE;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evdarix.ml451.core.widget.base.LayoutHarness;
import com.evdarix.ml451.core.widget.base.WidgetContainerView;
import com.evdarix.ml451.v2.BridgeTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LegacyReaderActivityTest extends BridgeTestSupport {

    @Test
    public void showsTheReaderWidgetOnceItsURLIsSet() throws Exception {
        // The dashboard's root layout, whose engine environment the reader widget is built in.
        new LayoutHarness(root).show("{'root': {'__is_widget': 1, 'type': 'label', 'source': 'dashboard'}}");
        // The widget's definition goes into the session under legacy_widget.reader before the
        // activity is set up, while the intent names only the target reader.
        send(BridgeTestSupport.i(SET_SESSION_VALUE, 0, "legacy_widget.reader",
                Map.of("__is_widget", 1, "type", "label", "source", "Reader")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegacyReaderActivity.class)
                .putExtra(LegacyReaderActivity.EXTRA_READER_ASSET_TARGET, "reader");
        ActivityController<LegacyReaderActivity> controller = Robolectric.buildActivity(LegacyReaderActivity.class, intent).setup();
        View content = controller.get().findViewById(android.R.id.content);
        assertEquals(1, find(content, ProgressBar.class).size());
        assertTrue(find(content, WidgetContainerView.class).isEmpty());

        send(BridgeTestSupport.i(SET_SESSION_VALUE, 0, "reader.url", "file:///issue.pdf"));
        await(() -> !find(content, WidgetContainerView.class).isEmpty());
        // A second URL must not add another container; idle(300) leaves time for any late addition
        // to appear before the count below.
        send(BridgeTestSupport.i(SET_SESSION_VALUE, 0, "reader.url", "file:///issue-2.pdf"));
        idle(300);

        assertTrue(find(content, ProgressBar.class).isEmpty());
        assertEquals("added once", 1, find(content, WidgetContainerView.class).size());
        // The session check that follows needs the full pause, stop and destroy sequence to have
        // run first.
        controller.pause().stop().destroy();
        assertNull(bridge.getSession().get("reader"));
    }

    /**
     * Depth-first collection: the view itself is tested first, then each child subtree in index
     * order, so an ancestor always comes before its descendants in the list.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                found.addAll(find(((ViewGroup) view).getChildAt(n), type));
            }
        }
        return found;
    }
}
