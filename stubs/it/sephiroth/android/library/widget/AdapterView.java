package it.sephiroth.android.library.widget;

import android.content.Context;
import android.widget.Adapter;

/**
 * Stand-in for the horizontal list view library's AdapterView (no served package): the base of
 * its adapter-backed views.
 */
public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {

    public AdapterView(Context context) {
        super(context);
    }
}
