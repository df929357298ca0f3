package com.evdarix.foundation;

import android.net.Uri;

import java.io.File;

public class Release {
    private static final String TAG = "MLFoundation";
    private Uri mPath;
    private ContentManifest mManifest;

    public static boolean checkIfValid(Uri release) {

        // Checks existence only; an unreadable or malformed manifest still passes.
        boolean result = new File(release.getPath() + "/manifest.xml").exists();
        return result;
    }

    public Release(FoundationContext context, Uri path) {

        mPath = path;
        mManifest = new ContentManifest(context, mPath);
    }
    
    public Release(FoundationContext context, File path) {

        mPath = Uri.parse("file://" + path.getAbsolutePath());
        mManifest = new ContentManifest(context, mPath);
    }

    public Release(FoundationContext context, String path) {

        mPath = Uri.parse("file://" + path);
        mManifest = new ContentManifest(context, mPath);
    }

    public String getContentType() {

        // Uses the first product in manifest order; a manifest with no products makes this throw
        // ArrayIndexOutOfBoundsException.
        return getManifest().getProducts()[0].getContentType();
    }

    public ContentManifest getManifest() {

        return mManifest;
    }

    public Uri getPath() {

        return mPath;
    }
}
