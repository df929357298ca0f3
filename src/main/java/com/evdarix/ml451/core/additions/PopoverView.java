/*
 * A popover bubble: a rounded rectangle with a 25-pixel triangular pointer above or below it, plus
 * an optional content view drawn over the rectangle. layoutSubviews places the three children
 * according to mTriangleDirection and mTriangleOffset. pointToView sets both of those, and the
 * popover's own position, from a target view's frame inside a parent. The rectangle's drawable and
 * the triangle share the popover colour mColor. release frees all children and nulls their fields.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;

import com.evdarix.ml451.core.additions.object.ExtendedView;

public class PopoverView extends ExtendedView {
    /**
     * TOP puts the pointer on the top edge with the body below it; BOTTOM puts the pointer under
     * the body.
     */
    public static final int TOP = 1;

    public static final int BOTTOM = 2;

    private ExtendedView mContentView;
    /**
     * Horizontal shift of the pointer from the centre, used to keep it aimed at the target after
     * the body is moved.
     */
    private int mTriangleOffset = 0;
    private int mTriangleX = 0;

    private int mTriangleY = 0;

    private int mX = 0;

    private int mY = 0;
    private int mTriangleDirection = PopoverView.TOP;
    /**
     * Declared before mRoundedRectView, so it is already set when that field's initializer builds
     * the inner view and reads the context.
     */
    private PopoverView mSelf = this;
    private int mColor = Color.WHITE;

    private TriangleView mTriangleView;
    private RoundedRectView mRoundedRectView = new RoundedRectView();

    public PopoverView(Context ctx, int width, int height) {
        // The extra 25 pixels of height hold the pointer strip.
        super(ctx, width, height + 25);

        addView(mRoundedRectView);

        mTriangleView = new TriangleView();
        mTriangleView.setDirection(mTriangleDirection);
        addView(mTriangleView);

        setColor(Colors.asColor("random"));
        // The pointer starts below the body.
        setTriangleDirection(BOTTOM);
    }
    public void setContentView(ExtendedView view) {
        // A replaced content view is released, but setting the same view again does not release
        // it, nor add it a second time.
        if (mContentView != null && view != mContentView) {
            mContentView.release();
        }

        mContentView = view;
        if (mContentView != null && mContentView.getParent() != this) {
            addView(mContentView);
        }
    }
    public void setColor(int color) {
        mColor = color;
        // Can be null after release.
        if (mRoundedRectView != null) {
            mRoundedRectView.mDrawable.getPaint().setColor(mColor);
        }
        invalidate();
    }

    public void setTriangleDirection(int direction) {
        mTriangleDirection = direction;
        if (mTriangleView != null) {
            mTriangleView.setDirection(direction);
        }
        invalidate();
    }

    @Override
    public boolean release() {
        if (mTriangleView != null) {
            mTriangleView.release();
            mTriangleView = null;
        }

        if (mRoundedRectView != null) {
            mRoundedRectView.release();
            mRoundedRectView = null;
        }

        if (mContentView != null) {
            mContentView.release();
            mContentView = null;
        }

        return super.release();
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        if (mTriangleDirection == BOTTOM) {
            // The pointer starts one pixel inside the body's bottom edge and is 26 pixels tall, so
            // no gap shows between them. For example, with width 200 and offset 0, it is 20 wide
            // starting at x = 90.
            mRoundedRectView.extended().setX(0).setY(0).setWidth(width).setHeight(height - 25);
            mTriangleView.extended().setX((width / 2) + mTriangleOffset -10).setY(height - 25 - 1).setWidth(20).setHeight(26);
            if (mContentView != null) {
                mContentView.extended().setX(0).setY(0).setWidth(width).setHeight(height - 25);
            }
        }
        else {
            // The body starts below the pointer strip, and the pointer reaches one pixel into it.
            mRoundedRectView.extended().setX(0).setY(25).setWidth(width).setHeight(height - 25);
            mTriangleView.extended().setX((width / 2) + mTriangleOffset - 10).setY(0).setWidth(20).setHeight(26);
            if (mContentView != null) {
                mContentView.extended().setX(0).setY(25).setWidth(width).setHeight(height - 25);
            }
        }

        // bringToFront moves a child to the top of the stacking order. Calling it on the rectangle
        // and then on the content leaves the triangle at the bottom and the content on top.
        mRoundedRectView.bringToFront();

        if (mContentView != null) {
            mContentView.bringToFront();
        }
    }

    public void pointToView(ExtendedView view, ExtendedView parent) {
        // The target frame is relative to parent, and the same coordinates set this popover's x
        // and y.
        Rect frame =  view.getFrameRelativeTo(parent);

        int frameWidth = (int)parent.extended().getComputedWidth();

        Log.e("451","FRAME RELATIVE = " + Rects.toString(frame));

        int direction = TOP;

        int width = (int) extended().getComputedWidth();
        int height = (int) extended().getComputedHeight() - 25;

        // Points down from above the target when the body does not fit in the space below the
        // target's top (less a margin of 32) and that space is smaller than the space above. For
        // example, with parent height 800, frame.top 600 and body height 300, the space below is
        // 168, which is less than 300 and less than 632.
        if (height > (parent.extended().getComputedHeight() - frame.top) - 32 && (parent.extended().getComputedHeight() - frame.top) - 32 < frame.top + 32) {
            direction = BOTTOM;
        }

        setTriangleDirection(direction);

        int offset = 0;

        // The anchor is the centre of the target frame.
        mTriangleX = (frame.right + frame.left) / 2;
        mTriangleY = (frame.bottom + frame.top) / 2;

        mX = mTriangleX - (width / 2);

        if (direction == BOTTOM) {
            // The body plus the pointer strip end at the anchor.
            mY = mTriangleY - height - 25;

            // When the body runs past the right edge it is moved left, and the pointer is moved
            // right by the same amount so it still meets the anchor. For example, with frameWidth
            // 400, mX 300 and width 200, offset is -100, mX becomes 200 and mTriangleOffset grows
            // by 100.
            if (mX + width > frameWidth) {
                offset = frameWidth - (mX + width);
                Log.e("451","FRAME WIDTH = " + frameWidth);

                Log.e("451","mX BEFORE = " + mX);
                Log.e("451","DIFFX = " + offset);

                mX += offset;
                mTriangleOffset -= offset;
            }
        } else {
            mY = mTriangleY + 25;
            // Below the target, a body that starts left of 0 is moved right, and the pointer is
            // moved left by the same amount.
            if (mX < 0) {
                offset = -mX;
                mX += offset;
                mTriangleOffset -= offset;
            }
        }
        Log.e("451","mX = " + mX + " mY = " + mY);
        extended().setX(mX).setY(mY);

        // Triggers layoutSubviews so the new direction and pointer offset take effect.
        requestLayout();
    }

    public void dismiss() {
        release();
    }

    /**
     * Fills a triangle with the popover colour. With BOTTOM the apex is at the bottom centre, so
     * it points down; otherwise the apex is at the top centre.
     */
    private class TriangleView extends ExtendedView {
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mDirection = PopoverView.TOP;

        private TriangleView() {
            super(mSelf.getContext());
            setBackgroundColor(Color.TRANSPARENT);
        }

        public void setDirection(int direction) {
            mDirection = direction;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Reads the outer colour on every draw, so setColor shows on the next redraw.
            mPaint.setColor(mColor);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);

            Path path = new Path();

            if (mDirection == BOTTOM) {
                path.moveTo(0, 0);
                path.lineTo(extended().getComputedWidth(), 0);
                path.lineTo((int)extended().getComputedWidth() / 2, extended().getComputedHeight());
                path.lineTo(0, 0);
            } else {
                path.moveTo((int)extended().getComputedWidth() / 2, 0);
                path.lineTo(0, extended().getComputedHeight());
                path.lineTo(extended().getComputedWidth(), extended().getComputedHeight());
                path.lineTo((int)extended().getComputedWidth() / 2, 0);
            }

            path.close();
            canvas.drawPath(path, mPaint);
        }

        @Override
        public void layoutSubviews(int width, int height) {
            super.layoutSubviews(width, height);

            // The path is built from the computed size, so the triangle is redrawn after each
            // layout.
            invalidate();
        }
    }

    /**
     * Shows a PaintDrawable background with a 10-pixel corner radius, painted in the popover
     * colour.
     */
    private class RoundedRectView extends ExtendedView {
        private PaintDrawable mDrawable = new PaintDrawable();

        private RoundedRectView() {
            super(mSelf.getContext());

            mDrawable.getPaint().setColor(mColor);
            mDrawable.getPaint().setAntiAlias(true); // pour l'anti aliasing
            mDrawable.setCornerRadius(10); // les bords arrondis

            try {
                setBackground(mDrawable);
            }
            catch (NoSuchMethodError e) {
                // View.setBackground exists only from API level 16, so older platforms throw
                // NoSuchMethodError and use setBackgroundDrawable instead.
                setBackgroundDrawable(mDrawable);
            }
        }
    }
}
