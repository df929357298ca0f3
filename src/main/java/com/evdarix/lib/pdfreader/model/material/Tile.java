/*
 * A single image tile in a page's tileset, with its source, format, size and encryption flag; its
 * index and pixel position come from its place in the owning TileSet.
 */
package com.evdarix.lib.pdfreader.model.material;

import android.net.Uri;

public class Tile {
    private Boolean mEncrypted;
    private int mHeight;
    private int mWidth;
    private String mFormat;
    private String mSrc;
    private int mX;
    private int mY;
    private TileSet mTileSet;

    public Tile(TileSet tileSet, String format, String src, int width, int height, Boolean encrypted) {
        this.mTileSet = tileSet;
        this.mFormat = format;
        this.mSrc = src;
        this.mWidth = width;
        this.mHeight = height;
        // -1 means the position is not yet computed; getX and getY fill it on first call and
        // return the stored value after that.
        this.mX = -1;
        this.mY = -1;
        this.mEncrypted = encrypted;
    }

    public String getFormat() {
        return this.mFormat;
    }

    public String getSrc() {
        return this.mSrc;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public int getHeight() {
        return this.mHeight;
    }

    /**
     * Looked up on each call; -1 when the tile is not in its set.
     */
    public int getIndex() {
        return this.mTileSet.getIndex(this);
    }

    public int getX() {
        if (this.mX == -1)
            this.mX = this.mTileSet.getX(this);
        return this.mX;
    }

    public int getY() {
        if (this.mY == -1)
            this.mY = this.mTileSet.getY(this);
        return this.mY;
    }

    public Boolean isEncrypted() {
        return this.mEncrypted;
    }

    public TileSet getTileSet() {
        return this.mTileSet;
    }

    /**
     * Result is the owning product's URI, a slash, then this tile's source.
     */
    public Uri getUri() {
        return Uri.parse(this.mTileSet.getPage().getProduct().getUri() + "/" + this.mSrc);
    }
}
