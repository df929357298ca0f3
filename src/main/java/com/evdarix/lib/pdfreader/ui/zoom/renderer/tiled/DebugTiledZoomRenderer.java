/*
 * Tile renderer that fills each tile with a random half-transparent color after a random delay,
 * exercising the tiled loading path without rendering any page.
 */
package com.evdarix.lib.pdfreader.ui.zoom.renderer.tiled;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;

import java.util.Random;

public class DebugTiledZoomRenderer extends TiledZoomRenderer {

    private static final String TAG = DebugTiledZoomRenderer.class.getSimpleName();

    public DebugTiledZoomRenderer(int minZoomLevel, int maxZoomLevel, boolean enabled) {
        super(minZoomLevel, maxZoomLevel, enabled);
    }

    @Override
    protected void loadTileDrawable(final Tile tile) {
        // The loading flag keeps a tile from being scheduled twice while a delayed fill is
        // pending.
        if (!tile.loading) {
            tile.loading = true;

            // new Handler() binds to the calling thread's looper, so the fill runs on that thread
            // after 0 to 999 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // set random color
                    Random rnd = new Random();
                    int color = Color.argb(128, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                    tile.drawable = new ColorDrawable(color);

                    // callback
                    tile.loading = false;
                    // Only a tile still visible when the fill lands is reported through
                    // onTileLoaded.
                    if (tile.visible) {
                        onTileLoaded(tile);
                    }
                }
            }, (int)(Math.random() * 1000));
        }
    }

    @Override
    protected void unloadTileDrawable(Tile tile) {
        tile.drawable = null;
        tile.loading = false;
    }
}
