/*
 * Keeps a page's tiles in the order added, read as rows of xCount tiles, and derives each tile's
 * pixel offset by adding up the sizes of the tiles before it in its row or column.
 */
package com.evdarix.lib.pdfreader.model.material;

import java.util.ArrayList;

public class TileSet {
    private ArrayList<Tile> mTiles;
    private int mXCount;
    private int mYCount;
    private Page mPage;

    public TileSet(Page page, int xCount, int yCount) {
        this.mPage = page;
        this.mTiles = new ArrayList<Tile>();
        this.mXCount = xCount;
        this.mYCount = yCount;
    }

    public void addTile(Tile tile) {
        this.mTiles.add(tile);
    }

    public Tile[] getTiles() {
        return this.mTiles.toArray(new Tile[this.mTiles.size()]);
    }

    /**
     * Tile does not override equals, so this finds the tile by identity.
     */
    protected int getIndex(Tile tile) {
        return this.mTiles.indexOf(tile);
    }

    public int getXCount() {
        return this.mXCount;
    }

    public int getYCount() {
        return this.mYCount;
    }

    /**
     * Sums the widths of earlier tiles in the same row: with xCount 3, tile 5 adds the widths of
     * tiles 4 and 3, then stops at 3 since 3 % 3 is 0. xCount must be positive, as zero makes the
     * modulus throw.
     */
    protected int getX(Tile tile) {
        int i = this.mTiles.indexOf(tile);
        int x = 0;
        while ((i % this.mXCount) != 0) {
            x += this.mTiles.get(--i).getWidth();
        }
        return x;
    }

    /**
     * Sums the heights of the tiles straight above, stepping back one row at a time: with xCount
     * 3, tile 7 adds the heights of tiles 4 and 1, then stops because 1 / 3 is 0.
     */
    protected int getY(Tile tile) {
        int i = this.mTiles.indexOf(tile);
        int y = 0;
        while ((i / this.mXCount) != 0) {
            y += this.mTiles.get(i -= this.mXCount).getHeight();
        }
        return y;
    }

    public Page getPage() {
        return this.mPage;
    }
}
