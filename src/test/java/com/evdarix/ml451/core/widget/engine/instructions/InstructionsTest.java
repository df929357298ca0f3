/*
 * Checks the values that parsed layout instructions compute: session keys and variables, case
 * lists, each, scoped maps and functions, and with. compute turns single quotes into double
 * quotes, decodes the text with JSONIC, and builds a runnable instruction through
 * InstructionParser. It then evaluates that instruction in a fresh environment that has the
 * default functions and the session found by the fixed name "instructions-test". Variables reach
 * evaluation as a map built by vars.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values of the layout language computed by the instruction family.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {

    private final Session session = Session.byName("instructions-test");

    private Object compute(String json, Map<String, Object> variables) {
        InstructionsEngineEnvironment env = new InstructionsEngineEnvironment();
        env.functions = DynamicFunctionsManager.withDefaultFunctions();
        env.context = session;
        // Every apostrophe becomes a double quote, so the test layouts can't contain a literal
        // apostrophe.
        Object value = JSON.decode(json.replace('\'', '"'));
        return new InstructionParser().getRunnableInstruction(value).getComputedObject(env, variables);
    }

    private static Map<String, Object> vars(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read in key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void readsSessionKeysAndVariablesWithDynamicNames() {
        session.put("issues.m1.title", "First");
        session.put("selected", "m1");
        // The inner <selected> resolves first, to "m1", so the outer key read is issues.m1.title.
        assertEquals("First", compute("'<issues.<selected>.title>'", vars()));
        assertEquals("Title: First!", compute("'Title: <issues.<@mid>.title>!'", vars("mid", "m1")));
        // A dotted variable path walks nested maps: item, then info, then name.
        assertEquals("deep", compute("'<@item.info.name>'", vars("item", vars("info", vars("name", "deep")))));
        // A missing key gives null inside the list instead of dropping the element.
        assertEquals(Arrays.asList("First", null), compute("['<issues.m1.title>', '<issues.m9.title>']", vars()));
        assertNull(compute("'<@missing>'", vars()));
    }

    @Test
    public void caseListTakesTheFirstTrueCaseElseTheDefault() {
        // Cases are tried in order; the entry without 'case' is the default, so n=3 fails both
        // tests (3 is not 1 and not above 5) and gives "some".
        String cases = "[{'case': ['_is', '<@n>', 1], 'do': 'one'}, {'case': ['_gt', '<@n>', 5], 'do': 'many'}, {'do': 'some'}]";
        assertEquals("one", compute(cases, vars("n", 1)));
        assertEquals("many", compute(cases, vars("n", 9)));
        assertEquals("some", compute(cases, vars("n", 3)));
        // With no case true and no default entry, the list computes to null.
        assertNull(compute("[{'case': ['_is', 1, 2], 'do': 'never'}]", vars()));
    }

    @Test
    public void eachMapsListsAndMaps() {
        // each takes [value name, key name, source]; for a list the key is the 0-based index, so
        // "a" and "b" give "0:a" and "1:b".
        assertEquals(Arrays.asList("0:a", "1:b"), compute("{'each': ['v', 'k', ['a', 'b']], 'do': '<@k>:<@v>'}", vars()));
        // For a map source the key is the map key, giving "x=1".
        List<?> fromMap = (List<?>) compute("{'each': ['v', 'k', {'x': 1}], 'do': '<@k>=<@v>'}", vars());
        assertEquals(Arrays.asList("x=1"), fromMap);
        assertEquals(Arrays.asList("a!", "b!"), compute("{'each': ['v', '<@list>'], 'do': '<@v>!'}", vars("list", Arrays.asList("a", "b"))));
        // The key name is optional, and a missing source gives an empty list rather than null.
        assertEquals(Arrays.asList(), compute("{'each': ['v', '<@none>'], 'do': '<@v>'}", vars()));
    }

    @Test
    public void mapVariablesAndFunctionsScopeTheirValues() {
        // 'var' defines who for its sibling values, and a placeholder used as a key is resolved
        // too, so '<@key>' becomes "dyn".
        Map<?, ?> map = (Map<?, ?>) compute("{'var': {'who': 'Ada'}, 'greeting': 'Hi <@who>', '<@key>': 2}", vars("key", "dyn"));
        assertEquals("Hi Ada", map.get("greeting"));
        assertEquals(2, ((Number) map.get("dyn")).intValue());

        Object function = compute("{'_(a,b)': ['_add', '<@a>', '<@b>', '<@c>']}", vars());
        // applyCallback binds a=1 and b=2 from the arguments, while c=3 comes from the variables
        // passed in, so the sum is 1+2+3 = 6.
        Object sum = DynamicFunctionsManager.applyCallback(function, Arrays.<Object>asList(1, 2), vars("c", 3),
                new InstructionsEngineEnvironment() {{ functions = DynamicFunctionsManager.withDefaultFunctions(); context = session; }});
        assertEquals(6, ((Number) sum).intValue());
        // Values under a '_' key are kept literally, so the placeholder text is not resolved.
        assertEquals("<not.read>", ((Map<?, ?>) compute("{'_': {'static': '<not.read>'}}", vars())).get("static"));
    }

    @Test
    public void withBindsItsVariablesAndComparesByThem() {
        // 'with' computes to an instruction object rather than a plain value, with its bound
        // variables already evaluated.
        WithRunnableInstruction first = (WithRunnableInstruction) compute("{'with': {'id': '<@id>'}, 'do': ':tile'}", vars("id", 1));
        WithRunnableInstruction same = (WithRunnableInstruction) compute("{'with': {'id': '<@id>'}, 'do': ':tile'}", vars("id", 1));
        WithRunnableInstruction other = (WithRunnableInstruction) compute("{'with': {'id': '<@id>'}, 'do': ':tile'}", vars("id", 2));
        // Equality follows the bound values: two separate computations with id 1 are equal, and id
        // 2 differs.
        assertEquals(first, same);
        assertNotEquals(first, other);
        assertTrue(compute("':tile'", vars()) instanceof IncludeWidgetRunnableInstruction);
    }
}
