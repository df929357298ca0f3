/*
 * Shows a single text value on screen and keeps its look in fields so the look can be set before
 * the view exists. createView picks the TextView subclass. onCreateView then copies every field
 * onto the new view. runInstruction updates a field and, when mView is present, pushes the same
 * change to the live view. WIDGET_SCALE_TO_FIT and WIDGET_ELLIPSIZE only set flags that createView
 * and onCreateView read, so they must arrive before the view is created to have any effect.
 */
package com.evdarix.ml451.v2.widgets;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.lib.text.AutoResizeTextView;
import com.evdarix.ml451.v2.lib.text.EllipsizingTextView;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

public class TextWidget extends BaseWidget {

    protected String mText = "";
    protected boolean mMultiline = false;
    protected int mTextColor = Color.BLACK;
    protected String mFontName = null;
    protected boolean mScaleToFit = false;
    protected int mTextGravity = Gravity.CENTER;
    /**
     * The base size of 16 is scaled and rounded; for example, a factor of 1.5 gives 24.
     */
    protected int mTextSize = Math.round(16.0f * Typefaces.textSizeFactor());
    protected boolean mEllipsize = false;

    @Override
    public View createView() {
        TextView tv;
        // Ellipsizing multiline text takes precedence over scale-to-fit. With both flags set on
        // single-line text, the auto-resizing view is chosen and onCreateView still sets end
        // truncation on it.
        if (mEllipsize && mMultiline) {
            tv = new EllipsizingTextView(getContext()) {
                // Each variant reports the measure specs to the widget before running the normal
                // TextView measuring, so the widget sees every measure pass.
                @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                @Override public String toString() { return viewToString(this); }
            };
        } else if (mScaleToFit) {
            tv = new AutoResizeTextView(getContext()) {
                @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                @Override public String toString() { return viewToString(this); }
            };
        } else {
            tv = new TextView(getContext()) {
                @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                @Override public String toString() { return viewToString(this); }
            };
        }

        tv.setBackgroundColor(Color.TRANSPARENT);

        return tv;
    }

    @Override
    public void onCreateView() {

        TextView tv = (TextView) getView();

        // Without horizontal scrolling, long text wraps in multiline mode or is cut or ellipsized
        // at the view edge in single-line mode.
        tv.setHorizontallyScrolling(false);

        if (mEllipsize) {
            tv.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (mMultiline) {
            tv.setSingleLine(false);
            // A limit of 9999 lines works as no practical limit while still clearing the
            // single-line limit of 1.
            tv.setMaxLines(9999);
        } else {
            tv.setSingleLine(true);
            tv.setMaxLines(1);
        }

        tv.setTextColor(mTextColor);

        if (mFontName != null) {
            tv.setTypeface(Typefaces.asTypeface(mFontName));
        }

        // Centered text uses plain CENTER. Left or right text gets vertical centering only when
        // single-line, so one line sits in the middle of a tall view while multiline text keeps
        // the gravity as given.
        if (mTextGravity == Gravity.CENTER) {
            tv.setGravity(mTextGravity);
        } else {
            if (mMultiline) {
                tv.setGravity(mTextGravity);
            } else {
                tv.setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
            }
        }

        // TextView.setTextSize(float) interprets the value in scaled pixels, so the stored size is
        // not a pixel count.
        tv.setTextSize(mTextSize);
        tv.setText(mText);
    }

    @Override
    public void onDestroyView() {
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {

            case WIDGET_SET_TEXT:
                mText = Strings.asString(instruction.params[0]);
                // Both a null result and the literal string "null" become empty text, so a missing
                // value never shows up as the word "null".
                if (mText == null || mText.equals("null")) {
                    mText = "";
                }
                if (mView != null) {
                    final TextView tv = (TextView) mView;
                    tv.setText(mText);
                }
                break;

            case WIDGET_SET_MULTILINE:
                // The parameter must be a Boolean; any other type fails the cast before any state
                // changes.
                mMultiline = (boolean)(Boolean)(instruction.params[0]);
                if (mView != null) {
                    final TextView tv = (TextView) mView;
                    if (mMultiline) {
                        tv.setSingleLine(false);
                        tv.setMaxLines(9999);
                    } else {
                        tv.setSingleLine(true);
                    }
                }
                break;

            case WIDGET_SET_COLOR:
                mTextColor = Colors.asColor(instruction.params[0]);
                if (mView != null) {
                    final TextView tv = (TextView) mView;
                    tv.setTextColor(mTextColor);
                }
                break;

            case WIDGET_SET_FONT:
                mFontName = (String)(instruction.params[0]);
                if (mView != null) {
                    final TextView tv = (TextView) mView;
                    tv.setTypeface(Typefaces.asTypeface(mFontName));
                }
                break;

            case WIDGET_SET_TEXT_SIZE:
                // The size is scaled by the same factor as the default; for example, a parameter
                // of 20 with a factor of 1.5 stores 30.
                mTextSize = Math.round(((Number) instruction.params[0]).floatValue() * Typefaces.textSizeFactor());
                if (mView != null) {
                    final TextView tv = (TextView) mView;
                    tv.setTextSize(mTextSize);
                }
                break;

            case WIDGET_SET_ALIGNMENT_CENTER:
                mTextGravity = Gravity.CENTER;
                if (mView != null) {
                    final TextView tv = (TextView) mView;
                    tv.setGravity(mTextGravity);
                }
                break;

            // Left and right alignment repeat the gravity rule from onCreateView, adding vertical
            // centering only for single-line text.
            case WIDGET_SET_ALIGNMENT_LEFT:
                mTextGravity = Gravity.LEFT;
                if (mView != null) {
                    final TextView tv = (TextView) mView;
                    if (mMultiline) {
                        tv.setGravity(mTextGravity);
                    } else {
                        tv.setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
                    }
                }
                break;

            case WIDGET_SET_ALIGNMENT_RIGHT:
                mTextGravity = Gravity.RIGHT;
                if (mView != null) {
                    final TextView tv = (TextView) mView;
                    if (mMultiline) {
                        tv.setGravity(mTextGravity);
                    } else {
                        tv.setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
                    }
                }
                break;

            // Only the flag is set; the view type chosen in createView does not change until the
            // view is created again.
            case WIDGET_SCALE_TO_FIT:
                mScaleToFit = true;
                break;

            case WIDGET_ELLIPSIZE:
                mEllipsize = true;
                break;

            // Instructions this widget does not handle go to BaseWidget.
            default:
                super.runInstruction(instruction);
        }
    }
}
