/*
 * Lays two bitmaps out in one row at a common height and scales that row into its bounds, keeping
 * the aspect ratio and anchoring it at the top left.
 */
package com.evdarix.lib.pdfreader.utils.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws two bitmaps side by side, the shorter one scaled up to the height of the taller one,
 * the way PdfZoomView lays out a spread of two pages.
 */
public class DoubleBitmapDrawable extends Drawable {

    private final Bitmap mFirst;
    private final Bitmap mSecond;
    private final float mFirstWidth;
    private final float mSecondWidth;
    private final float mHeight;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public DoubleBitmapDrawable(Bitmap first, Bitmap second) {
        mFirst = first;
        mSecond = second;
        // Example: 600 x 800 and 400 x 400 give height 800 and widths 600 and 800, an intrinsic
        // size of 1400 x 800.
        mHeight = Math.max(first.getHeight(), second.getHeight());
        mFirstWidth = first.getWidth() * mHeight / first.getHeight();
        mSecondWidth = second.getWidth() * mHeight / second.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The smaller of the two ratios fits the whole row; bounds of 700 x 800 give 0.5, so the
        // first page spans 300 px and the second 400 px, both 400 px tall.
        float scale = Math.min(bounds.width() / (mFirstWidth + mSecondWidth), bounds.height() / mHeight);
        float split = bounds.left + mFirstWidth * scale;
        float bottom = bounds.top + mHeight * scale;
        canvas.drawBitmap(mFirst, null, new RectF(bounds.left, bounds.top, split, bottom), mPaint);
        canvas.drawBitmap(mSecond, null, new RectF(split, bounds.top, split + mSecondWidth * scale, bottom), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(mFirstWidth + mSecondWidth);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(mHeight);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent: the row may not fill its bounds, and the paint alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
