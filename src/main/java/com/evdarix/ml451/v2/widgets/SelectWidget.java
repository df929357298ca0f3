/*
 * Shows a Spinner of strings. runInstruction collects colour, font, alignment and the list, and
 * createView bakes them into a styled adapter when it builds the view; selecting an item emits its
 * position as an item-change event.
 */
package com.evdarix.ml451.v2.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Typefaces;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

import java.util.ArrayList;
import java.util.List;

public class SelectWidget extends BaseWidget {
    /**
     * Held by reference as given in WIDGET_SET_SOURCE; a null list becomes an empty one in
     * createView.
     */
    private List<String> mSource;

    protected int mTextColor = Color.BLACK;

    protected int mTextGravity = Gravity.CENTER;

    protected String mFontName = null;

    @Override
    public View createView() {
        Spinner spinner = new Spinner(getContext()) {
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

        //
        // ArrayAdapter
        //
        List<String> source = mSource != null ? mSource : new ArrayList<String>();
        // The adapter copies colour, font and gravity at this moment, and runInstruction only
        // updates fields, so style and source instructions arriving after createView do not reach
        // this spinner.
        ArrayAdapter<String> adapter = new CustomArrayAdapter<String>(getContext(), source, mTextColor, mFontName, mTextGravity);
        // Open-list rows use the stock dropdown layout; CustomArrayAdapter overrides only getView,
        // so its styling applies to the item shown in the closed spinner, not to these rows.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        //
        // On item selected
        //
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the zero-based position is emitted, not the selected string.
                emitOnItemChangeEvent(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Set background as transparent
        spinner.setBackgroundColor(Color.TRANSPARENT);

        return spinner;
    }

    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_SET_COLOR:
                mTextColor = Colors.asColor(instruction.params[0]);
                break;
            case WIDGET_SET_FONT:
                mFontName = (String) instruction.params[0];
                break;
            case WIDGET_SET_SOURCE:
                mSource = (List<String>) instruction.params[0];
                break;
            case WIDGET_SET_ALIGNMENT_CENTER:
                mTextGravity = Gravity.CENTER;
                break;
            case WIDGET_SET_ALIGNMENT_LEFT:
                mTextGravity = Gravity.LEFT;
                break;
            case WIDGET_SET_ALIGNMENT_RIGHT:
                mTextGravity = Gravity.RIGHT;
            default:
                super.runInstruction(instruction);
                break;
        }
    }

    @Override
    public void onCreateView() {
        // Do nothing
    }

    @Override
    public void onDestroyView() {
        // Do nothing
    }

    /**
     * Applies the stored text colour, gravity and, when a font name is set, its typeface to the
     * android.R.id.text1 TextView of each item view the base adapter returns, including recycled
     * ones.
     */
    static class CustomArrayAdapter<T> extends ArrayAdapter<T> {
        private int mTextColor;

        private String mFontName;

        private int mTextGravity;

        public CustomArrayAdapter(Context ctx, List<T> objects, int textColor, String fontName, int textGravity) {
            super(ctx, android.R.layout.simple_spinner_item, objects);

            mTextColor = textColor;
            mFontName = fontName;
            mTextGravity = textGravity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            TextView text = (TextView) v.findViewById(android.R.id.text1);
            text.setTextColor(mTextColor);

            if (mFontName != null) {
                text.setTypeface(Typefaces.asTypeface(mFontName));
            }

            text.setGravity(mTextGravity);

            return v;
        }
    }
}
