/*
 * Drives PdfReaderActivity under Robolectric over a sample issue built in a temporary folder,
 * checking single-page and spread paging, the thumbnail drawer, articles mode, taps on article
 * boxes, closing and recreation. Each test except the recreation one gets its activity through
 * open, which attaches the per-test recorder as the reader listener, so listener assertions see
 * only that test's events. Page images, animations and delayed work are driven by advancing the
 * main looper with idleFor or waitFor after every interaction, before anything is asserted. The
 * helpers swipe, tapAndDraw and hasText wrap the fake drags, touch dispatch and view tree search
 * that the tests share.
 */
package com.evdarix.lib.pdfreader.ui;

import static com.evdarix.lib.pdfreader.SampleIssue.button;
import static com.evdarix.lib.pdfreader.SampleIssue.find;
import static com.evdarix.lib.pdfreader.SampleIssue.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.SampleIssue;
import com.evdarix.lib.pdfreader.ui.articles.ArticlesListView;
import com.evdarix.lib.pdfreader.ui.articles.ArticlesMenuView;
import com.evdarix.lib.pdfreader.ui.pager.PdfViewPager;
import com.evdarix.lib.pdfreader.ui.pdf.PdfZoomView;
import com.evdarix.lib.pdfreader.ui.railway.RailwayDrawerView;
import com.evdarix.lib.pdfreader.ui.railway.RailwayThumbnailListView;
import com.evdarix.lib.pdfreader.ui.toolbar.PdfReaderToolbar;
import com.evdarix.lib.pdfreader.utils.drawable.DoubleBitmapDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {

    /**
     * A new folder per test; the fixed name "release" works because JUnit's newFolder fails only
     * on a name already made in the same folder.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Collects listener callbacks; its pages entries are the page index plus one, since in the
     * single-page test the index ends at 1 while the last entry is 2.
     */
    private final SampleIssue.Recorder mRecorder = new SampleIssue.Recorder();

    /**
     * Sets the listener before SampleIssue.open so events raised while the reader opens are also
     * recorded.
     */
    private PdfReaderActivity open(int pageCount, PdfReader.Configuration configuration) throws Exception {
        File release = SampleIssue.build(mFolder.newFolder("release"), pageCount);
        PdfReader reader = new PdfReader(RuntimeEnvironment.getApplication(), release.getPath(), configuration);
        reader.setReaderListener(mRecorder);
        return SampleIssue.open(reader);
    }

    @Test
    public void opensOnTheFirstPageImageWithTheTitleOfTheMaterial() throws Exception {
        PdfReaderActivity activity = open(3, null);

        PdfZoomView zoomView = find(activity.getReaderView(), PdfViewPager.class).getCurrentZoomView();
        // The page image arrives asynchronously, so poll until a bitmap is set before reading its
        // size.
        waitFor(() -> zoomView.getDrawable() instanceof BitmapDrawable);
        assertEquals(0, zoomView.getFirstPage().getIndex());
        assertEquals(60, ((BitmapDrawable) zoomView.getDrawable()).getBitmap().getWidth());
        assertTrue(hasText(find(activity.getReaderView(), PdfReaderToolbar.class), SampleIssue.TITLE));
    }

    @Test
    public void pagesThroughSinglePagesAndTellsTheListener() throws Exception {
        PdfReaderActivity activity = open(3, null);
        PdfViewPager pager = find(activity.getReaderView(), PdfViewPager.class);

        // A negative drag moves forward: index 0 to 1 to 2, then the positive drag returns to 1,
        // recorded as 2, 3, 2.
        swipe(pager, -200);
        swipe(pager, -200);
        swipe(pager, 200);

        assertEquals(Arrays.asList(2, 3, 2), mRecorder.pages);
        assertEquals(1, activity.getCurrentPage().getIndex());
        assertEquals(1, pager.getCurrentZoomView().getFirstPage().getIndex());
    }

    @Test
    @Config(qualifiers = "land")
    public void pagesThroughSpreadsUpToTheLastPageOfAnOddCount() throws Exception {
        PdfReaderActivity activity = open(5, null);
        PdfViewPager pager = find(activity.getReaderView(), PdfViewPager.class);

        swipe(pager, -300);
        swipe(pager, -300);

        assertEquals(Arrays.asList(2, 4), mRecorder.pages);
        PdfZoomView spread = pager.getCurrentZoomView();
        assertTrue(spread.isDoublePage());
        assertEquals(3, spread.getFirstPage().getIndex());
        assertEquals(4, spread.getSecondPage().getIndex());
        // Both low-definition images side by side
        waitFor(() -> spread.getDrawable() instanceof DoubleBitmapDrawable);
        // 120 is two 60-pixel-wide page images side by side, the single width checked in the first
        // test, while the height stays that of one page.
        assertEquals(120, spread.getDrawable().getIntrinsicWidth());
        assertEquals(80, spread.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void jumpsToAPageFromItsThumbnailInTheDrawer() throws Exception {
        PdfReaderActivity activity = open(4, null);
        RailwayDrawerView drawer = find(activity.getReaderView(), RailwayDrawerView.class);
        // The drawer starts collapsed; the arrow icon's parent takes the click, and 400 ms of
        // looper time lets the drawer finish opening.
        assertEquals(0, drawer.getHeight());

        ((View) button(activity.getReaderView(), R.drawable.icon_pdf_reader_arrow_down, 0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(drawer.getHeight() > 0);

        RecyclerView railway = find(drawer, RecyclerView.class);
        // Thumbnail holders exist only once the strip has laid out, so wait for position 2 before
        // clicking it.
        waitFor(() -> railway.findViewHolderForAdapterPosition(2) != null);
        // Position 2 of the strip is page 3 (the first page stands apart)
        railway.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(3, activity.getCurrentPage().getIndex());
        // Only the destination is reported, index 3 as 4, with no pages in between.
        assertEquals(Arrays.asList(4), mRecorder.pages);
    }

    @Test
    public void articlesModeListsPagesThroughResizesAndSharesArticles() throws Exception {
        final List<PdfReader.Article> shared = new ArrayList<>();
        // Enables sharing and captures each shared article in a list, so the test can check the
        // title, edition and file path that would be sent.
        PdfReaderActivity activity = open(3, new PdfReader.Configuration() {
            @Override
            public boolean isArticlesSharingEnabled() {
                return true;
            }

            @Override
            public void shareArticleContent(PdfReader.Article article, Activity sourceActivity) {
                shared.add(article);
            }
        });
        View root = activity.getReaderView();

        // The toolbar's articles button opens the articles, expanded on a small screen
        button(root, R.drawable.icon_pdf_reader_articles, 0).performClick();
        idle();
        assertTrue(activity.isInArticlesMode());
        assertTrue(activity.isArticlesModeExpanded());
        assertEquals("Opening", activity.getCurrentArticle().getTitle());

        // The list: page headers and titles; a title opens its article
        button(root, R.drawable.icon_pdf_reader_menu, 0).performClick();
        idle();
        assertFalse(activity.isArticlesModeExpanded());
        ArticlesListView list = find(root, ArticlesListView.class);
        assertTrue(hasText(list, "Page 2"));
        // Clicking a title in the list expands the article view again and shows that article.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        assertTrue(activity.isArticlesModeExpanded());
        assertEquals("Interview", activity.getCurrentArticle().getTitle());

        // Paging back through the articles
        swipe(activity.getReaderView().getArticlesViewPager(), 200);
        assertEquals("Opening", activity.getCurrentArticle().getTitle());

        // The article shown is its file's page; A+ enlarges its text
        WebView webView = activity.getReaderView().getArticlesViewPager().getCurrentArticleWebView();
        // Only the path suffix is compared because the temporary folder prefix changes with each
        // run.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/issue/summary/articles/a1.html"));
        ArticlesMenuView menu = find(root, ArticlesMenuView.class);
        // Index 1 selects the second button with the capital-A icon; one press raises the WebView
        // text zoom from the default 100 to 125.
        button(menu, R.drawable.icon_pdf_reader_capital_a, 1).performClick();
        assertEquals(125, webView.getSettings().getTextZoom());

        button(menu, R.drawable.icon_pdf_reader_share_article, 0).performClick();
        assertEquals(1, shared.size());
        assertEquals("Opening", shared.get(0).title);
        assertEquals(SampleIssue.TITLE, shared.get(0).editionTitle);
        assertTrue(shared.get(0).uri.getPath().endsWith("/issue/summary/articles/a1.html"));

        // Back leaves the articles first
        activity.onBackPressed();
        assertFalse(activity.isInArticlesMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void aTapOnAnArticleBoxOpensTheArticleAndATapElsewhereDoesNot() throws Exception {
        PdfReaderActivity activity = open(3, null);
        PdfZoomView zoomView = find(activity.getReaderView(), PdfViewPager.class).getCurrentZoomView();

        // Lower half of page 1: no box
        tapAndDraw(activity, zoomView, zoomView.getWidth() / 2, zoomView.getHeight() * 0.85f);
        assertFalse(activity.isInArticlesMode());

        // Upper half of page 1: the box of article a2
        tapAndDraw(activity, zoomView, zoomView.getWidth() / 2, zoomView.getHeight() * 0.25f);
        assertTrue(activity.isInArticlesMode());
        assertEquals("Interview", activity.getCurrentArticle().getTitle());
        // Exactly one article event, so the earlier tap in the lower half reported none.
        assertEquals(1, mRecorder.articles.size());
        assertEquals("Interview", mRecorder.articles.get(0).title);
    }

    @Test
    public void backInTheToolbarClosesTheReaderAndTellsTheListenerOnce() throws Exception {
        PdfReaderActivity activity = open(3, null);
        PdfReader reader = activity.getReader();
        ((View) button(activity.getReaderView(), R.drawable.icon_pdf_reader_arrow_down, 0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View back = button(activity.getReaderView(), R.drawable.icon_pdf_reader_back, 0);

        back.performClick();
        // A second click while closing must not finish twice; finished is expected to stay at 1.
        back.performClick();
        // The views stay a second after closing: a layout meanwhile (at another size) must pass
        View view = activity.getReaderView();
        // Width and height are swapped to force a measure at another size during the delay before
        // the views are removed.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY));
        // 1100 ms outlasts the one-second delay, after which the views are gone and no reader is
        // current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertTrue(activity.isFinishing());
        assertTrue(reader.isClosed());
        assertEquals(1, mRecorder.finished);
        assertEquals(null, PdfReader.getCurrentReader());
        assertEquals(0, activity.getReaderView().getChildCount());
    }

    @Test
    public void aClosedReaderStillDrawsItsPageAndMeasuresAThumbnailStripNotYetLaidOut() throws Exception {
        PdfReaderActivity activity = open(3, null);
        PdfReader reader = activity.getReader();
        PdfZoomView zoomView = find(activity.getReaderView(), PdfViewPager.class).getCurrentZoomView();
        // Built before the close but never measured or attached, so its first measure comes after
        // the reader is closed.
        RailwayThumbnailListView railway = new RailwayThumbnailListView(activity, reader);

        reader.close();
        // The views stay a second after closing: drawing the page passes, and it is no longer current
        zoomView.draw(new Canvas(Bitmap.createBitmap(zoomView.getWidth(), zoomView.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse(zoomView.isCurrentZoomView());
        // A strip first measured after the close builds no list
        railway.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(0, railway.getChildCount());
    }

    @Test
    public void keepsTheCurrentPageWhenTheActivityIsRecreated() throws Exception {
        File release = SampleIssue.build(mFolder.newFolder("release"), 3);
        PdfReader reader = new PdfReader(RuntimeEnvironment.getApplication(), release.getPath(), null);
        ActivityController<PdfReaderActivity> controller = SampleIssue.start(reader);
        // Moves to index 1 so that recreation has a page other than the first to restore.
        swipe(find(controller.get().getReaderView(), PdfViewPager.class), -200);

        PdfReaderActivity recreated = controller.recreate().get();
        idle();

        assertEquals(1, recreated.getCurrentPage().getIndex());
    }

    /**
     * Taps, then draws the page while the circle runs (it keeps the wall-clock time, 1 s).
     */
    private static void tapAndDraw(PdfReaderActivity activity, PdfZoomView zoomView, float x, float y) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        activity.getReaderView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 20 ms, a short tap; the 400 ms of looper time then lets
        // delayed tap handling run.
        activity.getReaderView().dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Canvas canvas = new Canvas(Bitmap.createBitmap(zoomView.getWidth(), zoomView.getHeight(), Bitmap.Config.ARGB_8888));
        // The circle keeps real time, so the loop waits up to 1.5 s of real time, drawing and
        // idling so each frame advances; it ends early once articles mode opens and otherwise runs
        // out, as it must for a tap that misses.
        long end = System.currentTimeMillis() + 1500;
        while (!activity.isInArticlesMode() && System.currentTimeMillis() < end) {
            zoomView.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            Thread.sleep(20);
        }
    }

    /**
     * The sign of dx sets the direction; after endFakeDrag the pager settles through
     * computeScroll, called here directly between idles.
     */
    private static void swipe(ViewPager pager, float dx) {
        pager.beginFakeDrag();
        pager.fakeDragBy(dx);
        pager.endFakeDrag();
        // The pager settles as its parent draws it
        idle();
        pager.computeScroll();
        pager.computeScroll();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Depth-first search that returns on the first TextView whose text equals text exactly; any
     * other view that is not a group gives false.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
