/*
 * Holds one page of the material: its id, label, title, boxes source and position, with its size
 * and image sources kept in a parcelable PageBundle. Material's parser builds each page from a
 * page element and then calls setLd, setTn, setHd and setTileSet as child elements arrive, so
 * these fields are filled after construction. The URI getters join the product's URI, a slash and
 * a stored relative source. The bundle can be written to and read from a Parcel on its own,
 * without the page.
 */
package com.evdarix.lib.pdfreader.model.material;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evdarix.foundation.Product;
import com.evdarix.lib.pdfreader.model.boxes.Boxes;

public class Page {
    private String mId;
    private String mTitle;
    private Material mMaterial;
    private TileSet mTileSet;
    private String mBoxesSrc;
    private String mLabel;
    /**
     * Handed out by getPageBundle by reference, not copied.
     */
    private PageBundle mPageBundle;
    private int mIndex;
    private Boxes mBoxes;

    /**
     * Landscape is true only when width exceeds height, so a square page counts as portrait. Boxes
     * receives this page after every other field is set.
     */
    public Page(Material material, int index, String id, String label, String title, float width, float height, String boxesSrc) {
        mPageBundle = new PageBundle();
        this.mMaterial = material;
        this.mId = id;
        this.mLabel = label;
        this.mTitle = title;
        this.mPageBundle.mWidth = width;
        this.mPageBundle.mHeight = height;
        this.mPageBundle.mIsLandscapeFormat = width > height;
        this.mIndex = index;
        this.mBoxesSrc = boxesSrc;
        this.mBoxes = new Boxes(material.getProduct(), this);
    }

    public Boxes getBoxes() {
        return mBoxes;
    }

    public String getBoxesSrc() {
        return this.mBoxesSrc;
    }

    public Material getMaterial() {
        return mMaterial;
    }

    public int getIndex() {
        return this.mIndex;
    }

    public String getId() {
        return this.mId;
    }

