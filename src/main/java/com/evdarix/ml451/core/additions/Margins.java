/*
 * Turns margin specifications into numbers: a space-separated string whose parts are plain numbers
 * or percentages, a single Number, or null. scaledMargins multiplies absolute values by
 * Units.scaleFactor() and leaves percentages as they are. asMargins expands one, two or four
 * values, in the same order as CSS shorthand, into a [left, top, right, bottom] array, using
 * singleMargin to resolve each part. Horizontal percentages are taken of width and vertical ones
 * of height. sizeAfterApplyingMargin(Object, Rect) resolves percentages against the rect's own
 * size and then insets the rect by the result.
 */
package com.evdarix.ml451.core.additions;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Margins
{
    /**
     * Leave margins untouched if value is {@code null} otherwise multiply it by scale factor
     * @param value Can be a {@code String}, a {@link Number} or {@code null}
     * @return The same object but with value updated with the scale factor or {@code null}
     */
    public static Object scaledMargins(Object value)
    {
        if (value == null)
        {
            return null;
        }
        else if (value instanceof String)
        {
            String margin = (String) value;
            List<String> margins = new ArrayList<>();
            for (String marginString : Strings.split(margin, " "))
            {
                // Percentages are relative to a size chosen later, so they pass through unscaled.
                // For example, "10 5%" with a scale factor of 2 becomes "20.0 5%".
                if (marginString.endsWith("%") == false)
                {
                    // A part that is not a number and has no trailing % makes Float.valueOf throw
                    // NumberFormatException.
                    float marginFloat = Float.valueOf(marginString);
                    marginFloat = marginFloat * Units.scaleFactor();
                    marginString = String.valueOf(marginFloat);
                    margins.add(marginString);
                }
                else
                    margins.add(marginString);
            }

            String marginsString = Strings.join(margins, " ");
            return marginsString;
        }
        else
        {
            // A value that is neither null nor a String is cast to Number, so any other type
            // throws ClassCastException.
            Number number = (Number) value;
            float result = number.floatValue() * Units.scaleFactor();
            return result;
        }
    }

    public static float[] asMargins(Object value)
    {
        // Width and height are 0 here, so any percentage part resolves to 0.
        return asMargins(value, 0, 0);
    }

    public static float[] asMargins(Object value, float width, float height)
    {
        if (value == null)
        {
            // A null margin means no inset on any side.
            return new float[] { 0, 0, 0, 0 };
        }
        else if (value instanceof String)
        {
            String margin = (String) value;
            List<String> margins = new ArrayList<>();
            for (String marginString : Strings.split(margin, " "))
            {
                margins.add(marginString);
            }

            int marginCount = margins.size();
            if (marginCount >= 4)
            {
                // Four or more parts are read as top, right, bottom, left, and any further parts
                // are ignored. For example, "1 2 3 4" yields [4, 1, 2, 3].
                return new float[]
                {
                        singleMargin(margins.get(3), width),
                        singleMargin(margins.get(0), height),
                        singleMargin(margins.get(1), width),
                        singleMargin(margins.get(2), height),
                };
            }
            else if (marginCount >= 2)
            {
                // With two or three parts, the first is vertical and the second horizontal, and a
                // third part is ignored. For example, "10 20%" with width 200 gives x = 40 and y =
                // 10.
                float x = singleMargin(margins.get(1), width);
                float y = singleMargin(margins.get(0), height);
                return new float[] { x, y, x, y };
            }
            else if (marginCount == 1)
            {
                // A single part applies to every side, but a percentage still resolves per axis.
                // For example, "5%" with width 200 and height 100 gives x = 10 and y = 5.
                float x = singleMargin(margins.get(0), width);
                float y = singleMargin(margins.get(0), height);
                return new float[] { x, y, x, y };
            }
            else
            {
                // Reached only when the split yields no parts.
                return new float[] { 0, 0, 0, 0 };
            }
        }
        else
        {
            // A Number is absolute, so x and y are equal and all four sides get the same value.
            float x = singleMargin(value, width);
            float y = singleMargin(value, height);
            return new float[] { x, y, x, y };
        }
    }

    public static Rect sizeAfterApplyingMargin(float marginLeft, float marginTop, float marginRight, float marginBottom, Rect size)
    {
        // Left and top are moved inward and truncated to int. Right and bottom are moved inward
        // but never placed before the new left or top, so the result has zero size rather than
        // negative size. For example, Rect(0,0,100,50) with all margins 10 gives (10,10,90,40).
        // With all margins 60, right becomes max(60, 40) = 60.
        return new Rect(
                (int) (size.left + marginLeft),
                (int) (size.top + marginTop),
                Math.round(Math.max((int) (size.left + marginLeft), size.right - marginRight)),
                Math.round(Math.max((int) (size.top + marginTop), size.bottom - marginBottom)));
    }

    public static Rect sizeAfterApplyingMargin(Object margin, Rect size)
    {
        // Percentages here are taken of the rect's own width and height.
        float[] margins = asMargins(margin, size.width(), size.height());
        return sizeAfterApplyingMargin(margins[0], margins[1], margins[2], margins[3], size);
    }

    /**
     * A part ending in % is that percentage of toRefer, and anything else is used as is. For
     * example, "25%" with toRefer 200 gives 50.
     */
    private static float singleMargin(Object value, float toRefer)
    {
        float result;
        if (value instanceof String)
        {
            String string = (String) value;
            if (string.endsWith("%"))
            {
                string = string.substring(0, string.length() - 1);
                result = Float.valueOf(string) * toRefer / 100f;
            }
            else
            {
                result = Float.valueOf(string);
            }
        }
        else
        {
            Number number = (Number) value;
            result = number.floatValue();
        }

        return result;
    }
}
