/*
 * Hosts two child widgets in a sliding MenuDrawer: the widget at index 0 becomes the menu and the
 * one at index 1 the content. loadParams tears down both children and the drawer when "source"
 * changes, and resets the remembered size so that layoutSubviews rebuilds them. On the first load
 * it also registers "open" and "close" actions that queue open() or close() through
 * TaskManager.main(). layoutSubviews does real work only when the size differs from the last one:
 * it re-adds the drawer inside the padded frame and attaches the children. release() frees both
 * children before the base class does its own release.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.drawer;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.SlidingDrawer;

public class DrawerLayoutWidgetView extends SubwidgetLayoutWidgetView {

    private int offset = 0;
    /**
     * Size from the last layout that built the drawer. A value of -1 means there is none yet, so
     * the next layoutSubviews call always rebuilds.
     */
    private int mLastWidth = -1;
    private int mLastHeight = -1;

    private MenuDrawer mDrawer;
    private WidgetView bottomWidget;
    private WidgetView topWidget;

    public DrawerLayoutWidgetView(
            InstructionsEngineEnvironment env,
            RunnableInstruction variablesInstructions,
            RunnableInstruction instruction,
            String name,
            String computedName,
            Integer parentContextNumber) {

        super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);

        // A new source invalidates both children and the drawer. Resetting the remembered size to
        // -1 makes the next layoutSubviews pass differ from it, so everything is rebuilt.
        if(hasChangedOnKey("source", previousParams, params)) {
            if(bottomWidget != null) {
                bottomWidget.removeFromParent();
                bottomWidget.release();
            }
            if(topWidget != null) {
                topWidget.removeFromParent();
                topWidget.release();
            }

            // The drawer is detached from its parent and dropped, so layoutSubviews has to create
            // a new SlidingDrawer.
            if(mDrawer != null) {
                ((ViewGroup)mDrawer.getParent()).removeView(mDrawer);
                mDrawer = null;
            }
            mLastWidth = -1;
            mLastHeight = -1;
        }

        // Runs only on the first load, when there are no previous params, so each action handler
        // is registered once per view.
        if (previousParams == null) {
            final DrawerLayoutWidgetView view = this;
            handleInternalAction("open", new ActionHandler() {
                @Override
                public void run(Map<String, Object> info) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            view.open();
                        }
                    };

                    // The action does not touch the drawer directly. It queues open() on
                    // TaskManager.main(), and open() does nothing if the drawer has not been built
                    // yet.
                    TaskManager.main().add(r, false);
                }
            });

            handleInternalAction("close", new ActionHandler() {
                @Override
                public void run(Map<String, Object> info) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            view.close();
                        }
                    };

                    TaskManager.main().add(r, false);
                }
            });
        }

        // Requests a layout so that new params, and any size reset above, reach layoutSubviews.
        requestLayout();
    }

    /**
     * Empties the drawer's menu and content containers and takes the drawer out of this view.
     * mDrawer stays set, so layoutSubviews can add the same instance again. With no drawer it does
     * nothing.
     */
    public void initDrawer() {
        if(mDrawer != null) {
            if(mDrawer.getMenuContainer() != null) {
                mDrawer.getMenuContainer().removeAllViews();
            }

            if(mDrawer.getContentContainer() != null) {
                mDrawer.getContentContainer().removeAllViews();
            }

            this.removeView(mDrawer);
        }
    }

    /**
     * Both open() and close() do nothing until layoutSubviews has created the drawer.
     */
    public void open() {
        if(this.mDrawer != null) {
            this.mDrawer.openMenu();
        }
    }

    public void close() {
        if(this.mDrawer != null) {
            this.mDrawer.closeMenu();
        }
    }

    private float floatFromString(String str) {
        float calc = 0;

        if(str.endsWith("%")) {
            calc = Float.valueOf(str.substring(0, str.length() - 1)).floatValue() / 100 / calc;
        } else {
            calc = Float.valueOf(str);
        }

        return calc;
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        // Rebuilds only when params are loaded and the size has changed. For example, a second
        // call at 1080x1920 after one at the same size does nothing.
        if(mParams != null &&
                (mLastWidth != width || mLastHeight != height)) {
            mLastWidth = width;
            mLastHeight = height;

            initDrawer();

            Rect newRect = new Rect(0, 0, width, height);

            // The drawer fills the layout rect less the scaled "padding" margins. It is added with
            // plain FrameLayout size params, so it is positioned at the frame's top-left with setX
            // and setY.
            Rect frame = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), newRect);

            if(mDrawer == null) {
                mDrawer = new SlidingDrawer(getContext());
            }
            addView(mDrawer, new FrameLayout.LayoutParams(frame.width(), frame.height()));
            mDrawer.setX(frame.left);
            mDrawer.setY(frame.top);

            // Index 0 supplies the menu and index 1 the content. The current widgets are passed
            // in, and any widget that getWidgetAtIndex replaces is detached and released below.
            WidgetView widgetBottom = this.getWidgetAtIndex(0, bottomWidget, (FrameLayout.LayoutParams) getLayoutParams(), null);
            WidgetView widgetTop = this.getWidgetAtIndex(1, topWidget, (FrameLayout.LayoutParams) getLayoutParams(),null);

            if(bottomWidget != null && bottomWidget != widgetBottom) {
                bottomWidget.removeFromParent();
                bottomWidget.release();
            }
            if(topWidget !=null && topWidget != widgetTop) {
                topWidget.removeFromParent();
                topWidget.release();
            }

            bottomWidget = widgetBottom;
            topWidget = widgetTop;

            // The bottom widget is configured only while it has no parent. It takes the drawer's
            // menu width and the frame's height less offset, which stays 0 in this class.
            if(bottomWidget != null && bottomWidget.getParent() == null) {
                bottomWidget.extended().setRect(frame);
                bottomWidget.extended().setWidth(mDrawer.getMenuSize()).setHeight(frame.height() - offset);
                mDrawer.setMenuView(bottomWidget);
            }

            // The content widget gets the full frame on every rebuild but is attached only while
            // it has no parent.
            if(topWidget != null) {
                topWidget.extended().setRect(frame);

                if(topWidget.getParent() == null) {
                    mDrawer.setContentView(topWidget);
                }
            }
        }
    }

    @Override
    public boolean release() {
        if(bottomWidget != null) {
            bottomWidget.release();
            bottomWidget = null;
        }
        if(topWidget != null) {
            topWidget.release();
            topWidget = null;
        }

        return super.release();
    }
}
