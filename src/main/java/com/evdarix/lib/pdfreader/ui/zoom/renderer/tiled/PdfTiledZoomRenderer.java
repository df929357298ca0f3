/*
 * Tile renderer for PDF pages, shown one at a time or two side by side, that renders each tile's
 * page area into a pooled bitmap. Each tile load is wrapped in a SerialQueue block on one static
 * queue shared by all instances. When the block runs, the page and source area are computed, then
 * the bitmap pool and EncryptedPdfRenderer are used through that renderer's worker handler, and
 * the block's finish() is reached from the render callbacks. The tile's current block identifies
 * its request, so unloading cancels it and a late bitmap goes back to the pool instead of onto the
 * tile.
 */
package com.evdarix.lib.pdfreader.ui.zoom.renderer.tiled;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.ui.pdf.PdfZoomView;
import com.evdarix.lib.pdfreader.ui.zoom.view.ZoomView;
import com.evdarix.lib.pdfreader.utils.general.SerialQueue;
import com.evdarix.lib.pdfreader.utils.io.FixedSizeBitmapPool;
import com.evdarix.lib.pdfreader.utils.pdf.EncryptedPdfRenderer;
import com.evdarix.lib.pdfreader.utils.pdf.PdfRenderer;

public class PdfTiledZoomRenderer extends TiledZoomRenderer {

    private static final String TAG = PdfTiledZoomRenderer.class.getSimpleName();

    private static SerialQueue sQueue;

    private static FixedSizeBitmapPool sBitmapPool;

    private PdfZoomView mPdfZoomView;

    /**
     * Block of the tile's current load, null when none is queued or running; a render result whose
     * block no longer matches is discarded.
     */
    protected static class PdfTile extends Tile {

        public SerialQueue.AsyncBlock asyncBlock = null;
    }

    public PdfTiledZoomRenderer(int minZoomLevel, int maxZoomLevel, boolean enabled) {
        super(minZoomLevel, maxZoomLevel, enabled);
    }

    /**
     * Makes the tiles PdfTile instances, which the casts in loadTileDrawable and
     * unloadTileDrawable rely on.
     */
    @Override
    protected Tile createTile() {
        return new PdfTile();
    }

    /**
     * Rejects any view other than PdfZoomView and stores the cast view before delegating, so later
     * calls can use it.
     */
    @Override
    protected void initialize(ZoomView zoomView) {
        // check class
        if (!(zoomView instanceof PdfZoomView)) {
            throw new IllegalStateException("PdfTiledZoomRenderer should only be used with PdfZoomView.");
        }

        // set zoom view
        mPdfZoomView = (PdfZoomView)zoomView;

        // continue normally
        super.initialize(zoomView);
    }

    /**
     * In double-page mode, returns the on-screen width of the first page: the shorter page is
     * scaled to the taller one's height, then both are fitted into the view. Example: pages
     * 600x800 and 400x400 in a 1400x1000 view; the second becomes 800x800, the fit is
     * min(1400/1400, 1000/800) = 1, and 600 is returned.
     */
    @Override
    protected float getExtraTileOffsetX() {
        if (!mPdfZoomView.isDoublePage()) {
            return super.getExtraTileOffsetX();
        } else {
            // page width, height & zoom
            float width1 = mPdfZoomView.getFirstPage().getWidth();
            float height1 = mPdfZoomView.getFirstPage().getHeight();
            float width2 = mPdfZoomView.getSecondPage().getWidth();
            float height2 = mPdfZoomView.getSecondPage().getHeight();
            float zoom1 = 1.0f;
            float zoom2 = 1.0f;

            if (height1 < height2) {
                zoom1 = height2 / height1;
                width1 *= zoom1;
                height1 *= zoom1;
            } else if (height1 > height2) {
                zoom2 = height1 / height2;
                width2 *= zoom2;
                height2 *= zoom2;
            }

            float zoom = Math.min(mWidth / (width1 + width2), mHeight / height1);

            width1 *= zoom;
            height1 *= zoom;
            width2 *= zoom;
            height2 *= zoom;

            return width1;
        }
    }

    @Override
    protected void loadTileDrawable(Tile tile) {
        // The loading flag keeps a tile from being queued twice; it stays set until a result
        // arrives or the tile is unloaded.
        if (!tile.loading) {
            tile.loading = true;
            enqueueLoadTileDrawable((PdfTile)tile);
        }
    }

