/*
 * Lays out child widgets in a single horizontal row. For left alignment it builds a RelativeLayout
 * and chains each child to the right of the one before it by derived view ids. For right or centre
 * alignment it builds a FrameLayout holding one horizontal LinearLayout positioned by gravity.
 * Alignment comes from runInstruction and must be set before createView. Adding and removing
 * children pick the branch by the type of the view that was built.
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

public class HorizontalLinearWidget extends WidgetGroup {

    public static final boolean DEBUG = true;
    public static final String TAG = "451/HorizontalLinearWidget";

    /**
     * runInstruction sets only LEFT, RIGHT or CENTER; any value other than LEFT builds the frame
     * branch.
     */
    protected int mGravity = Gravity.LEFT;

    @Override
    public View createView() {
        // mGravity is read once, here. onAddChildAtIndex and onRemoveChildAtIndex check the type
        // of the view built by this call rather than the current mGravity.
        if (mGravity == Gravity.LEFT) {
            RelativeLayout relativeLayout = new RelativeLayout(getContext()) {
                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The widget's measure hook runs before the layout measures itself.
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                @Override
                public String toString() {
                    return viewToString(this);
                }
            };
            return relativeLayout;
        } else {
            FrameLayout frameLayout = new FrameLayout(getContext()) {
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

            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            if (mGravity == Gravity.CENTER) {
                // Centre: the row wraps its content and sits horizontally centred in the frame.
                FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
                linearLayout.setLayoutParams(linearLayoutParams);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                // Any gravity other than LEFT and CENTER lands here and aligns the row to the
                // right.
                FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
                linearLayout.setLayoutParams(linearLayoutParams);
                linearLayout.setGravity(Gravity.RIGHT);
            }

            frameLayout.addView(linearLayout);
            return frameLayout;
        }
    }

    @Override
    public void onCreateView() {
        addAwaitingChildren();
    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onAddChildAtIndex(int index, Widget widgetToAdd) {
        widgetToAdd.createViewIfNeeded();

        View childView = widgetToAdd.getView();

        if (!(getView() instanceof RelativeLayout)) {
            // The row is always the frame's only child, built in createView.
            LinearLayout parentLayout = (LinearLayout) ((FrameLayout) getView()).getChildAt(0);
            // A MATCH_PARENT width becomes WRAP_CONTENT so one child cannot take the whole row;
            // other widths and the height are kept. The child's view must already carry layout
            // params, or this throws.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(childView.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT : childView.getLayoutParams().width, childView.getLayoutParams().height);
            childView.setLayoutParams(layoutParams);

            parentLayout.addView(childView, index);
        } else {
            RelativeLayout parentLayout = (RelativeLayout) getView();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(childView.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT : childView.getLayoutParams().width, childView.getLayoutParams().height);

            // Ids are the parent id times 10000 plus the index, e.g. parent id 7 and index 2 give
            // 70002, chained right of 70001; they stay distinct for indices up to 9999.
            int childId = getId() * 10000 + index;
            childView.setId(childId);

            // chain each child to the right of the previous one
            if (index > 0) {
                // The rule points to the id of the child added at index - 1. All children are
                // re-chained after the insertion.
                layoutParams.addRule(RelativeLayout.RIGHT_OF, getId() * 10000 + index - 1);
            } else {
                // The first child is pinned to the left edge.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            childView.setLayoutParams(layoutParams);
            parentLayout.addView(childView, index);
            chainChildren(parentLayout, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.RIGHT_OF);
        }
    }

    @Override
    public void onChildrenChanged() {

    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget childToRemove) {
        // A child whose view was never created is skipped here, but destroyViewIfNeeded still runs
        // for it.
        View childView = childToRemove.getView();
        if (childView != null) {
            ViewGroup parentView;

            if (!(getView() instanceof RelativeLayout)) {
                parentView = (ViewGroup) ((ViewGroup) getView()).getChildAt(0);
            } else {
                parentView = (ViewGroup) getView();
            }

            parentView.removeView(childView);
            if (parentView instanceof RelativeLayout) {
                // Only the relative branch needs re-chaining; a LinearLayout closes the gap by
                // itself.
                chainChildren((RelativeLayout) parentView, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.RIGHT_OF);
            }
        }

        childToRemove.destroyViewIfNeeded();
    }

    @Override
    public void runInstruction(Instruction instruction) {
        // Alignment changes only update mGravity; other instructions go to the base class.
        switch (instruction.type) {
            case WIDGET_SET_ALIGNMENT_LEFT:
                mGravity = Gravity.LEFT;
                break;
            case WIDGET_SET_ALIGNMENT_RIGHT:
                mGravity = Gravity.RIGHT;
                break;
            case WIDGET_SET_ALIGNMENT_CENTER:
                mGravity = Gravity.CENTER;
                break;
            default:
                super.runInstruction(instruction);
                break;
        }
    }
}
