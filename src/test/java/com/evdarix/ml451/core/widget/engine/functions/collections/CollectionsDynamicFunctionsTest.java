/*
 * Checks the default collection functions through FunctionCalls, one call per assertion, with
 * arguments already built as lists, maps, text and BigDecimal numbers. Results are compared with
 * equals, so a BigDecimal result must match in scale as well as value, and list and map results
 * must match element by element and in order.
 */
package com.evdarix.ml451.core.widget.engine.functions.collections;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.list;
import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionsDynamicFunctionsTest {

    private final FunctionCalls f = new FunctionCalls();

    @Test
    public void mergeAndArrayBuildNewCollections() {
        // Maps merge key by key and recursively. The later "a" replaces 1 with 2, while the two
        // "b" maps combine into {x: 1, y: 2}.
        assertEquals(map("a", d("2"), "b", map("x", d("1"), "y", d("2"))),
                f.call("merge", map("a", d("1"), "b", map("x", d("1"))), map("a", d("2"), "b", map("y", d("2")))));
        // When the first argument is a list, null arguments and the trailing map are skipped, and
        // the list items are joined in argument order.
        assertEquals(list(d("1"), d("2"), d("3")), f.call("merge", list(d("1")), null, list(d("2"), d("3")), map("a", d("1"))));
        assertNull(f.call("merge"));
        assertEquals(list(d("1"), "a", null), f.call("array", d("1"), "a", null));
    }

    @Test
    public void rangeCountsFromStartToEndExcluded() {
        // With one argument the range starts at 0 and steps by 1, so 3 gives 0, 1 and 2.
        assertEquals(list(d("0"), d("1"), d("2")), f.call("range", d("3")));
        // Start 2, end 8 and step 3 give 2 and 5. The next value, 8, equals the end and is left
        // out.
        assertEquals(list(d("2"), d("5")), f.call("range", d("2"), d("8"), d("3")));
        assertEquals(list(d("3"), d("2"), d("1")), f.call("range", d("3"), d("0"), d("-1")));
        // A zero step gives an empty list, as does a call with no arguments.
        assertEquals(list(), f.call("range", d("1"), d("5"), d("0")));
        assertEquals(list(), f.call("range"));
    }

    @Test
    public void lengthHasAndLastInspectListsMapsAndText() {
        assertEquals(d("2"), f.call("length", list("a", "b")));
        assertEquals(d("1"), f.call("length", map("a", null)));
        assertEquals(d("3"), f.call("length", "abc"));
        // A number has no length, so it counts as 0.
        assertEquals(d("0"), f.call("length", d("12")));
        // List membership compares numbers by value, so the Double 2.0 matches d("2").
        assertEquals(BigDecimal.ONE, f.call("has", list(d("1"), d("2")), 2.0));
        // On a map, has looks at the keys, and the number 3 matches the text key "3". The next
        // line shows that values are not searched.
        assertEquals(BigDecimal.ONE, f.call("has", map("3", "x"), d("3")));
        assertEquals(BigDecimal.ZERO, f.call("has", map("a", "x"), "x"));
        // On text, has tests for a substring.
        assertEquals(BigDecimal.ONE, f.call("has", "magazine", "gaz"));
        assertEquals(BigDecimal.ZERO, f.call("has", list("a")));
        assertEquals("c", f.call("last", list("a", "b", "c")));
        assertNull(f.call("last", list()));
    }

    @Test
    public void splitAndSubarrayCutInPieces() {
        // Empty pieces between doubled separators are dropped. Without a separator, a space is
        // used.
        assertEquals(list("a", "b", "c"), f.call("split", "a,b,,c", ","));
        assertEquals(list("a", "b"), f.call("split", "a b"));
        assertNull(f.call("split", (Object) null));
        // The arguments are a start index and a count: two items from index 1.
        assertEquals(list("b", "c"), f.call("subarray", list("a", "b", "c", "d"), d("1"), d("2")));
        assertEquals(list("c", "d"), f.call("subarray", list("a", "b", "c", "d"), d("2")));
        // A start past the end gives an empty list, while a non-list first argument gives null.
        assertEquals(list(), f.call("subarray", list("a", "b"), d("5")));
        assertNull(f.call("subarray", "ab"));
    }

    @Test
    public void shuffleAndSortLeaveTheirArgumentAsItIs() {
        List<Object> numbers = list(d("3"), 1.5, d("2"), d("10"));
        // The result is copied so that sorting it below leaves the function's own result
        // untouched.
        List<Object> shuffled = new ArrayList<>((List<Object>) f.call("shuffle", numbers));
        List<Object> sorted = (List<Object>) f.call("sort", numbers);

        // Numbers are ordered by value across Double and BigDecimal, so 10 comes after 3.
        assertEquals(list(1.5, d("2"), d("3"), d("10")), sorted);
        assertEquals(list(d("3"), 1.5, d("2"), d("10")), numbers);
        // Sorting the shuffled copy by value must give back the sorted list, which shows that
        // shuffle keeps every element.
        Collections.sort(shuffled, (a, b) -> Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()));
        assertEquals(sorted, shuffled);

        // A second argument names the key whose values order a list of maps.
        assertEquals(list(map("n", "a"), map("n", "b"), map("n", "c")),
                f.call("sort", list(map("n", "c"), map("n", "a"), map("n", "b")), "n"));
        assertNull(f.call("sort", "cab"));
    }

    @Test
    public void insertFilterJoinAndReverseSortKeepTheirRules() {
        // Positions refer to the original list. "x" goes before index 0, and "y" goes before
        // original index 2, which holds "c".
        assertEquals(list("x", "a", "b", "y", "c"), f.call("insert", list("a", "b", "c"), list("x", "y"), list(d("0"), d("2"))));
        // With a single item and a number, the item is inserted after every 2 elements, but not
        // after the last one.
        assertEquals(list("a", "b", "-", "c", "d", "-", "e"), f.call("insert", list("a", "b", "c", "d", "e"), "-", d("2")));
        assertEquals(list("a", "z"), f.call("insert", list("a"), "z"));
        // filter removes every element equal by value to its second argument, including the Double
        // 1.0.
        assertEquals(list(d("2"), d("3")), f.call("filter", list(d("1"), d("2"), 1.0, d("3")), d("1")));
        assertEquals("a/b/null", f.call("join", list("a", "b", null), "/"));
        // Joining something other than a list gives empty text.
        assertEquals("", f.call("join", "ab", "/"));
        assertEquals(list(d("3"), d("2"), d("1")), f.call("rsort", new ArrayList<Object>(list(d("1"), d("3"), d("2")))));
        assertNull(f.call("insert", list("a")));
    }
}
