/*
 * Shows one issue tile: a cover image loaded in the background through Universal Image Loader, an
 * optional date caption, a corner tag image, a spinner, and a dimmed action overlay that holds a
 * button icon and a percentage. loadParams reads the source item once, builds the cover address,
 * starts the load and registers a session callback. Each time that callback runs, it reads the
 * observed status and progress off the main thread, then hands any change to the main task
 * manager, which calls setStatus or setProgress. The image listener records whether the cover
 * loaded and the bitmap size, and layoutSubviews uses these to fit the cover's aspect ratio inside
 * the padded area and place the overlay, spinner and tag over it. The overlay is built lazily by
 * setStatus the first time a status other than "available" or "none" arrives.
 */
package com.evdarix.ml451.core.widget.widgets.components.issue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Children are added directly to this view with FrameLayout layout params, then resized and
 * repositioned by hand in layoutSubviews whenever the widget is laid out.
 */
public class IssueWidgetView extends WidgetView {
    /**
     * Shared by all instances: the first tile to load its params initialises the ImageLoader
     * singleton, and later tiles skip that step.
     */
    private static boolean sImageLoaderInit = false;
    /**
     * Integer.MIN_VALUE marks "not read yet"; the first date caption reads the theme text color
     * from the session and every later tile reuses that cached value.
     */
    private static int sDateTextColor = Integer.MIN_VALUE;

    /**
     * At most one of these two flags becomes true, from the "layout" param; either one suppresses
     * the date caption and switches layoutSubviews to side padding.
     */
    private boolean mIsFocusLayout = false;
    private boolean mIsFocusAddinLayout = false;
    /**
     * Both stay 0 until the cover finishes loading; 0 means the size is unknown, and
     * layoutSubviews then assumes a square ratio and collapses the overlay.
     */
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;
    /**
     * Starts at -1 so the first reported progress, even 0%, counts as a change and gets posted to
     * the UI.
     */
    private int mProgressValue = -1;

    /**
     * Also serves as the run-once guard in loadParams: once set, later loadParams calls skip the
     * whole setup.
     */
    private String mIssueMid;
    /**
     * Written only on the main thread; the background reader compares the session status against
     * it to skip statuses that have already been applied.
     */
    private String mStatus;

    /**
     * Reset when a cover load starts and set when it completes; it chooses the spinner size in
     * layoutSubviews and spinner visibility for unknown statuses.
     */
    private boolean mImageLoaded = false;

    /**
     * Chooses the free tag in every status branch of setStatus except "available".
     */
    private boolean mIsFree = false;

    private TextView mTextView;
    private DisplayImageOptions mDisplayImageOptions;

    private ImageView mCoverImage;
    private ImageView mTagView;
    private ProgressBar mProgress;

    /**
     * These four overlay views stay null until createActionFrame runs, so each use elsewhere
     * checks for null first.
     */
    private FrameLayout mActionFrame;
    private LinearLayout mActionLayout;
    private ImageView mButtonAction;
    private TextView mProgressPercent;

    private String mIssueDateString;

    /**
     * Creates the cover, tag and spinner in that order; later children draw above earlier ones, so
     * the tag and spinner sit over the cover.
     */
    public IssueWidgetView(InstructionsEngineEnvironment environmentAndContext,
                           RunnableInstruction parentVariablesInstruction, RunnableInstruction parentInstruction,
                           String widgetPath, String computedPath, Integer sourceContextIndex) {

        super(environmentAndContext, parentVariablesInstruction, parentInstruction, widgetPath, computedPath,
                sourceContextIndex);

        if(mCoverImage == null) {
            mCoverImage = new ImageView(getContext());
            mCoverImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The cover starts fully transparent and fades in when loading completes; FIT_XY
            // stretches the bitmap to the content area left inside the padding that layoutSubviews
            // sets.
            mCoverImage.setAlpha(0f);
            mCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
            mCoverImage.setAdjustViewBounds(true);

            addView(mCoverImage);
        }

        if(mTagView == null) {
            mTagView = new ImageView(getContext());
            addView(mTagView);
        }

        if(mProgress == null) {
            mProgress = new ProgressBar(getContext());
            mProgress.setVisibility(GONE);
            // A 48-unit square centred spinner, hidden until a cover load starts; layoutSubviews
            // replaces these params later.
            mProgress.setLayoutParams(new FrameLayout.LayoutParams((int) (48 * Units.scaleFactor()), (int) (48 * Units.scaleFactor()), Gravity.CENTER));

            addView(mProgress);
        }
    }

