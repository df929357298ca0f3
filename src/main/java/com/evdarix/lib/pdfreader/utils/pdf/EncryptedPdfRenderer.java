/*
 * Resolves a page's high-definition PDF file and decrypts it into the file cache when it is
 * encrypted, then hands it to the base renderer to draw. Requests first hop onto the renderer's
 * background worker. There the page file is resolved under the product's directory. Decryption
 * failures are reported to the listener on the main thread, and successful paths continue through
 * the inherited rendering method. The single instance lives in the field shared with the base
 * class, so only one of the two singletons can exist.
 */
package com.evdarix.lib.pdfreader.utils.pdf;

import android.content.Context;
import android.graphics.Bitmap;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.utils.io.FileCache;
import com.evdarix.lib.pdfreader.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedPdfRenderer extends PdfRenderer {

    private static final String TAG = EncryptedPdfRenderer.class.getSimpleName();



    /**
     * Lazily creates the shared instance from the current reader's application context; the first
     * getInstance call on either class decides which type is stored.
     */
    public static EncryptedPdfRenderer getInstance() {

        if (sInstance == null) {

            sInstance = new EncryptedPdfRenderer(PdfReader.getCurrentReader().getActivity().getApplicationContext());
        }

        // Reached when PdfRenderer.getInstance() filled the shared field first; a plain
        // PdfRenderer cannot be cast here, so the call fails loudly instead.
        if (!(sInstance instanceof EncryptedPdfRenderer)) {

            throw new IllegalStateException("Calling EncryptedPdfRenderer.getInstance() after PdfRenderer.getInstance() is forbidden.");
        }

        return (EncryptedPdfRenderer) sInstance;
    }



    private EncryptedPdfRenderer(Context context) {

        super(context);
    }



    /**
     * Re-posts itself to the worker when called from another thread, so file access and decryption
     * never run on the caller's thread. On the worker, the same call runs the else branch.
     */
    public void loadPdfBitmap(final Page page, final int pdfPageWidth, final int pdfPageHeight, final int srcX, final int srcY, final Bitmap dstBitmap, final LoadPdfBitmapListener listener) {

        if (!mWorker.isCurrent()) {

            mWorker.getHandler().post(new Runnable() {

                @Override
                public void run() {

                    EncryptedPdfRenderer.this.loadPdfBitmap(page, pdfPageWidth, pdfPageHeight, srcX, srcY, dstBitmap, listener);
                }
            });

        } else {

            String  pageSrc         = page.getHdSrc();
            int     pageNumber      = page.getHdPageNumber();
            // The unencrypted case reads the page directly from the product directory, e.g.
            // directory "/data/p" and source "p1.pdf" give "/data/p/p1.pdf".
            File    pdfPageFile     = new File(page.getProduct().getUri().getPath(), pageSrc);

            // Encrypted pages are swapped for a decrypted copy in the cache before rendering.
            if (page.isHdEncrypted()) {

                try {

                    pdfPageFile = getDecryptedPageFile(page, pageSrc);
                }

                catch (final IOException e) {

                    e.printStackTrace();

                    // The failure callback is posted to the main thread, matching where the base
                    // renderer delivers its callbacks. The early return skips rendering.
                    mMainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            listener.onBitmapLoadFailure(dstBitmap);
                        }
                    });

                    return;
                }
            }

            // Already on the worker, so the base method draws immediately instead of posting
            // again.
            loadPdfBitmap(pdfPageFile, pageNumber, pdfPageWidth, pdfPageHeight, srcX, srcY, dstBitmap, listener);
        }
    }



    // Decrypts the page into the file cache, reusing a previously decrypted copy if present.
    protected File getDecryptedPageFile(Page page, String pageSrc) throws IOException {

        // The cache key repeats the plain file path, so each product page maps to one cached file.
        // An existing file at that path is reused without checking its contents.
        String key          = page.getProduct().getUri().getPath() + "/" + pageSrc;
        String filePath     = FileCache.getInstance().getFilePath(key);
        File decryptedFile  = new File(filePath);

        if (!decryptedFile.isFile()) {

            InputStream             inputStream     = page.getProduct().openEncryptedInputStream(pageSrc);

            FileUtils.copyToFile(inputStream, decryptedFile);
        }

        return decryptedFile;
    }
}
