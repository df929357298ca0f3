package com.evdarix.lib.pdfreader.utils.io;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class managing a list of memory bitmaps having the same size
 * and configuration
 * <p/>
 * This pool is used to limit the number of allocations of Bitmap.
 *
 */
public class FixedSizeBitmapPool {
    /**
     * Tag for logger
     */
    private static final String TAG = FixedSizeBitmapPool.class.getSimpleName();

    /**
     * Width common to all bitmaps
     */
    private int mWidth;

    /**
     * Height common to all bitmaps
     */
    private int mHeight;

    /**
     * Configuration common to all bitmaps
     */
    private Bitmap.Config mConfig;

    /**
     * Bitmaps waiting to be reused
     */
    private List<Bitmap> mReusableBitmaps;

    /**
     * @param width  common width to all bitmaps
     * @param height common height to all bitmaps
     * @param config common configuration to all bitmaps
     */
    public FixedSizeBitmapPool(int width, int height, Bitmap.Config config) {
        // There is no locking, so use the pool from one thread.
        mReusableBitmaps = new ArrayList<Bitmap>();
        mWidth = width;
        mHeight = height;
        mConfig = config;
    }

    /**
     * Gets an unused bitmap or create a new one as fall back
     *
     * @return The bitmap ready to use
     * @throws OutOfMemoryError If there is not enough memory to allocate a new bitmap
     */
    public Bitmap getBitmap() throws OutOfMemoryError {
        // Hands back the oldest returned bitmap first. Pooled bitmaps keep their old pixels, so
        // callers must clear or fully overwrite them.
        return mReusableBitmaps.size() > 0 ? mReusableBitmaps.remove(0) : Bitmap.createBitmap(mWidth, mHeight, mConfig);
    }

    /**
     * Indicate a bitmap the pool has given can be reused
     *
     * @param bitmap The used bitmap
     */
    public void prepareForReuse(Bitmap bitmap) {
        // Size and config are not checked, so only bitmaps from getBitmap belong here. Adding the
        // same bitmap twice lets it be handed to two users.
        mReusableBitmaps.add(bitmap);
    }

    /**
     * Clears all the bitmaps currently pooled
     */
    public void clear() {
        // Only drops the references; the bitmaps are not recycled here.
        mReusableBitmaps.clear();
    }
}
