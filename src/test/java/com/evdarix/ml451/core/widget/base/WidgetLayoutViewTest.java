/*
 * Drives whole layouts through LayoutHarness on a fresh ML451Activity for each test. The tests
 * check that stack, label and image widgets appear, that labels follow session changes and handle
 * taps, and that they recover after a load that threw. They also check that device variants of a
 * layout entry are picked, that a fading label appears and that a new layout view becomes root
 * once the old one is released. Layout JSON is written with single quotes, which the harness turns
 * into double quotes. Every check waits on the main looper with a time limit, since widgets load
 * asynchronously.
 */
package com.evdarix.ml451.core.widget.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evdarix.ml451.core.widget.widgets.components.image.ImageWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.label.LabelWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.stack.StackLayoutWidgetView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LayoutHarness h;

    @Before
    public void setUp() throws Exception {
        // A new harness clears the static root layout view, so each test's first layout view
        // becomes the root.
        h = new LayoutHarness(folder.getRoot());
    }

    @Test
    public void showsStackWithLabelAndImageAfterGlobalShow() throws Exception {
        // The '__global' entry's show handler sets start.greeting, which the label under ':title'
        // reads through '<start.greeting>'.
        h.show("{"
                + "'__global': {'__is_widget': 1, 'type': 'global', 'on': {'show': ['_set', 'start.greeting', 'Bonjour']}},"
                + "'root': {'__is_widget': 1, 'type': 'stack', 'background': '#ffffff', 'source': ["
                + "  {'0 0 100% 20%': ':title'},"
                + "  {'0 20% 100% 80%': {'__is_widget': 1, 'type': 'image', 'mode': 'fit', 'source': 'missing.png'}}]},"
                + "'title': {'__is_widget': 1, 'type': 'label', 'source': '<start.greeting>', 'size': 18, 'color': '#000000'}"
                + "}");

        LabelWidgetView label = h.waitForView(LabelWidgetView.class);
        h.waitFor("greeting", () -> "Bonjour".equals(h.text(label)));
        assertNotNull(h.find(StackLayoutWidgetView.class));
        // The image widget is still created even though its source file does not exist.
        assertNotNull(h.waitForView(ImageWidgetView.class));
        assertEquals("Bonjour", h.session.get("start.greeting"));
    }

    @Test
    public void labelFollowsSessionAndActionRunsOnTap() throws Exception {
        // The title is stored before the layout is shown, so the label's first load reads "First".
        h.session.put("news.title", "First");
        // The action handler adds 1 to news.taps; starting from no value, one tap must give 1, as
        // checked below.
        h.show("{'root': {'__is_widget': 1, 'type': 'label', 'id': 'headline', 'source': '<news.title>',"
                + " 'on': {'action': ['_set', 'news.taps', ['_add', ['_get', 'news.taps'], 1]]}}}");

        LabelWidgetView label = (LabelWidgetView) h.widget("headline");
        h.waitFor("first title", () -> "First".equals(h.text(label)));

        h.session.put("news.title", "Second");
        h.waitFor("second title", () -> "Second".equals(h.text(label)));

        // Replacing the whole parent map, not just the key, must still update the label that read
        // news.title.
        h.session.put("news", new java.util.HashMap<String, Object>(java.util.Collections.singletonMap("title", "Third")));
        h.waitFor("third title after the parent key changed", () -> "Third".equals(h.text(label)));

        // The tap lands at the middle of the view, so it needs a non-zero size first.
        h.waitFor("laid out", () -> label.getWidth() > 0);
        h.tap(label);
        h.waitFor("tap counted", () -> h.session.get("news.taps") != null);
        // The value is compared as a BigDecimal via toString, so its numeric type does not matter,
        // only that it equals 1.
        assertEquals(0, new BigDecimal(1).compareTo(new BigDecimal(h.session.get("news.taps").toString())));
        assertTrue(label.respondsToWidgetEvent("action"));
    }

    @Test
    public void widgetsShowLaterChangesAfterALoadThatThrew() throws Exception {
        // 'rgb' is no colour: the first load of each label throws, for 'bg' while computing its
        // params and for 'fg' while the label applies them.
        h.session.put("box.bg", "rgb");
        h.session.put("box.fg", "rgb");
        h.show("{'root': {'__is_widget': 1, 'type': 'stack', 'source': ["
                + "{'0 0 100% 50%': {'__is_widget': 1, 'type': 'label', 'id': 'bg', 'background': '<box.bg>', 'source': '<box.text>'}},"
                + "{'0 50% 100% 50%': {'__is_widget': 1, 'type': 'label', 'id': 'fg', 'color': '<box.fg>', 'source': '<box.text>'}}]}}");
        WidgetView bg = h.widget("bg");
        WidgetView fg = h.widget("fg");

        h.session.put("box.bg", "#ffffff");
        h.session.put("box.fg", "#000000");
        h.session.put("box.text", "Fixed");
        // Both labels must show the later text, so a load that threw does not stop later updates.
        h.waitFor("texts after good colours", () -> "Fixed".equals(h.text(bg)) && "Fixed".equals(h.text(fg)));
    }

    @Test
    public void picksTheVariantForThisDeviceOrientationAndShape() throws Exception {
        // Each variant key names device kind, orientation and shape after '@', with '*' matching
        // anything; the plain key answers as root@*+*+*.
        h.show("{'root': {'__is_widget': 1, 'type': 'label', 'source': 'any'},"
                + "'root@p+*+*': {'__is_widget': 1, 'type': 'label', 'source': 'phone'},"
                + "'root@p+p+*': {'__is_widget': 1, 'type': 'label', 'source': 'phone portrait'},"
                + "'root@t+l+*': {'__is_widget': 1, 'type': 'label', 'source': 'tablet landscape'},"
                + "'root@*+l+h': {'__is_widget': 1, 'type': 'label', 'source': 'landscape wide'}}");

        LabelWidgetView label = h.waitForView(LabelWidgetView.class);
        h.waitFor("phone portrait variant", () -> "phone portrait".equals(h.text(label)));
        // On this test device the phone-portrait variant is chosen over the broader root@p+*+*.
        assertEquals("root@p+p+*", label.getComputedName());
        // Both root@t+l+* and root@*+l+h match t, l, h; the variant fixing two fields wins.
        assertEquals("root@t+l+*", h.dataSource.getAvailableWidgetName("root", 't', 'l', 'h'));
        // Here root@p+*+* is picked over root@*+l+h, each of which fixes one matching field.
        assertEquals("root@p+*+*", h.dataSource.getAvailableWidgetName("root", 'p', 'l', 'h'));
        // No variant matches t, p, v, so the plain entry answers under its all-wildcard name.
        assertEquals("root@*+*+*", h.dataSource.getAvailableWidgetName("root", 't', 'p', 'v'));
        // Even a name with no entry at all comes back with the all-wildcard suffix.
        assertEquals("other@*+*+*", h.dataSource.getAvailableWidgetName("other", 'p', 'p', 'v'));
    }

    @Test
    public void fadingWidgetAppearsThroughItsFadeHandler() throws Exception {
        h.show("{'root': {'__is_widget': 1, 'type': 'label', 'source': 'Faded', 'fade': 1,"
                + " 'on': {'fade': ['_fade', 1, 0.1]}}}");

        LabelWidgetView label = h.waitForView(LabelWidgetView.class);
        // The wait needs both full opacity and the text, so the label must have finished fading
        // in.
        h.waitFor("faded in", () -> label.getAlpha() == 1f && "Faded".equals(h.text(label)));
    }

    @Test
    public void aLayoutViewBuiltAfterTheRootIsReleasedBecomesTheRoot() throws Exception {
        // The dashboard is rebuilt, as on rotation: the old layout view is released first.
        h.show("{'root': {'__is_widget': 1, 'type': 'label', 'source': 'Before'}}");
        h.waitForView(LabelWidgetView.class);
        WidgetLayoutView first = h.layoutView;
        // The first layout view built in this test is the root.
        assertSame(first, WidgetLayoutView.getRootLayoutView());
        first.release();

        h.show("{'root': {'__is_widget': 1, 'type': 'label', 'source': 'After'}}");
        // After the first view is released, the next one built takes over as root.
        assertSame(h.layoutView, WidgetLayoutView.getRootLayoutView());
    }
}
