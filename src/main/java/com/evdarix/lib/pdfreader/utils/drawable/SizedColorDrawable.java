package com.evdarix.lib.pdfreader.utils.drawable;

import android.graphics.drawable.ColorDrawable;

/**
 * Plain color drawable with an intrinsic size, so that it can stand for a page not loaded yet
 */
public class SizedColorDrawable extends ColorDrawable {

    private final int mWidth;
    private final int mHeight;

    public SizedColorDrawable(int color, int width, int height) {
        super(color);
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }
}
