/*
 * Stacks child widgets vertically, with one of two view trees chosen by mGravity when the view is
 * created. For top alignment it uses a RelativeLayout whose children are chained with ids, each
 * one below the previous. For other alignments it uses a FrameLayout that holds one wrap-content
 * vertical LinearLayout, placed at the center or bottom. The add and remove hooks check which tree
 * the current view is and attach or detach the child there.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

public class VerticalLinearWidget extends WidgetGroup {

    public static final String TAG = "451/VerticalLinearWidget";
    public static final boolean DEBUG = true;

    /**
     * Read in createView. Adding and removing children follow the layout type of the existing view,
     * so a change takes effect when the view is next created.
     */
    protected int mGravity = Gravity.TOP;

    /**
     * The child's view is created first so its layout params can be read. A MATCH_PARENT height
     * becomes WRAP_CONTENT so one child cannot fill the whole column, while the width is kept as
     * it is.
     */
    @Override public void onAddChildAtIndex(int index, Widget widget) {
        widget.createViewIfNeeded();
        final View view = widget.getView();

        if (!(getView() instanceof RelativeLayout)) {
            final FrameLayout parent = (FrameLayout) getView();
            // In the FrameLayout tree, the children live in the inner LinearLayout at position 0.
            final LinearLayout inner = (LinearLayout) parent.getChildAt(0);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    view.getLayoutParams().width,
                    view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : view.getLayoutParams().height);

            view.setLayoutParams(lp);
            inner.addView(view, index);
        } else {
            final RelativeLayout parent = (RelativeLayout) getView();
            // Child ids derive from this widget's id so each child can be placed below the previous one
            view.setId(getId() * 10000 + index);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    view.getLayoutParams().width,
                    view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : view.getLayoutParams().height);
            // The first child is pinned to the top; each later child is placed below the id of the
            // child at index - 1. All children are re-chained after the insertion.
            if (index > 0) {
                lp.addRule(RelativeLayout.BELOW, getId() * 10000 + index - 1);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            parent.addView(view, index);
            view.setLayoutParams(lp);
            chainChildren(parent, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.BELOW);
        }
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {
        final View view = widget.getView();

        if (view != null) {
            ViewGroup parent;
            if (!(getView() instanceof RelativeLayout)) {
                // In the FrameLayout tree, the child is removed from the inner LinearLayout rather
                // than from the frame itself.
                parent = (ViewGroup)((ViewGroup) getView()).getChildAt(0);
            } else {
                parent = (ViewGroup) getView();
            }
            parent.removeView(view);
            if (parent instanceof RelativeLayout) {
                chainChildren((RelativeLayout) parent, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.BELOW);
            }
        }

        // The child's view is destroyed only after it has left its parent.
        widget.destroyViewIfNeeded();
    }

    @Override public View createView() {
        ViewGroup viewGroup;

        // Any gravity other than TOP builds the frame tree. Only CENTER centers the stack; every
        // other value puts it at the bottom.
        if (mGravity != Gravity.TOP) {
            viewGroup = new FrameLayout(getContext()) {
                @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                @Override public String toString() { return viewToString(this); }
            };
            LinearLayout innerLinearLayout = new LinearLayout(getContext());
            innerLinearLayout.setOrientation(LinearLayout.VERTICAL);
            if (mGravity == Gravity.CENTER) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                innerLinearLayout.setLayoutParams(lp);
                innerLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                innerLinearLayout.setLayoutParams(lp);
                innerLinearLayout.setGravity(Gravity.BOTTOM);
            }
            ((FrameLayout) viewGroup).addView(innerLinearLayout);
        } else {
            viewGroup = new RelativeLayout(getContext()) {
                @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                @Override
                public String toString() { return viewToString(this); }
            };
        }

        return viewGroup;
    }

    @Override public void onCreateView() {
        // Children queued before the view existed are attached here, now that getView() returns
        // the container that the add and remove hooks cast.
        addAwaitingChildren();
    }

    @Override public void onChildrenChanged() {}

    @Override public void onDestroyView() {}

    @Override public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            // These cases only record the gravity; the existing view tree keeps its layout until
            // createView runs again.
            case WIDGET_SET_ALIGNMENT_TOP:
                mGravity = Gravity.TOP;
                break;
            case WIDGET_SET_ALIGNMENT_BOTTOM:
                mGravity = Gravity.BOTTOM;
                break;
            case WIDGET_SET_ALIGNMENT_CENTER:
                mGravity = Gravity.CENTER;
                break;
            default:
                super.runInstruction(instruction);
        }
    }
}
