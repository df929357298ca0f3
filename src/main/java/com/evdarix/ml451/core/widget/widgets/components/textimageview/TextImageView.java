/*
 * Shows one line of text followed by an image in a horizontal row, both driven by the widget's
 * params. loadParams creates the text and image views once and applies the color, alignment and
 * font choice. It then fills the text, resolves the image location and hands it to ImageLoader,
 * and builds the row on the first load only. layoutSubviews later applies the text size and the
 * stored font, refreshes the text and places the row inside the padded frame. computeText is
 * shared by both passes and can expand numbered placeholders through substitute, and release drops
 * all views so the next loadParams builds them again.
 */
package com.evdarix.ml451.core.widget.widgets.components.textimageview;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

public class TextImageView extends WidgetView {

    /**
     * Chosen in loadParams but only applied to the text view in layoutSubviews, so a font change
     * shows after the next layout pass.
     */
    private Typeface  mFont;
    private TextView  mTextView;
    private ImageView mImageView;
    private LinearLayout mLayoutView;

    public TextImageView(InstructionsEngineEnvironment engineEnvironment, RunnableInstruction widgetRootInstructions, RunnableInstruction runnableInstruction, String widgetType, String widgetName, Integer indexContext) {
        super(engineEnvironment, widgetRootInstructions, runnableInstruction, widgetType, widgetName, indexContext);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> oldParams) {
        super.loadParams(params, oldParams);

        // The views are reused across reloads; after release they are null again and get rebuilt
        // here.
        if(mTextView == null) {
            mTextView = new TextView(getContext());
            // With setSingleLine below, text wider than the row is cut and ends with an ellipsis.
            mTextView.setEllipsize(TextUtils.TruncateAt.END);
        }

        if(mImageView == null) {
            mImageView = new ImageView(getContext());
        }

        mTextView.setSingleLine(true);
        mTextView.setBackgroundColor(Color.TRANSPARENT);

        // A missing color falls back to black, so removing the param on reload resets a color set
        // earlier.
        Object color = mParams.get("color");
        if(color != null) {
            mTextView.setTextColor(Colors.asColor(color));
        }
        else {
            mTextView.setTextColor(Color.BLACK);
        }

        // Centered is the default; the align branch below overrides it only for a String value,
        // and any string other than "right" or "left" keeps it centered.
        mTextView.setGravity(Gravity.CENTER);

        // font
        mFont = Typefaces.asTypeface((String)mParams.get("font"));


        // alignement
        Object align = mParams.get("align");
        if(align != null && align instanceof String) {
            if(((String) align).equals("right"))
                mTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            else if(((String) align).equals("left"))
                mTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            else
                mTextView.setGravity(Gravity.CENTER);
        }

        computeText();

        String uri = null;
        // "source" must be a map here; without it this line throws a NullPointerException, and a
        // non-string "image" value throws a ClassCastException from the cast.
        String fileUri = (String) ((Map) mParams.get("source")).get("image");

        // Since the value is already cast to String, this test only rules out null.
        if (fileUri instanceof String) {

            if (fileUri.startsWith("http://") || fileUri.startsWith("https://") || fileUri.startsWith("file://")) {
                uri = fileUri;
            }
            else {
                // A relative name is resolved against the data source directory, so "img/a.png"
                // becomes "<directory>/img/a.png".
                uri = mDataSource.getDirectoryPath() + "/" + fileUri;
            }
        }

        if(uri != null && uri.startsWith("file:///android_asset/")) {
            uri = "assets://" + uri.substring(22);
        }

        ImageLoader.getInstance().displayImage(uri, mImageView);

        // The row layout is built on the first load and holds the text and then the image.
        if (mLayoutView == null) {
        mLayoutView = new LinearLayout(this.getContext());
        mLayoutView.setOrientation(LinearLayout.HORIZONTAL);
        mLayoutView.setLayoutParams(new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        mLayoutView.setGravity(Gravity.CENTER);

        // A child that still has a parent cannot be added to another ViewGroup, so the views are
        // detached from this widget first.
        removeView(mTextView);
        removeView(mImageView);

        mLayoutView.addView(mTextView);
        mLayoutView.addView(mImageView);

        removeView(mLayoutView);
        addView(mLayoutView);
        }

    }

    /**
     * Fills the text view from source.text and asks for a new layout only when the shown text
     * changed, so repeated calls from layoutSubviews do not trigger layout again.
     */
    protected void computeText() {
        String textBefore = mTextView.getText().toString();

        // In the list form the first element is the template and the rest are the values; for
        // example ["Total 1 of 2", 3, 10] gives "Total 3 of 10".
        if (((Map) mParams.get("source")).get("text") instanceof List) {
            String value = "";
            int index = 0;
            for (Object v : (List) ((Map) mParams.get("source")).get("text")) {
                if (index == 0) {
                    value += v;
                }
                index++;
            }
            value = substitute(value, (List) ((Map) mParams.get("source")).get("text"));
            mTextView.setText(value);
        } else {
            Object textObject = ((Map) mParams.get("source")).get("text");

            // A null text and any value whose string form is "null" both show as empty; other
            // objects go through String.valueOf, so the number 5 shows as "5".
            if (textObject != null) {
                if(! (textObject instanceof String)) {
                    textObject = String.valueOf(textObject);
                }

                if("null".equals(textObject)) {
                    mTextView.setText("");
                }
                else {
                    mTextView.setText(String.valueOf(textObject));
                }
            }
            else {
                mTextView.setText("");
            }
        }

        String textAfter = mTextView.getText().toString();

        if(!textAfter.equals(textBefore)) {
            requestLayout();
        }

    }


    /**
     * Replaces each number from 1 to values.size() - 1 in the template with the value at that
     * index; with fewer than two values the template comes back unchanged.
     */
    public static String substitute(String template, List values) {
        StringBuilder pattern = new StringBuilder();
        // Indexes are added from highest to lowest so that, with twelve values, "11" is tried
        // before "1" and matches as one number rather than two.
        for (int i = values.size() - 1; i >= 1; i--) {
            if (pattern.length() > 0) pattern.append('|');
            pattern.append(i);
        }
        if (pattern.length() == 0) return template;
        // Matching is on bare digits with no delimiters, so every occurrence of those numbers in
        // the template is replaced.
        Matcher m = Pattern.compile(pattern.toString()).matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps a "$" or "\" inside a value from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement("" + values.get(Integer.parseInt(m.group()))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        if(mParams != null) {

            Object font_size = mParams.get("size");

            // A numeric string such as "14" is parsed into a Number; "auto" is left for the auto
            // branch below, and any other string that is not a number makes createNumber throw.
            if(font_size instanceof String && !"auto".equals(font_size)) {
                font_size = NumberUtils.createNumber((String)font_size);
            }

            // The frame starts as the widget's own bounds, for example 0,0 to 300,80, and is then
            // shrunk by the scaled padding.
            Rect superRect = new Rect(0, 0, width, height);

            Rect frame = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), superRect);