    /**
     * Builds the overlay: a half-dark frame holding a vertical LinearLayout with the button icon
     * above the percentage text, each weighted 1 so they split the height. Every step is guarded,
     * so repeated calls add nothing. It runs only from setStatus.
     */
    private void createActionFrame() {
        if(mActionFrame == null) {
            mActionFrame = new FrameLayout(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            mActionFrame.setLayoutParams(layoutParams);
            mActionFrame.setBackgroundColor(Color.argb(128, 0, 0, 0));
            mActionFrame.setVisibility(GONE);

            addView(mActionFrame);

            // The overlay is added after the spinner, so it would otherwise draw over it; bringing
            // the spinner forward keeps it visible above the overlay.
            mProgress.bringToFront();
        }

        if(mActionLayout == null) {
            mActionLayout = new LinearLayout(getContext());
            mActionLayout.setOrientation(LinearLayout.VERTICAL);

            mActionFrame.addView(mActionLayout);
        }

        if(mButtonAction == null) {
            mButtonAction = new ImageView(getContext());
            // INVISIBLE rather than GONE keeps the button's half of the column, so the percentage
            // row below stays in place when the icon is hidden.
            mButtonAction.setVisibility(INVISIBLE);
            mButtonAction.setBackgroundColor(Color.argb(220, 20, 20, 20));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            mButtonAction.setLayoutParams(layoutParams);

            mActionLayout.addView(mButtonAction);
        }

        if(mProgressPercent == null) {
            mProgressPercent = new TextView(getContext());
            mProgressPercent.setVisibility(GONE);
            mProgressPercent.setTextColor(Color.WHITE);
            mProgressPercent.setTextSize(Typefaces.textSizeFactor() * 15);
            mProgressPercent.setGravity(Gravity.CENTER);
            mProgressPercent.setBackgroundColor(Color.argb(220, 20, 20, 20));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            mProgressPercent.setLayoutParams(layoutParams);

            mActionLayout.addView(mProgressPercent);
        }
    }

    /**
     * Unchecked casts: "source" must be a Map, and its "mid" and "date" entries must be Strings,
     * or a ClassCastException is thrown here.
     */
    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> widgetParams) {

        super.loadParams(params, widgetParams);

        Log.d("IssueView", "params");
        Log.d("IssueView", "loadParams");

        Map<String, Object> item;
        item = (Map<String, Object>) params.get("source");

        // If the item has no "mid", mIssueMid stays null and this block runs again on the next
        // loadParams call.
        if (item != null && mIssueMid == null) {

            mIssueMid = (String) item.get("mid");

            mIsFree = Booleans.asBoolean(item.get("is_free"));

            // Exact string matches only; a missing or different "layout" value leaves both flags
            // false, which selects the default layout with a caption.
            if ("focus".equals(params.get("layout"))) {
                mIsFocusLayout = true;
            } else if ("focus-addin".equals(params.get("layout"))) {
                mIsFocusAddinLayout = true;
            }

            // The caption is built only in the default layout and only for a non-empty date, so
            // mTextView stays null otherwise and layoutSubviews skips it.
            if (!mIsFocusLayout && !mIsFocusAddinLayout) {
                String issueDate = (String) item.get("date");
                if (issueDate != null && issueDate.length() > 0) {
                    // Builds the argument list [date, "medium"] and calls the environment's
                    // registered "date" function with no extra options; the result is expected to
                    // be a String.
                    Object dateAsDate = Lists.asList(issueDate, "medium");
                    Object date = getDataSource().getEnv().functions.get("date").getValue((List<Object>) dateAsDate, getDataSource().getEnv(), Collections.EMPTY_MAP);
                    mIssueDateString = (String) date;

                    mTextView = new TextView(getContext());
                    mTextView.setText(mIssueDateString);

                    if (sDateTextColor == Integer.MIN_VALUE)
                        sDateTextColor = Colors.asColor(mSession.get("theme.color.text"));

                    mTextView.setTextColor(sDateTextColor);

                    // Uses 15 dp on tablets and 13 dp on phones, converted to pixels as density
                    // times the text size factor, for example 13 × 2.0 × 1.0 = 26 px. Because the
                    // size is passed in pixels, Android applies no further scaling.
                    int textSizeDp = 15;
                    if(DeviceInfo.isPhone()) {
                        textSizeDp = 13;
                    }

                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDp * DeviceInfo.getDensity() * Typefaces.textSizeFactor());

                    mTextView.setGravity(Gravity.CENTER);
                    mTextView.setTypeface(Typefaces.asTypeface("Helvetica-Bold"));
                    mTextView.setGravity(Gravity.CENTER);

                    addView(mTextView);
                }
            }

            ImageLoader imageLoader = ImageLoader.getInstance();

            // The ImageLoader singleton must be initialised before displayImage is called, and
            // this happens once for the whole process.
            if (!sImageLoaderInit) {
                sImageLoaderInit = true;
                mDisplayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).build();

                ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getContext())
                        .defaultDisplayImageOptions(mDisplayImageOptions)
                        .build();

