/*
 * Checks the colour and number readers against the forms layouts write. The colour forms are hex
 * in three, six and eight digits, the rgb and rgba functions, colour names and plain ints. The
 * number forms are percentages, which become fractions, and plain integers.
 */
package com.evdarix.ml451.core.additions;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/**
 * Colours and numbers as layouts write them.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorsTest {

    @Test
    public void readsTheColourForms() {
        assertEquals(0xffff0000, Colors.asColor("#ff0000"));
        // Each digit of the three-digit form is doubled, so #123 reads as 0xff112233 with full
        // alpha.
        assertEquals(0xff112233, Colors.asColor("#123"));
        assertEquals(0x80102030, Colors.asColor("#80102030"));
        // The alpha fraction of rgba is scaled to 0–255, so 0.4 × 255 gives 102.
        assertEquals(Color.argb(102, 0, 0, 0), Colors.asColor("rgba(0,0,0,0.4)"));
        assertEquals(Color.rgb(10, 20, 30), Colors.asColor("rgb(10, 20, 30)"));
        assertEquals(Color.BLUE, Colors.asColor("blue"));
        assertEquals(0xff00ff00, Colors.asColor(new BigDecimal(0xff00ff00L).intValue()));
        assertEquals(Color.TRANSPARENT, Colors.asColor("transparent"));
        // Text that is no colour at all reads as transparent.
        assertEquals(Color.TRANSPARENT, Colors.asColor("not a colour"));
        // Only the top byte is checked: "random" must give a fully opaque colour, whatever its
        // channels are.
        assertEquals(0xff, Colors.asColor("random") >>> 24);
    }

    @Test
    public void readsPercentagesAsFractions() {
        assertEquals(0.5f, Numbers.asFloat("50%"), 0);
        // Spaces around the number and the sign are ignored, so " 12.5 % " gives 12.5 / 100 =
        // 0.125.
        assertEquals(0.125f, Numbers.asFloat(" 12.5 % "), 0);
        // A bare percent sign with no digits reads as 0.
        assertEquals(0f, Numbers.asFloat("%"), 0);
        assertEquals(3, Numbers.asInt("3"));
    }
}
