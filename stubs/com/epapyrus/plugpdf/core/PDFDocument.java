package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * STAND-IN for the PlugPDF SDK's document (see PlugPDF). It opens a file that exists; drawing
 * needs the SDK initialized with an accepted licence, which never happens here, so every draw
 * fails and leaves the bitmap untouched.
 */
public class PDFDocument {

    private final String mPath;

    public PDFDocument(String filePath, String password) throws Exception {
        if (!new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        mPath = filePath;
    }

    public void drawPage(int pageIndex, Bitmap bitmap, int pageWidth, int pageHeight, int patchX, int patchY, int patchWidth, int patchHeight) throws PlugPDFException {
        throw new PlugPDFException("PlugPDF is not licensed; cannot draw page " + pageIndex + " of " + mPath);
    }

    /** Frees the document; the stand-in holds nothing native, so nothing is left to free. */
    public void release() {
    }
}
