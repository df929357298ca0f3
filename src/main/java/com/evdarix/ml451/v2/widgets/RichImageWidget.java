/*
 * Lays out up to three child widgets stacked in one FrameLayout: an outline behind, an image, and
 * an overlay on top. onAddChildAtIndex places each child's view in the container by slot, and the
 * image child's size listener stores the bitmap dimensions and invalidates layout. On a changed
 * measure pass onWidgetMeasure fits a box with the bitmap's aspect ratio into the space left after
 * padding and outline spacing, then sizes and positions all three views around that box.
 * runInstruction sets the outline spacing from dp values, which onWidgetMeasure reads on its next
 * pass.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

/**
 * Children are keyed by the INDEX_ constants, and only the image slot is cast to ImageWidget, so
 * any Widget can fill the outline or overlay slot.
 */
public class RichImageWidget extends WidgetGroup {
    public static final String TAG = "451/RichImageWidget";

    public static final boolean DEBUG = true;

    /**
     * Slot numbers passed to onAddChildAtIndex and onRemoveChildAtIndex and looked up in
     * mWidgetsByIndex; any other index is logged and otherwise ignored.
     */
    public static final int INDEX_OUTLINE = 0;

    public static final int INDEX_IMAGE = 1;

    public static final int INDEX_OVERLAY = 2;

    /**
     * Pixels between the outline's edge and the image on each side; they shrink the box the image
     * is fitted into and are added back around it to size the outline.
     */
    protected int mOutlineSpacingLeft = 0;

    protected int mOutlineSpacingTop = 0;

    protected int mOutlineSpacingRight = 0;

    protected int mOutlineSpacingBottom = 0;

    /**
     * Bitmap size reported by the image child's listener; while either value is 0 the outline and
     * overlay are hidden and the image fills the padded area.
     */
    private int mImageBitmapWidth = 0;

    private int mImageBitmapHeight = 0;

    @Override
    public void onAddChildAtIndex(final int index, final Widget child) {
        // Outline and overlay views are first detached from any other parent, because Android
        // refuses to add a view that already has one, and are added only if not already here, so
        // adding the same child twice is harmless.
        if (index == INDEX_OUTLINE) {
            child.createViewIfNeeded();

            final View childView = child.getView();
            final FrameLayout container = (FrameLayout) getView();

            final ViewParent parent = childView.getParent();

            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(childView);
            }

            if (childView.getParent() != container) {
                container.addView(childView);
            }
        } else if (index == INDEX_IMAGE) {
            // The cast comes first, so a non-ImageWidget in the image slot fails before its view
            // is created.
            final ImageWidget imageWidget = (ImageWidget) child;

            child.createViewIfNeeded();

            final View childView = child.getView();
            final FrameLayout container = (FrameLayout) getView();

            final ViewParent parent = childView.getParent();

            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(childView);
            }

            container.addView(childView);

