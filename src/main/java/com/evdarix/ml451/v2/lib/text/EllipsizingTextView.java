package com.evdarix.ml451.v2.lib.text;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * A multiline TextView that cuts its text at the last line that fits in its height and ends it
 * with an ellipsis, where a plain TextView only ellipsizes a single line.
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";

    private CharSequence mFullText = "";
    private boolean mSettingText = false;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!mSettingText) {
            mFullText = text == null ? "" : text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        ellipsize(width, height);
    }

    /**
     * Shows the full text when it fits; otherwise the longest start of it that fits, with the
     * ellipsis, in as many lines as the height holds.
     */
    public void ellipsize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        String full = mFullText.toString();
        CharSequence shown = full;
        if (layoutHeight(full, width) > height) {
            int end = full.length();
            while (end > 0 && layoutHeight(full.substring(0, end).trim() + ELLIPSIS, width) > height) {
                end--;
            }
            shown = full.substring(0, end).trim() + ELLIPSIS;
        }
        if (!shown.toString().equals(getText().toString())) {
            mSettingText = true;
            setText(shown);
            mSettingText = false;
        }
    }

    private int layoutHeight(CharSequence text, int width) {
        StaticLayout layout = new StaticLayout(text, new TextPaint(getPaint()), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        return layout.getHeight();
    }
}