                imageLoader.init(configuration);
            }

            // The address is the base (the system property ml451.thumbnailBaseURL, or a built-in
            // default), then the mid, then a suffix chosen from mParams "definition". For example,
            // mid "abc" with "tn" gives base + "abc/front/catalog-cover-icon.png". Any other
            // value, or none, gives the standard jpeg.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(System.getProperty("ml451.thumbnailBaseURL", "http://static.cover-cdn.example/thumbnail/issue/"));
            stringBuilder.append(mIssueMid);

            if("hd".equals(mParams.get("definition"))) {
                stringBuilder.append("/front/catalog-cover-large.jpeg");
            }
            else if("tn".equals(mParams.get("definition"))) {
                stringBuilder.append("/front/catalog-cover-icon.png");
            }
            else {
                stringBuilder.append("/front/catalog-cover.jpeg");
            }
            // Only this cover load has a listener; the tag and button loads in setStatus run
            // without one, so they never touch the loaded flag or the bitmap size.
            imageLoader.displayImage(stringBuilder.toString(), mCoverImage, mDisplayImageOptions, new IssueImageLoadingListener());

            //observe
            addReactiveCallback(new SessionContext.SessionContextRunCallback() {
                @Override
                public void run(Object context, final SessionContext session) {

                    getBackgroundTaskManager().add(new Runnable() {
                        public void run() {

                            String observe = (String) mParams.get("observe");

                            if (observe != null) {

                                // The key is "<observe>.status"; a null value is ignored, and so
                                // is a value equal to the status already applied.
                                Object statusValue = session.get(observe + ".status");
                                if (statusValue != null &&
                                        !ExtendedObject.areEqual(mStatus, statusValue)) {

                                    // A final copy is needed so the anonymous main-thread runnable
                                    // can capture it.
                                    final Object statusValue_ = statusValue;

                                    TaskManager.main().add(new Runnable() {
                                        public void run() {
                                            mStatus = (String) statusValue_;

                                            setStatus();
                                        }
                                    }, false);
                                }

                                Object progressValue = session.get(observe + ".progress");
                                if (progressValue != null) {
                                    // Progress is taken as a fraction and truncated to a whole
                                    // percent, for example 0.456 → 45.6 → 45.
                                    final int value = (int) (Numbers.asFloat(progressValue) * 100);

                                    // Compared with the last value posted, so repeated reports of
                                    // the same percent cause no further UI posts.
                                    if (mProgressValue != value) {

                                        TaskManager.main().add(new Runnable() {
                                            public void run() {
                                                mProgressValue = value;

                                                setProgress();
                                            }
                                        }, false);
                                    }
                                }
                            }
                        }
                    }, false);
                }
            }, mSession);
        }
    }

    @Override
    public void layoutSubviews(int width, int height) {

        super.layoutSubviews(width, height);

        // Focus layouts get 3% side padding; the default layout gets 5% top and 20% bottom
        // padding, which leaves a strip under the cover for the date caption.
        if(mIsFocusLayout) {
            mCoverImage.setPadding((int)(width * 0.03), 0, (int)(width * 0.03), 0);
        }
        else if(mIsFocusAddinLayout) {
            mCoverImage.setPadding((int)(width * 0.03), 0, (int)(width * 0.03), 0);
        }
        else {
            mCoverImage.setPadding(0, (int)(height * 0.05), 0, (int)(height * 0.2));
        }

        // Each view gets its own params instance, so the size writes below to one view's params
        // do not reach the other.
        if(mProgress != null || mActionLayout != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    width / 4,
                    width / 2,
                    Gravity.CENTER);

            if (mProgress != null) {
                mProgress.setLayoutParams(layoutParams);
            }

            if(mActionLayout != null) {
                mActionLayout.setLayoutParams(new FrameLayout.LayoutParams(width / 4, width / 2, Gravity.CENTER));
            }
        }

        // Fits the bitmap's aspect ratio r = height/width into the padded area. For example,
        // 200×300 in the default layout gives padding 15 top and 60 bottom, so w0 = 200 and h0 =
        // 225. A 600×800 bitmap has r ≈ 1.333, which gives w = round(min(168.75, 200)) = 169, h =
        // round(min(266.7, 225)) = 225, x = ceil(15.5) = 16 and y = 15.
        int x0 = mCoverImage.getPaddingLeft();
        int y0 = mCoverImage.getPaddingTop();
        int w0 = width - mCoverImage.getPaddingLeft() - mCoverImage.getPaddingRight();
        int h0 =  height - mCoverImage.getPaddingTop() - mCoverImage.getPaddingBottom();
        float r = (mBitmapWidth > 0 && mBitmapHeight > 0 ? (1f * mBitmapHeight / mBitmapWidth) : 1);
        int w = Math.round(Math.min(h0 / r, w0));
        int h = Math.round(Math.min(w0 * r, h0));
        int x = (int) Math.ceil(x0 + ((w0 - w) * 0.5f));
        int y = (int) Math.floor(y0 + ((h0 - h) * 0.5f));

        if(mActionFrame != null) {
            // The overlay covers the fitted cover rectangle; with the example, leftMargin = (200 −
            // 169) / 2 = 15 in integer division. Before the bitmap size is known, zero-size params
            // collapse the overlay.
            if (mBitmapWidth > 0 && mBitmapHeight > 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                params.leftMargin = Math.round((width - w) / 2);
                params.topMargin = y;

                mActionFrame.setLayoutParams(params);
            }
            else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
                mActionFrame.setLayoutParams(params);
            }
        }

        // The button column is a third of the cover width. Its height is doubled to two thirds
        // when the percentage or spinner is showing, so each weighted row stays square: with w =
        // 169, width 56 and height 113.
        if(mButtonAction != null) {
            mActionLayout.getLayoutParams().width = Math.round(w / 3);
            if(mProgressPercent.getVisibility() == VISIBLE || mProgress.getVisibility() == VISIBLE) {
                mActionLayout.getLayoutParams().height = Math.round(w / 1.5f);
            }
            else {
                mActionLayout.getLayoutParams().height = w / 3;
            }
        }

        // Once the bitmap size is known, the spinner is a third of the cover width. It keeps the
        // 48-unit size and a clear background while the cover is still loading, and is collapsed
        // to zero in the remaining case.
        if(mProgress != null) {
            if(mBitmapWidth > 0 && mBitmapHeight > 0) {
                mProgress.getLayoutParams().width = Math.round(w / 3);
                mProgress.getLayoutParams().height = Math.round(w / 3);
            }
            else if (!mImageLoaded){
                    mProgress.getLayoutParams().width = (int) (48 * Units.scaleFactor());
                    mProgress.getLayoutParams().height = (int) (48 * Units.scaleFactor());
                    mProgress.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                mProgress.getLayoutParams().width = 0;
                mProgress.getLayoutParams().height = 0;
            }
        }

        // The tag is a square a quarter of the cover width, pinned to the fitted cover's top-right
        // corner; with the example, x = ceil(126.75) + 16 = 143, y = 15, size 42.
        if(mTagView != null) {
            mTagView.setX((int) Math.ceil(w * 3 / 4f) + x);
            mTagView.setY(y);
            mTagView.setLayoutParams(new FrameLayout.LayoutParams((int) Math.ceil(w * 1 / 4), (int) Math.ceil(w * 1 / 4)));
        }

        if(mTextView != null) {
            // Top padding of 80% of the height pushes the centred caption down into the strip
            // below the cover.
            mTextView.setPadding(0, (int)(height * 0.8), 0, 0);
        }
    }

    private String getRes(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getDataSource().getDirectoryPath());
        stringBuilder.append("/");
        stringBuilder.append(path);

        String res = stringBuilder.toString();
        if(res.startsWith("file:///android_asset/")) {
            res = "assets://" + stringBuilder.toString().substring("file:///android_asset/".length());
        }

        return res;
    }

    /**
     * Only updates the text, for example "45%"; it does nothing until createActionFrame has made
     * the percentage view.
     */
    private void setProgress() {
        if(mProgressPercent != null) {
            mProgressPercent.setText(mProgressValue + "%");
        }
    }

    /**
     * True for null and for any status outside the six names listed, "none" included.
     */
    private boolean isStatusNone() {
        return !"available".equals(mStatus)
                && !"downloading".equals(mStatus)
                && !"queued".equals(mStatus)
                && !"downloadable".equals(mStatus)
                && !"paused".equals(mStatus)
                && !"installing".equals(mStatus);
    }

    private void setStatus() {
        ImageLoader imageLoader = ImageLoader.getInstance();

        Log.d("IssueWidget", "status: " + mStatus);

        if("available".equals(mStatus) || "none".equals(mStatus))  {
            if(mActionFrame != null) {
                mActionFrame.setVisibility(GONE);
            }
        }
        else {
            if(mActionFrame == null) {
                createActionFrame();
            }
        }

        // The available tag is shown whether or not the issue is free, and the whole overlay is
        // hidden.
        if("available".equals(mStatus)) {

            if(mTagView != null) {

                String tagRes;

                if(DeviceInfo.isRetina()) {
                    tagRes = getRes("res/issue/tag-available@2x.png");
                }
                else {
                    tagRes = getRes("res/issue/tag-available.png");
                }

                imageLoader.displayImage(tagRes, mTagView);
                mTagView.setVisibility(VISIBLE);
            }

            if(mProgress != null) {
                mProgress.setVisibility(GONE);
            }

            if(mActionFrame != null) {
                mActionFrame.setVisibility(GONE);
            }
        }
        else if("downloading".equals(mStatus) || "queued".equals(mStatus)) {
            if(mButtonAction != null) {
                String res;

                if(DeviceInfo.isRetina()) {
                    res = getRes("res/issue/pause@2x.png");
                }
                else {
                    res = getRes("res/issue/pause.png");
                }

                imageLoader.displayImage(res, mButtonAction);
                mButtonAction.setVisibility(VISIBLE);
            }

            if(mProgress != null) {
                mProgress.setVisibility(GONE);
            }

            if(mProgressPercent != null) {
                mProgressPercent.setVisibility(VISIBLE);
            }

            if(mActionFrame != null) {
                mActionFrame.setVisibility(VISIBLE);
            }

            if(mTagView != null) {
                if(mIsFree) {
                    String tagRes;

                    if(DeviceInfo.isRetina()) {
                        tagRes = getRes("res/issue/tag-free@2x.png");
                    }
                    else {
                        tagRes = getRes("res/issue/tag-free.png");
                    }

                    imageLoader.displayImage(tagRes, mTagView);
                    mTagView.setVisibility(VISIBLE);
                }
                else {
                    mTagView.setVisibility(GONE);
                    mTagView.setImageBitmap(null);
                }
            }
        }
        else if("paused".equals(mStatus)) {
            if(mButtonAction != null) {
                String res;

                if(DeviceInfo.isRetina()) {
                    res = getRes("res/issue/resume@2x.png");
                }
                else {
                    res = getRes("res/issue/resume.png");
                }

                imageLoader.displayImage(res, mButtonAction);
                mButtonAction.setVisibility(VISIBLE);
            }

            if(mProgress != null) {
                mProgress.setVisibility(GONE);
            }

            if(mProgressPercent != null) {
                mProgressPercent.setVisibility(GONE);
            }

            if(mActionFrame != null) {
                mActionFrame.setVisibility(VISIBLE);
            }

            if(mTagView != null) {
                if(mIsFree) {
                    String tagRes;

                    if(DeviceInfo.isRetina()) {
                        tagRes = getRes("res/issue/tag-free@2x.png");
                    }
                    else {
                        tagRes = getRes("res/issue/tag-free.png");
                    }

                    imageLoader.displayImage(tagRes, mTagView);
                    mTagView.setVisibility(VISIBLE);
                }
                else {
                    mTagView.setVisibility(GONE);
                    mTagView.setImageBitmap(null);
                }
            }
        }
        else if("downloadable".equals(mStatus)) {
            if(mButtonAction != null) {
                String res;

                if(DeviceInfo.isRetina()) {
                    res = getRes("res/issue/download@2x.png");
                }
                else {
                    res = getRes("res/issue/download.png");
                }

                imageLoader.displayImage(res, mButtonAction);
                mButtonAction.setVisibility(VISIBLE);
            }

            if(mProgress != null) {
                mProgress.setVisibility(GONE);
            }

            if(mProgressPercent != null) {
                mProgressPercent.setVisibility(GONE);
            }

            if(mActionFrame != null) {
                mActionFrame.setVisibility(VISIBLE);
            }

            if(mTagView != null) {
                if(mIsFree) {
                    String tagRes;

                    if(DeviceInfo.isRetina()) {
                        tagRes = getRes("res/issue/tag-free@2x.png");
                    }
                    else {
                        tagRes = getRes("res/issue/tag-free.png");
                    }

                    imageLoader.displayImage(tagRes, mTagView);
                    mTagView.setVisibility(VISIBLE);
                }
                else {
                    mTagView.setVisibility(GONE);
                    mTagView.setImageBitmap(null);
                }
            }
        }
        else if("installing".equals(mStatus)) {
            if(mButtonAction != null) {
                String res;

                if(DeviceInfo.isRetina()) {
                    res = getRes("res/issue/download@2x.png");
                }
                else {
                    res = getRes("res/issue/download.png");
                }

                imageLoader.displayImage(res, mButtonAction);
                mButtonAction.setVisibility(INVISIBLE);
            }

            if(mProgress != null) {
                mProgress.setVisibility(VISIBLE);
                mProgress.setBackgroundColor(Color.argb(220, 20, 20, 20));

            }

            if(mActionFrame != null) {
                mActionFrame.setVisibility(GONE);
            }

            if(mTagView != null) {
                if(mIsFree) {
                    String tagRes;

                    if(DeviceInfo.isRetina()) {
                        tagRes = getRes("res/issue/tag-free@2x.png");
                    }
                    else {
                        tagRes = getRes("res/issue/tag-free.png");
                    }

                    imageLoader.displayImage(tagRes, mTagView);
                    mTagView.setVisibility(VISIBLE);
                }
                else {
                    mTagView.setVisibility(GONE);
                    mTagView.setImageBitmap(null);
                }
            }
        }
        else {

            if(mActionFrame != null) {
                mActionFrame.setVisibility(INVISIBLE);
            }

            if(mProgress != null) {
                if(mImageLoaded) {
                    mProgress.setVisibility(GONE);
                }
                else {
                    mProgress.setVisibility(VISIBLE);
                }
            }

            if(mTagView != null) {
                if(mIsFree) {
                    String tagRes;

                    if(DeviceInfo.isRetina()) {
                        tagRes = getRes("res/issue/tag-free@2x.png");
                    }
                    else {
                        tagRes = getRes("res/issue/tag-free.png");
                    }

                    imageLoader.displayImage(tagRes, mTagView);
                    mTagView.setVisibility(VISIBLE);
                }
                else {
                    mTagView.setVisibility(GONE);
                    mTagView.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * Receives callbacks for the cover load started in loadParams; it updates the loaded flag, the
     * bitmap size and spinner visibility, which layoutSubviews and setStatus both read.
     */
    private class IssueImageLoadingListener implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            Log.d("URL", "onLoadingStarted: " + imageUri);

            // A restarted load clears the flag, so layoutSubviews goes back to the small,
            // clear-background spinner.
            mImageLoaded = false;

            if(mProgress != null) {
                mProgress.setVisibility(VISIBLE);
                mProgress.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Log.d("URL", "onLoadingFailed: " + imageUri);

            // The placeholder logo is loaded without this listener, so after a failure
            // mImageLoaded stays false and the bitmap size stays 0. The overlay therefore stays
            // collapsed at the next layout.
            if(mProgress != null) {
                mProgress.setVisibility(GONE);
            }

            if(mActionFrame != null) {
                mActionFrame.setVisibility(VISIBLE);
            }

            String res;

            if(DeviceInfo.isRetina()) {
                res = getRes("res/missing-cover-logo.png");
            }
            else {
                res = getRes("res/missing-cover-logo.png");
            }
            
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(res, mCoverImage);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            Log.d("URL", "onLoadingComplete: " + imageUri);

            // The fade-in takes 400 ms. The bitmap size stored here is read by the next
            // layoutSubviews call to fit the overlay and tag to the cover.
            mImageLoaded = true;

            mCoverImage.animate().setDuration(400).alpha(1).start();

            mBitmapWidth = loadedImage.getWidth();
            mBitmapHeight = loadedImage.getHeight();

            if(mProgress != null) {
                mProgress.setVisibility(GONE);
            }

            if(mActionFrame != null) {
                mActionFrame.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // Only the spinner is hidden; mImageLoaded stays false and the bitmap size is left
            // unchanged.
            Log.d("URL", "onLoadingCancelled: " + imageUri);

            if(mProgress != null) {
                mProgress.setVisibility(GONE);
            }
        }
    }
}
