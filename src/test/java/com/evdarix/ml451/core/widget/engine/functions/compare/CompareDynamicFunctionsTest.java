/*
 * Checks the default branch, comparison and logic functions. All of them answer with
 * BigDecimal.ONE or BigDecimal.ZERO, except if, which returns the branch it chose.
 */
package com.evdarix.ml451.core.widget.engine.functions.compare;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompareDynamicFunctionsTest {

    /**
     * Expected answers, compared with equals against the returned BigDecimal.
     */
    private static final BigDecimal YES = BigDecimal.ONE;
    private static final BigDecimal NO = BigDecimal.ZERO;

    private final FunctionCalls f = new FunctionCalls();

    @Test
    public void ifPicksABranchByTruthiness() {
        assertEquals("a", f.call("if", d("1"), "a", "b"));
        // Zero counts as false even when written 0.0, while the empty string on the next line
        // counts as true.
        assertEquals("b", f.call("if", d("0.0"), "a", "b"));
        assertEquals("a", f.call("if", "", "a", "b"));
        assertEquals("b", f.call("if", null, "a", "b"));
        // A missing else branch gives null.
        assertNull(f.call("if", false, "a"));
    }

    @Test
    public void equalityComparesNumbersByValue() {
        // is compares numbers by value, so 1 equals 1.0. With more than two arguments, every one
        // must be equal.
        assertEquals(YES, f.call("is", d("1"), d("1.0")));
        assertEquals(YES, f.call("is", "a", "a", "a"));
        assertEquals(NO, f.call("is", "a", "a", "b"));
        // The number type doesn't matter: BigDecimal 1 and Integer 1 are equal, so isnt answers
        // NO.
        assertEquals(NO, f.call("isnt", d("1"), 1));
        // Text is not turned into a number for equality, so "1" differs from 1.
        assertEquals(YES, f.call("!=", "1", d("1")));
        // A single argument is compared with null.
        assertEquals(YES, f.call("is", (Object) null));
    }

    @Test
    public void orderingComparesAsNumbers() {
        // The ordering functions convert text to a number, so 2 is below "10" even though "2"
        // would sort after "10" as text.
        assertEquals(YES, f.call("lt", d("2"), "10"));
        assertEquals(NO, f.call("<", d("10"), d("2")));
        assertEquals(YES, f.call(">", d("2.5"), d("2")));
        assertEquals(NO, f.call("gt", d("2"), d("2")));
        assertEquals(YES, f.call("<=", d("2"), d("2")));
        assertEquals(NO, f.call("lte", d("3"), d("2")));
        assertEquals(YES, f.call(">=", d("-1"), d("-1")));
        assertEquals(NO, f.call("gte", d("-2"), d("-1")));
        // A missing argument gives 0.
        assertEquals(NO, f.call("lt", d("-1")));
    }

    @Test
    public void logicTakesEveryArgumentIntoAccount() {
        assertEquals(YES, f.call("not", d("0")));
        assertEquals(NO, f.call("not", "x"));
        // not with no argument sees a false value. Further down, and with no argument is true and
        // or with no argument is false.
        assertEquals(YES, f.call("not"));
        assertEquals(YES, f.call("and", d("1"), "a", true));
        // A null argument is false, so the and fails.
        assertEquals(NO, f.call("and", d("1"), "a", null));
        assertEquals(YES, f.call("and"));
        assertEquals(YES, f.call("or", d("0"), null, "x"));
        assertEquals(NO, f.call("or", d("0"), false));
        assertEquals(NO, f.call("or"));
    }
}
