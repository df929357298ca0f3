/*
 * Shows a text label in one TextView child driven by the widget's params. loadParams creates the
 * TextView once and reuses it. On every call it resets line mode, colors, gravity and font, then
 * fills in the text. layoutSubviews then sizes and places the TextView inside the padded bounds,
 * applying the text size and the font resolved in loadParams. With a numeric size, multi-line
 * labels are capped to the lines that fit and can report their measured size through a "measure"
 * event, while single-line labels are centred vertically at their text height; computeText asks
 * for a new layout only when the text changed.
 */
package com.evdarix.ml451.core.widget.widgets.components.label;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.widgets.components.textimageview.TextImageView;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LabelWidgetView extends WidgetView {

    /**
     * Set from the "multiline" param in loadParams and read by layoutSubviews to choose between
     * capping lines and vertical centring.
     */
    private boolean mMultiline = false;
    /**
     * True only while the raw params hold an "on" map with a "measure" key; it gates the
     * StaticLayout measurement and event in layoutSubviews.
     */
    private boolean mListenOnMeasure = false;

// -----------------------------------
// region Variables
// -----------------------------------
    private TextView mTextView;
    /**
     * Resolved from "font" in loadParams but applied only in layoutSubviews, so a font change
     * shows after the next layout pass.
     */
    private Typeface mFont;
// endregion

// -----------------------------------
// region Initialization
// -----------------------------------
    public LabelWidgetView(InstructionsEngineEnvironment instructionsEngineEnvironment, RunnableInstruction variablesInstructions,
                           RunnableInstruction uiInstructions, String key, String prefix, Integer parentInstructionRun) {
        super(instructionsEngineEnvironment, variablesInstructions, uiInstructions, key, prefix, parentInstructionRun);
    }
// endregion

// -----------------------------------
// region Setters
// -----------------------------------
    public void loadParams(Map<String, Object> paramsFromDataSource, Map<String, Object> previousParams) {
        super.loadParams(paramsFromDataSource, previousParams);

        // Events listener
        if(paramsFromDataSource.get("on") instanceof Map && ((Map)paramsFromDataSource.get("on")).containsKey("measure")) mListenOnMeasure = true;
        else mListenOnMeasure = false;

        // -----------------------------------
        // region Initializing TextView
        // -----------------------------------
        if (mTextView == null) {
            // Built only on the first load; later loads restyle the same instance. Its layout
            // params are copied from this widget's own, and overflowing text is ellipsized at the
            // end.
            mTextView = new TextView(getContext());
            mTextView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams()));
            mTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // endregion

        // -----------------------------------
        // region Mono/Multi-Line
        // -----------------------------------
        boolean isMultiLine = false;
        // Any non-null value turns multi-line on except a numeric zero or Boolean false, so 1,
        // true and even the string "false" enable it, while 0, false or a missing key keep one
        // line.
        Object multiline = mParams.get("multiline");
        if (multiline != null &&
                ((!(multiline instanceof Number)) || ((Number) multiline).intValue() != 0) &&
                ((!(multiline instanceof Boolean)) || ((Boolean) multiline).booleanValue())) {

            mTextView.setSingleLine(false);
            // Effectively unlimited here; layoutSubviews replaces it with the number of lines that
            // fit when a numeric size is given.
            mTextView.setMaxLines(9999);
            isMultiLine = true;
        }
        else {
            mTextView.setSingleLine(true);
        }
        mMultiline = isMultiLine;
        // endregion

        // -----------------------------------
        // region Background color
        // -----------------------------------
        mTextView.setBackgroundColor(0);
        // endregion

        // -----------------------------------
        // region Text color
        // -----------------------------------
        Object color = mParams.get("color");
        // Falls back to opaque black when no color is given.
        if (color != null) mTextView.setTextColor(Colors.asColor(color));
        else mTextView.setTextColor(0xff000000);
        // endregion

        // -----------------------------------
        // region Text Align
        // -----------------------------------
        mTextView.setGravity(Gravity.CENTER);
        // "font" must be a String or absent; any other type throws ClassCastException at this
        // cast.
        mFont = Typefaces.asTypeface((String) mParams.get("font"));
        // Gravity was reset to CENTER just above, so a removed, unknown or non-String align goes
        // back to centred text.
        Object align = mParams.get("align");
        if (align != null && align instanceof String) {
            if (((String) align).equals("right")) {
                // Multi-line text gets horizontal gravity only so it starts at the top, while
                // single-line text is also centred vertically.
                if (isMultiLine) mTextView.setGravity(Gravity.RIGHT);
                else mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }
            else if (((String) align).equals("left")) {
                if (isMultiLine) mTextView.setGravity(Gravity.LEFT);
                else mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
            else mTextView.setGravity(Gravity.CENTER);
        }
        // endregion

        // -----------------------------------
        // region Validating TextView for rendering
        // -----------------------------------
        if (mTextView.getParent() == null) {
            // Added only once, since the same TextView survives reloads until release.
            addView(mTextView);
        }
        // endregion

        // -----------------------------------
        // region Computing Text
        // -----------------------------------
        computeText();
        // endregion
    }
// endregion

// -----------------------------------
// region Layout
// -----------------------------------
    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        // Does nothing before params are loaded, since mTextView is created in loadParams.
        if (mParams != null)
        {
            // -----------------------------------
            // region Calculating Size and Padding
            // -----------------------------------
            Object size = mParams.get("size");
            // A string other than "auto" is parsed with NumberUtils.createNumber, so "14" becomes
            // the number 14; a non-numeric string throws NumberFormatException.
            if (size instanceof String && !size.equals("auto")) size = NumberUtils.createNumber((String) size);

            Rect paddedSize = new Rect(0, 0, width, height);
            // Shrinks the full bounds by the scaled "padding" insets; every branch below positions
            // and sizes the TextView within this rect.
            paddedSize = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), paddedSize);
            float scaleFactor = Typefaces.textSizeFactor();
            // endregion

            // -----------------------------------
            // region Applying Layout
            // -----------------------------------
            if (size == null || (size != null && size.equals("auto")))
            {
                // AUTO
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 200.0F * DeviceInfo.getDensity() * scaleFactor);
                // Without a numeric size the text size is 200 per density unit times the text
                // factor, e.g. 400 px at density 2 and factor 1, and only the width is
                // constrained.
                mTextView.setX(paddedSize.left);
                mTextView.setY(paddedSize.top);
                mTextView.getLayoutParams().width = Math.max(1, paddedSize.width());
            }
            else
            {
                // CUSTOM SIZE
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Number) size).floatValue() * DeviceInfo.getDensity() * scaleFactor);
                // The size is scaled the same way, e.g. size 14 at density 3 and factor 1 gives 42
                // px; a value that is neither a String nor a Number fails the Number cast.
                mTextView.setX(paddedSize.left);
                mTextView.setY(paddedSize.top);
                mTextView.getLayoutParams().width = Math.max(1, paddedSize.width());
                mTextView.getLayoutParams().height = Math.max(1, paddedSize.height());

                //
                // MULTILINE
                //
                if (mMultiline) {
                    if (mListenOnMeasure) {
                        // Measures the wrapped text at the available width and reports it divided
                        // by Units.scaleFactor and rounded, e.g. a 90 px high layout with scale
                        // factor 3 is sent as height 30.
                        StaticLayout staticLayout = new StaticLayout(mTextView.getText(), mTextView.getPaint(), mTextView.getLayoutParams().width, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                        triggerWidgetEvent("measure", Maps.asMap("width", new BigDecimal(Math.round(staticLayout.getWidth() * 1.0f / Units.scaleFactor())), "height", new BigDecimal(Math.round(staticLayout.getHeight() * 1.0f / Units.scaleFactor()))));
                    }

                    // Setting final Height
                    mTextView.setHeight(Math.max(1, paddedSize.height()));

                    // Limiting lines to the available height
                    mTextView.setSingleLine(false);
                    // Integer division of the padded height by the line height from the size set
                    // above, e.g. 100 / 36 gives 2 lines, never fewer than 1.
                    mTextView.setMaxLines(Math.max(1, paddedSize.height() / mTextView.getLineHeight()));
                }

                //
                // MONOLINE
                //
                else {
                    // Measures how tall the text is when wrapped at the available width, so it can
                    // be centred within the padded height.
                    StaticLayout staticLayout = new StaticLayout(mTextView.getText(), mTextView.getPaint(), mTextView.getLayoutParams().width, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                    int combinedHeight = staticLayout.getHeight();
                    int wrapperHeight = paddedSize.height();

                    // Example: top 10, wrapper 100 and text 40 give y = 10 + 30 = 40; text taller
                    // than the wrapper gets a y above the padded top.
                    int y = paddedSize.top + (wrapperHeight - combinedHeight) / 2;
                    mTextView.setY(y);
                    // Replaces the padded height set earlier with the measured text height.
                    mTextView.getLayoutParams().height = Math.max(1, combinedHeight);
                }
            }

            // Applying Font
            mTextView.setTypeface(mFont);

            // Refreshing text
            computeText();
            // endregion
        }
    }
