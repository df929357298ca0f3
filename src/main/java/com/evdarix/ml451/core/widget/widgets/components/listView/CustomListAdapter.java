/*
 * Renders a list of strings as TextView rows for a horizontal list view, styling every row from
 * one params map on each getView call. One position, initially 0, is shown with the selected
 * colors; setSelected moves it, and rows change only when getView runs again.
 */
package com.evdarix.ml451.core.widget.widgets.components.listView;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Typefaces;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class CustomListAdapter extends BaseAdapter {
    Context mContext;
    List<String> mTexts;
    /**
     * Position drawn with the selected colors; it starts at 0, so the first row is highlighted
     * before any setSelected call.
     */
    private int mSelected = 0;
    private Map<String, Object> mParams;

    public CustomListAdapter(Context c, List<String> texts, Map<String, Object> params) {
        mTexts = texts;
        mContext = c;
        mParams = params;
    }

    @Override
    public int getCount() {
        return mTexts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are assumed to be TextViews, and all styling is reapplied so a reused row
        // drops its previous selection colors.
        if (convertView == null)
            convertView = new TextView(mContext);

        if (mSelected == position)
        {
            // These defaults invert the unselected ones: black background with white text here,
            // white background with black text below.
            Integer backgroundColor = (mParams.get("selected_background") != null) ? Colors.asColor(mParams.get("selected_background")) : 0xff000000;
            Integer color = (mParams.get("selected_color") != null) ? Colors.asColor(mParams.get("selected_color")) : 0xffffffff;

            ((TextView) convertView).setBackgroundColor(backgroundColor);
            ((TextView) convertView).setTextColor(color);
        }
        else
        {
            Integer backgroundColor = (mParams.get("background") != null) ? Colors.asColor(mParams.get("background")) : 0xffffffff;
            Integer color = (mParams.get("color") != null) ? Colors.asColor(mParams.get("color")) : 0xff000000;

            ((TextView) convertView).setBackgroundColor(backgroundColor);
            ((TextView) convertView).setTextColor(color);
        }

        ((TextView) convertView).setText(mTexts.get(position));

        AbsHListView.LayoutParams params = new AbsHListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Font
        if (mParams.containsKey("font"))
        {
            Typeface typeface = Typefaces.asTypeface((String) mParams.get("font"));
            ((TextView) convertView).setTypeface(typeface);
        }

        // Size
        Object size = mParams.get("size");
        float fontSize;
        // "size" is required: a string is parsed, e.g. "16" gives 16, a Number is used directly,
        // and a missing value fails at floatValue. The one-argument setTextSize takes scaled
        // pixels.
        if (size instanceof String) fontSize = NumberUtils.createNumber((String) size).floatValue();
        else fontSize = ((Number) size).floatValue();
        ((TextView) convertView).setTextSize(fontSize);

        // Padding
        if (mParams.containsKey("text_padding"))
        {
            // The scaled insets are passed as left, top, right, bottom, with fractions truncated
            // by the int casts.
            float[] padding = Margins.asMargins(Margins.scaledMargins(mParams.get("text_padding")));
            convertView.setPadding((int) padding[0], (int) padding[1], (int) padding[2], (int) padding[3]);
        }

        convertView.setLayoutParams(params);

        return convertView;
    }

    public void setSelected(int selected) {
        // Stores the position without notifying the list, so the highlight shows only once rows
        // are redrawn.
        mSelected = selected;
    }
}
