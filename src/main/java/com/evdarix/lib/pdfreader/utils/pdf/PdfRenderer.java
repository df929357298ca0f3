/*
 * Renders one PDF page region into a caller-supplied bitmap on a named background worker and
 * reports the outcome on the main thread. A lazily created singleton owns the drawing backend, the
 * worker and a main-looper handler. Calls from any thread are reposted to the worker. The backend
 * draws there, and exactly one listener callback is then posted to the main thread.
 */
package com.evdarix.lib.pdfreader.utils.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.utils.general.Worker;
import com.evdarix.lib.pdfreader.utils.pdf.backend.IPdfBackend;
import com.evdarix.lib.pdfreader.utils.pdf.backend.PlugPDFBackend;

import java.io.File;

public class PdfRenderer {

    /**
     * Both callbacks run on the main thread and receive the same bitmap that was passed in for
     * drawing.
     */
    public interface LoadPdfBitmapListener {

        public void onBitmapLoadSuccess(Bitmap dstBitmap);
        public void onBitmapLoadFailure(Bitmap dstBitmap);
    }



    /**
     * Shared with subclasses, so whichever getInstance runs first fixes the concrete type for the
     * process.
     */
    protected static PdfRenderer sInstance;

    public static PdfRenderer getInstance() {

        if (sInstance == null) {

            sInstance = new PdfRenderer(PdfReader.getCurrentReader().getActivity().getApplicationContext());
        }

        return sInstance;
    }



    protected IPdfBackend       mBackend;
    protected Worker            mWorker;
    protected Handler           mMainThreadHandler;



    protected PdfRenderer(Context context) {

        mBackend            = new PlugPDFBackend(context);
        // All rendering is funnelled through this one named worker.
        mWorker             = Worker.get("pdf_reader_background", false);
        mMainThreadHandler  = new Handler(Looper.getMainLooper());
    }



    public Bitmap.Config getBitmapConfig() {

        return mBackend.getBitmapConfig();
    }



    public Worker getWorker() {

        return mWorker;
    }



    /**
     * Renders page pdfPageNumber scaled to pdfPageWidth by pdfPageHeight, taking the region that
     * starts at srcX, srcY and matches the bitmap's size.
     */
    public void loadPdfBitmap(final File pdfPageFile, final int pdfPageNumber, final int pdfPageWidth, final int pdfPageHeight, final int srcX, final int srcY, final Bitmap dstBitmap, final LoadPdfBitmapListener listener) {

        if (!mWorker.isCurrent()) {

            mWorker.getHandler().post(new Runnable() {

                @Override
                public void run() {

                    PdfRenderer.this.loadPdfBitmap(pdfPageFile, pdfPageNumber, pdfPageWidth, pdfPageHeight, srcX, srcY, dstBitmap, listener);
                }
            });

        } else {

            try {

                // Any Throwable from the backend, including errors, turns into the failure
                // callback rather than escaping the worker.
                mBackend.drawPdf(pdfPageFile, pdfPageNumber, pdfPageWidth, pdfPageHeight, srcX, srcY, dstBitmap);
            }

            catch (Throwable t) {

                mMainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        listener.onBitmapLoadFailure(dstBitmap);
                    }
                });

                return;
            }

            // Posted only after drawPdf has returned, so the bitmap is fully drawn when the
            // success callback runs.
            mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {

                    listener.onBitmapLoadSuccess(dstBitmap);
                }
            });
        }
    }
}
