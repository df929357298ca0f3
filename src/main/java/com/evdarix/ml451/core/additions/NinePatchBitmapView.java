/*
 * Draws a bitmap stretched over the whole canvas as a nine-patch: the four corners keep their cap
 * size, the edges stretch along one axis, and the centre stretches both ways. setCapsInsets stores
 * each cap twice. One copy is in bitmap pixels, doubled when DeviceInfo.isRetina() is true, and
 * gives the source rects. The other is in canvas pixels, multiplied by Units.scaleFactor(), and
 * gives the destination rects. draw pairs these rects piece by piece and clamps the right and
 * bottom caps to the canvas.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class NinePatchBitmapView extends View {

    private Bitmap mBitmap = null;
    /**
     * Cap sizes measured inside the bitmap; these are used only in source rects.
     */
    private int mBitmapLeft = 0, mBitmapTop = 0, mBitmapRight = 0, mBitmapBottom = 0;
    /**
     * Cap sizes measured on the canvas; these are used only in destination rects.
     */
    private int mLeft = 0, mTop = 0, mRight = 0, mBottom = 0;


    public NinePatchBitmapView(Context context, Bitmap bm, int left, int top, int right, int bottom) {
        super(context);
        mBitmap = bm;
        setCapsInsets(left, top, right, bottom);
    }

    public NinePatchBitmapView(Context context) {
        // With no bitmap, draw paints nothing until setImageBitmap supplies one.
        this(context, null, 0, 0, 0, 0);
    }

    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        // Schedules a redraw so the new bitmap appears.
        invalidate();
    }

    public void setCapsInsets(int left, int top, int right, int bottom) {
        float r = 1.0f;
        if (DeviceInfo.isRetina()) {
            r = 2;
        }
        float scale = 1.0f / Units.scaleFactor();
        // For example, a left cap of 10 on a retina device covers 20 bitmap pixels.
        mBitmapLeft = Math.round(left * r);
        mBitmapTop = Math.round(top * r);
        mBitmapRight = Math.round(right * r);
        mBitmapBottom = Math.round(bottom * r);

        // Dividing by scale, which is 1 / scaleFactor, is the same as multiplying by scaleFactor.
        // For example, a left cap of 10 with a scale factor of 3 draws 30 pixels wide.
        mLeft = Math.round(left / scale);
        mTop = Math.round(top / scale);
        mRight = Math.round(right / scale);
        mBottom = Math.round(bottom / scale);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bitmap filtering smooths the pieces that get stretched.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if(mBitmap != null){
            // The pieces are laid out over the canvas size, not the view's measured size.
            int cWidth = canvas.getWidth();
            int cHeight = canvas.getHeight();
            int bWidth = mBitmap.getWidth();
            int bHeight = mBitmap.getHeight();
            int bottom = mBottom;
            int right = mRight;
            // Shrinks the bottom or right cap so opposite caps do not overlap on a small canvas.
            // The reduced value applies to this draw only; the fields keep the configured insets.
            if(mTop + bottom > cHeight){
                bottom = cHeight - mTop;
            }
            if(mLeft + right > cWidth){
                right = cWidth - mLeft;
            }
            // Nine drawBitmap calls, in this order: centre, left edge, top-left, top edge,
            // top-right, right edge, bottom-right, bottom edge, bottom-left. Each source rect maps
            // to a destination rect in the same grid cell.
            canvas.drawBitmap(mBitmap, new Rect(mBitmapLeft, mBitmapTop, bWidth - this.mBitmapRight, bHeight - this.mBitmapBottom), new Rect(mLeft, mTop, cWidth - right, cHeight - bottom), paint);
            canvas.drawBitmap(mBitmap, new Rect(0, mBitmapTop, mBitmapLeft, bHeight - this.mBitmapBottom), new Rect(0, mTop, mLeft, cHeight - bottom), paint);
            canvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmapLeft, mBitmapTop), new Rect(0, 0, mLeft, mTop), paint);
            canvas.drawBitmap(mBitmap, new Rect(mBitmapLeft, 0, bWidth - this.mBitmapRight, mBitmapTop), new Rect(mLeft, 0, cWidth - right, mTop), paint);
            canvas.drawBitmap(mBitmap, new Rect(bWidth - this.mBitmapRight, 0, bWidth, mBitmapTop), new Rect(cWidth - right, 0, cWidth, mTop), paint);
            canvas.drawBitmap(mBitmap, new Rect(bWidth - this.mBitmapRight, mBitmapTop, bWidth, bHeight - this.mBitmapBottom), new Rect(cWidth - right, mTop, cWidth, cHeight - bottom), paint);
            canvas.drawBitmap(mBitmap, new Rect(bWidth - this.mBitmapRight, bHeight - this.mBitmapBottom, bWidth, bHeight), new Rect(cWidth - right, cHeight - bottom, cWidth, cHeight), paint);
            canvas.drawBitmap(mBitmap, new Rect(mBitmapLeft, bHeight - this.mBitmapBottom, bWidth - this.mBitmapRight, bHeight), new Rect(mLeft, cHeight - bottom, cWidth - right, cHeight), paint);
            canvas.drawBitmap(mBitmap, new Rect(0, bHeight - this.mBitmapBottom, mBitmapLeft, bHeight), new Rect(0, cHeight - bottom, mLeft, cHeight), paint);
        }
    }
}
