/*
 * Declares a zoom renderer and a Zone value that pairs a rectangle with a drawable through public
 * fields; Zone is filled directly or through its two-argument constructor, and the renderer's
 * no-argument constructor passes a null list.
 */
package com.evdarix.lib.pdfreader.ui.zoom.renderer;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.evdarix.lib.pdfreader.ui.zoom.view.ZoomView;

import java.util.List;

public class ZonesZoomRenderer implements ZoomView.ZoomRenderer {

    public ZonesZoomRenderer() {
        this(null);
    }

    public ZonesZoomRenderer(List<Zone> zones) {

    }

    @Override
    public void onDraw(ZoomView zoomView, Canvas canvas) {

    }

    public static class Zone {

        public RectF rect;

        public Drawable drawable;

        public Zone() {

        }

        public Zone(RectF rect, Drawable drawable) {
            this.rect = rect;
            this.drawable = drawable;
        }
    }
}