    protected void enqueueLoadTileDrawable(PdfTile tile) {
        // asynchronous
        tile.asyncBlock = new SerialQueue.AsyncBlock() {
            @Override
            public void runAsync() {
                // finish() is passed on as the completion callback, so the block stays open until
                // a render callback calls it.
                doLoadTileDrawable(tile, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            protected void finish() {
                if (tile.asyncBlock == this) {
                    tile.asyncBlock = null;
                }
                super.finish();
            }

            @Override
            public void cancel() {
                tile.asyncBlock = null;
                super.cancel();
            }
        };
        getQueue().enqueue(tile.asyncBlock);
    }

    protected void doLoadTileDrawable(final PdfTile tile, final Runnable onFinish) {
        // page
        final Page page = getPageForTile(tile);
        // Captured now and compared with the tile's block when the bitmap arrives; a mismatch
        // means the tile was unloaded or requested again.
        final SerialQueue.AsyncBlock block = tile.asyncBlock;

        // values
        final int scaledWidth;
        final int scaledHeight;
        final int srcX;
        final int srcY;
        // Scale for this tile's zoom level, applied both to the page's displayed size and to the
        // tile's offset from the page origin.
        float zoom = getScaleFromZoomLevel(tile.zoomLevel);

        if (mPdfZoomView.isDoublePage()) {
            // page width & height
            float width1 = mPdfZoomView.getFirstPage().getWidth();
            float height1 = mPdfZoomView.getFirstPage().getHeight();
            float width2 = mPdfZoomView.getSecondPage().getWidth();
            float height2 = mPdfZoomView.getSecondPage().getHeight();
            float zoom1 = 1.0f;
            float zoom2 = 1.0f;

            if (height1 < height2) {
                zoom1 = height2 / height1;
                width1 *= zoom1;
                height1 *= zoom1;
            } else if (height1 > height2) {
                zoom2 = height1 / height2;
                width2 *= zoom2;
                height2 *= zoom2;
            }

            float pageZoom = Math.min(mWidth / (width1 + width2), mHeight / height1);

            width1 *= pageZoom;
            height1 *= pageZoom;
            width2 *= pageZoom;
            height2 *= pageZoom;

            // values
            if (page == mPdfZoomView.getFirstPage()) {
                // The first page's share of the content width is the total minus the second page's
                // fitted width; its left edge is mOffsetX.
                scaledWidth = Math.round((mWidth - width2 + mOffsetWidth) * zoom);
                scaledHeight = Math.round((mHeight + mOffsetHeight) * zoom);
                srcX = Math.round((tile.rect.left - mOffsetX) * zoom);
                srcY = Math.round((tile.rect.top - mOffsetY) * zoom);
            } else {
                scaledWidth = Math.round((mWidth - width1 + mOffsetWidth) * zoom);
                scaledHeight = Math.round((mHeight + mOffsetHeight) * zoom);
                // The second page starts width1 pixels after mOffsetX, so that width is subtracted
                // from the tile's left edge.
                srcX = Math.round((tile.rect.left - mOffsetX - width1) * zoom);
                srcY = Math.round((tile.rect.top - mOffsetY) * zoom);
            }
        } else {
            // values
            scaledWidth = Math.round((mWidth + mOffsetWidth) * zoom);
            scaledHeight = Math.round((mHeight + mOffsetHeight) * zoom);
            srcX = Math.round((tile.rect.left - mOffsetX) * zoom);
            srcY = Math.round((tile.rect.top - mOffsetY) * zoom);
        }

        // create destination bitmap
        EncryptedPdfRenderer.getInstance().getWorker().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // bitmap
                Bitmap bitmap;
                try {
                    bitmap = getBitmapPool().getBitmap();
                } catch (OutOfMemoryError ex) {
                    // On allocation failure the pool is emptied, a collection is requested, and
                    // the same load is retried on the worker a second later with the same
                    // completion callback, so the queue keeps waiting for it.
                    getBitmapPool().clear();
                    System.gc();

                    EncryptedPdfRenderer.getInstance().getWorker().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doLoadTileDrawable(tile, onFinish);
                        }
                    }, 1000);

                    return;
                }