// endregion

// -----------------------------------
// region Events
// -----------------------------------
    protected void computeText() {
        // Captured so requestLayout below fires only on a real change, which keeps the call from
        // layoutSubviews from requesting layout when the text is the same.
        String beforeText = mTextView.getText().toString();

        //
        // Combined sources
        //
        if (mParams.get("source") instanceof List) {
            String text = "";
            int i = 0;

            // Only element 0 is kept as the template; the later elements reach substitute through
            // the full list. String concatenation turns a null template into "null".
            for (Object element : (List) mParams.get("source")) {
                // Combined source: the first element is a template, and each later element at
                // index i replaces every occurrence of the digits of i, in one pass so that
                // inserted text is never replaced again. For example, ["Page 1 of 2", 3, 10] gives
                // "Page 3 of 10".
                if (i == 0) text += "" + element;
                i++;
            }
            text = TextImageView.substitute(text, (List) mParams.get("source"));

            mTextView.setText(text);
        }

        //
        // Simple source
        //
        else {
            Object text = mParams.get("source");
            if (text != null)
            {
                // Numbers and other non-String values become their string form, e.g. 42 gives
                // "42".
                if (!(text instanceof String)) text = String.valueOf(text);
                // The string "null", whether given as the source or produced from a value's string
                // form, is shown as an empty label.
                if ("null".equals(text)) mTextView.setText("");
                else mTextView.setText(String.valueOf(text));
            }
            else mTextView.setText("");
        }

        // Updating Layout
        if (!mTextView.getText().toString().equals(beforeText)) requestLayout();
    }
// endregion

// -----------------------------------
// region Disposal
// -----------------------------------
    @Override
    public boolean release() {
        boolean released = super.release();

        // The TextView is detached and dropped, so a later loadParams builds a fresh one.
        if (mTextView != null) {
            removeView(mTextView);
            mTextView = null;
        }
        mFont = null;

        return released;
    }
// endregion
}
