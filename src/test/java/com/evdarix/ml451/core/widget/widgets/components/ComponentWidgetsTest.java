/*
 * Renders one small layout per test through LayoutHarness, whose layout folder is the temporary
 * folder. The tests check the views that result, the session keys written by 'on' handlers, and
 * the intents that get started. Layouts are JSON with single quotes and are passed to h.show.
 * Loading and rendering finish asynchronously, so tests wait with h.waitFor or h.waitForView
 * rather than asserting at once. The png helper writes an RGB image of the given size into the
 * folder, where image sources find it by relative name.
 */
package com.evdarix.ml451.core.widget.widgets.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.DotsView;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.base.LayoutHarness;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.widgets.components.dots.DotsWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.label.LabelWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.textfield.TextFieldWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.textimageview.TextImageView;
import com.evdarix.stubs.kioskserver.KioskServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Each component widget type rendering from its params in a layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentWidgetsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LayoutHarness h;

    @Before
    public void setUp() throws Exception {
        h = new LayoutHarness(folder.getRoot());
    }

    private void png(String name, int width, int height) throws Exception {
        // Only the width and height matter here; the test reads them back through the load event.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), name));
    }

    @Test
    public void imageLoadsLocalFileAndReportsItsSize() throws Exception {
        png("cover.png", 40, 30);
        // The load handler stores [width, height] from the event's variables under cover.size.
        h.show("{'root': {'__is_widget': 1, 'type': 'image', 'mode': 'fit', 'source': 'cover.png',"
                + " 'on': {'load': ['_set', 'cover.size', ['_array', '<@width>', '<@height>']]}}}");

        // Loading is asynchronous, so the size is read only after the handler has written it.
        h.waitFor("load event", () -> h.session.get("cover.size") != null);
        List<?> size = (List<?>) h.session.get("cover.size");
        assertEquals(40, ((Number) size.get(0)).intValue());
        assertEquals(30, ((Number) size.get(1)).intValue());
        h.waitFor("bitmap shown", () -> {
            ImageView image = h.find(ImageView.class);
            return image != null && image.getDrawable() instanceof BitmapDrawable;
        });
    }

    @Test
    public void imageLoadsANewSourceAfterAFailedOne() throws Exception {
        png("cover.png", 40, 30);
        // The source is a session template, so changing pic.src later makes the same widget load a
        // new file.
        h.session.put("pic.src", "missing.png");
        h.show("{'root': {'__is_widget': 1, 'type': 'image', 'mode': 'fit', 'source': '<pic.src>',"
                + " 'on': {'error': ['_set', 'pic.failed', 1], 'load': ['_set', 'pic.loaded', 1]}}}");

        // The first source does not exist, so the error handler must run before the source is
        // switched; the test then shows that a failed load does not stop a later one.
        h.waitFor("error event", () -> h.session.get("pic.failed") != null);
        h.session.put("pic.src", "cover.png");
        h.waitFor("load event", () -> h.session.get("pic.loaded") != null);
    }

    @Test
    public void textImageShowsTemplateTextAndSurvivesReload() throws Exception {
        png("icon.png", 8, 8);
        h.session.put("row.count", 3);
        // The text list is a template followed by values, and each number in the template is
        // replaced in turn: "Page 1 of 2" with 3 and 9 gives "Page 3 of 9".
        h.show("{'root': {'__is_widget': 1, 'type': 'textimage', 'color': '#333333',"
                + " 'source': {'text': ['Page 1 of 2', '<row.count>', 9], 'image': 'icon.png'}}}");

        TextImageView row = h.waitForView(TextImageView.class);
        h.waitFor("text", () -> "Page 3 of 9".equals(h.text(row)));
        h.session.put("row.count", 4);
        h.waitFor("text after reload", () -> "Page 4 of 9".equals(h.text(row)));
        // Reloading the text after row.count changes must not add a second image view.
        assertEquals(1, h.findAll(ImageView.class).size());
    }

    @Test
    public void textTemplatesFillEachNumberOnceAndLabelsSizeTheirText() throws Exception {
        png("icon.png", 8, 8);
        // Each stack child is keyed by "x y width height", here in percent of the parent.
        h.show("{'root': {'__is_widget': 1, 'type': 'stack', 'source': ["
                + "{'0 0 100% 30%': {'__is_widget': 1, 'type': 'label', 'id': 'count', 'size': 'auto', 'source': ['1 of 2', 2, 5]}},"
                + "{'0 30% 100% 30%': {'__is_widget': 1, 'type': 'label', 'id': 'notes', 'size': 14, 'multiline': 1, 'source': 'Notes'}},"
                + "{'0 60% 100% 30%': {'__is_widget': 1, 'type': 'textimage', 'size': 'auto',"
                + "  'source': {'text': ['1 of 2', 2, '$5'], 'image': 'icon.png'}}}]}}");

        LabelWidgetView count = (LabelWidgetView) h.widget("count");
        // Each number is filled only once: "1 of 2" with 2 and 5 gives "2 of 5", not "5 of 5",
        // which would come from replacing the new 2 again.
        h.waitFor("template filled once per number", () -> "2 of 5".equals(h.text(count)));
        TextImageView row = h.waitForView(TextImageView.class);
        // A value containing "$" is inserted literally.
        h.waitFor("value with a dollar sign", () -> "2 of $5".equals(h.text(row)));
        h.waitFor("auto-sized label laid out", () -> count.getWidth() > 0);
        // A sized multiline label sets its text box to the full padded height.
        LabelWidgetView notes = (LabelWidgetView) h.widget("notes");
        h.waitFor("multiline text box height", () -> {
            List<android.widget.TextView> texts = LayoutHarness.findAll(notes, android.widget.TextView.class);
            // The inner TextView's minimum height must equal its actual laid-out height, and that
            // height must be above zero.
            return texts.get(0).getHeight() > 0 && texts.get(0).getMinHeight() == texts.get(0).getHeight();
        });
    }

    @Test
    public void dotsShowLengthAndLocation() throws Exception {
        // With location 1 and length 4, four dots are drawn and only the dot at index 1 takes a
        // different color.
        h.show("{'root': {'__is_widget': 1, 'type': 'dots', 'style': 'dark', 'size': 10,"
                + " 'source': {'location': 1, 'length': 4}}}");

        h.waitFor("four dots", () -> h.findAll(DotsView.class).size() == 4);
        List<DotsView> dots = h.findAll(DotsView.class);
        assertTrue(dots.get(1).getColor() != dots.get(0).getColor());
        assertEquals(dots.get(0).getColor(), dots.get(2).getColor());
    }

    @Test
    public void loaderShowsSecondLayoutFile() throws Exception {
        // Writes a second layout named "inner" into the layout folder for the loader to show.
        h.file("inner", "{'root': {'__is_widget': 1, 'type': 'label', 'source': 'Inside'}}");
        h.show("{'root': {'__is_widget': 1, 'type': 'loader', 'source': 'inner',"
                + " 'on': {'load': ['_set', 'loader.done', 1]}}}");

        h.waitFor("inner label", () -> {
            LabelWidgetView label = h.find(LabelWidgetView.class);
            return label != null && "Inside".equals(h.text(label));
        });
        h.waitFor("load event", () -> h.session.get("loader.done") != null);
        // Two layout views exist: the outer one and the one the loader nested inside it.
        assertEquals(2, h.findAll(WidgetLayoutView.class).size());
    }

    @Test
    public void webShowsInlineHtml() throws Exception {
        h.show("{'root': {'__is_widget': 1, 'type': 'web', 'source': '<html><body>Hello web</body></html>'}}");

        WebView web = h.waitForView(WebView.class);
        h.waitFor("html loaded", () -> {
            // Inline HTML goes through loadDataWithBaseURL, which the WebView shadow records.
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
            return data != null && data.data.contains("Hello web");
        });
    }

    @Test
    public void strictWebReportsAPageTheServerRefuses() throws Exception {
        // The server starts on a free port, and the finally block stops it even when the wait or
        // the assertion fails.
        KioskServer server = KioskServer.start(0);
        try {
            // With strict set, the server's refusal reaches the error handler, which stores the
            // HTTP status passed in as <@status>.
            h.show("{'root': {'__is_widget': 1, 'type': 'web', 'strict': 1, 'source': '" + server.getBaseURL() + "missing.html',"
                    + " 'on': {'error': ['_set', 'web.status', '<@status>']}}}");
            h.waitFor("the error", () -> h.session.get("web.status") != null);
            assertEquals(404, Numbers.asInt(h.session.get("web.status")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void dailymotionPresetPageMayReadNoOtherFileOrOrigin() throws Exception {
        h.show("{'root': {'__is_widget': 1, 'type': 'web', 'preset': 'dailymotion', 'source': '<html><body>Video</body></html>'}}");

        WebView web = h.waitForView(WebView.class);
        // This preset turns off both kinds of file-URL access, so the page can read no other file
        // or origin.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void textFieldWritesWhatIsTypedToItsTarget() throws Exception {
        h.show("{'root': {'__is_widget': 1, 'type': 'textfield', 'target': 'form.name', 'placeholder': 'Name'}}");

        EditText edit = h.waitForView(EditText.class);
        assertEquals("Name", edit.getHint().toString());
        // setText updates the session target synchronously, so no wait is needed before the
        // assertion.
        edit.setText("Ada");
        assertEquals("Ada", h.session.get("form.name"));
        assertNotNull(h.find(TextFieldWidgetView.class));
    }

    @Test
    public void issueTileShowsDownloadProgressItObserves() throws Exception {
        h.session.put("tile.status", "downloading");
        // The observed prefix "tile" supplies tile.status and tile.progress; a progress of 0.45 is
        // shown as "45%".
        h.session.put("tile.progress", new java.math.BigDecimal("0.45"));
        h.show("{'root': {'__is_widget': 1, 'type': 'issue', 'observe': 'tile', 'source': {'mid': 'm1', 'date': '2024-03-01'}}}");

        h.waitFor("45%", () -> texts().contains("45%"));
        h.session.put("tile.progress", new java.math.BigDecimal("0.8"));
        h.waitFor("80%", () -> texts().contains("80%"));
        // Back to downloadable: the percentage is hidden again.
        h.session.put("tile.status", "downloadable");
        // The old "80%" text may remain in a view, so the check is that no TextView showing it is
        // still visible.
        h.waitFor("percentage hidden", () -> h.findAll(android.widget.TextView.class).stream()
                .noneMatch(text -> "80%".equals(text.getText().toString()) && text.getVisibility() == android.view.View.VISIBLE));
    }

    /**
     * Collects the text of every TextView, visible or not.
     */
    private java.util.Set<String> texts() {
        java.util.Set<String> texts = new java.util.HashSet<>();
        for (android.widget.TextView text : h.findAll(android.widget.TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void dailymotionOpensTheVideoPage() throws Exception {
        h.show("{'root': {'__is_widget': 1, 'type': 'dailymotion', 'source': 'https://video.example/embed/x1'}}");

        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can then
        // take it for the checks.
        h.waitFor("view intent", () -> shadowOf(h.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The source URL is opened with a query string appended, so only the prefix up to "?" is
        // compared.
        assertTrue(intent.getDataString().startsWith("https://video.example/embed/x1?"));
    }
}
