package com.evdarix.lib.pdfreader.utils.general;

import android.content.Context;

import com.evdarix.foundation.MD5;
import com.evdarix.lib.pdfreader.BuildConfig;

/**
 * Utility method to check library license has been configured for the current application
 * package name.
 *
 */
public class License {
    /**
     * Exceptions thrown when license does not match current application package name.
     */
    public static class InvalidLicenseError extends Exception {
        public InvalidLicenseError(final String message) {
            super(message);
        }
    }

    /**
     * Throws an exception when application package name does not match library package name.
     *
     * @param context The application context
     * @throws InvalidLicenseError When the package name hash is not allowed
     */
    public static void ensureApplicationCanUseReader(final Context context) throws InvalidLicenseError {
        // A build without a configured hash skips the check, so every package is accepted.
        if (BuildConfig.PACKAGE_HASH == null) {
            return;
        }

        final String packageName = context.getPackageName();
        // The hash input is the package name, a " ~ " separator, then the same name with its dots
        // removed; e.g. "a.b" hashes "a.b ~ ab".
        final String packageHash = MD5.encode(packageName + " ~ " + packageName.replace(".", ""));

        // Either the build's own hash or this fixed hash passes; any other package name throws.
        if (!BuildConfig.PACKAGE_HASH.equals(packageHash) && !"dc67b424bb404883967e3d2a6fd8cf58".equals(packageHash)) {
            throw new InvalidLicenseError("Application not allowed to use Examplesoft reader. Please contact support (support@vendor.example).");
        }
    }
}
