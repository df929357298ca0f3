/*
 * Checks that a double tap zooms a page to its medium scale and that drawing the zoomed page asks
 * for high-definition tiles, which the shared tile queue gets past even when each request is
 * refused. The test adds its own block to PdfTiledZoomRenderer's static queue after the draw, so
 * the block can run only once the tile requests ahead of it are done. Once it has run, the page
 * must still hold the low-definition drawable it had before zooming.
 */
package com.evdarix.lib.pdfreader.ui.zoom.renderer.tiled;

import static com.evdarix.lib.pdfreader.SampleIssue.find;
import static com.evdarix.lib.pdfreader.SampleIssue.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.SampleIssue;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.pager.PdfViewPager;
import com.evdarix.lib.pdfreader.ui.pdf.PdfZoomView;
import com.evdarix.lib.pdfreader.utils.general.SerialQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PdfTiledZoomRendererTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void doubleTapZoomsInAndRefusedHdTilesLeaveThePageWithoutStallingTheTileQueue() throws Exception {
        PdfReader reader = new PdfReader(RuntimeEnvironment.getApplication(), SampleIssue.build(mFolder.newFolder("release"), 3).getPath(), null);
        PdfReaderActivity activity = SampleIssue.open(reader);
        PdfZoomView zoomView = find(activity.getReaderView(), PdfViewPager.class).getCurrentZoomView();
        waitFor(() -> zoomView.getDrawable() instanceof BitmapDrawable);
        // Kept so the final assertSame can prove by identity that the refused tiles left the
        // drawable unchanged.
        Drawable lowDefinition = zoomView.getDrawable();

        doubleTap(activity.getReaderView(), zoomView.getWidth() / 2f, zoomView.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The medium scale of a small screen: halfway between 1 and 16
        assertEquals(8.5f, zoomView.getScale(), 0.01f);

        // Drawing asks the visible HD tiles; PlugPDF refuses each, and the queue goes on to the next
        zoomView.draw(new Canvas());
        final boolean[] ran = {false};
        // The block calls finish itself so the serial queue can go on past it; ran records that it
        // was reached.
        PdfTiledZoomRenderer.getQueue().enqueue(new SerialQueue.AsyncBlock() {
            @Override
            public void runAsync() {
                ran[0] = true;
                finish();
            }
        });
        // Behind the tiles asked first
        assertFalse(ran[0]);
        waitFor(() -> ran[0]);

        assertSame(lowDefinition, zoomView.getDrawable());
    }

    /**
     * Two 10 ms presses 100 ms apart at one point, well within the platform's double-tap timeout,
     * so they count as a double tap rather than two taps.
     */
    private static void doubleTap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 110, MotionEvent.ACTION_UP, x, y, 0));
    }
}
