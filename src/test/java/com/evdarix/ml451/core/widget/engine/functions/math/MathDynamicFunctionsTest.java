/*
 * Checks the default math functions, which take BigDecimal or text arguments and return BigDecimal
 * results. The results are compared with equals, so scale matters as well as value.
 */
package com.evdarix.ml451.core.widget.engine.functions.math;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathDynamicFunctionsTest {

    private final FunctionCalls f = new FunctionCalls();

    @Test
    public void roundingFunctionsRoundTheirWayOnBothSigns() {
        // floor goes toward negative infinity and ceil toward positive infinity, whatever the
        // sign.
        assertEquals(d("2"), f.call("floor", d("2.7")));
        assertEquals(d("-3"), f.call("floor", d("-2.2")));
        assertEquals(d("3"), f.call("ceil", d("2.2")));
        assertEquals(d("-2"), f.call("ceil", d("-2.7")));
        // Halves round upward: 2.5 gives 3, but -2.5 gives -2.
        assertEquals(d("3"), f.call("round", d("2.5")));
        assertEquals(d("-2"), f.call("round", d("-2.5")));
        assertEquals(d("3.5"), f.call("float", "3.5"));
        // Text that does not parse as a number becomes 0.
        assertEquals(d("0"), f.call("float", "abc"));

        // A missing argument gives null.
        assertNull(f.call("floor"));
        assertNull(f.call("round", (Object) null));
    }

    @Test
    public void arithmeticFoldsEveryArgumentIntoADecimal() {
        assertEquals(d("6"), f.call("add", d("1"), d("2"), d("3")));
        // Decimal arithmetic keeps 0.1 + 0.2 at exactly 0.3, with no binary rounding error.
        assertEquals(d("0.3"), f.call("add", d("0.1"), d("0.2")));
        // Arguments fold from the left: 10 - 3 - 2 = 5. "substract" gives the same result.
        assertEquals(d("5"), f.call("subtract", d("10"), d("3"), d("2")));
        assertEquals(d("5"), f.call("substract", d("10"), d("3"), d("2")));
        assertEquals(d("24"), f.call("multiply", d("2"), "3", d("4")));
        // 12 / 2 / 3 = 2, and 1 / 4 gives the exact 0.25.
        assertEquals(d("2"), f.call("divide", d("12"), d("2"), d("3")));
        assertEquals(d("0.25"), f.call("divide", d("1"), d("4")));
        assertEquals(d("1"), f.call("modulo", d("7"), d("3")));
        // The remainder takes the sign of the dividend: -7.5 = -3 × 2 - 1.5.
        assertEquals(d("-1.5"), f.call("modulo", d("-7.5"), d("2")));
        assertEquals(d("9"), f.call("max", d("3"), d("9"), d("4")));
        assertEquals(d("-9"), f.call("min", d("3"), d("-9"), d("4")));

        // Text that is no number counts as 0.
        assertEquals(d("5"), f.call("add", d("5"), "abc"));
        assertEquals(d("0"), f.call("multiply", d("5"), "abc"));

        // A zero divisor and a call without arguments give null.
        assertNull(f.call("divide", d("1"), d("0")));
        // The divisor "0", given as text, is also a zero divisor.
        assertNull(f.call("modulo", d("5"), "0"));
        assertNull(f.call("add"));
    }

    @Test
    public void randomStaysInItsRange() {
        for (int i = 0; i < 50; i++) {
            // Without a bound, random gives a fraction from 0 up to but not including 1.
            float unit = ((BigDecimal) f.call("random")).floatValue();
            assertTrue(unit >= 0 && unit < 1);

            // With a bound of 6, it gives a whole number (scale 0 or less) from 0 to 5.
            BigDecimal die = (BigDecimal) f.call("random", d("6"));
            assertTrue(die.signum() >= 0 && die.intValue() < 6 && die.scale() <= 0);
        }
        // A zero bound gives exactly 0.
        assertEquals(BigDecimal.ZERO, f.call("random", d("0")));
    }
}