            // This listener ties bitmap size to layout: each reported size is stored and
            // invalidateLayout requests a new measure, so onWidgetMeasure refits all three views
            // to the new ratio.
            imageWidget.setImageSizeListener(new ImageWidget.ImageSizeListener() {
                @Override
                public void onImageSizeUpdated(int width, int height) {
                    // Record image bitmap size
                    mImageBitmapWidth = width;
                    mImageBitmapHeight = height;

                    invalidateLayout();
                }
            });
        } else if (index == INDEX_OVERLAY) {
            child.createViewIfNeeded();

            final View childView = child.getView();
            final FrameLayout container = (FrameLayout) getView();

            final ViewParent parent = childView.getParent();

            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(childView);
            }

            if (childView.getParent() != container) {
                container.addView(childView);
            }
        } else {
            Log.e(TAG, "Invalid index " + index + ". " + this + " should only contain two children at index 0 (image) and 1 (overlay)");
        }
    }

    @Override
    public void onRemoveChildAtIndex(final int index, final Widget child) {
        // Each removal takes the child's view out of the container and destroys it; the image slot
        // also clears its size listener so the removed child's later reports no longer reach this
        // widget.
        if (index == INDEX_OUTLINE) {
            final View childView = child.getView();

            if (childView != null) {
                final FrameLayout container = (FrameLayout) getView();
                container.removeView(childView);
            }

            child.destroyViewIfNeeded();
        } else if (index == INDEX_IMAGE) {
            final ImageWidget imageWidget = (ImageWidget) child;

            imageWidget.destroyViewIfNeeded();

            final ImageView childView = (ImageView) child.getView();

            if (childView != null) {
                final FrameLayout container = (FrameLayout) getView();
                container.removeView(childView);
            }

            imageWidget.setImageSizeListener(null);
        } else if (index == INDEX_OVERLAY) {
            final View childView = child.getView();

            if (childView != null) {
                final FrameLayout container = (FrameLayout) getView();
                container.removeView(childView);
            }

            child.destroyViewIfNeeded();
        } else {
            Log.e(TAG, "Invalid index " + index + ". " + this + " should only be able to remove the two children at index 0 (image) and 1 (overlay)");
        }
    }

    @Override
    protected void applyPadding(View view) {
        // Do nothing, padding is applied in onWidgetMeasure()
    }

    @Override
    public void onWidgetMeasure(boolean changed, int width, int height) {
        // Work is done only when changed is true; otherwise the children keep the layout params
        // and positions from the previous pass.
        if (changed) {
            // Reduce view bounds by paddings
            float viewWidth = ((float) width) - ((float) mPaddingLeft) - ((float) mPaddingRight) - ((float) mOutlineSpacingLeft) - ((float) mOutlineSpacingRight);
            float viewHeight = ((float) height) - ((float) mPaddingTop) - ((float) mPaddingBottom) - ((float) (mOutlineSpacingTop)) - ((float) mOutlineSpacingBottom);
            // Both ratios are height over width. Example: width 200, height 100, no padding and
            // spacing 10 on each side give viewWidth 180, viewHeight 80 and viewRatio 0.444.
            float viewRatio = 1.0f * viewHeight / viewWidth;

            float imageWidth;
            float imageHeight;

            // Compute image bounds that fit the view with respect for the
            // picture ratio
            float imageRatio = 1.0f * ((float) mImageBitmapHeight) / ((float) mImageBitmapWidth);

            // A ratio below the view's means the image is relatively wider, so width is the limit;
            // otherwise height is. In the example a 400x400 bitmap (ratio 1) is height-limited to
            // 80x80, and a 400x100 bitmap (ratio 0.25) is width-limited to 180x45. A zero bitmap
            // size makes the ratio NaN or infinite and lands in the else branch, but these values
            // are only used when both sizes are positive.
            if (imageRatio < viewRatio) {
                imageWidth = viewWidth;
                imageHeight = viewWidth * imageRatio;
            } else {
                imageWidth = viewHeight / imageRatio;
                imageHeight = viewHeight;
            }

            Widget outline = mWidgetsByIndex.get(INDEX_OUTLINE);

            if (outline != null) {
                View view = outline.getView();

                if (view != null) {
                    if (mImageBitmapWidth > 0 && mImageBitmapHeight > 0) {
                        view.setVisibility(View.VISIBLE);

                        // How much outline bounds should be increased in size
                        // to contain the image bounds. E.g. if the image is
                        // increased by 2 times, we should increase the outline
                        // by 2 too.
                        float imageToViewRatioWidth = 1.0f * imageWidth / width;
                        // Multiplying width by imageToViewRatioWidth gives back imageWidth, so the
                        // outline is the fitted box plus the spacing on each side: 100x100 for the
                        // 80x80 example.
                        float imageToViewRatioHeight = 1.0f * imageHeight / height;

                        int outlineWidth = Math.round(width * imageToViewRatioWidth) + mOutlineSpacingLeft + mOutlineSpacingRight;
                        int outlineHeight = Math.round(height * imageToViewRatioHeight) + mOutlineSpacingTop + mOutlineSpacingBottom;

                        // The outline is centred in the padded area: X = padding + half the
                        // leftover width, here 0 + round((180 - 80) / 2) = 50, and Y = 0 +
                        // round((80 - 80) / 2) = 0.
                        int outlineTranslationX = mPaddingLeft + Math.round((1.0f * (viewWidth - width * imageToViewRatioWidth)) / 2.0f);
                        int outlineTranslationY = mPaddingTop + Math.round((1.0f * (viewHeight - height * imageToViewRatioHeight)) / 2.0f);

                        // Modify view bounds and translation
                        view.setLayoutParams(new FrameLayout.LayoutParams(outlineWidth, outlineHeight));

                        view.setX(outlineTranslationX);
                        view.setY(outlineTranslationY);

                        // Make sure view is on top
                        view.bringToFront();
                    } else {
                        // Hide view if image bitmap size is unknown or
                        // invalid
                        view.setVisibility(View.GONE);
                    }
                } else {
                    Log.e(TAG, "Cannot layout widget at index " + INDEX_OUTLINE + " (outline)." + " View of " + view + " is null.");
                }
            }

            ImageWidget image = (ImageWidget) mWidgetsByIndex.get(INDEX_IMAGE);

            if (image != null) {
                ImageView view = (ImageView) image.getView();

                if (view != null) {
                    if (mImageBitmapWidth > 0 && mImageBitmapHeight > 0) {
                        // How much image should be increased from its original
                        // bounds to fit view bounds
                        float imageToViewRatioWidth = 1.0f * imageWidth / width;
                        float imageToViewRatioHeight = 1.0f * imageHeight / height;

                        int newImageWidth = Math.round(width * imageToViewRatioWidth);
                        int newImageHeight = Math.round(height * imageToViewRatioHeight);
                        // The image is also offset by the leading spacing: X = 0 + 10 + 50 = 60
                        // and Y = 0 + 10 + 0 = 10, so the 80x80 image sits 10 pixels inside the
                        // 100x100 outline placed at (50, 0).
                        int newImageTranslationX = mPaddingLeft + mOutlineSpacingLeft + Math.round((1.0f * (viewWidth - width * imageToViewRatioWidth)) / 2.0f);
                        int newImageTranslationY = mPaddingTop + mOutlineSpacingTop + Math.round((1.0f * (viewHeight - height * imageToViewRatioHeight)) / 2.0f);

                        // Modify view bounds and translation
                        view.setLayoutParams(new FrameLayout.LayoutParams(newImageWidth, newImageHeight));

                        view.setX(newImageTranslationX);
                        view.setY(newImageTranslationY);

                        // FIT_XY stretches the bitmap to the view bounds, which keeps it
                        // undistorted here because those bounds already have the bitmap's ratio.
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        view.setAdjustViewBounds(false);

                        // Make sure view is on top
                        view.bringToFront();
                    } else {
                        // Until image bitmap is downloaded, fill the available
                        // space
                        view.setLayoutParams(new FrameLayout.LayoutParams(Math.round(viewWidth), Math.round(viewHeight)));

                        view.setX(0);
                        view.setY(0);

                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        view.setAdjustViewBounds(false);

                        // Make sure view is on top
                        view.bringToFront();
                    }
                } else {
                    Log.e(TAG, "Cannot layout widget at index " + INDEX_IMAGE + " (image)." + " View of " + image + " is null.");
                }
            }

            Widget overlay = mWidgetsByIndex.get(INDEX_OVERLAY);

            if (overlay != null) {
                View view = overlay.getView();

                if (view != null) {
                    if (mImageBitmapWidth > 0 && mImageBitmapHeight > 0) {
                        view.setVisibility(View.VISIBLE);

                        // How much overlay should be increased from its
                        // original
                        // bounds to fit view bounds
                        float imageToViewRatioWidth = 1.0f * imageWidth / width;
                        float imageToViewRatioHeight = 1.0f * imageHeight / height;

                        // The overlay gets exactly the image's size and position, so it covers the
                        // image; being brought to front last, it is drawn above both the outline
                        // and the image.
                        int newOverlayWidth = Math.round(width * imageToViewRatioWidth);
                        int newOverlayHeight = Math.round(height * imageToViewRatioHeight);
                        int newOverlayTranslationX = mPaddingLeft + mOutlineSpacingLeft + Math.round((1.0f * (viewWidth - width * imageToViewRatioWidth)) / 2.0f);
                        int newOverlayTranslationY = mPaddingTop + mOutlineSpacingTop + Math.round((1.0f * (viewHeight - height * imageToViewRatioHeight)) / 2.0f);

                        // Modify view bounds and translation
                        view.setLayoutParams(new FrameLayout.LayoutParams(newOverlayWidth, newOverlayHeight));

                        view.setX(newOverlayTranslationX);
                        view.setY(newOverlayTranslationY);

                        // Make sure view is on top
                        view.bringToFront();
                    } else {
                        // Hide view if image bitmap size is unknown or
                        // invalid
                        view.setVisibility(View.GONE);
                    }
                } else {
                    Log.e(TAG, "Cannot layout widget at index " + INDEX_OVERLAY + " (overlay)." + " View of " + image + " is null.");
                }
            }
        }
    }

    @Override
    public void onCreateView() {
        addAwaitingChildren();
    }

    @Override
    public void onDestroyView() {
        // Do nothing
    }

    @Override
    public void onChildrenChanged() {
        // Do nothing
    }

    @Override
    public View createView() {
        // The container's onMeasure runs the widget's measure hook before FrameLayout measures its
        // children, so layout params set during that hook are the ones used in the same pass.
        return new FrameLayout(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                RichImageWidget.this.onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_OUTLINE_SPACING:
                int argCount = instruction.params.length;

                // Always DP to Pixels
                float scaleFactor = DeviceInfo.scaleFactor();

                // Spacing arrives in dp and is scaled to pixels, each param truncated by intValue
                // first: with scaleFactor 2, (8) gives 16 on all sides, (4, 6) gives 8 top and
                // bottom and 12 left and right, and a value of 1.5 becomes 1 and then 2.
                if (argCount == 1) {
                    // 1st overload (1 argument): (spacing)
                    // -> spacing on all sides

                    mOutlineSpacingBottom = mOutlineSpacingLeft = mOutlineSpacingRight = mOutlineSpacingTop = Math.round(scaleFactor * ((Number) instruction.params[0]).intValue());
                } else if (argCount == 2) {
                    // 2nd overload (2 arguments): (vertical, horizontal)
                    // -> vertical spacing on top and bottom
                    // -> horizontal spacing on left and right

                    mOutlineSpacingTop = mOutlineSpacingBottom = Math.round(scaleFactor * ((Number) instruction.params[0]).intValue());
                    mOutlineSpacingLeft = mOutlineSpacingRight = Math.round(scaleFactor * ((Number) instruction.params[1]).intValue());
                } else {
                    // 3rd overload (4 arguments): (top, right, bottom, left)

                    mOutlineSpacingTop = Math.round(scaleFactor * ((Number) instruction.params[0]).intValue());
                    mOutlineSpacingRight = Math.round(scaleFactor * ((Number) instruction.params[1]).intValue());
                    mOutlineSpacingBottom = Math.round(scaleFactor * ((Number) instruction.params[2]).intValue());
                    mOutlineSpacingLeft = Math.round(scaleFactor * ((Number) instruction.params[3]).intValue());
                }

                // Before the view exists the spacing is only stored; the first measure after
                // creation picks it up.
                if (getView() != null) {
                    invalidateLayout();
                }

                break;
            default:
                super.runInstruction(instruction);
                break;
        }
    }
}
