/*
 * Abstracts the PDF engine as its preferred bitmap format plus a call that draws part of a page
 * into a bitmap.
 */
package com.evdarix.lib.pdfreader.utils.pdf.backend;

import android.graphics.Bitmap;

import java.io.File;

public interface IPdfBackend {

    public Bitmap.Config getBitmapConfig();
    /**
     * Implementations may throw; callers treat any exception as a failed render.
     */
    public void         drawPdf(final File pdfPageFile, final int pdfPageNumber, final int pdfPageWidth, final int pdfPageHeight, final int srcX, final int srcY, final Bitmap dstBitmap) throws Exception;
}
