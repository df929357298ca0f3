/*
 * Opens a PDF publication from a content path, loads its material and optional summary on a
 * background worker, and exposes them to the reader activity and UI. The constructor stores the
 * instance as the shared current reader and starts loading at once. Callers that need the material
 * queue work with addOnReadyRunnable, which runs on the main thread once loading finishes.
 * getOrCreateCurrentReader reuses the shared instance when the path matches and rebinds it to the
 * given activity. close finishes the activity, notifies the listener, clears caches and the shared
 * reference, and drops the remaining fields a second later.
 */
package com.evdarix.lib.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.FoundationContext;
import com.evdarix.foundation.Release;
import com.evdarix.lib.pdfreader.model.material.Material;
import com.evdarix.lib.pdfreader.model.summary.Summary;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.PdfReaderView;
import com.evdarix.lib.pdfreader.ui.zoom.renderer.tiled.PdfTiledZoomRenderer;
import com.evdarix.lib.pdfreader.utils.general.Worker;
import com.evdarix.lib.pdfreader.utils.io.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PdfReader {
    public final static String PREFS_PDF_READER = "prefs_pdf_reader";

    private static final String TAG = PdfReader.class.getSimpleName();

    /**
     * Default hooks for the reader, each returning a fixed value or one read from the material, so
     * a subclass overrides only what it changes; the constructor uses a plain instance when none
     * is passed.
     */
    public static class Configuration implements Serializable {
        public void init() {
            // Override me
        }

        public boolean isArticlesModeEnabled() {
            return true;
        }

        public boolean isArticlesSharingEnabled() {
            return false;
        }

        public void shareArticleContent(Article article, Activity sourceActivity) {
            // Override me
        }

        /**
         * Returns the label unchanged by default; pageIndex is only there for overrides.
         */
        public String getRailwayPageLabelForOriginalLabel(String originalPageLabel, int pageIndex) {
            return originalPageLabel;
        }

        public int getNavigationTintColor() {
            return Color.WHITE;
        }

        public int getNavigationTextColor() {
            return Color.BLACK;
        }

        public String getNavigationTitleForDocument(Material material) {
            return material.getTitle();
        }

        public String getNavigationSubtitleForDocument(Material material) {
            return material.getSubTitle();
        }

        /**
         * Follows getNavigationTextColor, so overriding only the text color also changes this
         * border color.
         */
        public int getSelectedPageBorderColor() {
            return getNavigationTextColor();
        }
    }

    /**
     * mReady becomes true once, on the main thread, when loadContent finishes; mClosed makes close
     * do its work only once.
     */
    private boolean mReady = false;
    private boolean mClosed = false;
    /**
     * Runnables waiting for mReady; loadContent's main-thread post runs them and clears the list.
     */
    private List<Runnable> mOnReadyRunnables;

    private Configuration mConfiguration;
    private PdfReaderActivity mActivity;
    private String mContentPath;
    private Material mMaterial;
    private Summary mSummary;

    private Listener mListener;

    /**
     * Shared reader: assigned by every constructor call and by getOrCreateCurrentReader, and
     * cleared in close.
     */
    private static PdfReader sCurrentReader = null;

    /**
     * Article passed to the listener and configuration; its text comes from the file at the uri's
     * path.
     */
    public static class Article {
        public Uri uri;
        public String title, editionTitle, editionSubtitle;
        private String mContent;

        public String getContent() {
            // Content is read lazily and cached; if the read throws IOException the trace is
            // printed, null is returned and the next call tries again.
            if (mContent == null) {
                try {
                    mContent = FileUtils.readFileToString((new File(uri.getPath())));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return mContent;
        }

        @Override
        public String toString() {
            return title + " (" + uri + ")";
        }
    }

    /**
     * Callbacks from the reader; close calls onFinishReading and then drops the listener.
     */
    public interface Listener {
        void onFinishReading(PdfReader reader);
        void onPageChange(PdfReader reader, int pageNumber);
        void onArticleOpen(PdfReader reader, Article article);
    }

    /**
     * Returns current PdfReader, null if not instantiated
     * @return Reader
     */
    public static PdfReader getCurrentReader() {
        return sCurrentReader;
    }

    /**
     * Returns current PdfReader if it matches contentPath, otherwise create and return a new PdfReader.
     * The current reader's activity attribute will always be set to the provided activity
     * @param activity Reader activity
     * @param contentPath Reader material path
     * @return Reader
     */
    public static PdfReader getOrCreateCurrentReader(PdfReaderActivity activity, String contentPath) {
        // Reuse depends only on an equals check of the path; a new path builds a reader from the
        // activity's application context, and its constructor already stores it in sCurrentReader.
        if (sCurrentReader == null || !sCurrentReader.getContentPath().equals(contentPath)) {
            sCurrentReader = new PdfReader(activity.getApplicationContext(), contentPath);
        }
        // Runs for both reused and new readers, so the reader always points at the most recent
        // activity.
        sCurrentReader.mActivity = activity;
        return sCurrentReader;
    }

    public PdfReader(Context context, String contentPath) {
        this(context, contentPath, null);
    }

    /**
     * A null configuration falls back to the default Configuration; loading starts before the
     * constructor returns, so isReady is false right after construction.
     */
    public PdfReader(Context context, String contentPath, Configuration configuration) {
        if (configuration != null) {
            mConfiguration = configuration;
        } else {
            mConfiguration = new Configuration();
        }

        sCurrentReader = this;
        mContentPath = contentPath;
        mOnReadyRunnables = new ArrayList<>();

        loadContent(context.getApplicationContext());
    }

    public boolean isReady() {
        return mReady;
    }

    public void addOnReadyRunnable(Runnable r) {
        // When already ready the runnable runs at once on the caller's thread; otherwise it waits
        // and later runs on the main thread.
        if (mReady) {
            r.run();
        } else {
            mOnReadyRunnables.add(r);
        }
    }

    public void setReaderListener(Listener listener) {
        mListener = listener;
    }

    public Listener getReaderListener() {
        return mListener;
    }

    private void loadContent(final Context context) {
        Worker worker = Worker.get("pdf_reader_background", false);
        worker.getHandler().post(new Runnable() {
            @Override
            public void run() {

                // Runs on the worker thread; the material is built from the first product in the
                // release manifest, and mSummary stays null when the product has no summary.
                FoundationContext foundationContext = Foundation.createContext(context.getApplicationContext());
                Release release = new Release(foundationContext, mContentPath);
                mMaterial = new Material(release.getManifest().getProducts()[0]);
                if(Summary.isProductWithSummary(mMaterial.getProduct())){
                    mSummary = new Summary(mMaterial.getProduct());
                }

                // Trigger ready state on main thread and run runnable that where set in onReadyRunnables array
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mReady = true;
                        // Iterates over a copy and clears the queue first, so each queued runnable
                        // runs once and the list is not walked while it changes.
                        List<Runnable> onReadyRunnables = new ArrayList<>(mOnReadyRunnables);
                        mOnReadyRunnables.clear();
                        for (Runnable r : onReadyRunnables) {
                            r.run();
                        }
                    }
                });
            }
        });
    }


    public void startReaderActivity(Activity parentActivity) {
        Intent intent = new Intent(parentActivity, PdfReaderActivity.class);
        // Only the content path is passed; the started activity receives it under the
        // "content_path" extra.
        intent.putExtra("content_path", mContentPath);
        parentActivity.startActivity(intent);
    }

    public void close() {
        if (!mClosed) {
            mClosed = true;
            // The bitmap pool and file cache are cleared at once, before the activity is finished.
            PdfTiledZoomRenderer.clearBitmapPool();
            FileCache.getInstance().reset();

            // The view is captured now because the delayed task sets mActivity to null; after the
            // 1000 ms delay getters such as getMaterial and getActivity return null.
            final PdfReaderView readerView = getActivity().getReaderView();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    readerView.removeAllViews();
                    mContentPath = null;
                    mMaterial = null;
                    mSummary = null;
                    mActivity= null;
                    mConfiguration = null;
                }
            }, 1000);

            getActivity().finish();
            if (mListener != null) {
                mListener.onFinishReading(this);
                mListener = null;
            }
            sCurrentReader = null;
        }
    }

    public boolean isClosed() {
        return mClosed;
    }

    public String getContentPath() {
        return mContentPath;
    }

    public Material getMaterial() {
        return mMaterial;
    }

    public Summary getSummary() { return mSummary; }

    public PdfReaderActivity getActivity() {
        return mActivity;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    public PdfReaderView getReaderView() {
        // Returns null before an activity is bound or once close's delayed cleanup has run.
        return (mActivity != null) ? mActivity.getReaderView() : null;
    }
}
