package com.evdarix.ml451.v2.core.constants;

/**
 * How an image widget fits its picture into its bounds.
 */
public enum DisplayMode {
    FIT, FILL, ZOOM
}
