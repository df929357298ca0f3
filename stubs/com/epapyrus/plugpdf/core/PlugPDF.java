package com.epapyrus.plugpdf.core;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * STAND-IN for the PlugPDF SDK's entry point (a commercial PDF renderer that can't be had here).
 * Its licence check refuses every key, as the SDK refuses an app that holds no licence for it, so
 * the library is never initialized and no page is ever drawn.
 */
public class PlugPDF {

    public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
        throw new PlugPDFException.InvalidLicense("Licence key refused for " + context.getPackageName());
    }

    public static void setBitmapConfig(Bitmap.Config config) {
        // Nothing is drawn here, so there is no config to keep.
    }
}
