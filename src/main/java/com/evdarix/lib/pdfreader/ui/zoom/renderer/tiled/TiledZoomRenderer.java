/*
 * On each draw, compares the view's size and the attacher's offsets with cached copies, and any
 * change discards every grid and takes a new snapshot. It then reads the scale and translation
 * from the attacher's supplementary matrix, picks a zoom level, and unloads the tiles of all other
 * levels. For that level's tiles it maps each rect to the screen, unloads the tiles that are off
 * screen, requests missing drawables, and draws the loaded ones clipped to their rect. Grids are
 * built lazily for each level and stay in a map until the next reset.
 */
package com.evdarix.lib.pdfreader.ui.zoom.renderer.tiled;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.evdarix.lib.pdfreader.ui.zoom.view.ZoomView;
import com.evdarix.lib.pdfreader.utils.general.IDestroyable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws sharper content over a zoom view as a grid of tiles, one grid per zoom level. Only the
 * tiles of the level matching the current zoom that meet the screen are loaded; the others are
 * unloaded. Subclasses load and unload the tile drawables.
 */
public abstract class TiledZoomRenderer implements ZoomView.ZoomRenderer, IDestroyable {

    /**
     * Edge of a tile bitmap, in pixels.
     */
    protected static int sTileSize = 256;

    /**
     * loading is never set in this class; an unload is requested whenever a tile has a drawable or
     * is marked loading.
     */
    protected static class Tile {
        /**
         * Area of the tile in unzoomed view coordinates, cut to the content it covers.
         */
        public RectF rect;
        public int zoomLevel;
        public Drawable drawable;
        public boolean loading;
        public boolean visible;
    }

    /**
     * Snapshot of the view size and the attacher offsets from the last initialize, compared on
     * each draw to detect a layout change.
     */
    protected int mWidth;
    protected int mHeight;
    protected float mOffsetX;
    protected float mOffsetY;
    protected float mOffsetWidth;
    protected float mOffsetHeight;

    private final int mMinZoomLevel;
    private final int mMaxZoomLevel;
    private boolean mEnabled;
    private boolean mInitialized = false;
    private ZoomView mZoomView;
    /**
     * Tile grids keyed by zoom level, built on demand by getTiles.
     */
    private final Map<Integer, List<Tile>> mTiles = new HashMap<>();

    public TiledZoomRenderer(int minZoomLevel, int maxZoomLevel, boolean enabled) {
        mMinZoomLevel = minZoomLevel;
        mMaxZoomLevel = maxZoomLevel;
        mEnabled = enabled;
    }

