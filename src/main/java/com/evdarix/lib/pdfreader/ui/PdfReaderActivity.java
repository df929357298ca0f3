/*
 * Full-screen activity that hosts the PDF reader view. It fetches or creates the shared PdfReader
 * for the content path passed in the launch intent, and most public methods pass straight through
 * to the PdfReaderView in its layout. A license check runs after the layout is set. If the check
 * fails, it shows a non-cancelable dialog and schedules the current reader to close after 30
 * seconds, whichever comes first. Back presses leave articles mode before they close the activity.
 */
package com.evdarix.lib.pdfreader.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.model.summary.Article;
import com.evdarix.lib.pdfreader.utils.general.License;

public class PdfReaderActivity extends Activity {
    public static final String EXTRA_CONTENT_PATH = "content_path";

    private static final String TAG = PdfReaderActivity.class.getSimpleName();

    public PdfReader mReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so mReader is already assigned when the base class's
        // creation steps run.
        restoreReader();
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pdf_reader);

        try {
            License.ensureApplicationCanUseReader(this);
        } catch (License.InvalidLicenseError e) {
            // Closes the reader after 30000 ms even if the dialog is never answered. The null
            // checks cover a reader that has already gone.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PdfReader.getCurrentReader() != null) {
                        PdfReader.getCurrentReader().close();
                    }
                }
            }, 30000);

            new AlertDialog.Builder(this)
                    .setTitle("evdaRix PDFReader SDK")
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (PdfReader.getCurrentReader() != null) {
                                PdfReader.getCurrentReader().close();
                            }
                        }
                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        // Fetches the reader again on every resume, so mReader follows whatever reader is current
        // for the intent's path.
        restoreReader();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (isInArticlesMode()) {
            hideArticlesMode();
        } else {
            super.onBackPressed();
        }
    }

    private void restoreReader() {
        String contentPath = getIntent().getStringExtra(EXTRA_CONTENT_PATH);
        mReader = PdfReader.getOrCreateCurrentReader(this, contentPath);
    }

    public PdfReader getReader() {
        return mReader;
    }

    public PdfReaderView getReaderView() {
        // Looked up on every call, and null before setContentView. The two mode checks below guard
        // against that, while the other pass-through methods assume the view exists.
        return (PdfReaderView) findViewById(R.id.pdf_reader_view);
    }

    public boolean isInArticlesMode() {
        return getReaderView() != null && getReaderView().isInArticlesMode();
    }

    public boolean isArticlesModeExpanded() {
        return getReaderView() != null && getReaderView().isArticlesModeExpanded();
    }

    public Page getCurrentPage() {
        return getReaderView().getCurrentPage();
    }

    public Article getCurrentArticle() {
        return getReaderView().getCurrentArticle();
    }

    public void selectPage(Page page, boolean animated) {
        getReaderView().selectPage(page, animated);
    }

    public void showArticlesModeExpanded() {
        getReaderView().showArticlesMode(true, null);
    }

    public void showArticlesModeCollapsed() {
        getReaderView().showArticlesMode(false, null);
    }

    /**
     * Reopens articles mode keeping its present expanded or collapsed state. The overload below
     * also hands an article to the view.
     */
    public void showArticlesMode() {
        getReaderView().showArticlesMode(getReaderView().isArticlesModeExpanded(), null);
    }

    public void showArticlesMode(Article article) {
        getReaderView().showArticlesMode(getReaderView().isArticlesModeExpanded(), article);
    }

    public void hideArticlesMode() {
        getReaderView().hideArticlesMode();
    }

    public void selectArticle(Article article, boolean animated) {
        getReaderView().selectArticle(article, animated);
    }
}
