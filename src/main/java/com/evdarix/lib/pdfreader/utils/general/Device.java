package com.evdarix.lib.pdfreader.utils.general;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;

/**
 * Util methods for devices characteristics
 *
 */
public class Device {
    /**
     * Get display metrics of current device
     *
     * @return The display metrics of the current reader's activity
     */
    public static DisplayMetrics getMetrics() {
        // A fresh instance is filled in on each call, so callers may change the returned metrics
        // freely.
        DisplayMetrics metrics = new DisplayMetrics();
        // Requires a current reader that holds an activity; both are dereferenced directly.
        Activity activity = PdfReader.getCurrentReader().getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Check whether Android device is "large".
     * "large" is the value of the R.bool.pdf_reader_is_large_screen resource.
     *
     * @return boolean
     */
    public static boolean isLargeScreen() {
        // Read from the activity's resources on each call, so the result follows whichever
        // resource qualifiers are active at that moment.
        return PdfReader.getCurrentReader().getActivity().getResources().getBoolean(R.bool.pdf_reader_is_large_screen);
    }

    /**
     * Check if device is not "large" (ie returns inversed response of "isLargeScreen" method)
     *
     * @return boolean
     */
    public static boolean isSmallScreen() {
        return !Device.isLargeScreen();
    }

}
