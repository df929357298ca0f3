/*
 * Shows an image from a source URL in an ImageView, configured by instructions that set the
 * source, placeholder, display mode, size limits and loading strategy. When the view is created,
 * onCreateView takes one of three paths: a bitmap shared through a process-wide weak cache, an
 * asynchronous load, or a blocking decode on the calling thread. The asynchronous load uses
 * Universal Image Loader for bundled assets and AQuery for everything else. Except for the cached
 * path, each path shrinks the bitmap to the optional maximum width and height. Each path records
 * the pixel size and reports any change to an ImageSizeListener, and asynchronous results are
 * dropped if the widget's view has changed before they arrive.
 */
package com.evdarix.ml451.v2.widgets;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.evdarix.ml451.core.additions.Bitmaps;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Units;
import org.arakhne.afc.references.WeakValueHashMap;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.DisplayMode;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ImageWidget extends BaseWidget {

    /**
     * Placeholder bitmaps shared by all instances, keyed by placeholder URL; the map type holds
     * its values weakly, so an entry can disappear once no widget references its bitmap.
     */
    private static final WeakValueHashMap<String, Bitmap> sPlaceholderBitmaps =new WeakValueHashMap<String, Bitmap>();

    /**
     * The same sharing for source images when caching in memory is turned on, keyed by the
     * resolved source URL.
     */
    private static final WeakValueHashMap<String, Bitmap> sMemoryCachedBitmaps =new WeakValueHashMap<String, Bitmap>();

    /**
     * Set by WIDGET_LOAD_ASYNCHRONOUSLY; it has no effect while mCacheInMemory is true, because
     * onCreateView checks that flag first.
     */
    protected boolean mShouldLoadAsynchronously = false;

    /**
     * Chooses the scale type and bounds adjustment in onCreateView; any mode other than FILL or
     * ZOOM is handled as FIT.
     */
    protected DisplayMode mDisplayMode = DisplayMode.FIT;

    /**
     * Resolved through Bridge.asURL; a null instruction parameter leaves the previous value in
     * place.
     */
    protected String mSource = null;

    /**
     * Stays null until a placeholder instruction arrives, and while null no placeholder is shown
     * before an asynchronous load.
     */
    protected String mPlaceholder = null;

    protected boolean mCacheInMemory = false;

    /**
     * These strong references keep the weakly held shared bitmaps alive while this widget uses
     * them.
     */
    protected Bitmap mPlaceholderBitmap = null;

    protected Bitmap mMemoryCachedBitmap = null;

    /**
     * Runs the setup once during class initialisation; at that moment the flag still has its
     * default false, so the task is queued and the flag then becomes true.
     */
    private static boolean sDidSetImageResizeThreadPriority = setImageResizeThreadPriority();

    /**
     * Queues a task on the "images" task manager that sets its running thread to normal priority;
     * the same manager later scales loaded bitmaps.
     */
    private static boolean setImageResizeThreadPriority() {
        if (!sDidSetImageResizeThreadPriority) {
            TaskManager.byName("images").add(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                }
            }, false);
        }
        return true;
    }

    @Override
    public View createView() {
        // The returned view calls onWidgetMeasureInternal before the standard ImageView measure,
        // so the widget can act on every measure pass.
        return new ImageView(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
    }

    /**
     * Notified whenever the recorded bitmap width or height changes.
     */
    private ImageSizeListener mListener = null;

    /**
     * Pixel size of the bitmap last put into the view; -1 means no bitmap has been shown yet.
     */
    private int mBitmapWidth = -1;
    private int mBitmapHeight = -1;

    /**
     * Reuses the displayed bitmap when the recorded size covers width by height in both
     * directions, scaling it with filtering to exactly that size; otherwise, or when the view
     * holds no drawable, it decodes the source again at the requested size. Example: with 400x300
     * recorded, a 200x150 request rescales the current bitmap, while a 500x300 request decodes
     * again.
     */
    private Bitmap getBitmapBiggerOrEqualTo(int width, int height) {
        Bitmap bm = null;
        if (mBitmapWidth >= width && mBitmapHeight >= height) {
            final ImageView view = (ImageView) getView();
            BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
            if (drawable != null) {
                bm = drawable.getBitmap();
            }
        }

        return null == bm ? Bitmaps.asBitmap(Files.getStreamFromURL(mSource), width, height)
                : Bitmap.createScaledBitmap(bm, width, height, true);
    }

    @Override
    public void runInstruction(Instruction instruction) {
        // Each case only stores configuration; the view picks it up in onCreateView.
        switch (instruction.type) {
            case WIDGET_LOAD_ASYNCHRONOUSLY:
                // The parameter must be a Boolean here, whereas WIDGET_CACHE_IN_MEMORY goes
                // through Booleans.asBoolean.
                mShouldLoadAsynchronously = (Boolean) instruction.params[0];
                break;
            case WIDGET_SET_DISPLAY_MODE_FIT:
                mDisplayMode = DisplayMode.FIT;
                break;
            case WIDGET_SET_DISPLAY_MODE_FILL:
                mDisplayMode = DisplayMode.FILL;
                break;
            case WIDGET_SET_DISPLAY_MODE_ZOOM:
                mDisplayMode = DisplayMode.ZOOM;
                break;
            case WIDGET_SET_SOURCE:
                final String source = (String) instruction.params[0];
                if (source != null) {
                    mSource = Bridge.getInstance().asURL(source);
                }
                break;
            case WIDGET_SET_PLACEHOLDER:
                final String placeholder = (String) instruction.params[0];
                if (placeholder != null) {
                    mPlaceholder = Bridge.getInstance().asURL(placeholder);
                }
                break;
            case WIDGET_SET_IMAGE_MAX_WIDTH:
                // Converts the given size to pixels with the display scale factor and rounds; for
                // example 150 at factor 2.0 gives 300. A result of zero or less means no limit in
                // the loading code.
                mMaxWidth = Math.round(((Number) instruction.params[0]).floatValue() * Units.scaleFactor());
                break;
            case WIDGET_SET_IMAGE_MAX_HEIGHT:
                mMaxHeight = Math.round(((Number) instruction.params[0]).floatValue() * Units.scaleFactor());
                break;
            case WIDGET_CACHE_IN_MEMORY:
                mCacheInMemory = Booleans.asBoolean(instruction.params[0]);
                break;
            // Other instruction types go to the base widget.
            default:
                super.runInstruction(instruction);
                break;
        }
    }

    @Override
    public void onCreateView() {
        final ImageView imageView = (ImageView) getView();

        // Wrap-content sizes are widened to match-parent; explicit sizes pass through unchanged.
        final int layoutWidth = mPreferredWidth == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.MATCH_PARENT : mPreferredWidth;
        final int layoutHeight = mPreferredHeight == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.MATCH_PARENT : mPreferredHeight;

        // FILL stretches the image over the view with FIT_XY, ZOOM fills the view and crops the
        // overflow with CENTER_CROP, and FIT keeps the aspect ratio inside the view with
        // FIT_CENTER and lets the view bounds follow the image.
        if (mDisplayMode == DisplayMode.FILL) {
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    layoutWidth,
                    layoutHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(false);
        } else if (mDisplayMode == DisplayMode.ZOOM) {
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    layoutWidth,
                    layoutHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(false);
        } else {
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    layoutWidth,
                    layoutHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
        }

        // In-memory caching is checked first and skips the maximum size limits, so the shared
        // bitmap is shown as decoded.
        if (mCacheInMemory) {
            // May fetch and decode the source on the calling thread if neither the instance field
            // nor the shared map holds it.
            final Bitmap bm = getMemoryCachedBitmap();
            imageView.setImageBitmap(bm);

            // As in the other branches, the recorded size is updated whenever it changes.
            if (bm != null && (mBitmapWidth != bm.getWidth() || mBitmapHeight != bm.getHeight())) {
                // set image size
                mBitmapWidth = bm.getWidth();
                mBitmapHeight = bm.getHeight();

                if (mListener != null) {
                    mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
                }
            }
        } else if (mShouldLoadAsynchronously) {
            // Options for Universal Image Loader: downloads are cached on disc and decoded as
            // RGB_565, which uses two bytes per pixel and has no alpha.
            final DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder()
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565);
            final DisplayImageOptions displayImageOptions = displayImageOptionsBuilder.build();
            final ImageLoader imageLoader = ImageLoader.getInstance();

            // The placeholder is fetched from cache or decoded right away, so it shows while the
            // real image loads.
            if (mPlaceholder != null) {
                Bitmap bm = getPlaceholderBitmap();
                if (bm != null) {
                    imageView.setImageBitmap(bm);
                }
            }

            // bundled assets go through the image loader using its own assets scheme
            if (mSource.startsWith("file:///android_asset/")) {
                imageLoader.displayImage(mSource.startsWith("file:///android_asset/") ?
                                "assets://" + mSource.substring(22) :
                                mSource
                        , imageView, displayImageOptions, new ImageLoadingListener() {
                    private View mFakeImageView;
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        mFakeImageView = view;
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                        // The widget may have replaced or destroyed its view while the load ran;
                        // comparing against the view captured at the start discards stale results.
                        if (imageView == mView) {
                            int expectedWidth;
                            int expectedHeight;

                            final Bitmap bm = loadedImage;
                            // The width limit comes first: 800x600 with max width 400 gives scale
                            // 0.5 and 400x300. Limits never enlarge, because scale factors of 1 or
                            // more are ignored.
                            int bmWidth = expectedWidth = bm.getWidth();
                            int bmHeight = expectedHeight = bm.getHeight();

                            if (mMaxWidth > 0) {
                                final float scaleX = mMaxWidth * 1.0f / bmWidth;
                                if (scaleX < 1.0f) {
                                    expectedWidth = Math.round(bmWidth * scaleX);
                                    expectedHeight = Math.round(bmHeight * scaleX);
                                }
                            }


                            // The height limit is applied to the width-limited size, so both
                            // limits hold when it applies.
                            // For example, 600x400 with max width 300 and max height 100 gives
                            // 300x200, then 150x100.
                            if (mMaxHeight > 0) {
                                final float scaleY = mMaxHeight * 1.0f / expectedHeight;
                                if (scaleY < 1.0f) {
                                    expectedHeight = Math.round(expectedHeight * scaleY);
                                    expectedWidth = Math.round(expectedWidth * scaleY);
                                }
                            }


                            // When no limit applied, the bitmap is shown as is; otherwise scaling
                            // runs as a task on the "images" manager and the result is posted back
                            // through the Bridge handler, checking the view again at each step
                            // because it can change in between.
                            if (expectedWidth == bmWidth && expectedHeight == bmHeight) {
                                imageView.setImageBitmap(bm);
                                if (null != bm && (mBitmapWidth != bm.getWidth() || mBitmapHeight != bm.getHeight())) {
                                    // set image size
                                    mBitmapWidth = bm.getWidth();
                                    mBitmapHeight = bm.getHeight();

                                    if (mListener != null) {
                                        mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
                                    }
                                }
                                // Requests a new layout, since the bitmap size can change the
                                // measured size.
                                invalidateLayout();
                            } else {
                                final int finalBmWidth = expectedWidth;
                                final int finalBmHeight = expectedHeight;
                                TaskManager.byName("images").add(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imageView == mView) {

                                            // Filtered scaling to the exact size computed above,
                                            // producing a new bitmap for the view.
                                            final Bitmap scaledBm = Bitmap.createScaledBitmap(bm, finalBmWidth, finalBmHeight, true);

                                            Bridge.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (imageView == mView) {
                                                        imageView.setImageBitmap(scaledBm);
                                                        if (null != scaledBm && (mBitmapWidth != scaledBm.getWidth() || mBitmapHeight != scaledBm.getHeight())) {
                                                            // set image size
                                                            mBitmapWidth = scaledBm.getWidth();
                                                            mBitmapHeight = scaledBm.getHeight();

                                                            if (mListener != null) {
                                                                mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
                                                            }
                                                        }
                                                        invalidateLayout();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }, false);
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } else {
                // Other sources go through AQuery with no memory cache and the file cache on. The
                // max width is passed as the target width so AQuery can downsample while decoding,
                // with 0 meaning no target, and the 0 after it is the fallback image id.
                final AQuery aq = Bridge.getInstance().getAQuery();
                aq.id(imageView).image(mSource, false, true, (mMaxWidth > 0) ? mMaxWidth : 0, 0, new BitmapAjaxCallback() {
                    @Override
                    protected void callback(String url, ImageView iv, final Bitmap loadedImage, AjaxStatus status) {
                        // AQuery can call back with a null bitmap when loading fails; that case
                        // leaves the view unchanged.
                        if (imageView == mView && loadedImage != null) {
                            int expectedWidth;
                            int expectedHeight;

                            final Bitmap bm = loadedImage;
                            int bmWidth = expectedWidth = bm.getWidth();
                            int bmHeight = expectedHeight = bm.getHeight();

                            if (mMaxWidth > 0) {
                                final float scaleX = mMaxWidth * 1.0f / bmWidth;
                                if (scaleX < 1.0f) {
                                    expectedWidth = Math.round(bmWidth * scaleX);
                                    expectedHeight = Math.round(bmHeight * scaleX);
                                }
                            }


                            // The same height step as the asset path, applied to the size left by
                            // the width step.
                            if (mMaxHeight > 0) {
                                final float scaleY = mMaxHeight * 1.0f / expectedHeight;
                                if (scaleY < 1.0f) {
                                    expectedHeight = Math.round(expectedHeight * scaleY);
                                    expectedWidth = Math.round(expectedWidth * scaleY);
                                }
                            }


                            // The same show-as-is or scale-in-background split as the asset path.
                            if (expectedWidth == bmWidth && expectedHeight == bmHeight) {
                                imageView.setImageBitmap(bm);
                                if (null != bm && (mBitmapWidth != bm.getWidth() || mBitmapHeight != bm.getHeight())) {
                                    // set image size
                                    mBitmapWidth = bm.getWidth();
                                    mBitmapHeight = bm.getHeight();

                                    if (mListener != null) {
                                        mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
                                    }
                                }
                                invalidateLayout();
                            } else {
                                final int finalBmWidth = expectedWidth;
                                final int finalBmHeight = expectedHeight;
                                TaskManager.byName("images").add(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imageView == mView) {

                                            final Bitmap scaledBm = Bitmap.createScaledBitmap(bm, finalBmWidth, finalBmHeight, true);

                                            Bridge.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (imageView == mView) {
                                                        imageView.setImageBitmap(scaledBm);
                                                        if (null != scaledBm && (mBitmapWidth != scaledBm.getWidth() || mBitmapHeight != scaledBm.getHeight())) {
                                                            // set image size
                                                            mBitmapWidth = scaledBm.getWidth();
                                                            mBitmapHeight = scaledBm.getHeight();

                                                            if (mListener != null) {
                                                                mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
                                                            }
                                                        }
                                                        invalidateLayout();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }, false);
                            }
                        }
                    }
                });
            }
        } else {
            // Blocking path: fetches and decodes on the current thread; if decoding yields null
            // the method returns early and the view keeps what it had.
            Bitmap bm = Bitmaps.asBitmap(Files.getStreamFromURL(mSource));
            if (bm == null) {
                return;
            }

            int expectedWidth;
            int expectedHeight;

            int bmWidth = expectedWidth = bm.getWidth();
            int bmHeight = expectedHeight = bm.getHeight();

            if (mMaxWidth > 0) {
                final float scaleX = mMaxWidth * 1.0f / bmWidth;
                if (scaleX < 1.0f) {
                    expectedWidth = Math.round(bmWidth * scaleX);
                    expectedHeight = Math.round(bmHeight * scaleX);
                }
            }


            if (mMaxHeight > 0) {
                final float scaleY = mMaxHeight * 1.0f / expectedHeight;
                if (scaleY < 1.0f) {
                    expectedHeight = Math.round(expectedHeight * scaleY);
                    expectedWidth = Math.round(expectedWidth * scaleY);
                }
            }

            // Scales only when a limit changed the size, so an image already within its limits is
            // shown without a copy.
            if (expectedWidth != bmWidth || expectedHeight != bmHeight) {
                bm = Bitmap.createScaledBitmap(bm, expectedWidth, expectedHeight, true);
            }

            imageView.setImageBitmap(bm);

            // The listener fires only when the recorded size actually changes.
            if (null != bm && (mBitmapWidth != bm.getWidth() || mBitmapHeight != bm.getHeight())) {
                // set image size
                mBitmapWidth = bm.getWidth();
                mBitmapHeight = bm.getHeight();

                if (mListener != null) {
                    mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
                }
            }
        }
    }

    /**
     * Looks first in the instance field, then in the shared map keyed by mPlaceholder, and finally
     * decodes from the URL and stores the result in both. A hit in the shared map is returned
     * without being kept in the instance field.
     */
    public Bitmap getPlaceholderBitmap() {
        Bitmap bitmap;
        if (null != mPlaceholderBitmap) {
            bitmap = mPlaceholderBitmap;
        } else {
            bitmap = sPlaceholderBitmaps.get(mPlaceholder);
            if (bitmap == null) {
                bitmap = Bitmaps.asBitmap(Files.getStreamFromURL(mPlaceholder));
                sPlaceholderBitmaps.put(mPlaceholder, bitmap);
                mPlaceholderBitmap = bitmap;
            }

        }

        return bitmap;
    }

    /**
     * The same three-step lookup as getPlaceholderBitmap, keyed by mSource.
     */
    public Bitmap getMemoryCachedBitmap() {
        Bitmap bitmap;
        if (null != mMemoryCachedBitmap) {
            bitmap = mMemoryCachedBitmap;
        } else {
            bitmap = sMemoryCachedBitmaps.get(mSource);
            if (bitmap == null) {
                bitmap = Bitmaps.asBitmap(Files.getStreamFromURL(mSource));
                sMemoryCachedBitmaps.put(mSource, bitmap);
                mMemoryCachedBitmap = bitmap;
            }

        }

        return bitmap;
    }

    @Override
    public void onDestroyView() {
        final ImageView imageView = (ImageView) getView();
        // Detaches the bitmap from the view, so the view no longer references it once it is torn
        // down.
        imageView.setImageBitmap(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops this widget's strong reference to the placeholder after the base teardown.
        mPlaceholderBitmap = null;
    }

    /**
     * Receives the pixel size of the bitmap actually shown, after any scaling.
     */
    public interface ImageSizeListener {
        void onImageSizeUpdated(int width, int height);
    }

    /**
     * A listener set after an image was shown is told the current size at once; while the sizes
     * are still -1 nothing is sent until the first image. Passing null stops notifications.
     */
    public void setImageSizeListener(ImageSizeListener listener) {
        mListener = listener;
        if (mListener != null && -1 != mBitmapWidth && -1 != mBitmapHeight) {
            mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
        }
    }

    /**
     * Maximum displayed width in pixels, set by WIDGET_SET_IMAGE_MAX_WIDTH; it stays -1 until
     * then, and any value of 0 or less imposes no limit.
     */
    private int mMaxWidth = -1;

    /**
     * The same for height; it is applied after the width limit, so both hold.
     */
    private int mMaxHeight = -1;
}
