/*
 * Wraps an EditText whose text, hint, colour, font, size, alignment and input type are kept in
 * fields. runInstruction stores each value and, when the view already exists, applies it at once,
 * while onCreateView applies all stored values to a newly created view, so instructions may arrive
 * before or after creation. Each text change is reported through emitOnTextChangeEvent with the
 * full current text.
 */
package com.evdarix.ml451.v2.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

public class TextFieldWidget extends BaseWidget {
    /**
     * Only the exact value "password" turns on password input; any other value, including the
     * empty default, selects the no-suggestions flag.
     */
    protected String mInputType = "";

    protected String mText = "";

    protected String mHint = "";

    protected boolean mMultiline = false;

    protected int mTextColor = Color.BLACK;

    protected String mFontName = null;

    protected boolean mScaleToFit = false;

    protected int mTextGravity = Gravity.LEFT;

    // Default text size scales with the device's text size scale factor
    protected int mTextSize = Math.round(16 * Typefaces.textSizeFactor());

    protected boolean mEllipsize = false;

    @Override
    public View createView() {
        final EditText tf = new EditText(getContext()) {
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

        // The watcher fires for typing and also for setText calls made while it is attached, so
        // programmatic updates from WIDGET_SET_TEXT emit text-change events too.
        tf.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emitOnTextChangeEvent(Maps.asMap("text", String.valueOf(s)));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });

        tf.setBackgroundColor(Color.TRANSPARENT);

        return tf;
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_INPUT_TYPE:
                mInputType = Strings.asString(instruction.params[0]);
                Log.e("451/BaseWidget", "INPUT TYPE: " + mInputType);
                if (mView != null) {
                    if (mInputType.equals("password")) {
                        ((EditText) mView).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        ((EditText) mView).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                }
                break;
            case WIDGET_SET_TEXT:
                mText = Strings.asString(instruction.params[0]);
                // A null result or the literal string "null" becomes an empty field, so a missing
                // value clears the text instead of showing the word null.
                if (mText == null || mText.equals("null")) {
                    mText = "";
                }
                if (mView != null) {
                    ((EditText) mView).setText(mText);
                }
                break;
            case WIDGET_SET_HINT:
                mHint = Strings.asString(instruction.params[0]);
                if (mHint == null || mHint.equals("null")) {
                    mHint = "";
                }
                if (mView != null) {
                    ((EditText) mView).setHint(mHint);
                }
                break;
            case WIDGET_SET_COLOR:
                mTextColor = Colors.asColor(instruction.params[0]);
                if (mView != null) {
                    ((EditText) mView).setTextColor(mTextColor);
                }
                break;
            case WIDGET_SET_FONT:
                mFontName = (String) instruction.params[0];
                if (mView != null) {
                    ((EditText) mView).setTypeface(Typefaces.asTypeface(mFontName));
                }
                break;
            case WIDGET_SET_TEXT_SIZE:
                // The given size is multiplied by the device text-size factor, e.g. 20 with factor
                // 1.5 gives 30, and EditText.setTextSize then treats that number as scaled pixels.
                mTextSize = Math.round(((Number) instruction.params[0]).floatValue() * Typefaces.textSizeFactor());
                if (mView != null) {
                    ((EditText) mView).setTextSize(mTextSize);
                }
                break;
            case WIDGET_SET_ALIGNMENT_CENTER:
                mTextGravity = Gravity.CENTER;
                if (mView != null) {
                    ((EditText) mView).setGravity(mTextGravity);
                }
                break;
            case WIDGET_SET_ALIGNMENT_LEFT:
                mTextGravity = Gravity.LEFT;
                if (mView != null) {
                    // Single-line fields add CENTER_VERTICAL so left- or right-aligned text stays
                    // vertically centred; multiline fields keep the plain gravity, which puts text
                    // at the top.
                    if (mMultiline) {
                        ((EditText) mView).setGravity(mTextGravity);
                    } else {
                        ((EditText) mView).setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
                    }
                }
                break;
            case WIDGET_SET_ALIGNMENT_RIGHT:
                mTextGravity = Gravity.RIGHT;
                if (mView != null) {
                    if (mMultiline) {
                        ((EditText) mView).setGravity(mTextGravity);
                    } else {
                        ((EditText) mView).setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
                    }
                }
                break;
            case WIDGET_HIDE_KEYBOARD:
                if (mView != null) {
                    closeKeyboardIfNeeded(mView);
                }
                break;
            default:
                super.runInstruction(instruction);
                break;
        }
    }

    @Override
    public void onCreateView() {
        final EditText editText = (EditText) getView();
        editText.setTextColor(mTextColor);

        if (mFontName != null) {
            editText.setTypeface(Typefaces.asTypeface(mFontName));
        }

        // Single-line fields that are not centered are vertically centered
        if (mTextGravity == Gravity.CENTER) {
            // CENTER already covers both axes, so it is used as is for single-line and multiline
            // fields alike.
            editText.setGravity(mTextGravity);
        } else {
            if (mMultiline) {
                editText.setGravity(mTextGravity);
            } else {
                editText.setGravity(mTextGravity | Gravity.CENTER_VERTICAL);
            }
        }

        editText.setTextSize(mTextSize);

        // An empty or null hint is left unset, so the view keeps its default hint.
        if (mHint != null && mHint.length() > 0) {
            editText.setHint(mHint);
        }

        editText.setText(mText);

        // Apply input type
        if (mInputType.equals("password")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    @Override
    public void onDestroyView() {
        // Do nothing
    }

    /**
     * HIDE_NOT_ALWAYS hides the soft keyboard unless it was shown with SHOW_FORCED; the window
     * token ties the request to the window holding the given view.
     */
    public void closeKeyboardIfNeeded(View view) {
        InputMethodManager inputManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
