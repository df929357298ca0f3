/*
 * Shows an image widget. It resolves the "source" parameter to a URL, downloads remote files to a
 * local path when needed, reads the image's pixel size, and then has Universal Image Loader decode
 * the image at the size that layout gave the view. The decoded bitmap is optionally rescaled to
 * the view size or wrapped in a nine-patch view, and layoutSubviews places the view according to
 * the "mode" and "padding" parameters. One load runs at a time, guarded by mLoadingImage;
 * mLoadingStopped records a stop request that the end of the running load consumes. Each load
 * keeps its starting URL and compares it with mUrl when it ends, so a source changed mid-load is
 * loaded next.
 */
package com.evdarix.ml451.core.widget.widgets.components.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.DownloadFileTask;
import com.evdarix.ml451.core.additions.Images;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.NinePatchBitmapView;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import org.arakhne.afc.references.SoftValueHashMap;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageWidgetView extends WidgetView {
    private static final Map<String, Object> sCache = Collections.synchronizedMap(new SoftValueHashMap<String, Object>());
    private static final Map<String, DownloadFileTask> sOperations = Collections.synchronizedMap(new HashMap<String, DownloadFileTask>());
    /**
     * Mode values are grouped so layoutSubviews can test ranges: fill is 1, the fit variants
     * occupy 15 to 19 and the zoom variants occupy 20 to 24, with a zoom mode being any value of
     * 20 or more.
     */
    private static final int MODE_FILL = 1;
    private static final int MODE_FIT = 15;
    private static final int MODE_FIT_TOP = 16;
    private static final int MODE_FIT_RIGHT = 17;
    private static final int MODE_FIT_BOTTOM = 18;
    private static final int MODE_FIT_LEFT = 19;
    private static final int MODE_ZOOM = 20;
    private static final int MODE_ZOOM_TOP = 21;
    private static final int MODE_ZOOM_RIGHT = 22;
    private static final int MODE_ZOOM_BOTTOM = 23;
    private static final int MODE_ZOOM_LEFT = 24;
    /**
     * Created once, on the first loadParams call, and scaled FIT_XY, so the bitmap always fills
     * whatever frame layoutSubviews gives this view.
     */
    private ImageView mImageView;
    private NinePatchBitmapView mNinePatchView;
    private int mImageMode;
    /**
     * Size that layout works from: first the file's pixel size, then the rescaled bitmap's size
     * when resampling runs; zero in either means no image.
     */
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Pixel size read from the file, reported in the "load" event and compared with
     * mImageWidth/mImageHeight to decide whether a larger view needs a new decode.
     */
    private int mOriginalImageWidth;
    private int mOriginalImageHeight;
    private DownloadFileTask mCurrentDownloadTask;
    /**
     * True from startLoading until the load ends, and startLoading does nothing while it is set,
     * so calls made during a load do not start a second one.
     */
    private boolean mLoadingImage;
    private boolean mResample;
    private boolean mDidFadeIn = false;
    /**
     * URL of the last source for which "load" was fired, so a reload of the same source does not
     * fire it again.
     */
    private String mLoadedUrl = null;
    /**
     * Currently requested source; a finishing load compares its own starting URL against this to
     * detect a change.
     */
    private String mUrl = null;
    /**
     * Set only while a load runs, and cleared by the completion, failure or cancel path that
     * consumes it.
     */
    private boolean mLoadingStopped = false;

    public ImageWidgetView(InstructionsEngineEnvironment environment,
                           RunnableInstruction parentInstructions, RunnableInstruction selfInstructions,
                           String widgetName, String widgetClassName, Integer widgetCount) {
        super(environment, parentInstructions, selfInstructions, widgetName, widgetClassName, widgetCount);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> staticParams) {
        super.loadParams(params, staticParams);
        String url = null;
// Load source
        String base = (String) mParams.get("source");
        if (base instanceof String) {
            if (base.startsWith("http://") || base.startsWith("https://") || base.startsWith("file://")) {
                url = base;
            } else {
                url = mDataSource.getDirectoryPath() + "/" + base;
            }
        }
// Load resample
        mResample = true;
        // Only a numeric 0 turns resampling off; a missing value, any other number or any
        // non-number keeps it on.
        Object res = mParams.get("resample");
        if (res instanceof Number) {
            int r = ((Number) res).intValue();
            if (r == 0) {
                mResample = false;
            }
        }
// Load mode
        String mode = (String) mParams.get("mode");
        // Unknown or missing modes fall back to fill. Exact "fit" and any "smart..." value mean
        // centred fit; other "fit..." values pick a side by suffix, and one with no matching
        // suffix stays fill. So "fit-bottom" becomes MODE_FIT_BOTTOM, while "zoom" with no known
        // suffix becomes MODE_ZOOM.
        mImageMode = MODE_FILL;
        if (mode instanceof String) {
            if (mode.equals("fill")) {
                mImageMode = MODE_FILL;
            } else if (mode.equals("fit") || mode.startsWith("smart")) {
                mImageMode = MODE_FIT;
            } else if (mode.startsWith("fit")) {
                if (mode.endsWith("top")) {
                    mImageMode = MODE_FIT_TOP;
                } else if (mode.endsWith("right")) {
                    mImageMode = MODE_FIT_RIGHT;
                } else if (mode.endsWith("bottom")) {
                    mImageMode = MODE_FIT_BOTTOM;
                } else if (mode.endsWith("left")) {
                    mImageMode = MODE_FIT_LEFT;
                }
            } else if (mode.startsWith("zoom")) {
                if (mode.endsWith("top")) {
                    mImageMode = MODE_ZOOM_TOP;
                } else if (mode.endsWith("right")) {
                    mImageMode = MODE_ZOOM_RIGHT;
                } else if (mode.endsWith("bottom")) {
                    mImageMode = MODE_ZOOM_BOTTOM;
                } else if (mode.endsWith("left")) {
                    mImageMode = MODE_ZOOM_LEFT;
                } else {
                    mImageMode = MODE_ZOOM;
                }
            }
        }
// Load image if URL changed (if it is not yet set, it is set too)
        if (mImageView == null) {
            mImageView = new ImageView(getContext());
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.addView(mImageView);
        }
        // A changed source clears the shown image and starts loading. An unchanged source does
        // nothing. A source that becomes null clears the image, and startLoading then returns
        // because mUrl is null. If a load is already running, startLoading returns at once, and
        // the stop flag set by clearImage makes that load's end reload the new source.
        if (mUrl != null) {
            if (!mUrl.equals(url)) {
                mUrl = url;
                this.clearImage();
                this.startLoading();
            }
        } else {
            if (url != null) {
                mUrl = url;
                this.startLoading();
            }
        }
    }

    protected void clearImage() {
        // The clear is posted to the main task manager rather than run inline, so the view is
        // touched from that task; setting the size to zero makes the next layout collapse the
        // view.
        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                stopLoading();
                if (mImageView != null) {
                    mImageView.setImageBitmap(null);
                }
                mImageWidth = 0;
                mImageHeight = 0;
            }
        }, true);
    }

    protected void stopLoading() {
        // Only records the request; the running download or decode continues, and its completion
        // or failure path discards the result and clears the flag.
        if (mLoadingImage) {
            mLoadingStopped = true;
        }
    }

    protected void reloadImage() {
        // Same as startLoading, so it has no effect while a load is still in progress.
        this.startLoading();
    }

    protected void startLoading() {
        // Marking the load as running before any work is scheduled keeps a second call from racing
        // this one.
        if (!mLoadingImage && mUrl != null) {
            final ImageWidgetView widget = this;
            mLoadingImage = true;
            final String orig_url = mUrl;
// Download file if needed
            String localUrl = orig_url;
            // Remote URLs are mapped by the store to a local file path; file URLs and directory
            // paths are already local and are read in place.
            if (orig_url.startsWith("http://") || orig_url.startsWith("https://")) {
                localUrl = this.getStore().getURL(orig_url);
            }
            // For a plain path Uri.parse returns the path itself, so the same File works for both
            // file URLs and directory paths.
            File f = new File(android.net.Uri.parse(localUrl).getPath()).getAbsoluteFile();
            final String finalUrl = localUrl;
            // Runs off the calling thread through TaskManager.execute, either right away or after
            // the download succeeds; it reads the header size first so layout can size the view
            // before the decode is requested.
            Runnable checkSizeAndLoad = new Runnable() {
                @Override
                public void run() {
                    try {
                        Rect size = Images.getImageSize(finalUrl);
                        DeviceInfo.getDensity();
                        // Current and original size start equal; only the resample step later
                        // makes them differ.
                        mImageWidth = size.width();
                        mImageHeight = size.height();
                        mOriginalImageWidth = mImageWidth;
                        mOriginalImageHeight = mImageHeight;
                        if (!isReleased()) {
                            ImageWidgetView.this.performLayoutAndRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView v = mImageView;
                                    if (v == null) {
                                        return;
                                    }
                                    // These are the frame that layoutSubviews computed from the
                                    // size just stored, and they become the target size the loader
                                    // decodes toward.
                                    int w = v.getLayoutParams().width;
                                    int h = v.getLayoutParams().height;
                                    if (w > 0 && h > 0) {
                                        DeviceInfo.getDensity();
                                        ImageSize sizeForLoading = new ImageSize(w, h);
                                        String assetUrl = finalUrl;
                                        if (assetUrl.startsWith("file:///android_asset/")) {
                                            assetUrl = "assets://" + assetUrl.substring("file:///android_asset/".length());
                                        }
                                        if (!isReleased()) {
                                            ImageLoader.getInstance().loadImage(assetUrl, sizeForLoading, getImageOptions(), new ImageLoadingListener() {
                                                @Override
                                                public void onLoadingStarted(String string, View view) {
                                                }

                                                @Override
                                                public void onLoadingFailed(String url, View view, FailReason failReason) {
                                                    widget.onFailure(failReason.toString());
                                                }

                                                @Override
                                                public void onLoadingComplete(final String url, final View v, final Bitmap imageCopy) {
                                                    // A file downloaded only for this load (finalUrl
                                                    // differs from the remote orig_url) is deleted once
                                                    // decoded unless the widget asks to keep downloads
                                                    // on disk.
                                                    if (!widget.shouldStoreToDiskOnSuccess() && !finalUrl.equals(orig_url)) {
                                                        try {
                                                            File f = new File(android.net.Uri.parse(finalUrl).getPath());
                                                            f.delete();
                                                        } catch (Throwable t) {
                                                            t.printStackTrace();
                                                        }
                                                    }
                                                    // A stop request discards this result, consumes the
                                                    // flag and ends the load; a source changed meanwhile
                                                    // starts loading. onFailure does the same.
                                                    if (mLoadingStopped) {
                                                        mLoadingStopped = false;
                                                        mLoadingImage = false;
                                                        if (!orig_url.equals(mUrl)) {
                                                            widget.reloadImage();
                                                        }
                                                    } else if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                                                        TaskManager.byName("image-result").add(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                onLoadingComplete(url, v, imageCopy);
                                                            }
                                                        }, false);
                                                    } else {
                                                        final Bitmap image = imageCopy;
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // "stretch" must be four space-separated integers;
                                                                // they are passed to NinePatchBitmapView reordered,
                                                                // so "10 20 30 40" gives the constructor 40, 10, 20,
                                                                // 30.
                                                                Object stretch = mParams.get("stretch");
                                                                final boolean useStretch = stretch instanceof String;
                                                                final Integer[] stretchParams;
                                                                if (useStretch) {
                                                                    String[] values = Strings.split((String) stretch, " ");
                                                                    stretchParams = new Integer[]{
                                                                            Integer.valueOf(values[0]),
                                                                            Integer.valueOf(values[1]),
                                                                            Integer.valueOf(values[2]),
                                                                            Integer.valueOf(values[3])
                                                                    };
                                                                } else {
                                                                    stretchParams = null;
                                                                }
                                                                // Resampling applies only without stretch, with
                                                                // resample on, and when the stored size differs from
                                                                // the view frame. For example, an 800x600 file laid
                                                                // out at 400x300 is scaled to 400x300, and
                                                                // mImageWidth/mImageHeight become 400x300 while the
                                                                // original size stays 800x600.
                                                                if (!useStretch && mResample && (mImageWidth != mImageView.getLayoutParams().width || mImageHeight != mImageView.getLayoutParams().height)) {
                                                                    int w = mImageView.getLayoutParams().width;
                                                                    int h = mImageView.getLayoutParams().height;
                                                                    if (w > 0 && h > 0) {
                                                                        // The scaled copy is built on this worker thread;
                                                                        // only the view update is posted to the main task
                                                                        // manager.
                                                                        final Bitmap sampledImage = Bitmap.createScaledBitmap(image, w, h, true);
                                                                        TaskManager.main().add(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                mImageWidth = sampledImage.getWidth();
                                                                                mImageHeight = sampledImage.getHeight();
                                                                                Drawable d = mImageView.getDrawable();
                                                                                // The old bitmap is detached before the new one is
                                                                                // set, so the view never holds both.
                                                                                if (d instanceof BitmapDrawable) {
                                                                                    mImageView.setImageBitmap(null);
                                                                                }
                                                                                mImageView.setImageBitmap(sampledImage);
                                                                                // The load ends only after a layout pass with the
                                                                                // new size, so "load" listeners see the view already
                                                                                // placed.
                                                                                ImageWidgetView.this.performLayoutAndRunnable(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        mLoadingImage = false;
                                                                                        // "load" fires once per distinct source and reports
                                                                                        // the file's original size, not the rescaled one;
                                                                                        // "fade" fires at most once for the widget's
                                                                                        // lifetime and only if a "fade" parameter exists.
                                                                                        if (mLoadedUrl == null || !mLoadedUrl.equals(orig_url)) {
                                                                                            mLoadedUrl = orig_url;
                                                                                            widget.triggerWidgetEvent("load", Maps.asMap(new Object[]{"width", Integer.valueOf(mOriginalImageWidth), "height", Integer.valueOf(mOriginalImageHeight)}), widget.getBackgroundTaskManager());
                                                                                            if (!mDidFadeIn && mParams.containsKey("fade")) {
                                                                                                mDidFadeIn = true;
                                                                                                widget.triggerWidgetEvent("fade", null, widget.getBackgroundTaskManager());
                                                                                            }
                                                                                        }
                                                                                        // A source set during this load was not started
                                                                                        // because mLoadingImage blocked it, so it starts
                                                                                        // now.
                                                                                        if (!orig_url.equals(mUrl)) {
                                                                                            widget.reloadImage();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }, false);
                                                                    }
                                                                } else {
                                                                    TaskManager.main().add(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Drawable d = mImageView.getDrawable();
                                                                            if (d instanceof BitmapDrawable) {
                                                                                mImageView.setImageBitmap(null);
                                                                            }
                                                                            // Any nine-patch view from an earlier load is
                                                                            // removed before a new one is added, so at most one
                                                                            // exists.
                                                                            if (mNinePatchView != null) {
                                                                                mNinePatchView.setImageBitmap(null);
                                                                                ImageWidgetView.this.removeView(mNinePatchView);
                                                                                mNinePatchView = null;
                                                                            }
                                                                            if (useStretch) {
                                                                                mNinePatchView = new NinePatchBitmapView(getContext(), image, stretchParams[3].intValue(), stretchParams[0].intValue(), stretchParams[1].intValue(), stretchParams[2].intValue());
                                                                                ImageWidgetView.this.addView(mNinePatchView);
                                                                            } else {
                                                                                mImageView.setImageBitmap(image);
                                                                            }
                                                                            // Same completion steps as the resample path, but
                                                                            // run directly, without waiting for a layout pass.
                                                                            mLoadingImage = false;
                                                                            if (mLoadedUrl == null || !mLoadedUrl.equals(orig_url)) {
                                                                                mLoadedUrl = orig_url;
                                                                                widget.triggerWidgetEvent("load", Maps.asMap(new Object[]{"width", Integer.valueOf(mOriginalImageWidth), "height", Integer.valueOf(mOriginalImageHeight)}), widget.getBackgroundTaskManager());
                                                                                if (!mDidFadeIn && mParams.containsKey("fade")) {
                                                                                    mDidFadeIn = true;
                                                                                    widget.triggerWidgetEvent("fade", null, widget.getBackgroundTaskManager());
                                                                                }
                                                                            }
                                                                            if (!orig_url.equals(mUrl)) {
                                                                                widget.reloadImage();
                                                                            }
                                                                        }
                                                                    }, false);
                                                                }
                                                            }
                                                        }.run();
                                                    }
                                                }

                                                @Override
                                                public void onLoadingCancelled(String string, View view) {
                                                    // Cancellation only consumes a pending stop request;
                                                    // it fires no event.
                                                    if (mLoadingStopped) {
                                                        mLoadingStopped = false;
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        // Any error while reading the size or scheduling the decode is reported
                        // through onFailure, which also ends the load.
                        widget.onFailure(t);
                    }
                }
            };
            // Downloads happen only for remote sources, and only when the widget does not reuse
            // existing files or the local file is absent; a remote image already on disk with
            // reuse enabled goes straight to checkSizeAndLoad.
            if (!localUrl.equals(orig_url) && (!widget.shouldLoadFromDiskIfExists() || !f.exists())) {
                DownloadFileTask dft = new DownloadFileTask(orig_url, f.getAbsolutePath(), new DownloadFileTask.DownloadFileTaskListener() {
                    @Override
                    public void onSuccess(String filePath) {
                        // Results for a released widget are dropped; the task reference is cleared
                        // under the same lock release() uses.
                        if (!mSelf.isReleased()) {
                            synchronized (mSelf) {
                                mCurrentDownloadTask = null;
                            }
                            TaskManager.execute(checkSizeAndLoad);
                        }
                    }

                    @Override
                    public void onFailure(Object error) {
                        if (!mSelf.isReleased()) {
                            synchronized (mSelf) {
                                mCurrentDownloadTask = null;
                            }
                            widget.onFailure(error);
                        }
                    }
                });
                // Stored before start() so release() can find and cancel a download that is
                // already running.
                synchronized (mSelf) {
                    mCurrentDownloadTask = dft;
                }
                dft.start();
            } else {
                TaskManager.execute(checkSizeAndLoad);
            }
        }
    }

    protected void onFailure(Object error) {
        // A stop request turns the failure into a silent end, and a source changed meanwhile
        // starts loading. Otherwise the old bitmap is cleared,
        // the size is reset so the next layout collapses the view, and an "error" event is sent
        // with the error as text ("null" for a null error).
        mLoadingImage = false;
        if (mLoadingStopped) {
            mLoadingStopped = false;
            // The stop came from a source change while this load ran, so the new source loads now.
            if (!isReleased()) {
                reloadImage();
            }
        } else {
            Drawable d = mImageView.getDrawable();
            if (d instanceof BitmapDrawable) {
                mImageView.setImageBitmap(null);
            }
            mImageWidth = 0;
            mImageHeight = 0;
            triggerWidgetEvent("error", Maps.asMap(new Object[]{"error", "" + error}));
        }
    }

    protected DisplayImageOptions getImageOptions() {
        // Power-of-2 subsampling decodes large files at a reduced size near the target rather than
        // at full size.
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        Object f = mParams.get("optimize");
        // "optimize" set to numeric 0 keeps full 32-bit ARGB_8888 quality; anything else uses
        // RGB_565, which takes half the memory per pixel and has no alpha channel.
        if (f != null && f instanceof Number && ((Number) f).intValue() == 0) {
            options.bitmapConfig(Bitmap.Config.ARGB_8888);
        } else {
            options.bitmapConfig(Bitmap.Config.RGB_565);
        }
        return options.build();
    }

    @Override
    public void layoutSubviews(int w, int h) {
        super.layoutSubviews(w, h);
        if (mImageView != null) {
            // A zero image size collapses the view to 0x0 at the origin, so nothing stale is shown
            // after a clear or a failure.
            if (mImageWidth == 0 || mImageHeight == 0) {
                mImageView.setX(0);
                mImageView.setY(0);
                mImageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            }
            // Padding shrinks the area that every mode lays out in.
            Object r = Margins.scaledMargins(mParams.get("padding"));
            Rect availableSize = new Rect(0, 0, w, h);
            availableSize = Margins.sizeAfterApplyingMargin(r, availableSize);
            // With a stretch parameter and a nine-patch view present, the nine-patch view fills
            // the padded area whatever the mode.
            if (mNinePatchView != null && mParams.get("stretch") instanceof String) {
                //Layout the Nine-Patch view
                mNinePatchView.setX(availableSize.left);
                mNinePatchView.setY(availableSize.top);
                mNinePatchView.setLayoutParams(new FrameLayout.LayoutParams(availableSize.width(), availableSize.height()));
            } else if (mImageMode == MODE_FILL) {
                mImageView.setX(availableSize.left);
                mImageView.setY(availableSize.top);
                mImageView.setLayoutParams(new FrameLayout.LayoutParams(availableSize.width(), availableSize.height()));
            } else if (mImageMode >= MODE_FIT && mImageMode < MODE_ZOOM) {
                // Fit scales by the smaller ratio so the whole image is visible and centred. For
                // example, an area of 400x300 and an image of 800x400 give a scale of 0.5, a
                // 400x200 frame, top 50 and bottom 250. The side modes then shift the frame:
                // FIT_TOP moves it up by 50 to 0..200, and FIT_BOTTOM moves it down by 50 to
                // 100..300.
                float fscale = Math.min(availableSize.width() * 1f / mImageWidth, availableSize.height() * 1f / mImageHeight);
                int left = availableSize.left + Math.round((availableSize.width() - mImageWidth * fscale) / 2f);
                int top = availableSize.top + Math.round((availableSize.height() - mImageHeight * fscale) / 2f);
                int right = left + Math.round(mImageWidth * fscale);
                int bottom = top + Math.round(mImageHeight * fscale);
                if (mImageMode == MODE_FIT_TOP) {
                    int delta = top - availableSize.top;
                    top -= delta;
                    bottom -= delta;
                } else if (mImageMode == MODE_FIT_RIGHT) {
                    int delta = availableSize.right - right;
                    left += delta;
                    right += delta;
                } else if (mImageMode == MODE_FIT_BOTTOM) {
                    int delta = availableSize.bottom - bottom;
                    top += delta;
                    bottom += delta;
                } else if (mImageMode == MODE_FIT_LEFT) {
                    int delta = left - availableSize.left;
                    left -= delta;
                    right -= delta;
                }
                mImageView.setX(left);
                mImageView.setY(top);
                mImageView.setLayoutParams(new FrameLayout.LayoutParams(Math.max(0, right - left), Math.max(0, bottom - top)));
            } else if (mImageMode >= MODE_ZOOM) {
                // Zoom scales by the larger ratio so the image covers the area and is cropped by
                // it. The same 400x300 area and 800x400 image give a scale of 0.75, a 600x300
                // frame, and left -100, right 500; ZOOM_LEFT shifts the frame to 0..600, and
                // ZOOM_RIGHT shifts it to -200..400.
                float fscale = Math.max(availableSize.width() * 1f / mImageWidth, availableSize.height() * 1f / mImageHeight);
                int left = availableSize.left + Math.round((availableSize.width() - mImageWidth * fscale) / 2f);
                int top = availableSize.top + Math.round((availableSize.height() - mImageHeight * fscale) / 2f);
                int right = left + Math.round(mImageWidth * fscale);
                int bottom = top + Math.round(mImageHeight * fscale);
                if (mImageMode == MODE_ZOOM_TOP) {
                    int delta = top - availableSize.top;
                    top -= delta;
                    bottom -= delta;
                } else if (mImageMode == MODE_ZOOM_RIGHT) {
                    int delta = availableSize.right - right;
                    left += delta;
                    right += delta;
                } else if (mImageMode == MODE_ZOOM_BOTTOM) {
                    int delta = availableSize.bottom - bottom;
                    top += delta;
                    bottom += delta;
                } else if (mImageMode == MODE_ZOOM_LEFT) {
                    int delta = left - availableSize.left;
                    left -= delta;
                    right -= delta;
                }
                mImageView.setX(left);
                mImageView.setY(top);
                mImageView.setLayoutParams(new FrameLayout.LayoutParams(Math.max(0, right - left), Math.max(0, bottom - top)));
            }
            // A decode is requested again when the view has grown beyond the rescaled bitmap and
            // the file has more pixels. For example, an 800-pixel file rescaled to 400 and now
            // laid out 600 wide reloads, while an original of 400 never does.
            if ((mOriginalImageWidth > mImageWidth && mImageView.getLayoutParams().width > mImageWidth) ||
                    (mOriginalImageHeight > mImageHeight && mImageView.getLayoutParams().height > mImageHeight)) {
                this.reloadImage();
            }
        }
    }

    @Override
    public boolean shouldTriggerFadeOnShow() {
        return false;
    }

    @Override
    public boolean release() {
        // Clears the image and cancels any download under the lock shared with the download
        // callbacks before the base release runs, so callbacks that check isReleased stop touching
        // this widget.
        this.clearImage();
        synchronized (mSelf) {
            if (mCurrentDownloadTask != null) {
                mCurrentDownloadTask.cancel(false);
            }
            mCurrentDownloadTask = null;
        }
        return super.release();
    }
}
