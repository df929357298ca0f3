/*
 * Hosts child views and positions each one in the rectangle an AsciiLayout gives for its key.
 * Mapping values that are views are added as children under their keys, and all other non-null
 * values go to the layout as size names. When the measured size changes or data is reloaded,
 * layoutSubviews can ask an adapter for a new layout and new views, then computes the rects and
 * assigns them. Views whose key has no rect are removed. A listener is notified around each
 * removal, and when no listener is set the removed view is released.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Rect;

import com.evdarix.ml451.core.additions.object.ExtendedView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsciiLayoutView extends ExtendedView {
    protected ExtendedView mCustomRootView;
    protected AsciiLayout mAsciiLayout;
    protected float mCellPadding;
    protected Map<String, ExtendedView> mMappedViews;
    protected float mTransitionInterval;
    protected int mLastWidth = 0;
    protected int mLastHeight = 0;
    protected AsciiLayoutViewListener mListener;
    protected AsciiLayoutViewAdapter mAdapter;
    protected Map<String, Rect> mLayoutInfo;
    /**
     * Built once when the class loads, and shared by every view constructed with neither art nor
     * mapping.
     */
    private static final AsciiLayout sNullAsciiLayout = AsciiLayout.layout();
    public boolean shouldLog = false;

    public AsciiLayoutView(Context context, ExtendedView customRootView, String art, Map<String, Object> mapping) {
        super(context);

        mCustomRootView = customRootView;

        // With neither art nor mapping, the shared layout is used. Otherwise a missing art falls
        // back to a single-cell grid.
        if (art == null && mapping == null) {
            mAsciiLayout = sNullAsciiLayout;
            mapping = Collections.EMPTY_MAP;
        } else {
            if (art == null) {
                art = "+-+\n| |\n+-+";
            }

            if (mapping == null) {
                mapping = Collections.EMPTY_MAP;
            }

            Map<String, Object> cleanedMapping = new HashMap<>();

            for(String key : mapping.keySet()) {
                Object value = mapping.get(key);
                // Views and null values are kept out of the layout's mapping, so parseSize only
                // ever sees size values. The views are added by addSubviewsFromMapping below.
                if (value == null || value instanceof ExtendedView) {
                    continue;
                }
                cleanedMapping.put(key, value);
            }

            mAsciiLayout = AsciiLayout.layoutWithAsciiArtString(art, cleanedMapping);
        }

        mCellPadding = 0f;
        mTransitionInterval = 0f;
        mMappedViews = new HashMap<>();

        addSubviewsFromMapping(mapping);
    }

    public AsciiLayoutView(Context context, String art, Map<String, Object> mapping) {
        this(context, null, art, mapping);
    }

    public AsciiLayoutView(Context context, ExtendedView customRootView) {
        this(context, customRootView, null, null);
    }

    public AsciiLayoutView(Context context) {
        this(context, null, Collections.<String, Object>emptyMap());
    }

    public void setAdapter(AsciiLayoutViewAdapter adapter) {
        if (mAdapter != adapter) {
            mAdapter = adapter;
        }
    }

    public void setListener(AsciiLayoutViewListener listener) {
        mListener = listener;
    }

    /**
     * Clearing mLayoutInfo makes the next layoutSubviews recompute even when the size has not
     * changed.
     */
    public void reloadData() {
        mLayoutInfo = null;
        requestLayout();
    }

    public void reloadDataWithTransitionDuration(float interval) {
        reloadData();
    }

    public void setAsciiLayout(AsciiLayout layout) {
        mAsciiLayout = layout;
        mLayoutInfo = null;
        requestLayout();
    }

    public void setAsciiArtString(String art) {
        // Reuses the current layout's non-view mapping, so size names keep working with the new
        // art.
        AsciiLayout layout = AsciiLayout.layoutWithAsciiArtString(art, new HashMap(mAsciiLayout.mMapping));
        setAsciiLayout(layout);
    }

    public String getAsciiArtString() {
        return mAsciiLayout.mArt;
    }

    public void addSubviewsFromMapping(Map<String, Object> mapping) {
        for (String key : mapping.keySet()) {
            Object value = mapping.get(key);
            if(value instanceof ExtendedView) {
                ExtendedView view = (ExtendedView) value;
                setViewForKey(view, key);
            }
        }
    }

    /**
     * Setting the same view again does nothing. A different view under an existing key first goes
     * through removeViewForKey, so the old one is detached and either handed to the listener or
     * released.
     */
    public void setViewForKey(ExtendedView view, String key) {
        if(view != mMappedViews.get(key)) {
            if (mMappedViews.containsKey(key)) {
                removeViewForKey(key);
            }
            mMappedViews.put(key, view);
            if(mCustomRootView != null) {
                mCustomRootView.addView(view);
            } else {
                addView(view);
            }
        }
    }

    public ExtendedView getViewForKey(String key) {
        return mMappedViews.get(key);
    }

    public void setCellPadding(float cellPadding) {
        if (mCellPadding != cellPadding) {
            mCellPadding = cellPadding;
            requestLayout();
        }
    }

    /**
     * The steps run in a set order: willRemoveView, then the map entry is dropped, then the view
     * is detached, then didRemoveView. A listener takes over the removed view, so release is
     * called only when no listener is set.
     */
    public void removeViewForKey(String key) {
        ExtendedView view = mMappedViews.get(key);
        if(view != null) {
            AsciiLayoutViewListener listener = mListener;
            if (listener != null) {
                listener.willRemoveView(view, key);
            }
            mMappedViews.remove(key);
            view.removeFromParent();
            if(listener != null) {
                listener.didRemoveView(view, key);
            } else {
                view.release();
            }
        }
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        ExtendedView view;
        // Half the cell padding is applied on each side of the frame. The layout grid is then
        // computed on the adjusted width and height.
        int padding = Math.round(mCellPadding/2f);
        Rect frame = Margins.sizeAfterApplyingMargin(-padding, -padding, -padding, -padding,
                new Rect(0, 0, width, height));
        int newWidth = frame.width();
        int newHeight = frame.height();

        // Rects are recomputed only after a reload or a layout change, or when the adjusted size
        // differs from the last pass.
        if (mLayoutInfo == null || newWidth != mLastWidth || newHeight != mLastHeight) {
            if (mAdapter == null) {
                if (mAsciiLayout == null) {
                    mAsciiLayout = AsciiLayout.layout();
                }
            } else {
                // The adapter may return an AsciiLayout, a String of art, or a List of art lines.
                // Anything else falls back to the single-cell default. String art goes through the
                // cache-reading factory.
                Object adapterInfo = mAdapter.getAsciiLayout(newWidth, newHeight, mAsciiLayout);
                if (adapterInfo instanceof AsciiLayout) {
                    mAsciiLayout = (AsciiLayout) adapterInfo;
                } else if (adapterInfo instanceof String) {
                    mAsciiLayout = AsciiLayout.layoutWithAsciiArtString((String) adapterInfo);
                } else if (adapterInfo instanceof List) {
                    mAsciiLayout = AsciiLayout.layoutWithAsciiArtLines((List) adapterInfo);
                } else {
                    mAsciiLayout = AsciiLayout.layout();
                }
            }

            mLayoutInfo = mAsciiLayout.getInfo(newWidth, newHeight);
            mLastWidth = newWidth;
            mLastHeight = newHeight;

            for(String key: mLayoutInfo.keySet()) {
                Rect rect = mLayoutInfo.get(key);

                // A key mapped to null gets an empty Rect, so its view still gets a frame.
                if(rect != null) {
                    if(mCellPadding > 0f) {
                        rect = Margins.sizeAfterApplyingMargin(padding, padding, padding, padding, rect);
                        rect = new Rect(rect.left - padding, rect.top - padding, rect.right - padding, rect.bottom - padding);
                    }
                } else {
                    rect = new Rect(0, 0, 0, 0);
                }

                view = mMappedViews.get(key);
                if (mAdapter != null) {
                    ExtendedView currentView = view;
                    // The adapter decides which view fills each key. If it returns a different
                    // view, the current one is removed before the new one is registered and added.
                    view = mAdapter.getView(key, newWidth, newHeight, currentView);
                    if(currentView != null && view != currentView) {
                        removeViewForKey(key);
                    }
                    if(view != null) {
                        setViewForKey(view, key);
                    }
                }

                if (view != null) {
                    view.extended().setRect(rect);
                    view.bringToFront();
                }
            }

            // Iterates over a copy because removeViewForKey changes mMappedViews during the loop.
            for (String key : new HashMap<>(mMappedViews).keySet()) {
                if (!mLayoutInfo.containsKey(key)) {
                    removeViewForKey(key);
                }
            }
        }
    }

    @Override
    public boolean release() {
        boolean result = super.release();
        if(mMappedViews != null) {
            // Removes every mapped view through removeViewForKey, so each one goes through the
            // listener or gets released. The method reports true whenever the map exists.
            for (String key : new HashMap<>(mMappedViews).keySet()) {
                removeViewForKey(key);
            }
            result = true;
        }
        return result;
    }

    /**
     * Lets a caller pick the layout and views for each size. getAsciiLayout is asked once per
     * recompute, and getView once per key that has a rect.
     */
    public interface AsciiLayoutViewAdapter {
        ExtendedView getView(String key, int width, int height, ExtendedView currentView);
        Object getAsciiLayout(int width, int height, AsciiLayout currentAsciiLayout);
    }

    /**
     * Receives views just before and just after they are removed. Having a listener means the view
     * is not released automatically.
     */
    public interface AsciiLayoutViewListener {
        void willRemoveView(ExtendedView view, String key);
        void didRemoveView(ExtendedView view, String key);
    }

}
