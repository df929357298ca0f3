package com.evdarix.lib.pdfreader.ui.zoom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ImageView that the user can zoom (pinch, double tap) and pan. The image keeps the layout its
 * scale type gives it; the zoom and pan are a supplementary matrix, held by the attacher, drawn on
 * top of it. Renderers draw after the image, each reading that matrix itself.
 */
public class ZoomView extends ImageView {

    /**
     * Draws over a zoom view, after its image.
     */
    public interface ZoomRenderer {
        void onDraw(ZoomView zoomView, Canvas canvas);
    }

    private final ZoomViewAttacher mAttacher;

    private final List<ZoomRenderer> mRenderers = new ArrayList<>();

    public ZoomView(Context context) {
        super(context);
        mAttacher = new ZoomViewAttacher(this);
    }

    public ZoomViewAttacher getAttacher() {
        return mAttacher;
    }

    public void setMinimumScale(float minimumScale) {
        mAttacher.setMinimumScale(minimumScale);
    }

    public void setMediumScale(float mediumScale) {
        mAttacher.setMediumScale(mediumScale);
    }

    public void setMaximumScale(float maximumScale) {
        mAttacher.setMaximumScale(maximumScale);
    }

    public float getScale() {
        return mAttacher.getScale();
    }

    public void setScale(float scale, boolean animate) {
        mAttacher.setScale(scale, animate);
    }

    public void addRenderer(ZoomRenderer renderer) {
        mRenderers.add(renderer);
        invalidate();
    }

    public void removeRenderer(ZoomRenderer renderer) {
        mRenderers.remove(renderer);
        invalidate();
    }

    public List<ZoomRenderer> getRenderers() {
        return Collections.unmodifiableList(mRenderers);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mAttacher.update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mAttacher.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(mAttacher.getSuppMatrix());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        for (ZoomRenderer renderer : new ArrayList<>(mRenderers)) {
            renderer.onDraw(this, canvas);
        }
    }
}
