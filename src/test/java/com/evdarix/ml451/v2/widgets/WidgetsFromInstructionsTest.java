/*
 * Drives each widget type end to end under Robolectric. A test sends a batch of instructions keyed
 * by numeric widget ids, shows the root id, then checks the Android view built for each id and the
 * callback maps sent back under the callback ids that the ADD_ON_*_CALLBACK instructions
 * registered. Later sends act on widgets already shown, so a test can change layout, content or
 * animation state and then idle so that posted work and animations finish before it checks. Small
 * static helpers test ancestry, read a child's index and find a nested WebView.
 */
package com.evdarix.ml451.v2.widgets;

import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdarix.ml451.v2.BridgeTestSupport;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.constants.WidgetType;

import it.sephiroth.android.library.widget.HListView;
import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Each widget kind built and shown from instructions sent through the bridge's native function.
 */
public class WidgetsFromInstructionsTest extends BridgeTestSupport {

    /**
     * Shorthand for WIDGET_SET_CHILD_AT_INDEX with parent, slot index and child in that order, the
     * order every test below passes them.
     */
    private List<Object> child(int parent, int index, int child) {
        return i(WIDGET_SET_CHILD_AT_INDEX, parent, index, child);
    }

    @Test
    public void textWidgetShowsItsTextInItsColourAndSendsItsTapBack() {
        // Callback id 1 is the one callbacks(11, 1) later looks up; rgba(255,0,0,1) must come out
        // as opaque Color.RED.
        send(widget(11, WidgetType.TEXT), i(WIDGET_SET_TEXT, 11, "Hello"), i(WIDGET_SET_COLOR, 11, "rgba(255,0,0,1)"),
                i(ADD_ON_CLICK_CALLBACK, 11, 1));
        show(11);

        TextView view = (TextView) viewOf(11);
        assertEquals("Hello", view.getText().toString());
        assertEquals(Color.RED, view.getCurrentTextColor());

        // A down and an up at (5, 5), 50 ms apart, make the tap; the idle that follows leaves time
        // for the callback to come back before it is counted.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        idle(300);
        assertEquals(1, callbacks(11, 1).size());
    }

    @Test
    public void textTooLongForItsBoxShrinksToFitOrEndsInAnEllipsis() {
        // Six short lines cannot fit a 100 x 20 box at the default size, so widget 11 has to
        // shrink and widget 12, taller at 60 but still too small, has to cut its text.
        String text = "one\ntwo\nthree\nfour\nfive\nsix";
        send(widget(10, WidgetType.LINEAR_VERTICAL),
                widget(11, WidgetType.TEXT), i(WIDGET_SCALE_TO_FIT, 11), i(WIDGET_SET_TEXT, 11, text),
                i(WIDGET_SET_WIDTH, 11, 100), i(WIDGET_SET_HEIGHT, 11, 20),
                widget(12, WidgetType.TEXT), i(WIDGET_ELLIPSIZE, 12), i(WIDGET_SET_MULTILINE, 12, true), i(WIDGET_SET_TEXT, 12, text),
                i(WIDGET_SET_WIDTH, 12, 100), i(WIDGET_SET_HEIGHT, 12, 60),
                child(10, 0, 11), child(10, 1, 12));
        show(10);

        // Widget 11 shrinks its text to fit, so its size must end below that of widget 12, which
        // only ellipsizes.
        assertTrue(((TextView) viewOf(11)).getTextSize() < ((TextView) viewOf(12)).getTextSize());
        String shown = ((TextView) viewOf(12)).getText().toString();
        // The ellipsized text keeps more than one character, drops part of the original and ends
        // in the single ellipsis character U+2026.
        assertTrue(shown, shown.length() > 1 && shown.length() < text.length() && shown.endsWith("\u2026"));
    }