                // render page area into bitmap
                EncryptedPdfRenderer.getInstance().loadPdfBitmap(page, scaledWidth, scaledHeight, srcX, srcY, bitmap, new PdfRenderer.LoadPdfBitmapListener() {
                    @Override
                    public void onBitmapLoadSuccess(final Bitmap bitmap) {
                        if (block == null || tile.asyncBlock != block) {
                            // The tile was unloaded meanwhile, so the bitmap goes back to the pool.
                            EncryptedPdfRenderer.getInstance().getWorker().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    getBitmapPool().prepareForReuse(bitmap);
                                }
                            });
                            onFinish.run();
                            return;
                        }

                        // Current request: the bitmap becomes the tile's drawable, the loading
                        // flag clears, and onTileLoaded is reported only if the tile is still
                        // visible.
                        tile.drawable = new BitmapDrawable(mPdfZoomView.getResources(), bitmap);
                        tile.loading = false;
                        if (tile.visible) {
                            onTileLoaded(tile);
                        }

                        onFinish.run();
                    }

                    @Override
                    public void onBitmapLoadFailure(final Bitmap bitmap) {
                        // The tile stays loading, so it is not asked again until unloaded; the
                        // queue moves on and the bitmap goes back to the pool.
                        EncryptedPdfRenderer.getInstance().getWorker().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                getBitmapPool().prepareForReuse(bitmap);
                            }
                        });
                        onFinish.run();
                    }
                });
            }
        });
    }

    /**
     * Single-page mode always uses the first page. In double-page mode a tile goes to the second
     * page when its horizontal center lies past the seam at mOffsetX + width1; with mOffsetX 100
     * and width1 600, a tile spanning 650 to 750 has center 700 and stays on the first page.
     */
    protected Page getPageForTile(Tile tile) {
        if (!mPdfZoomView.isDoublePage()) {
            return mPdfZoomView.getFirstPage();
        } else {
            // page width & height
            float width1 = mPdfZoomView.getFirstPage().getWidth();
            float height1 = mPdfZoomView.getFirstPage().getHeight();
            float width2 = mPdfZoomView.getSecondPage().getWidth();
            float height2 = mPdfZoomView.getSecondPage().getHeight();
            float zoom1 = 1.0f;
            float zoom2 = 1.0f;

            if (height1 < height2) {
                zoom1 = height2 / height1;
                width1 *= zoom1;
                height1 *= zoom1;
            } else if (height1 > height2) {
                zoom2 = height1 / height2;
                width2 *= zoom2;
                height2 *= zoom2;
            }

            float zoom = Math.min(mWidth / (width1 + width2), mHeight / height1);

            width1 *= zoom;
            height1 *= zoom;
            width2 *= zoom;
            height2 *= zoom;

            if ((tile.rect.left + tile.rect.right) * 0.5f > mOffsetX + width1) {
                return mPdfZoomView.getSecondPage();
            } else {
                return mPdfZoomView.getFirstPage();
            }
        }
    }

    @Override
    protected void unloadTileDrawable(Tile tile) {
        // asynchronous block
        if (((PdfTile)tile).asyncBlock != null) {
            ((PdfTile)tile).asyncBlock.cancel();
        }

        // bitmap
        if (tile.drawable != null) {
            // The cancel above means a render in flight now sees a changed block and returns its
            // own bitmap to the pool. The cast expects the drawable to be the BitmapDrawable set
            // by this class.
            final Bitmap bitmap = ((BitmapDrawable)tile.drawable).getBitmap();
            tile.drawable = null;

            // The bitmap goes back to the pool on the worker handler, the same place bitmaps are
            // taken from it.
            EncryptedPdfRenderer.getInstance().getWorker().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    getBitmapPool().prepareForReuse(bitmap);
                }
            });
        }

        // reset loading state
        tile.loading = false;
    }

    /**
     * Lazily created and static, so every instance queues its tiles on this same queue.
     */
    protected static SerialQueue getQueue() {
        if (sQueue == null) {
            sQueue = new SerialQueue();
        }

        return sQueue;
    }

    protected static FixedSizeBitmapPool getBitmapPool() {
        if (sBitmapPool == null) {
            // Bitmaps are sTileSize square in RGB_565; the tile size is read only when the pool is
            // created.
            sBitmapPool = new FixedSizeBitmapPool(sTileSize, sTileSize, Bitmap.Config.RGB_565);
        }

        return sBitmapPool;
    }

    /**
     * Drops the pool; the next getBitmapPool() call builds a new one using the tile size at that
     * time.
     */
    public static void clearBitmapPool() {
        if (sBitmapPool != null) {
            sBitmapPool.clear();
            sBitmapPool = null;
        }
    }
}
