/*
 * Maps an ImageView's scale type to one of two sizing modes: the fitting types give FIT_INSIDE,
 * every other type, such as CENTER_CROP, gives CROP.
 */
package com.evdarix.ml451.lib.com.nostra13.universalimageloader.core.assist;

import android.widget.ImageView;

public enum ViewScaleType {
    FIT_INSIDE, CROP;

    public static ViewScaleType fromImageView(ImageView imageView) {
        switch (imageView.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;
            default:
                return CROP;
        }
    }
}
