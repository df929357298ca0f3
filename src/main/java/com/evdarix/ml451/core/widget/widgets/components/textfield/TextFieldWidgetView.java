/*
 * Shows a single-line EditText inside the widget and keeps it in step with the params. Each
 * loadParams call reapplies text, hint, color, font, alignment and keyboard, and layoutSubviews
 * places and sizes the field within the padding. Edits flow back to the session under the target
 * key. A static weak reference tracks the last field to gain focus, so the keyboard can be closed
 * from anywhere.
 */
package com.evdarix.ml451.core.widget.widgets.components.textfield;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451RootView;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A text input. Its "source" gives the initial text and every change of the text is written to
 * the session key "target". Params: placeholder, color, size, font, align, padding, keyboard
 * ("numeric").
 */
public class TextFieldWidgetView extends WidgetView {

    /**
     * Weak, so a removed field can still be collected. It is set when a field gains focus and is
     * not cleared when focus moves away.
     */
    private static WeakReference<TextFieldWidgetView> sFocusedTextField;

    private EditText mEditText;

    public TextFieldWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions,
                               RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
        super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
    }

    /** Hides the keyboard of the text field that has the focus, if any, and takes its focus away. */
    public static void closeKeyboardOfCurrentFocusedTextFieldIfAny() {
        TextFieldWidgetView field = sFocusedTextField == null ? null : sFocusedTextField.get();
        // Focus is checked again because the reference points to the last field that gained focus,
        // which may have lost it since.
        if (field != null && field.mEditText != null && field.mEditText.hasFocus()) {
            InputMethodManager manager = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(field.mEditText.getWindowToken(), 0);
            }
            ML451RootView root = field.getActivityRootView();
            if (root != null) {
                root.resetFocus();
            } else {
                field.mEditText.clearFocus();
            }
        }
        // Cleared even when nothing was focused, so a later call does nothing until some field
        // gains focus again.
        sFocusedTextField = null;
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);

        // The EditText is built on the first loadParams only; later calls reuse it, so the
        // listeners are added once.
        if (mEditText == null) {
            mEditText = new EditText(getContext());
            mEditText.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams()));
            mEditText.setBackgroundColor(0);
            mEditText.setSingleLine(true);
            mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        sFocusedTextField = new WeakReference<TextFieldWidgetView>(TextFieldWidgetView.this);
                    }
                }
            });
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Reads mParams at the time of each edit, so a target changed by a later
                    // loadParams takes effect without a new listener; a missing or non-string
                    // target writes nothing.
                    Object target = mParams == null ? null : mParams.get("target");
                    if (target instanceof String) {
                        mSession.put((String) target, editable.toString());
                    }
                }
            });
            addView(mEditText);
        }

        Object source = mParams.get("source");
        String text = source == null ? "" : String.valueOf(source);
        // Text is replaced only when it differs, so echoing back the value this field just wrote
        // does not reset the cursor. setText fires the watcher, which writes the new text to the
        // target, and the cursor then moves to the end.
        if (!text.equals(mEditText.getText().toString())) {
            mEditText.setText(text);
            mEditText.setSelection(text.length());
        }

        Object placeholder = mParams.get("placeholder");
        mEditText.setHint(placeholder == null ? null : String.valueOf(placeholder));

        Object color = mParams.get("color");
        mEditText.setTextColor(color != null ? Colors.asColor(color) : 0xff000000);
        mEditText.setTypeface(Typefaces.asTypeface((String) mParams.get("font")));

        Object align = mParams.get("align");
        // Text is always centred vertically; any align other than "right" or "center", absent
        // included, gives left alignment.
        mEditText.setGravity(Gravity.CENTER_VERTICAL | ("right".equals(align) ? Gravity.RIGHT : "center".equals(align) ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));

        int inputType = InputType.TYPE_CLASS_TEXT;
        Object keyboard = mParams.get("keyboard");
        // Any keyboard value other than "numeric", absent included, gives plain text input.
        if ("numeric".equals(keyboard)) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        }
        if (mEditText.getInputType() != inputType) {
            mEditText.setInputType(inputType);
        }

        // Layout is requested because padding, size and position are applied in layoutSubviews.
        requestLayout();
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        if (mParams != null && mEditText != null) {
            Rect padded = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), new Rect(0, 0, width, height));
            Object size = mParams.get("size");
            // Size defaults to 14 and is scaled into pixels by the screen density and the typeface
            // factor: with size 14, density 2 and factor 1, the text is 28 px.
            float textSize = size != null ? Numbers.asFloat(size) : 14;
            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * DeviceInfo.getDensity() * Typefaces.textSizeFactor());
            // The EditText's own padding is zeroed, so only the padding param insets the text.
            mEditText.setPadding(0, 0, 0, 0);
            mEditText.setX(padded.left);
            mEditText.setY(padded.top);
            // Width and height are kept at 1 px or more, so a padding larger than the widget
            // leaves a 1 px field rather than a zero or negative size.
            mEditText.getLayoutParams().width = Math.max(1, padded.width());
            mEditText.getLayoutParams().height = Math.max(1, padded.height());
        }
    }
}
