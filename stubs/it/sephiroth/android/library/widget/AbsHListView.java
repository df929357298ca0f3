package it.sephiroth.android.library.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Stand-in for the horizontal list view library's AbsHListView (no served package): the base of
 * a horizontally scrolling list, and its layout params.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public AbsHListView(Context context) {
        super(context);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
