/*
 * Models one interactive region of a page, built from one dictionary entry of the page's box list.
 * The constructor resolves the box's content file under the product's content/boxes folder and
 * reads its rectangle in the page's base units. It converts that rectangle to page-relative
 * fractions in mRect and scales any icon offset to the page's own size. It reads base sizes,
 * product and page from the owning Boxes, so those must be set before a Box is made.
 */
package com.evdarix.lib.pdfreader.model.boxes;

import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class Box {
    protected Boxes mBoxes;
    protected String mHref;
    protected Uri mUri;
    protected float mX;
    protected float mY;
    protected float mIconOffsetLeft;
    protected float mIconOffsetTop;
    protected float mWidth;
    protected float mHeight;
    public final RectF mRect;
    protected String mType;
    protected Map<String, Object> mData;
    protected String mApiKey;
    protected String mIconSource;

    public Box(Boxes boxes, Map<String, Object> data) {
        mBoxes = boxes;
        mData = data;
        mHref = (String) mData.get("MLBoxContentURL");
        // The href is resolved against the product's content/boxes directory and normalized so
        // segments such as ".." collapse before it becomes a file URI.
        mUri = Uri.parse("file://" + FilenameUtils.normalize(new File(mBoxes.getProduct().getUri().getPath() + "/content/boxes", mHref).getAbsolutePath()));

        Map<String, Object> rect = (Map<String, Object>) mData.get("MLBoxRect");

        // Concatenating with "" lets numbers stored as integers, reals or strings all parse as
        // float; a missing key becomes "null" and throws NumberFormatException.
        mX = Float.valueOf("" + rect.get("MLBoxLeft"));
        mY = Float.valueOf("" + rect.get("MLBoxTop"));
        mWidth = Float.valueOf("" + rect.get("MLBoxWidth"));
        mHeight = Float.valueOf("" + rect.get("MLBoxHeight"));

        // Example: with base width 1000, x 100 and width 200 give left 0.1 and right 0.3, so the
        // rect holds fractions of the page, matching the relative point Boxes.getBoxAtLocation
        // tests.
        float left = mX / mBoxes.getBaseWidth();
        float top = mY / mBoxes.getBaseHeight();
        float right = left + (mWidth / mBoxes.getBaseWidth());
        float bottom = top + (mHeight / mBoxes.getBaseHeight());

        mRect = new RectF(left, top, right, bottom);

        // Type
        mType = (String) mData.get("MLBoxType");

        // IconOffset
        if (mData.containsKey("MLIconOffset")) {
            Map<String, Object> rectIcon = (Map<String, Object>) mData.get("MLIconOffset");
            // Offsets are rescaled from base units to the page's size: an offset of 50 with base
            // width 1000 and page width 2000 gives 100.
            mIconOffsetLeft = Float.valueOf("" + rectIcon.get("MLIconOffsetLeft")) * mBoxes.getPage().getWidth() / mBoxes.getBaseWidth();
            mIconOffsetTop = Float.valueOf("" + rectIcon.get("MLIconOffsetTop")) * mBoxes.getPage().getHeight() / mBoxes.getBaseHeight();
        }

        // IconSource
        if (mData.containsKey("MLBoxThumbnail")) {
            mIconSource = (String) mData.get("MLBoxThumbnail");
            // Keeps only the part after the last "resources/": "img/resources/icon.png" becomes
            // "icon.png", and a path without that marker is kept whole.
            String[] elements = mIconSource.split("resources/");
            mIconSource = String.valueOf(elements[elements.length - 1]);
        }

        // Api Key
        if (mData.containsKey("MLBoxAPIKey")) {
            mApiKey = (String)mData.get("MLBoxAPIKey");
        }
    }

    public String getId() {

        if (TextUtils.isEmpty(mHref)) {
            return "";
        }

        // Takes the file name and drops its last five characters: "boxes/video12.html" gives
        // "video12"; with no slash, lastIndexOf returns -1 and begin is 0.
        int begin = TextUtils.lastIndexOf(mHref, '/') + 1;
        int end = mHref.length() - ".html".length();
        String id = TextUtils.substring(mHref, begin, end);

        return id;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public String getType() {
        return mType;
    }

    public String getHref() {
        return mHref;
    }

    public String getApiKey() { return mApiKey; }

    public Uri getUri() {
        return mUri;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getIconOffsetLeft() {
        return mIconOffsetLeft;
    }

    public float getIconOffsetTop() {
        return mIconOffsetTop;
    }

    public String getIconBitmapSource() {
        return mIconSource;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public RectF getRect() {
        return mRect;
    }

    /**
     * A thumbnail always means an icon. Otherwise MLIconHidden is checked before
     * MLMediaIconHidden, each accepted as a Boolean or its string form. With neither key there is
     * no icon.
     */
    public boolean hasIcon(){

        if (getData().containsKey("MLBoxThumbnail")) {
            return true;
        }

        // Icon visibility flag takes precedence over the media icon flag
        if (getData().containsKey("MLIconHidden")) {
            Object iconHidden = getData().get("MLIconHidden");
            if (iconHidden instanceof String) {
                return !Boolean.valueOf((String) iconHidden);
            }
            return !((Boolean) iconHidden).booleanValue();
        }

        if (getData().containsKey("MLMediaIconHidden")) {
            Object mediaIconHidden = getData().get("MLMediaIconHidden");
            if (mediaIconHidden instanceof String) {
                return !Boolean.valueOf((String) mediaIconHidden);
            }
            return !((Boolean) mediaIconHidden).booleanValue();
        }

        return false;
    }

}
