/*
 * Paints solid color strips over the parts of a zoom view that lie outside the content area, and
 * keeps them aligned as the view is zoomed and panned. On the first draw, initialize() turns the
 * attacher's content offsets into up to four margin rectangles in unzoomed view coordinates. Each
 * later onDraw maps those rectangles through the attacher's supplementary matrix and fills them
 * with one shared color drawable.
 */
package com.evdarix.lib.pdfreader.ui.zoom.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import com.evdarix.lib.pdfreader.ui.zoom.view.ZoomView;

public class MarginZoomRenderer implements ZoomView.ZoomRenderer {

    /**
     * Margin rectangles in unzoomed view coordinates; each is null when that side has less than
     * one pixel of margin.
     */
    protected RectF mLeftMarginRect;
    protected RectF mTopMarginRect;
    protected RectF mRightMarginRect;
    protected RectF mBottomMarginRect;

    private ColorDrawable mDrawable;

    private int mColor;

    /**
     * Defaults to black margins.
     */
    public MarginZoomRenderer() {
        this(Color.BLACK);
    }

    public MarginZoomRenderer(int color) {
        mColor = color;
    }

    /**
     * Runs once, from the first onDraw, so the rectangles reflect the view size and offsets at
     * that moment.
     */
    protected void initialize(ZoomView zoomView) {
        // drawable
        mDrawable = new ColorDrawable(mColor);

        // constants
        float width = zoomView.getWidth();
        float height = zoomView.getHeight();
        float offsetX = zoomView.getAttacher().getOffsetX();
        float offsetY = zoomView.getAttacher().getOffsetY();
        float offsetWidth = zoomView.getAttacher().getOffsetWidth();
        float offsetHeight = zoomView.getAttacher().getOffsetHeight();

        // left margin
        if (offsetX >= 1.0f) {
            mLeftMarginRect = new RectF(0, 0, offsetX, height);
        } else {
            mLeftMarginRect = null;
        }

        // top margin
        if (offsetY >= 1.0f) {
            mTopMarginRect = new RectF(0, 0, width, offsetY);
        } else {
            mTopMarginRect = null;
        }

        // right margin
        if (offsetX + offsetWidth <= -1.0f) {
            // A negative sum means the content ends before the right edge. Example: width 1000,
            // offsetX 100 and offsetWidth -200 give a sum of -100, and the strip spans 900 to
            // 1100.
            mRightMarginRect = new RectF(offsetX + width + offsetWidth, 0, offsetX + width, height);
        } else {
            mRightMarginRect = null;
        }

        // bottom margin
        if (offsetY + offsetHeight <= -1.0f) {
            // Same rule vertically: the strip starts where the content ends, at offsetY + height +
            // offsetHeight.
            mBottomMarginRect = new RectF(0, offsetY + height + offsetHeight, width, offsetY + height);
        } else {
            mBottomMarginRect = null;
        }
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public void onDraw(ZoomView zoomView, Canvas canvas) {
        // initialize
        if (mDrawable == null) {
            // mDrawable doubles as the initialized flag.
            initialize(zoomView);
        }

        // values
        Matrix matrix = zoomView.getAttacher().getSuppMatrix();
        float values[] = new float[9];
        matrix.getValues(values);
        // Only the x scale is read and is applied to both axes, together with the matrix
        // translation.
        float scale = values[Matrix.MSCALE_X];
        float offsetX = values[Matrix.MTRANS_X];
        float offsetY = values[Matrix.MTRANS_Y];

        // left margin
        if (mLeftMarginRect != null) {
            // Maps the rectangle to screen space; floor on left and top and ceil on right and
            // bottom widen it to whole pixels, so with scale 2 and offset 0.5 a left edge of 10.2
            // becomes 20 and a right edge of 30.2 becomes 61.
            mDrawable.setBounds(
                    (int) Math.floor(mLeftMarginRect.left * scale + offsetX),
                    (int) Math.floor(mLeftMarginRect.top * scale + offsetY),
                    (int) Math.ceil(mLeftMarginRect.right * scale + offsetX),
                    (int) Math.ceil(mLeftMarginRect.bottom * scale + offsetY)
            );

            mDrawable.draw(canvas);
        }

        // top margin
        if (mTopMarginRect != null) {
            // The same drawable is re-bounded and drawn for each margin in turn.
            mDrawable.setBounds(
                    (int) Math.floor(mTopMarginRect.left * scale + offsetX),
                    (int) Math.floor(mTopMarginRect.top * scale + offsetY),
                    (int) Math.ceil(mTopMarginRect.right * scale + offsetX),
                    (int) Math.ceil(mTopMarginRect.bottom * scale + offsetY)
            );

            mDrawable.draw(canvas);
        }

        // right margin
        if (mRightMarginRect != null) {
            mDrawable.setBounds(
                    (int) Math.floor(mRightMarginRect.left * scale + offsetX),
                    (int) Math.floor(mRightMarginRect.top * scale + offsetY),
                    (int) Math.ceil(mRightMarginRect.right * scale + offsetX),
                    (int) Math.ceil(mRightMarginRect.bottom * scale + offsetY)
            );

            mDrawable.draw(canvas);
        }

        // bottom margin
        if (mBottomMarginRect != null) {
            mDrawable.setBounds(
                    (int) Math.floor(mBottomMarginRect.left * scale + offsetX),
                    (int) Math.floor(mBottomMarginRect.top * scale + offsetY),
                    (int) Math.ceil(mBottomMarginRect.right * scale + offsetX),
                    (int) Math.ceil(mBottomMarginRect.bottom * scale + offsetY)
            );

            mDrawable.draw(canvas);
        }
    }
}