    /**
     * Level 1 is scale 1; each level doubles the scale.
     */
    public static float getScaleFromZoomLevel(int zoomLevel) {
        // Example: level 3 gives scale 4, and level 0 gives 0.5.
        return (float) Math.pow(2, zoomLevel - 1);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!enabled) {
            // Disabling unloads at once; enabling only asks for a redraw, and that redraw loads
            // the visible tiles.
            unloadAllTiles();
        } else if (mZoomView != null) {
            mZoomView.invalidate();
        }
    }

    @Override
    public void destroy() {
        // Cleared before unloading, so a draw after destroy loads nothing.
        mEnabled = false;
        unloadAllTiles();
    }

    protected Tile createTile() {
        return new Tile();
    }

    protected void initialize(ZoomView zoomView) {
        mZoomView = zoomView;
        mWidth = zoomView.getWidth();
        mHeight = zoomView.getHeight();
        mOffsetX = zoomView.getAttacher().getOffsetX();
        mOffsetY = zoomView.getAttacher().getOffsetY();
        mOffsetWidth = zoomView.getAttacher().getOffsetWidth();
        mOffsetHeight = zoomView.getAttacher().getOffsetHeight();
    }

    /**
     * Where a second column of tiles starts, from the content's left; 0 for none.
     */
    protected float getExtraTileOffsetX() {
        return 0;
    }

    protected abstract void loadTileDrawable(Tile tile);

    protected abstract void unloadTileDrawable(Tile tile);

    /**
     * Called on the main thread once a visible tile has its drawable.
     */
    protected void onTileLoaded(Tile tile) {
        if (mZoomView != null) {
            mZoomView.invalidate();
        }
    }

    @Override
    public void onDraw(ZoomView zoomView, Canvas canvas) {
        // Runs on the first draw and on any change of size or offsets.
        if (!mInitialized || zoomView.getWidth() != mWidth || zoomView.getHeight() != mHeight
                || zoomView.getAttacher().getOffsetX() != mOffsetX || zoomView.getAttacher().getOffsetY() != mOffsetY
                || zoomView.getAttacher().getOffsetWidth() != mOffsetWidth || zoomView.getAttacher().getOffsetHeight() != mOffsetHeight) {
            mInitialized = true;
            // Drawables are unloaded before the map is cleared, because the cleared tiles could no
            // longer be reached to unload them.
            unloadAllTiles();
            mTiles.clear();
            initialize(zoomView);
        }
        // The snapshot is kept current even while disabled, so re-enabling after a resize never
        // reuses old grids.
        if (!mEnabled) {
            return;
        }

        float[] values = new float[9];
        zoomView.getAttacher().getSuppMatrix().getValues(values);
        // The X scale stands for both axes in the mapping below.
        float scale = values[Matrix.MSCALE_X];
        float tx = values[Matrix.MTRANS_X];
        float ty = values[Matrix.MTRANS_Y];
        int level = getZoomLevelForScale(scale);
        RectF screen = new RectF(0, 0, zoomView.getWidth(), zoomView.getHeight());

        for (Map.Entry<Integer, List<Tile>> entry : mTiles.entrySet()) {
            if (entry.getKey() != level) {
                for (Tile tile : entry.getValue()) {
                    tile.visible = false;
                    if (tile.drawable != null || tile.loading) {
                        unloadTileDrawable(tile);
                    }
                }
            }
        }

        // Screen size of one tile bitmap at this scale. Example: scale 3 picks level 3 (scale 4),
        // so a tile covers 64 units and the span is 192 px.
        float span = sTileSize / getScaleFromZoomLevel(level) * scale;
        for (Tile tile : getTiles(level)) {
            RectF mapped = new RectF(tile.rect.left * scale + tx, tile.rect.top * scale + ty, tile.rect.right * scale + tx, tile.rect.bottom * scale + ty);
            tile.visible = RectF.intersects(mapped, screen);
            if (!tile.visible) {
                if (tile.drawable != null || tile.loading) {
                    unloadTileDrawable(tile);
                }
            } else if (tile.drawable == null) {
                // This only requests the load; the tile is drawn on a later pass, after
                // onTileLoaded invalidates the view.
                loadTileDrawable(tile);
            } else {
                // The bitmap covers a whole tile; the part past the content is cut off
                int saveCount = canvas.save();
                canvas.clipRect(mapped);
                // Floor and ceil round outward to whole pixels, so neighbouring tiles leave no gap
                // between them.
                tile.drawable.setBounds(
                        (int) Math.floor(mapped.left),
                        (int) Math.floor(mapped.top),
                        (int) Math.ceil(mapped.left + span),
                        (int) Math.ceil(mapped.top + span));
                tile.drawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    private int getZoomLevelForScale(float scale) {
        int level = mMinZoomLevel;
        // Picks the lowest level whose scale reaches the current one, capped at the maximum, with
        // 0.1% slack against float error. Example: scale 2.001 still picks level 2 rather than 3.
        while (level < mMaxZoomLevel && getScaleFromZoomLevel(level) < scale * 0.999f) {
            level++;
        }
        return level;
    }

    /**
     * The tile grid of a level, built on first use. Columns restart where a second page begins, so
     * that no tile lies across two pages.
     */
    private List<Tile> getTiles(int level) {
        List<Tile> tiles = mTiles.get(level);
        if (tiles == null) {
            tiles = new ArrayList<>();
            float span = sTileSize / getScaleFromZoomLevel(level);
            float left = mOffsetX;
            float top = mOffsetY;
            float right = mOffsetX + mWidth + mOffsetWidth;
            float bottom = mOffsetY + mHeight + mOffsetHeight;
            // With no extra offset, split equals right, so the second addColumns call adds
            // nothing.
            float split = getExtraTileOffsetX() > 0 ? mOffsetX + getExtraTileOffsetX() : right;

            addColumns(tiles, level, span, left, split, top, bottom);
            addColumns(tiles, level, span, split, right, top, bottom);
            mTiles.put(level, tiles);
        }
        return tiles;
    }

    private void addColumns(List<Tile> tiles, int level, float span, float left, float right, float top, float bottom) {
        // The last column and row are cut at right and bottom; for example, a width of 600 from 0
        // with a span of 256 gives columns of 256, 256 and 88.
        for (float x = left; x < right; x += span) {
            for (float y = top; y < bottom; y += span) {
                Tile tile = createTile();
                tile.zoomLevel = level;
                tile.rect = new RectF(x, y, Math.min(x + span, right), Math.min(y + span, bottom));
                tiles.add(tile);
            }
        }
    }

    private void unloadAllTiles() {
        for (List<Tile> tiles : mTiles.values()) {
            for (Tile tile : tiles) {
                // Marks every tile invisible, including tiles that have no drawable.
                tile.visible = false;
                if (tile.drawable != null || tile.loading) {
                    unloadTileDrawable(tile);
                }
            }
        }
    }
}
