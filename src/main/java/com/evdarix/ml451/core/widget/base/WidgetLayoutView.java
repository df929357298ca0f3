/*
 * Hosts the widget tree in a black frame. setDataSource builds an optional global widget, then
 * queues the data source's root widget to be added on the main task queue. Layout passes resize
 * that root widget. On a real size change, the root instance updates the activity's portrait flag
 * and opens a short resize window; any instance also closes an open popover and stretches an open
 * modal. Popovers and modals are tracked in the related-objects map under "popover" and "modal",
 * and notifications dismiss them. release tears down owned objects and frees the root slot.
 */
package com.evdarix.ml451.core.widget.base;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.activity.ML451RootView;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.PopoverView;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.utilities.ui.ModalView;

import java.util.Collections;
import java.util.List;

/**
 * An instance constructed while no root is set becomes the root layout view; releasing the root
 * clears it for the next one. Only the root reports orientation and counts resizes.
 */
public class WidgetLayoutView extends ExtendedView implements ML451RootView {

    private WidgetView mWidget;

    private static WidgetLayoutView sRootLayoutView;
    private WidgetLayoutDataSource mDataSource;

    private GlobalWidget mGlobalWidget;

    /**
     * Seeded from the construction layout, so a first layout pass at that same size is not treated
     * as a resize.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;

    /**
     * Incremented on each root resize and decremented 100 ms later. isResizing stays true until
     * every pending decrement has run, so rapid resizes extend the window.
     */
    private int mNumberOfRootResizes = 0;

    private ExtendedView mHiddenElementsHolder =  null;

    /**
     * Focusable view parked offscreen at a 1x1 rect near -9999; resetFocus moves focus onto it so
     * no visible child keeps focus.
     */
    private ExtendedView mDummyFocusHolder =  null;

    // Constructor

