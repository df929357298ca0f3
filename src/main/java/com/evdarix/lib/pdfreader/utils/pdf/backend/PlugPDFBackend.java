/*
 * Draws PDF pages with the PlugPDF library. It keeps at most one open document and one scratch
 * bitmap in static fields. The constructor initialises the library and its bitmap format. Each
 * draw reuses the open document when the path matches and otherwise replaces it. The page is
 * rendered into the scratch bitmap, which is then painted onto the destination.
 */
package com.evdarix.lib.pdfreader.utils.pdf.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PlugPDFBackend implements IPdfBackend {

    private static final String TAG = PlugPDFBackend.class.getSimpleName();



    /**
     * Static, so every instance shares the open documents, keyed by absolute path, and one scratch
     * bitmap; opening another document releases the ones held before.
     */
    private static Map<String, PDFDocument> sPDFDocuments;
    private static Bitmap                   sBufferBitmap;



    /**
     * Initialises the library with the application context so a short-lived activity context is
     * not kept.
     */
    public PlugPDFBackend(Context context) {

        try {

            PlugPDF.init(context.getApplicationContext(), "YOUR_PLUGPDF_LICENSE_KEY");

        }

        catch (PlugPDFException.InvalidLicense e) {

            e.printStackTrace();

            // With an invalid license the bitmap format is left unset and construction still
            // succeeds.
            return;
        }

        PlugPDF.setBitmapConfig(getBitmapConfig());
    }



    @Override
    public Bitmap.Config getBitmapConfig() {

        return Bitmap.Config.ARGB_8888;
    }



    @Override
    public void drawPdf(final File pdfPageFile, final int pdfPageNumber, final int pdfPageWidth, final int pdfPageHeight, final int srcX, final int srcY, final Bitmap dstBitmap) throws Exception {

        if (sPDFDocuments == null) {

            sPDFDocuments = new HashMap<>();
        }

        // Documents are keyed by absolute path, so the same file reached through different
        // relative paths is still opened once.
        PDFDocument pdfDocument = sPDFDocuments.get(pdfPageFile.getAbsolutePath());

        if (pdfDocument == null) {

            // Releases every open document before opening a new one, so switching files always
            // closes the previous one.
            for (PDFDocument openDocument : sPDFDocuments.values()) {

                openDocument.release();
            }

            sPDFDocuments.clear();

            // Opened with an empty password.
            pdfDocument = new PDFDocument(pdfPageFile.getAbsolutePath(), "");

            sPDFDocuments.put(pdfPageFile.getAbsolutePath(), pdfDocument);
        }

        // The scratch bitmap is replaced whenever the destination size changes, and otherwise
        // reused across draws.
        if (sBufferBitmap == null || sBufferBitmap.getWidth() != dstBitmap.getWidth() || sBufferBitmap.getHeight() != dstBitmap.getHeight()) {

            sBufferBitmap = Bitmap.createBitmap(dstBitmap.getWidth(), dstBitmap.getHeight(), getBitmapConfig());
        }

        // The library counts pages from zero, so page 1 is index 0. The rendered region is the
        // scratch bitmap's full size, starting at srcX, srcY.
        pdfDocument.drawPage(pdfPageNumber - 1, sBufferBitmap, pdfPageWidth, pdfPageHeight, srcX, srcY, sBufferBitmap.getWidth(), sBufferBitmap.getHeight());

        Canvas  dstCanvas   = new Canvas(dstBitmap);
        Paint   paint       = new Paint();

        paint.setDither(true);
        paint.setColor(0xFFFFFFFF);

        // Copies the rendered scratch image onto the destination at its origin, with dithering
        // enabled.
        dstCanvas.drawBitmap(sBufferBitmap, 0, 0, paint);
    }
}