    public String getLabel() {
        return this.mLabel;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public float getWidth() {
        return this.mPageBundle.mWidth;
    }

    public float getHeight() {
        return this.mPageBundle.mHeight;
    }

    public String getTnFormat() {
        return this.mPageBundle.mTnFormat;
    }

    public String getTnSrc() {
        return this.mPageBundle.mTnSrc;
    }

    /**
     * Result is the product URI, a slash, then the thumbnail source as stored.
     */
    public Uri getTnUri() {
        return Uri.parse(this.getProduct().getUri() + "/" + this.mPageBundle.mTnSrc);
    }

    public String getLdFormat() {
        return this.mPageBundle.mLdFormat;
    }

    public String getLdSrc() {
        return this.mPageBundle.mLdSrc;
    }

    public Uri getLdUri() {
        return Uri.parse(this.getProduct().getUri() + "/" + this.mPageBundle.mLdSrc);
    }

    public Boolean isLdEncrypted() {
        return this.mPageBundle.mLdEncrypted;
    }

    public String getHdFormat() {
        return this.mPageBundle.mHdFormat;
    }

    public String getHdSrc() {
        return this.mPageBundle.mHdSrc;
    }

    public int getHdPageNumber() {
        return this.mPageBundle.mHdPageNumber;
    }

    public Uri getHdUri() {
        return Uri.parse(this.getProduct().getUri() + "/" + this.mPageBundle.mHdSrc);
    }

    public Boolean isHdEncrypted() {
        return this.mPageBundle.mHdEncrypted;
    }

    public void setTn(String format, String src, Boolean encrypted) {
        this.mPageBundle.mTnFormat = format;
        this.mPageBundle.mTnSrc = src;
        this.mPageBundle.mTnEncrypted = encrypted;
    }

    public void setLd(String format, String src, Boolean encrypted) {
        this.mPageBundle.mLdFormat = format;
        this.mPageBundle.mLdSrc = src;
        this.mPageBundle.mLdEncrypted = encrypted;
    }

    /**
     * A trailing #n picks a page inside the HD file, split at the last #: doc.pdf#3 stores source
     * doc.pdf and page number 3, while doc.pdf keeps the whole source and page 1. A suffix that is
     * not a number makes Integer.valueOf throw.
     */
    public void setHd(String format, String src, Boolean encrypted) {
        int hdPageNumber = src.lastIndexOf("#");
        if (hdPageNumber != -1) {
            this.mPageBundle.mHdPageNumber = Integer.valueOf(
                    TextUtils.substring(src, hdPageNumber + 1, src.length())
            );
        } else {
            this.mPageBundle.mHdPageNumber = 1;
        }
        this.mPageBundle.mHdFormat = format;
        this.mPageBundle.mHdSrc = (hdPageNumber != -1) ? TextUtils.substring(src, 0, hdPageNumber) : src;
        this.mPageBundle.mHdEncrypted = encrypted;
    }

    public void setTileSet(TileSet tileSet) {
        this.mTileSet = tileSet;
    }

    public TileSet getTileSet() {
        return this.mTileSet;
    }

    public Product getProduct() {
        return this.mMaterial.getProduct();
    }

    public PageBundle getPageBundle() {
        return mPageBundle;
    }

    /**
     * The bundle's booleans go into the Parcel as the ints 1 or 0; on reading, intToBoolean treats
     * any nonzero value as true.
     */
    private static int booleanToInt(boolean input) {
        return input ? 1 : 0;
    }

    private static boolean intToBoolean(int input) {
        return input != 0;
    }

    /**
     * Plain data shared by reference with its page; the fields are public and set directly by
     * Page's setters and constructor.
     */
    public static class PageBundle implements Parcelable {
        public String mTnFormat;
        public String mTnSrc;
        public boolean mTnEncrypted;
        public String mHdFormat;
        public String mHdSrc;
        public boolean mHdEncrypted;
        public String mLdFormat;
        public String mLdSrc;
        public boolean mLdEncrypted;
        public int mHdPageNumber;
        public float mWidth;
        public float mHeight;
        public boolean mIsLandscapeFormat;

        public PageBundle() {}

        /**
         * Reads fields in exactly the order writeToParcel writes them; a field added in one place
         * must go in the same position in the other, or every later field reads the wrong data.
         */
        public PageBundle(Parcel source) {
            this.mTnFormat = source.readString();
            this.mTnSrc = source.readString();
            this.mTnEncrypted = intToBoolean(source.readInt());
            this.mHdFormat = source.readString();
            this.mHdSrc = source.readString();
            this.mHdEncrypted = intToBoolean(source.readInt());
            this.mLdFormat = source.readString();
            this.mLdSrc = source.readString();
            this.mLdEncrypted = intToBoolean(source.readInt());
            this.mHdPageNumber = source.readInt();
            this.mWidth = source.readFloat();
            this.mHeight = source.readFloat();
            this.mIsLandscapeFormat = intToBoolean(source.readInt());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mTnFormat);
            dest.writeString(this.mTnSrc);
            dest.writeInt(booleanToInt(this.mTnEncrypted));
            dest.writeString(this.mHdFormat);
            dest.writeString(this.mHdSrc);
            dest.writeInt(booleanToInt(this.mHdEncrypted));
            dest.writeString(this.mLdFormat);
            dest.writeString(this.mLdSrc);
            dest.writeInt(booleanToInt(this.mLdEncrypted));
            dest.writeInt(this.mHdPageNumber);
            dest.writeFloat(this.mWidth);
            dest.writeFloat(this.mHeight);
            dest.writeInt(booleanToInt(this.mIsLandscapeFormat));
        }

        /**
         * Android rebuilds a Parcelable from this public static CREATOR field.
         */
        public static final Parcelable.Creator<PageBundle> CREATOR = new Parcelable.Creator<PageBundle>() {
            @Override
            public PageBundle createFromParcel(Parcel source) {
                return new PageBundle(source);
            }

            @Override
            public PageBundle[] newArray(int size) {
                return new PageBundle[size];
            }
        };
    }
}