    public WidgetLayoutView(Context context, FrameLayout.LayoutParams layout, boolean autoLayout) {
        super(context, layout, autoLayout);

        // Later instances become the root only once the current root has been released.
        if (sRootLayoutView == null) {
            sRootLayoutView = this;
        }

        setBackgroundColor(0xff000000);
        setAllowSubChildren(true);

        mLastWidth = layout.width;
        mLastHeight = layout.height;

        mDummyFocusHolder = new ExtendedView(getContext());
        mDummyFocusHolder.extended().setRect(new Rect(-9999, -9999, -9998, -9998));
        // Focusable in touch mode so that requestFocus can still succeed while the device is in
        // touch mode.
        mDummyFocusHolder.setFocusableInTouchMode(true);
        this.addView(mDummyFocusHolder);

        // Observe notifications

        observeNotification("DashboardDismissPopover", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object info) {
                dismissPopoverIfNeeded(true);
            }
        });
        observeNotification("DashboardDismissModal", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object info) {
                dismissModalIfNeeded(true);
            }
        });
        observeNotification("DashboardRemoveCursor", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object info) {
                removeCursorIfNeeded(true);
            }
        });

        // End Observe notifications
    }

    public static WidgetLayoutView getRootLayoutView() {
        return sRootLayoutView;
    }

    public WidgetLayoutDataSource getDataSource() {
        return mDataSource;
    }

    public WidgetLayoutView(Context context, FrameLayout.LayoutParams layout) {
        this(context, layout, true);
    }

    @Override
    public void resetFocus() {
        mDummyFocusHolder.requestFocus();
    }

    public void setDataSource(WidgetLayoutDataSource dataSource) {
        mDataSource = dataSource;

        // The global widget is built only when the layout infos contain this reserved key,
        // evaluated with a zero-size layout and no parameters.
        if (mDataSource.getWidgetLayoutInfos().containsKey("__global@*+*+*")) {
            InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(mDataSource.getEnv());
            env.layout = new FrameLayout.LayoutParams(0, 0);
            mGlobalWidget = (GlobalWidget) ((RunnableInstruction) mDataSource.getWidgetLayoutInfos().get("__global@*+*+*")).getComputedObject(env, Collections.emptyMap());
        }

        // Adding the root widget always goes through the main task queue. With a global widget the
        // task is deferred until that widget's onShow runs; otherwise it is queued immediately.
        Runnable r = new Runnable() {
            public void run() {
                TaskManager.main().add(new Runnable() {
                    public void run() {
                        mWidget = mDataSource.getRootWidget();
                        WidgetLayoutView.this.addView(mWidget);
                    }
                }, false);
            }
        };

        if (mGlobalWidget != null) {
            mGlobalWidget.setOnShow(r);
        }
        else {
            r.run();
        }
    }

    @Override
    public void layoutSubviews(int width, int height) {
        if (mLastWidth != width || mLastHeight != height) {
            if (sRootLayoutView == this) {
                // A square size counts as portrait: 800x800 and 800x1280 both set portrait, while
                // 1280x800 sets landscape.
                ML451Activity.getCurrent().setIsPortrait(width <= height);
                mNumberOfRootResizes++;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNumberOfRootResizes--;
                    }
                }, 100);

            }

            mLastWidth = width;
            mLastHeight = height;

            // Any open popover is closed without animation on every size change, while an open
            // modal is instead resized to cover the new full bounds.
            dismissPopoverIfNeeded(false);

            if (getRelatedObjectsMap().containsKey("modal")) {
                ModalView modalView = (ModalView) getRelatedObjectsMap().get("modal");
                modalView.extended().setRect(new Rect(0, 0, width, height));
            }

        }
        // The root widget is resized on every layout pass, even when the size is unchanged.
        if (mWidget != null) {
            mWidget.extended().setWidth(width).setHeight(height);
        }
    }

    @SuppressWarnings("unchecked")
    public void dismissPopoverIfNeeded(boolean animated) {
        if (getRelatedObjectsMap().get("popover") != null) {
            // The popover entry is a list holding the PopoverView at index 0 and its overlay view
            // at index 1. Both are torn down before the entry is removed, so a repeated call does
            // nothing.
            List<Object> info = (List<Object>) getRelatedObjectsMap().get("popover");
            PopoverView popoverView = (PopoverView) info.get(0);
            ExtendedView overlay = (ExtendedView) info.get(1);
            popoverView.dismiss();
            overlay.release();
            getRelatedObjectsMap().remove("popover");
        }
    }

    public void dismissModalIfNeeded(boolean animated) {
        if (getRelatedObjectsMap().get("modal") != null) {
            Object modal = getRelatedObjectsMap().get("modal");
            ModalView modalView = (ModalView) modal;
            modalView.dismiss();
            getRelatedObjectsMap().remove("modal");
        }
    }

    public void removeCursorIfNeeded(boolean animated) {

    }

    public boolean isResizing() {
        return (mNumberOfRootResizes > 0);
    }

    /**
     * Releases owned objects in the order widget, global widget, data source, nulling each so a
     * repeated call skips them. It then frees the root slot so the next constructed instance
     * becomes root.
     */
    @Override
    public boolean release() {
        if (mWidget != null) {
            mWidget.release();
            mWidget = null;
        }

        if (mGlobalWidget != null) {
            mGlobalWidget.release();
            mGlobalWidget = null;
        }

        if (mDataSource != null) {
            mDataSource.release();
            mDataSource = null;
        }

        if (sRootLayoutView == this) {
            sRootLayoutView = null;
        }

        return super.release();
    }

    @Override
    public ExtendedView getHiddenElementsHolder() {
        // Created once, on first request, as an offscreen child placed like the focus holder.
        if (mHiddenElementsHolder  == null) {
            mHiddenElementsHolder = new ExtendedView(this.getContext());
            mHiddenElementsHolder.extended().setRect(new Rect(-9999, -9999, -9998, -9998));
            this.addView(mHiddenElementsHolder);
        }
        return mHiddenElementsHolder;
    }

}