    @Test
    public void imageWidgetLoadsItsSourceFromTheRoot() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // The PNG bytes written next replace the empty file that this call puts at the same path
        // under root.
        write("img/a.png", "");
        try (FileOutputStream out = new FileOutputStream(new java.io.File(root, "img/a.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send(widget(12, WidgetType.IMAGE), i(WIDGET_SET_SOURCE, 12, "img/a.png"), i(WIDGET_SET_WIDTH, 12, 100), i(WIDGET_SET_HEIGHT, 12, 100));
        show(12);

        ImageView view = (ImageView) viewOf(12);
        assertNotNull(view.getDrawable());
        // An intrinsic width of 8 shows the drawable is the decoded 8 x 6 source, not something
        // sized to the 100 x 100 box.
        assertEquals(8, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void linearWidgetStacksItsChildrenInOrder() {
        send(widget(10, WidgetType.LINEAR_VERTICAL),
                widget(11, WidgetType.TEXT), i(WIDGET_SET_TEXT, 11, "first"),
                widget(12, WidgetType.TEXT), i(WIDGET_SET_TEXT, 12, "second"),
                child(10, 0, 11), child(10, 1, 12));
        show(10);

        View first = viewOf(11);
        View second = viewOf(12);
        assertTrue(isInside(first, viewOf(10)));
        assertTrue(isInside(second, viewOf(10)));
        // Order passes when first is above second by top, by Y or by child index; any one of the
        // three suffices.
        assertTrue(first.getTop() < second.getTop() || first.getY() < second.getY() || indexIn(first) < indexIn(second));

        // After a middle child goes, the next one stays below the first.
        send(widget(13, WidgetType.TEXT), i(WIDGET_SET_TEXT, 13, "third"), child(10, 2, 13),
                i(WIDGET_REMOVE_CHILD_AT_INDEX, 10, 1));
        idle(100);
        // first.getBottom() > 0 proves a layout has run, so the top comparison cannot pass on two
        // zeros.
        assertTrue(viewOf(13).getTop() >= first.getBottom() && first.getBottom() > 0);

        // An alignment set once the view exists leaves later children in the same stack.
        send(i(WIDGET_SET_ALIGNMENT_BOTTOM, 10), widget(14, WidgetType.TEXT), child(10, 1, 14));
        assertTrue(isInside(viewOf(14), viewOf(10)));
    }

    @Test
    public void gridAndListsServeTheirChildrenThroughAdapters() {
        // A two-column grid, a vertical list and a horizontal list each get their children as one
        // id list, and all three sit in one horizontal linear row that fills its parent.
        send(widget(20, WidgetType.GRID_VERTICAL), i(WIDGET_SET_NUMBER_OF_COLUMNS, 20, 2),
                widget(21, WidgetType.TEXT), widget(22, WidgetType.TEXT), widget(23, WidgetType.TEXT),
                i(WIDGET_SET_ALL_CHILDREN, 20, Arrays.asList(21, 22, 23)),
                widget(30, WidgetType.LIST_VERTICAL),
                widget(31, WidgetType.TEXT), widget(32, WidgetType.TEXT),
                i(WIDGET_SET_ALL_CHILDREN, 30, Arrays.asList(31, 32)),
                widget(50, WidgetType.LIST_HORIZONTAL),
                widget(51, WidgetType.TEXT), widget(52, WidgetType.TEXT),
                i(WIDGET_SET_ALL_CHILDREN, 50, Arrays.asList(51, 52)),
                widget(40, WidgetType.LINEAR_HORIZONTAL), i(WIDGET_FILL_PARENT_WIDTH, 40), i(WIDGET_FILL_PARENT_HEIGHT, 40),
                child(40, 0, 20), child(40, 1, 30), child(40, 2, 50));
        show(40);
        // Sent after show, so the check below proves a setting reaches a horizontal list that is
        // already on screen.
        send(i(WIDGET_SET_SCROLLBAR_ENABLED, 50, false));

        // Each adapter's count equals the number of ids given to WIDGET_SET_ALL_CHILDREN: 3 for
        // the grid and 2 for the list.
        assertEquals(3, ((GridView) viewOf(20)).getAdapter().getCount());
        assertEquals(2, ((ListView) viewOf(30)).getAdapter().getCount());
        // A gap in the list's indices is laid out as an empty row.
        send(widget(33, WidgetType.TEXT), i(WIDGET_SET_TEXT, 33, "after a gap"), child(30, 3, 33));
        idle(100);
        assertTrue(isInside(viewOf(33), viewOf(30)));
        HListView horizontal = (HListView) viewOf(50);
        assertEquals(2, horizontal.getAdapter().getCount());
        assertFalse(horizontal.isHorizontalScrollBarEnabled());
    }

    @Test
    public void pagerSendsItsPageChangeBack() {
        send(widget(10, WidgetType.PAGER_HORIZONTAL), i(WIDGET_FILL_PARENT_WIDTH, 10), i(WIDGET_FILL_PARENT_HEIGHT, 10),
                widget(11, WidgetType.TEXT), widget(12, WidgetType.TEXT),
                i(WIDGET_SET_ALL_CHILDREN, 10, Arrays.asList(11, 12)),
                i(ADD_ON_PAGE_CHANGE_CALLBACK, 10, 5));
        show(10);

        // Moving to page 1 of two pages must give a map with page 1 and count 2 under callback id
        // 5.
        send(i(WIDGET_SET_CURRENT_ITEM, 10, 1));

        Map<String, Object> page = lastCallbackMap(10, 5);
        assertEquals(1, ((Number) page.get("page")).intValue());
        assertEquals(2, ((Number) page.get("count")).intValue());

        // A replaced page shows its new widget in place of the old one.
        View old = viewOf(11);
        send(widget(13, WidgetType.TEXT), child(10, 0, 13));
        idle(100);
        // The old page must be detached entirely, and the new one must hang directly off the pager
        // view.
        assertNull(old.getParent());
        assertSame(viewOf(10), viewOf(13).getParent());
    }

    @Test
    public void zonesAnimateAChildIntoItsZoneAndRemoveItAfterItsFade() {
        // A zone's first number is its x and its third its width, both in density-independent
        // units, as the checks below show; each animated insert names an in and an out animation
        // by AnimationType ordinal.
        send(widget(10, WidgetType.ZONES), i(WIDGET_FILL_PARENT_WIDTH, 10), i(WIDGET_FILL_PARENT_HEIGHT, 10),
                i(WIDGET_SET_ZONE_AT_INDEX, 10, 0, Arrays.asList(10, 20, 100, 50)),
                widget(11, WidgetType.TEXT), i(WIDGET_SET_TEXT, 11, "zone"),
                i(WIDGET_SET_CHILD_AT_INDEX_ANIMATED, 10, 0, 11, AnimationType.FADE_IN.ordinal(), AnimationType.FADE_OUT.ordinal()),
                i(WIDGET_SET_ZONE_AT_INDEX, 10, 1, Arrays.asList(10, 80, 100, 50)), widget(12, WidgetType.TEXT),
                i(WIDGET_SET_CHILD_AT_INDEX_ANIMATED, 10, 1, 12, AnimationType.SLIDE_FROM_TOP.ordinal(), AnimationType.SLIDE_TO_TOP.ordinal()));
        show(10);
        // One second lets both entry animations end, so each child is back at full alpha.
        idle(1000);
        assertEquals("slid in visible", 1f, viewOf(12).getAlpha(), 0.01f);

        View child = viewOf(11);
        assertSame(viewOf(10), child.getParent());
        assertEquals(1f, child.getAlpha(), 0.01f);
        // Zone units are scaled by the display density: at density 1.5, x 10 gives 15 px.
        float density = child.getResources().getDisplayMetrics().density;
        assertEquals(10 * density, child.getX(), 0.5f);

        // Moving zone 0 to x 60 and width 150 must move its existing child there; the one-second
        // idle leaves time for the transition to end.
        send(i(WIDGET_SET_TRANSITION_DURATION, 10, 0.3), i(WIDGET_SET_ZONE_AT_INDEX, 10, 0, Arrays.asList(60, 20, 150, 50)));
        idle(1000);
        assertEquals("moved to its new zone", 60 * density, child.getX(), 0.5f);
        // The width is rounded to whole pixels: at density 1.5, 150 gives 225.
        assertEquals(Math.round(150 * density), child.getLayoutParams().width);

        // A one-element array lets the anonymous listener write the alpha out, since a captured
        // local must be effectively final.
        final float[] alphaWhenRemoved = {-1};
        ((ViewGroup) viewOf(10)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View added) {
            }

            @Override
            public void onChildViewRemoved(View parent, View removed) {
                alphaWhenRemoved[0] = removed.getAlpha();
            }
        });
        send(i(WIDGET_REMOVE_CHILD_AT_INDEX_ANIMATED, 10, 0, AnimationType.FADE_OUT.ordinal()));
        idle(1000);

        assertNull(child.getParent());
        // Alpha 0 at removal shows the child leaves the hierarchy only after its fade-out has run
        // to the end, not when it starts.
        assertEquals("removed once faded out", 0f, alphaWhenRemoved[0], 0.01f);
    }

    @Test
    public void webWidgetSendsAPageEventBack() throws Exception {
        send(widget(10, WidgetType.WEB), i(WIDGET_SET_HTML_STRING, 10, "<p>hi</p>"),
                i(WIDGET_FILL_PARENT_WIDTH, 10), i(WIDGET_FILL_PARENT_HEIGHT, 10),
                i(ADD_ON_EVENT_CALLBACK, 10, "ready", 6));
        show(10);

        WebView webView = findWebView(viewOf(10));
        // Robolectric's shadow records the last loadDataWithBaseURL call, so the HTML string must
        // have been loaded through it.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<p>hi</p>"));
        // The page may read no other file or origin.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        // The JavaScript interface is found under the name ml_web_bridge; setAccessible is needed
        // when its class is not public, since invoking even a public method through such a class
        // would otherwise fail.
        Object pageBridge = shadowOf(webView).getJavascriptInterface("ml_web_bridge");
        Method trigger = pageBridge.getClass().getMethod("trigger", String.class, String.class);
        trigger.setAccessible(true);
        trigger.invoke(pageBridge, "ready", "{\"title\":\"hi\"}");
        idle(300);

        // The JSON passed to trigger comes back as a map under callback id 6.
        assertEquals("hi", lastCallbackMap(10, 6).get("title"));
    }

    @Test
    public void webFontSizeStepsDoNotSpillIntoTheNextCase() {
        send(widget(10, WidgetType.WEB), i(WIDGET_SET_HTML_STRING, 10, "<p>hi</p>"));
        show(10);
        WebView webView = findWebView(viewOf(10));
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called directly
        // to mark the page as loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");

        send(i(WIDGET_INCREASE_FONT_SIZE, 10), i(ADD_ON_EVENT_CALLBACK, 10, "after", 3));
        // One increase step from Android's default text zoom of 100 gives 125.
        assertEquals(125, webView.getSettings().getTextZoom());
        idle(600);

        send(i(WIDGET_SET_FONT_SIZE_FACTOR, 10, 2), i(EMIT_EVENT, 10, "after", java.util.Collections.emptyMap()));
        // A factor of 2 sets the zoom straight to 200.
        assertEquals(200, webView.getSettings().getTextZoom());
        // The event callback, registered after the increase in the first batch, fires once for the
        // EMIT_EVENT after the factor in the second, so neither font instruction stopped the rest
        // of its batch.
        assertEquals("the rest of each batch still ran", 1, callbacks(10, 3).size());
    }

    @Test
    public void selectAndTextFieldSendTheirChangesBack() {
        send(widget(10, WidgetType.LINEAR_VERTICAL),
                widget(11, WidgetType.SELECT), i(WIDGET_SET_SOURCE, 11, Arrays.asList("a", "b", "c")), i(ADD_ON_ITEM_CHANGE_CALLBACK, 11, 7),
                widget(12, WidgetType.TEXTFIELD), i(WIDGET_FILL_PARENT_WIDTH, 12), i(ADD_ON_TEXT_CHANGE_CALLBACK, 12, 8),
                child(10, 0, 11), child(10, 1, 12));
        show(10);

        ((Spinner) viewOf(11)).setSelection(2);
        ((EditText) viewOf(12)).setText("typed");
        idle(300);

        // Item 2 comes back under callback id 7 and the typed text under callback id 8.
        assertEquals(2, ((Number) lastCallbackMap(11, 7).get("item")).intValue());
        assertEquals("typed", lastCallbackMap(12, 8).get("text"));
    }

    @Test
    public void drawerOpensOnItemOneAndSaysSo() {
        send(widget(10, WidgetType.DRAWER), i(WIDGET_FILL_PARENT_WIDTH, 10), i(WIDGET_FILL_PARENT_HEIGHT, 10),
                widget(11, WidgetType.TEXT), i(WIDGET_SET_TEXT, 11, "menu"),
                widget(12, WidgetType.TEXT), i(WIDGET_SET_TEXT, 12, "content"),
                child(10, 0, 11), child(10, 1, 12), i(ADD_ON_PAGE_CHANGE_CALLBACK, 10, 9));
        show(10);
        MenuDrawer drawer = (MenuDrawer) viewOf(10);
        // Slot 0 must land in the drawer's menu container and slot 1 in its content container.
        assertSame(drawer.getMenuContainer(), viewOf(11).getParent());
        assertSame(drawer.getContentContainer(), viewOf(12).getParent());

        // Current item 1 opens the menu; idle(2000) leaves time for the drawer to finish opening
        // before the checks.
        send(i(WIDGET_SET_CURRENT_ITEM, 10, 1));
        idle(2000);

        assertTrue(drawer.isMenuVisible());
        assertEquals(1, ((Number) lastCallbackMap(10, 9).get("page")).intValue());
    }

    @Test
    public void coverFlowSendsTheSelectedItemBack() {
        send(widget(10, WidgetType.COVERFLOW), i(WIDGET_FILL_PARENT_WIDTH, 10), i(WIDGET_FILL_PARENT_HEIGHT, 10),
                widget(11, WidgetType.TEXT), widget(12, WidgetType.TEXT), widget(13, WidgetType.TEXT),
                i(WIDGET_SET_ALL_CHILDREN, 10, Arrays.asList(11, 12, 13)), i(ADD_ON_ITEM_CHANGE_CALLBACK, 10, 4));
        show(10);
        Gallery gallery = (Gallery) viewOf(10);
        assertEquals(3, gallery.getAdapter().getCount());

        // Item 2 of three must both move the gallery's selection and come back as item 2 under
        // callback id 4.
        send(i(WIDGET_SET_CURRENT_ITEM, 10, 2));
        idle(300);

        assertEquals(2, gallery.getSelectedItemPosition());
        assertEquals(2, ((Number) lastCallbackMap(10, 4).get("item")).intValue());
    }

    @Test
    public void activityIndicatorSpins() {
        send(widget(10, WidgetType.ACTIVITY_INDICATOR));
        show(10);

        assertTrue(((ProgressBar) viewOf(10)).isIndeterminate());
    }

    private static boolean isInside(View view, View ancestor) {
        // Walks up through parents while they are Views, so the loop stops at a parent that is not
        // a View, or at null; the view itself never counts as its own ancestor.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static int indexIn(View view) {
        // Needs a ViewGroup parent; a detached view makes getParent null and the call throws
        // NullPointerException.
        return ((ViewGroup) view.getParent()).indexOfChild(view);
    }

    /**
     * Depth-first search that returns the first WebView, checking the view itself before its
     * children in index order, or null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(n));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
