/*
 * Shows the group's children as covers in a Gallery whose static child transformation turns each
 * cover and pushes it back by its distance from the centre. The covers come from an adapter over
 * mWidgetsByIndex, built in onCreateView, which makes a child's view only when the gallery asks
 * for it. Adding a child therefore does nothing at once, and onChildrenChanged refreshes the
 * adapter. Each selection is emitted as both a page change and an item change, and the selected
 * position is saved in mCurrentItemToSet when the view is destroyed.
 */
package com.evdarix.ml451.v2.widgets;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

/**
 * A horizontal cover flow over the children: the selected child faces the viewer and the others
 * turn away and shrink with their distance from the centre. Selecting a child comes back as a
 * page change and an item change.
 */
public class CoverFlowWidget extends WidgetGroup {

    public static final String TAG = "451/CoverFlowWidget";

    /**
     * Degrees a cover turns when it is one cover width or more from the centre.
     */
    private static final int MAX_ROTATION = 60;
    /**
     * Camera depth at full offset; it is negated and scaled in the transformation, so a cover one
     * width off moves 120 units along the camera's z axis.
     */
    private static final int MAX_ZOOM = -120;

    private BaseAdapter mAdapter;

    @Override
    public View createView() {
        Gallery gallery = new Gallery(getContext()) {
            private final Camera mCamera = new Camera();

            {
                setStaticTransformationsEnabled(true);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            protected boolean getChildStaticTransformation(View child, Transformation t) {
                t.clear();
                t.setTransformationType(Transformation.TYPE_MATRIX);
                int centre = getWidth() / 2;
                int childCentre = child.getLeft() + child.getWidth() / 2;
                // Distance from the gallery's centre in cover widths, clamped to [-1, 1]. For
                // example, in an 800-wide gallery (centre 400), a 200-wide cover at left 500
                // (centre 600) gives (400 - 600) / 200 = -1 and turns -60 degrees. A zero-width
                // cover gets 0, so nothing is divided by zero.
                float offset = child.getWidth() == 0 ? 0 : Math.max(-1, Math.min(1, (float) (centre - childCentre) / child.getWidth()));
                // The camera is shared by all children, so save and restore keep one cover's turn
                // from carrying over to the next.
                mCamera.save();
                mCamera.translate(0, 0, -MAX_ZOOM * Math.abs(offset));
                mCamera.rotateY(MAX_ROTATION * offset);
                Matrix matrix = t.getMatrix();
                mCamera.getMatrix(matrix);
                mCamera.restore();
                // The camera turns about the origin, so the cover's centre is moved there first
                // and back afterwards, and the cover turns about its own centre.
                matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
                matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
                return true;
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
        // Unselected covers stay fully opaque, and only the transformation sets them apart.
        gallery.setUnselectedAlpha(1);
        return gallery;
    }

    @Override
    public void onCreateView() {
        addAwaitingChildren();
        Gallery gallery = (Gallery) getView();
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getNumberOfChildren();
            }

            @Override
            public Object getItem(int position) {
                return mWidgetsByIndex.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Widget widget = mWidgetsByIndex.get(position);
                if (widget == null) {
                    // A gap in the indexes shows as an empty cover.
                    return new View(getContext());
                }
                widget.createViewIfNeeded();
                View view = widget.getView();
                // A view can have only one parent, so it is detached from any earlier one before
                // the gallery takes it.
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(view);
                }
                // The gallery needs Gallery.LayoutParams; the view's own size carries over, with
                // wrapped width and full height when it has none.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                view.setLayoutParams(new Gallery.LayoutParams(params != null ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                        params != null ? params.height : ViewGroup.LayoutParams.MATCH_PARENT));
                return view;
            }
        };
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                emitOnPageChangeEvent(position);
                emitOnItemChangeEvent(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gallery.setAdapter(mAdapter);
    }

    @Override
    public void onAddChildAtIndex(int index, Widget widget) {
        // Covers are made lazily by the adapter.
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {
        widget.destroyViewIfNeeded();
    }

    @Override
    public void onChildrenChanged() {
        // Skips the refresh until onCreateView has made the adapter.
        if (getView() != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setCurrentItem(int position, boolean animated) {
        ((Gallery) getView()).setSelection(position, animated);
    }

    @Override
    public void moveToNextItem(boolean animated) {
        Gallery gallery = (Gallery) getView();
        // Moves only while a next child exists, so the last cover stays selected.
        if (gallery.getSelectedItemPosition() + 1 < getNumberOfChildren()) {
            setCurrentItem(gallery.getSelectedItemPosition() + 1, animated);
        }
    }

    @Override
    public void moveToPreviousItem(boolean animated) {
        Gallery gallery = (Gallery) getView();
        if (gallery.getSelectedItemPosition() > 0) {
            setCurrentItem(gallery.getSelectedItemPosition() - 1, animated);
        }
    }

    @Override
    public void onDestroyView() {
        // The selected position is kept in mCurrentItemToSet. Dropping the adapter makes
        // onChildrenChanged skip refreshes until a new view builds a new adapter.
        mCurrentItemToSet = ((Gallery) getView()).getSelectedItemPosition();
        mAdapter = null;
    }
}
