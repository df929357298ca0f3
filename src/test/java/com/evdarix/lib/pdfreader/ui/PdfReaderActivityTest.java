package com.evdarix.lib.pdfreader.ui;

import static com.evdarix.lib.pdfreader.SampleIssue.find;
import static com.evdarix.lib.pdfreader.SampleIssue.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.SampleIssue;
import com.evdarix.lib.pdfreader.ui.pager.PdfViewPager;
import com.evdarix.lib.pdfreader.ui.pdf.PdfZoomView;
import com.evdarix.lib.pdfreader.ui.toolbar.PdfReaderToolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void opensOnTheFirstPageImageWithTheTitleOfTheMaterial() throws Exception {
        File release = SampleIssue.build(mFolder.newFolder("release"), 3);
        PdfReader reader = new PdfReader(RuntimeEnvironment.getApplication(), release.getPath(), null);

        PdfReaderActivity activity = SampleIssue.open(reader);

        PdfZoomView zoomView = find(activity.getReaderView(), PdfViewPager.class).getCurrentZoomView();
        waitFor(() -> zoomView.getDrawable() instanceof BitmapDrawable);
        assertEquals(0, zoomView.getFirstPage().getIndex());
        assertEquals(60, ((BitmapDrawable) zoomView.getDrawable()).getBitmap().getWidth());
        assertTrue(hasText(find(activity.getReaderView(), PdfReaderToolbar.class), SampleIssue.TITLE));
    }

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
