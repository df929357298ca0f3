/*
 * Loads the interactive boxes of one page from a plist file in the product folder and finds which
 * box lies under a page-relative point. The constructor reads the page's base width and height
 * first, because each Box converts its rectangle with them, then builds a Box for every entry that
 * has a type. Any failure while loading is printed, and the list keeps the boxes added so far.
 */
package com.evdarix.lib.pdfreader.model.boxes;

import com.evdarix.foundation.Product;
import com.evdarix.lib.pdfreader.model.material.Page;
import com.evdarix.lib.pdfreader.utils.general.PRLog;
import xmlwise.Plist;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class Boxes {
    protected static final String TAG = Boxes.class.getSimpleName();
    protected ArrayList<Box> mBoxes = new ArrayList<Box>();
    protected float mBaseWidth = 0;
    protected float mBaseHeight = 0;
    protected Product mProduct;
    protected Page mPage;

    public Boxes(Product product, Page page) {
        this.mProduct = product;
        this.mPage = page;

        // When the page has no boxes source, getPath returns null and the page has no boxes.
        String path = getPath();
        if (null != path) {
            try {
                PRLog.d(TAG, "loading box file " + path);
                Map<String, Object> data = Plist.load(path);
                mBaseWidth = Float.valueOf("" + data.get("MLPageWidth"));
                mBaseHeight = Float.valueOf("" + data.get("MLPageHeight"));

                if (data.containsKey("MLPageBoxes")) {
                    for (Map<String, Object> boxData : (ArrayList<Map<String, Object>>) data.get("MLPageBoxes")) {
                        // Entries without MLBoxType are skipped, so every stored Box has a type.
                        if (boxData.get("MLBoxType") != null) { // make sure boxType exists
                            mBoxes.add(new Box(this, boxData));
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public String getPath() {
        String boxesSrc = mPage.getBoxesSrc();
        return (boxesSrc != null && boxesSrc.length() > 0) ? new File(mProduct.getUri().getPath(), boxesSrc).getAbsolutePath() : null;
    }

    public Box getBoxAtLocation(float relativeX, float relativeY, String filterName) {
        Box foundBox = null;
        // Scans from the end of the list, so a later box wins where boxes overlap; a null
        // filterName accepts any type, and null is returned when nothing matches.
        for (int i = (mBoxes.size()-1); i >= 0; --i) {
            Box box = mBoxes.get(i);
            if (box.getRect().contains(relativeX, relativeY)) { // box found
                if (filterName == null || filterName.equals(box.getType())) { // box type is valid
                    foundBox = box;
                    break;
                }
            }
        }
        return foundBox;
    }

    public float getBaseWidth() {
        return mBaseWidth;
    }

    public float getBaseHeight() {
        return mBaseHeight;
    }

    public Product getProduct() {
        return mProduct;
    }

    public Page getPage() {
        return mPage;
    }

    /**
     * Returns a new array, so changing it does not alter the internal list.
     */
    public Box[] getBoxes() {
        return mBoxes.toArray(new Box[mBoxes.size()]);
    }
}
