/*
 * Puts child 0 into a SlidingDrawer's menu and child 1 into its content, and ignores any other
 * index. An open menu is item 1 and a closed one item 0, both when the script sets the item and
 * when the drawer's state changes and is emitted as a page change. When the view is destroyed,
 * mCurrentItemToSet records whether the menu showed, and the state listener is cleared.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.SlidingDrawer;

/**
 * A sliding drawer: child 0 is the menu, child 1 the content. Item 0 is the closed drawer and item
 * 1 the open menu, so SET_CURRENT_ITEM and MOVE_TO_* close and open it, and each change of the
 * drawer's state comes back as a page change.
 */
public class DrawerWidget extends WidgetGroup {

    public static final String TAG = "451/DrawerWidget";

    @Override
    public View createView() {
        return new SlidingDrawer(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
    }

    @Override
    public void onCreateView() {
        MenuDrawer drawer = (MenuDrawer) getView();
        drawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // Only the open and closed states are emitted; any other state change is ignored.
                if (newState == MenuDrawer.STATE_OPEN) {
                    emitOnPageChangeEvent(1);
                } else if (newState == MenuDrawer.STATE_CLOSED) {
                    emitOnPageChangeEvent(0);
                }
            }

            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {
            }
        });
        addAwaitingChildren();
    }

    @Override
    public void onAddChildAtIndex(int index, Widget widget) {
        MenuDrawer drawer = (MenuDrawer) getView();
        widget.createViewIfNeeded();
        View view = widget.getView();
        // A view can have only one parent, so it leaves any earlier one before going into the
        // drawer.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        if (index == 0) {
            drawer.setMenuView(view);
        } else if (index == 1) {
            drawer.setContentView(view);
        }
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {
        MenuDrawer drawer = (MenuDrawer) getView();
        // When the drawer view is already gone, the containers are left alone and only the child's
        // view is destroyed.
        if (drawer != null) {
            if (index == 0) {
                drawer.getMenuContainer().removeAllViews();
            } else if (index == 1) {
                drawer.getContentContainer().removeAllViews();
            }
        }
        widget.destroyViewIfNeeded();
    }

    @Override
    public void onChildrenChanged() {
    }

    @Override
    public void setCurrentItem(int position, boolean animated) {
        MenuDrawer drawer = (MenuDrawer) getView();
        // Any position other than 1, negative ones included, closes the menu.
        if (position == 1) {
            drawer.openMenu(animated);
        } else {
            drawer.closeMenu(animated);
        }
    }

    @Override
    public void moveToNextItem(boolean animated) {
        // Next and previous do not step from the current item; they only open or close the menu.
        setCurrentItem(1, animated);
    }

    @Override
    public void moveToPreviousItem(boolean animated) {
        setCurrentItem(0, animated);
    }

    @Override
    public void onDestroyView() {
        MenuDrawer drawer = (MenuDrawer) getView();
        // A closed menu is saved as -1, and setCurrentItem treats any value but 1 as closed.
        mCurrentItemToSet = drawer.isMenuVisible() ? 1 : -1;
        // Clearing the listener means later state changes of this drawer emit no page change.
        drawer.setOnDrawerStateChangeListener(null);
    }
}