            float textSizeFactor = Typefaces.textSizeFactor();

            // A numeric size is scaled by density and the text size factor. For example, size 12
            // at density 2 with factor 1 gives 24 px. A missing size or "auto" uses a base of 200.
            if(font_size != null && (font_size != null && font_size.equals("auto") != true)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Number) font_size).floatValue() * DeviceInfo.getDensity() * textSizeFactor);
            }
            else {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 200 * DeviceInfo.getDensity() * textSizeFactor);
            }

            mTextView.setTypeface(mFont);

            // The text is refreshed on each layout pass as well as on load.
            computeText();

            mLayoutView.setX(frame.left);
            mLayoutView.setY(frame.top);
            // The size is kept at least 1 px, so padding larger than the widget never gives a zero
            // or negative size.
            mLayoutView.getLayoutParams().width = Math.max(1, frame.width());
            mLayoutView.getLayoutParams().height = Math.max(1, frame.height());
        }
    }



    @Override
    public boolean release() {
        // The parent's release runs first, and its result is returned unchanged whatever happens
        // to the child views here.
        boolean result = super.release();

        if (mTextView != null) {
            removeView(mTextView);
            mTextView = null;
        }

        if (mImageView != null) {
            removeView(mImageView);
            mImageView = null;
        }

        if(mLayoutView != null) {
            removeView(mLayoutView);
            mLayoutView = null;
        }

        mFont = null;

        return result;
    }
}
