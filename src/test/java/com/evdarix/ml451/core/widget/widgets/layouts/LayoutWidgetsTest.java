/*
 * Checks how each layout widget type places the widgets of its source. Covered are containers
 * swapping panels, linear and grid placement, a scroller with dots following it, a drawer, and a
 * zoomer. Each test shows a layout through LayoutHarness, changes session keys or triggers
 * internal actions, and waits until the views reflect the change. label builds the JSON for one
 * label widget. shownTexts reports only labels that are attached, not fully transparent and
 * carrying text, so a panel that has faded out or been removed does not count.
 */
package com.evdarix.ml451.core.widget.widgets.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.ml451.core.additions.DotsView;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.base.LayoutHarness;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.widgets.components.label.LabelWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.zoomer.ZoomerLayoutWidgetView;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each layout widget type placing the widgets of its "source".
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutWidgetsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LayoutHarness h;

    @Before
    public void setUp() throws Exception {
        h = new LayoutHarness(folder.getRoot());
    }

    private static String label(String text) {
        // The text goes in unescaped, so it may carry placeholders such as <@n> but no apostrophe.
        return "{'__is_widget': 1, 'type': 'label', 'source': '" + text + "'}";
    }

    private Set<String> shownTexts() {
        Set<String> texts = new HashSet<>();
        for (LabelWidgetView label : h.findAll(LabelWidgetView.class)) {
            // Labels without a parent or with alpha 0 are skipped, so a panel being replaced stops
            // counting once it has been removed or fully faded.
            if (label.getParent() != null && label.getAlpha() > 0 && h.text(label) != null) texts.add(h.text(label));
        }
        return texts;
    }

    @Test
    public void containerReplacesItsWidgetWithATransition() throws Exception {
        h.session.put("panel.which", "a");
        // The first case is true while panel.which is "a"; the entry without 'case' is the
        // fallback once it changes.
        h.show("{'root': {'__is_widget': 1, 'type': 'container', 'transition': 'fade 0.2', 'source': ["
                + "{'case': ['_is', '<panel.which>', 'a'], 'do': " + label("Panel A") + "},"
                + "{'do': " + label("Panel B") + "}]}}");

        h.waitFor("panel A", () -> shownTexts().contains("Panel A"));
        h.session.put("panel.which", "b");
        // Comparing against a one-element set also proves that Panel A is gone after the
        // transition, not merely that B appeared.
        h.waitFor("panel B alone", () -> shownTexts().equals(java.util.Collections.singleton("Panel B")));
    }

    @Test
    public void containersReplaceTheirWidgetWithAnUnknownOrUntimedTransition() throws Exception {
        h.session.put("panel.which", "a");
        // The first container has transition 'none' and the legacy container 'fade' with no
        // duration; both must still swap their panels.
        h.show("{'root': {'__is_widget': 1, 'type': 'stack', 'source': ["
                + "{'0 0 100% 50%': {'__is_widget': 1, 'type': 'container', 'transition': 'none', 'source': ["
                + "{'case': ['_is', '<panel.which>', 'a'], 'do': " + label("A1") + "}, {'do': " + label("B1") + "}]}},"
                + "{'0 50% 100% 50%': {'__is_widget': 1, 'type': 'legacycontainer', 'transition': 'fade', 'source': ["
                + "{'case': ['_is', '<panel.which>', 'a'], 'do': " + label("A2") + "}, {'do': " + label("B2") + "}]}}]}}");

        h.waitFor("A1 and A2", () -> shownTexts().equals(new HashSet<>(Arrays.asList("A1", "A2"))));
        h.session.put("panel.which", "b");
        h.waitFor("B1 and B2 alone", () -> shownTexts().equals(new HashSet<>(Arrays.asList("B1", "B2"))));
    }

    @Test
    public void linearStacksItsWidgetsVertically() throws Exception {
        h.show("{'root': {'__is_widget': 1, 'type': 'linear', 'orientation': 'vertical', 'padding': 5, 'source': ["
                + label("One") + "," + label("Two") + "," + label("Three") + "]}}");

        // A third label with y above zero shows that layout has run, not just that the views were
        // created.
        h.waitFor("three labels laid out", () -> h.findAll(LabelWidgetView.class).size() == 3
                && h.findAll(LabelWidgetView.class).get(2).getY() > 0);
        List<LabelWidgetView> labels = h.findAll(LabelWidgetView.class);
        float y0 = labels.get(0).getY(), y1 = labels.get(1).getY(), y2 = labels.get(2).getY();
        assertTrue(y0 < y1 && y1 < y2);
        // Equal gaps, within 1 pixel, between consecutive labels.
        assertEquals(y1 - y0, y2 - y1, 1);
        assertEquals(labels.get(0).getX(), labels.get(2).getX(), 0);
    }

    @Test
    public void linearReplacesOnlyTheChangedItemOfASourceOfTheSameLength() throws Exception {
        h.session.put("names", Arrays.asList("One", "Two", "Three"));
        h.show("{'root': {'__is_widget': 1, 'type': 'linear', 'source': {'each': ['n', '<names>'], 'do': " + label("<@n>") + "}}}");
        h.waitFor("three labels", () -> shownTexts().size() == 3);

        // The new list has the same length and only its middle item differs.
        h.session.put("names", Arrays.asList("One", "2", "Three"));
        h.waitFor("the changed label", () -> shownTexts().contains("2"));
        // Exactly three labels after the change means the replaced label was not left alongside
        // the new one.
        h.waitFor("three labels, each once", () -> h.findAll(LabelWidgetView.class).size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("One", "2", "Three")), shownTexts());
    }

    @Test
    public void gridPlacesItsWidgetsInColumnsAndRows() throws Exception {
        // "2 2" lays out four labels as two columns and two rows, so exactly two distinct x values
        // and two distinct y values appear.
        h.show("{'root': {'__is_widget': 1, 'type': 'grid', 'items': '2 2', 'source': ["
                + label("A") + "," + label("B") + "," + label("C") + "," + label("D") + "]}}");

        h.waitFor("four labels laid out", () -> h.findAll(LabelWidgetView.class).size() == 4
                && h.findAll(LabelWidgetView.class).get(3).getY() > 0);
        Set<Float> xs = new HashSet<>(), ys = new HashSet<>();
        for (LabelWidgetView label : h.findAll(LabelWidgetView.class)) {
            xs.add(label.getX());
            ys.add(label.getY());
        }
        assertEquals(2, xs.size());
        assertEquals(2, ys.size());
    }

    @Test
    public void scrollerPagesAndMovesWithDotsFollowing() throws Exception {
        // The dots' source 'pager' names the scroller by its id, so the dots follow that
        // scroller's page.
        h.show("{'root': {'__is_widget': 1, 'type': 'stack', 'source': ["
                + "{'0 0 100% 90%': {'__is_widget': 1, 'type': 'scroller', 'id': 'pager', 'source': ["
                + label("P1") + "," + label("P2") + "," + label("P3") + "]}},"
                + "{'0 90% 100% 10%': {'__is_widget': 1, 'type': 'dots', 'style': 'light', 'source': 'pager'}}]}}");

        WidgetView pager = h.widget("pager");
        h.waitFor("pages laid out", () -> shownTexts().contains("P1") && pager.getWidth() > 0);
        // Moves to page 2 without animation; pages count from 0, so page 2 is P3.
        pager.triggerInternalAction("move", Maps.asMap("page", 2, "animated", 0));
        h.waitFor("page 2", () -> new BigDecimal(2).equals(h.session.get("wid.pager.page")));
        // The scroller publishes its page and page count as BigDecimal values under wid.<id>.page
        // and wid.<id>.pages.
        assertEquals(new BigDecimal(3), h.session.get("wid.pager.pages"));
        h.waitFor("dots follow", () -> {
            List<DotsView> dots = h.findAll(DotsView.class);
            // Page 2 highlights the dot at index 2, so its color differs from the dot at index 0.
            return dots.size() == 3 && dots.get(2).getColor() != dots.get(0).getColor();
        });
        assertTrue(pager.getScrollX() > 0);
    }

    @Test
    public void drawerOpensAndClosesItsMenu() throws Exception {
        // The first source widget becomes the menu and the second the content.
        h.show("{'root': {'__is_widget': 1, 'type': 'drawer', 'id': 'nav', 'source': [" + label("Menu") + "," + label("Content") + "]}}");

        MenuDrawer drawer = h.waitForView(MenuDrawer.class);
        h.waitFor("content set", () -> shownTexts().contains("Content"));
        WidgetView nav = h.widget("nav");

        nav.triggerInternalAction("open", null);
        h.waitFor("open", () -> drawer.getDrawerState() == MenuDrawer.STATE_OPEN);
        LabelWidgetView menu = (LabelWidgetView) drawer.getMenuView();
        assertEquals("Menu", h.text(menu));
        // When open, the menu fills the drawer's menu width and the drawer's full height.
        h.waitFor("menu shown", () -> menu.getWidth() == drawer.getMenuSize() && menu.getHeight() == drawer.getHeight());
        nav.triggerInternalAction("close", null);
        h.waitFor("closed", () -> drawer.getDrawerState() == MenuDrawer.STATE_CLOSED);
    }

    @Test
    public void drawerRebuildsAfterItsSourceChanges() throws Exception {
        h.session.put("nav.items", Arrays.asList("Menu", "Content"));
        // The drawer's items come from nav.items, so replacing the list forces it to be rebuilt.
        h.show("{'root': {'__is_widget': 1, 'type': 'drawer', 'source': {'each': ['n', '<nav.items>'], 'do': " + label("<@n>") + "}}}");
        h.waitFor("content set", () -> shownTexts().contains("Content"));

        h.session.put("nav.items", Arrays.asList("Menu", "News"));
        h.waitFor("new content in a drawer", () -> shownTexts().contains("News") && h.find(MenuDrawer.class) != null);
    }

    @Test
    public void zoomerZoomsOnDoubleTap() throws Exception {
        // max 2 sets the zoomed scale: a double tap goes from 1 to 2 and the next one back to 1.
        h.show("{'root': {'__is_widget': 1, 'type': 'zoomer', 'max': 2, 'source': " + label("Zoomed") + "}}");

        ZoomerLayoutWidgetView zoomer = h.waitForView(ZoomerLayoutWidgetView.class);
        h.waitFor("content", () -> shownTexts().contains("Zoomed") && zoomer.getWidth() > 0);
        LabelWidgetView content = h.find(LabelWidgetView.class);

        doubleTap(zoomer);
        h.waitFor("zoomed in", () -> content.getScaleX() == 2);
        // hasZoomedContent is static, so it reports zoom state across all zoomer views.
        assertTrue(ZoomerLayoutWidgetView.hasZoomedContent());

        doubleTap(zoomer);
        h.waitFor("zoomed out", () -> content.getScaleX() == 1);
        assertFalse(ZoomerLayoutWidgetView.hasZoomedContent());
        assertNotEquals(0, zoomer.getWidth());
    }

    /**
     * Sends two down/up pairs at the view's center, 150 ms apart, then lets 400 ms pass so the tap
     * is recognised and the zoom animation finishes.
     */
    private void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        h.settle(400);
    }
}
