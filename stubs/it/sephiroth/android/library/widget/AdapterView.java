package it.sephiroth.android.library.widget;

import android.content.Context;
import android.widget.Adapter;

/**
 * Stand-in for the horizontal list view library's own AdapterView base (no served package): the
 * type the engines test their views against.
 */
public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {

    public AdapterView(Context context) {
        super(context);
    }
}
