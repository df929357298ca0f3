/*
 * Converts a tree of plain data (strings, lists and maps) into a tree of RunnableInstruction
 * objects. getRunnableInstruction tests a value against a fixed sequence of is...Instruction
 * predicates, and the first match picks the matching get...RunnableInstruction builder. Each
 * builder calls getRunnableInstruction again on the nested parts, so a whole tree is converted in
 * one call. isDynamicValue uses the same predicates to decide whether a list or map holds anything
 * that needs evaluating; values with nothing dynamic become static objects. Text inside <...> in
 * strings becomes a variable read (prefix @) or a context read.
 */
package com.evdarix.ml451.core.widget.engine.parser;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.functions.custom.CustomDynamicFunction;
import com.evdarix.ml451.core.widget.engine.instructions.AllVariablesRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.CallRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.CaseItem;
import com.evdarix.ml451.core.widget.engine.instructions.CaseListRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.DynamicArrayRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.DynamicDictionaryRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.DynamicStringRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.EachRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.IncludeWidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.ReadContextRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.ReadVariableRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.StaticObjectRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WithRunnableInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, so one instance can parse any number of values; each call builds fresh
 * instruction objects.
 */
public class InstructionParser extends ExtendedObject {

    /**
     * A string such as ":header" names another widget to include; this test runs before the
     * dynamic-string test, so ":a<b>" is treated as an include.
     */
    private boolean isIncludeWidgetInstruction(Object value){
        return value instanceof String && ((String) value).startsWith(":");
    }

    /**
     * Only the presence of the "__is_widget" key matters; its value is never read.
     */
    private boolean isWidgetInstruction(Object value){
        return value instanceof Map && ((Map<?,?>)value).containsKey("__is_widget");
    }

    /**
     * True for a map whose only key is "_", or for any map whose "static" entry is Boolean true;
     * either way, the map is taken literally rather than evaluated.
     */
    private boolean isEscapedInstruction(Object value){
        boolean result = true;
        if(value instanceof Map){
            // A map with "_" plus other keys falls through to the "static" check.
            if (((Map<?,?>) value).size()!=1 || !((Map<?, ?>) value).containsKey("_")) {
                result =  ((Map<?, ?>) value).containsKey("static") && (Boolean) ((Map<?, ?>) value).get("static");
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Needs both "with" and a "do" string starting with ":", e.g. {"with": ..., "do": ":row"}; a
     * "do" without the colon does not match.
     */
    private boolean isWithInstruction(Object value){
        return value instanceof Map
                && ((Map<?,?>)value).containsKey("with")
                && ((Map<?, ?>) value).containsKey("do")
                && ((Map<?, ?>) value).get("do") instanceof String
                && ((String) ((Map<?, ?>) value).get("do")).startsWith(":");
    }

    /**
     * A non-empty list where every element is a map of case branches; one non-map element rejects
     * the whole list.
     */
    private boolean isCaseListInstruction(Object value){
        if(value instanceof List && ((List)value).size()!=0){
            boolean isCaseList = true;
            for(Object val : (List<?>)value){
                if(!(val instanceof Map)) {
                    isCaseList = false;
                    break;
                }

                Map<String, Object> dict = (Map<String, Object>) val;

                // The && binds tighter than ||, so an element is rejected if it has neither "case"
                // nor "do", or if it has any of "with", "from", "each" or "var" (keys used by
                // other instruction forms).
                if(!dict.containsKey("case") && !dict.containsKey("do")
                        || dict.containsKey("with")
                        || dict.containsKey("from")
                        || dict.containsKey("each")
                        || dict.containsKey("var")){
                    isCaseList = false;
                    break;
                }
            }

            if(isCaseList){
                return true;
            }
        }

        return false;
    }

    /**
     * A map with "do" and an "each" list of one to three items; any other length, or a non-list
     * "each", fails.
     */
    private boolean isEachInstruction(Object value){
        boolean result;
        if(!(value instanceof Map)){
            result = false;
        }
        else if(!((Map<?,?>)value).containsKey("do")){
            result = false;
        } else {
            Object each = ((Map<?,?>)value).get("each");
            if(!(each instanceof List)){
                result = false;
            } else {
                int len = ((List<?>)each).size();
                // Lengths 1 to 3 match the forms [subject], [valueName, subject] and [valueName,
                // keyName, subject] that getEachRunnableInstruction reads.
                result = len >= 1 && len <= 3;
            }
        }

        return result;
    }

    /**
     * A non-empty list whose first element is a string starting with "_", e.g. ["_sum", 1, 2].
     */
    private boolean isCallInstruction(Object value){
        boolean result;
        if(value instanceof List){
            if(((List)value).size()==0){
                result = false;
            } else {
                Object first = ((List)value).get(0);
                result = !(first instanceof String) ? false : ((String)first).startsWith("_");
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Only checks that both brackets appear somewhere, in any order; the parser below deals with
     * unmatched ones.
     */
    private boolean isDynamicStringInstruction(Object value){
        return value instanceof String && ((String) value).indexOf('<') != -1 && ((String) value).indexOf('>') != -1;
    }

    /**
     * A list counts as dynamic if any single element is dynamic, checked recursively through
     * isDynamicValue.
     */
    private boolean isDynamicArrayInstruction(Object value){
        boolean result = false;
        if(value instanceof List){
            for(Object val : (List<?>)value){
                if(isDynamicValue(val)){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Keys are checked as well as values, so a key like "<name>" or ":w" makes the whole map
     * dynamic.
     */
    private boolean isDynamicDictionaryInstruction(Object value){
        if(value instanceof Map){
            for(String key : ((Map<String, ?>) value).keySet()){
                Object val = ((Map<String, ?>) value).get(key);
                if(isDynamicValue(val) || isDynamicValue(key)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A single-entry map whose key looks like a signature, e.g. {"_(a,b)": body}.
     */
    private boolean isFunctionInstruction(Object value){
        if(value instanceof Map && ((Map<?,?>)value).size()==1){
            String key = null;
            // With exactly one entry, this loop leaves key set to that entry's key.
            for(String _key : ((Map<String, Object>) value).keySet()){
                key = _key;
            }

            return key instanceof String &&
                    key.startsWith("_") &&
                    key.endsWith(")") &&
                    key.indexOf('(') != -1;
        }

        return false;
    }

    /**
     * Same predicates, in the same order, as the dispatch in getRunnableInstruction; the array and
     * dictionary tests call back here, so the check recurses through nested data.
     */
    private boolean isDynamicValue(Object value){
        return isIncludeWidgetInstruction(value) ||
                isWidgetInstruction(value) ||
                isEscapedInstruction(value) ||
                isFunctionInstruction(value) ||
                isWithInstruction(value) ||
                isCaseListInstruction(value) ||
                isEachInstruction(value) ||
                isCallInstruction(value) ||
                isDynamicStringInstruction(value) ||
                isDynamicArrayInstruction(value) ||
                isDynamicDictionaryInstruction(value);
    }

    /**
     * Order of the checks decides overlaps: a map with "__is_widget" is a widget even if it is
     * also escaped, and ":x" is an include before it can be a dynamic string. Anything that
     * matches nothing, including null, becomes a static object holding the value.
     */
    public RunnableInstruction getRunnableInstruction(Object value){
        RunnableInstruction instruction;

        if(isIncludeWidgetInstruction(value)){
            instruction = getIncludeWidgetRunnableInstruction(value);
        }
        else if(isWidgetInstruction(value)){
            instruction = getWidgetRunnableInstruction(value);
        }
        else if(isEscapedInstruction(value)){
            instruction = getStaticObjectRunnableInstruction(value);
        }
        else if(isFunctionInstruction(value)){
            instruction = getFunctionRunnableInstruction(value);
        }
        else if(isWithInstruction(value)){
            instruction = getWithRunnableInstruction(value);
        }
        else if(isCaseListInstruction(value)){
            instruction = getCaseListRunnableInstruction(value);
        }
        else if(isEachInstruction(value)){
            instruction = getEachRunnableInstruction(value);
        }
        else if(isCallInstruction(value)){
            instruction = getCallRunnableInstruction(value);
        }
        else if(isDynamicStringInstruction(value)){
            instruction = getDynamicStringRunnableInstructionOrRunnableInstruction(value);
        }
        else if(isDynamicArrayInstruction(value)){
            instruction = getDynamicArrayRunnableInstruction(value);
        }
        else if(isDynamicDictionaryInstruction(value)){
            instruction = getDynamicDictionaryRunnableInstruction(value);
        }
        else {
            // Plain literals and lists or maps with no dynamic parts end up here unchanged.
            instruction = getStaticObjectRunnableInstruction(value);
        }

        return instruction;
    }

    /**
     * Public entry that wraps an already built widget value as a widget, with one params entry and
     * the same value as static content, without parsing it.
     */
    public RunnableInstruction getEmbeddedWidgetRunnableInstruction(Object value){
        WidgetRunnableInstruction instruction = new WidgetRunnableInstruction();
        instruction.setParamsList(Lists.asList(value));
        StaticObjectRunnableInstruction content = new StaticObjectRunnableInstruction();
        content.setObject(value);
        instruction.setContent(content);
        return instruction;
    }

    /**
     * Builds one params map per type name, parses the rest of the map as content, and parses "var"
     * into a separate variables instruction.
     */
    private RunnableInstruction getWidgetRunnableInstruction(Object value){
        WidgetRunnableInstruction instruction = new WidgetRunnableInstruction();
        RunnableInstruction result = instruction;

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // A "type" such as "card wide" yields one params map with type "card" and another with
        // type "wide", each otherwise a copy of the full map.
        String[] types = Strings.split(((Map<String, String>)value).get("type"), " ");
        for(String type : types){
            Map<String, Object> tempParams = new HashMap<String, Object>((Map<String, Object>)value);
            tempParams.put("type", type);
            // The params copies still contain "__name" and "__is_widget"; only "var" is dropped,
            // since it becomes the variables instruction below.
            tempParams.remove("var");
            list.add(tempParams);
        }
        instruction.setParamsList(list);

        // Works on a copy so that removing keys does not change the caller's map.
        Map<String, Object> subValue = new HashMap<String, Object>((Map<String, Object>)value);
        boolean encapsulate = true;

        // A "__name" key turns off the With wrapper added at the end.
        if(subValue.containsKey("__name")){
            subValue.remove("__name");
            encapsulate = false;
        }

        // Removing the marker is what lets the recursive call below treat the content as an
        // ordinary map instead of coming straight back here.
        subValue.remove("__is_widget");

        RunnableInstruction variablesInstruction = null;
        if(subValue.containsKey("var")){
            variablesInstruction = getRunnableInstruction(subValue.get("var"));
            subValue.remove("var");
        }

        // The stripped map goes through the normal dispatch, so it becomes a dynamic dictionary or
        // a static object depending on its contents.
        instruction.setContent(getRunnableInstruction(subValue));
        instruction.setVariablesInstruction(variablesInstruction);

        // Unnamed widgets are wrapped in a With whose with-part is
        // AllVariablesRunnableInstruction, paired with this widget.
        if(encapsulate){
            WithRunnableInstruction withInstruction = new WithRunnableInstruction();
            withInstruction.setWithPart(new AllVariablesRunnableInstruction());
            withInstruction.setWidget(instruction);
            result = withInstruction;
        }

        return result;
    }

    /**
     * ":header" gives an include instruction named "header", which is stored as a static value
     * instead of being returned directly.
     */
    private StaticObjectRunnableInstruction getIncludeWidgetRunnableInstruction(Object value){
        IncludeWidgetRunnableInstruction instruction = new IncludeWidgetRunnableInstruction();
        instruction.setName(((String) value).substring(1));

        StaticObjectRunnableInstruction staticInstruction = new StaticObjectRunnableInstruction();
        staticInstruction.setObject(instruction);

        return staticInstruction;
    }

    /**
     * {"_": x} unwraps to x; every other value, including a map flagged "static", is kept whole
     * with its keys intact.
     */
    private StaticObjectRunnableInstruction getStaticObjectRunnableInstruction(Object value){
        StaticObjectRunnableInstruction instruction = new StaticObjectRunnableInstruction();

        if(value instanceof Map && ((Map<?,?>)value).size()==1 && ((Map<?, ?>) value).containsKey("_")){
            instruction.setObject(((Map<?, ?>) value).get("_"));
        }
        else{
            instruction.setObject(value);
        }

        return instruction;
    }

    /**
     * Builds a CustomDynamicFunction from the signature key and parses the entry's value as its
     * body; the function is returned as a static value.
     */
    private StaticObjectRunnableInstruction getFunctionRunnableInstruction(Object value){
        CustomDynamicFunction function = new CustomDynamicFunction();
        String signature = null;
        for(String s : ((Map<String, Object>)value).keySet()) {
            signature = s;
        }
        // For "_(a,b)", substring(2, length-1) gives "a,b", which is split on commas into the
        // argument names "a" and "b".
        function.setArgumentNames(Lists.asList((Object[]) Strings.split(signature.substring(2, signature.length() - 1), ",")));
        function.setInstruction(getRunnableInstruction(((Map<String, Object>) value).get(signature)));
        StaticObjectRunnableInstruction instruction = new StaticObjectRunnableInstruction();
        instruction.setObject(function);
        return instruction;
    }

    /**
     * The "with" value is parsed recursively, and the target name is the "do" string without its
     * leading colon.
     */
    private WithRunnableInstruction getWithRunnableInstruction(Object value){
        WithRunnableInstruction instruction = new WithRunnableInstruction();
        instruction.setWithPart(getRunnableInstruction(((Map<?, ?>) value).get("with")));
        instruction.setName(((String)((Map<?,?>)value).get("do")).substring(1));
        return instruction;
    }

    /**
     * Keeps the branches in list order; an element without "case" gets a null predicate.
     */
    private CaseListRunnableInstruction getCaseListRunnableInstruction(Object value){
        CaseListRunnableInstruction instruction = new CaseListRunnableInstruction();
        List<CaseItem> cases = new ArrayList<CaseItem>(((List<Map<String, Object>>)value).size());
        for(Map<String, Object> el : (List<Map<String, Object>>)value){
            CaseItem caseItem = new CaseItem();
            if(el.containsKey("case")){
                caseItem.setPredicate(getRunnableInstruction(el.get("case")));
                caseItem.setAction(getRunnableInstruction(el.get("do")));
            }
            else {
                // If an element has "case" but no "do", its action is
                // getRunnableInstruction(null), which is a static null.
                caseItem.setPredicate(null);
                caseItem.setAction(getRunnableInstruction(el.get("do")));
            }

            cases.add(caseItem);
        }

        instruction.setCases(cases);
        return instruction;
    }

    /**
     * The subject is always the last item of "each"; names come from the items before it.
     */
    private EachRunnableInstruction getEachRunnableInstruction(Object value){
        EachRunnableInstruction instruction = new EachRunnableInstruction();

        List<Object> each = (List<Object>)((Map<String, Object>)value).get("each");

        int eachLen = each.size();

        // ["v", "k", "<items>"] gives subject "<items>", value name "v" and key name "k"; with
        // ["<items>"] alone, neither name is set.
        instruction.setSubject(getRunnableInstruction(each.get(eachLen-1)));

        if(eachLen>1){
            instruction.setValName((String)each.get(0));
        }

        if(eachLen>2){
            instruction.setKeyName((String)each.get(1));
        }

        instruction.setDoPart(getRunnableInstruction(((Map<String, Object>)value).get("do")));

        return instruction;
    }

    /**
     * ["_sum", 1, "<x>"] gives name "sum" with arguments static 1 and a context read of "x".
     */
    private CallRunnableInstruction getCallRunnableInstruction(Object value){
        CallRunnableInstruction instruction = new CallRunnableInstruction();
        instruction.setName(((String)((List)value).get(0)).substring(1));

        List<Object> rawArguments = ((List<Object>)value).subList(1, ((List<?>)value).size());
        int len = rawArguments.size();

        // With no arguments, setArguments is never called, so the instruction keeps whatever
        // default it has.
        if(len!=0){
            List<RunnableInstruction> arguments = new ArrayList<RunnableInstruction>(len);
            for(int i=0 ; i<len ; i++){
                arguments.add(getRunnableInstruction(rawArguments.get(i)));
            }

            instruction.setArguments(arguments);
        }

        return instruction;
    }

    private RunnableInstruction getDynamicStringRunnableInstructionOrRunnableInstruction(Object value){
        List<Object> components = new ArrayList<Object>();
        String string = (String)value;
        int len = string.length();
        int i = 0;
        int numCharsBefore = 0;
        char c;
        RunnableInstruction result;
        while (i < len) {
            c = string.charAt(i);
            // A run of literal characters is flushed as one substring just before each '<'.
            if (c == '<') {
                if (numCharsBefore != 0) {
                    components.add(string.substring(i -numCharsBefore, i));
                    numCharsBefore = 0;
                }
                int start = ++i;
                int length = 0;
                // numlt counts unclosed '<', so nested brackets such as "<@a<i>>" are taken as one
                // reference with inner text "@a<i>".
                int numlt = 1;
                while (numlt > 0 && i < len) {
                    c = string.charAt(i);
                    if (c == '>') {
                        numlt--;
                    } else if (c == '<') {
                        numlt++;
                    }
                    i++;
                    length++;
                }
                // Unbalanced: for "a<b", the text from '<' to the end, here "<b", is added as
                // literal text.
                if (numlt != 0) {
                    components.add(string.substring(start -1, start + length));
                } else {
                    // start == 1 and length == len-1 means the closing '>' is the last character
                    // of a string that began with '<', e.g. "<x>": start 1, length 2, len 3.
                    if (start == 1 && length == len -1) {
                        result = getRunnableInstructionWithReference(string.substring(start, start + length - 1));
                        return result;
                    } else {
                        // length includes the closing '>', hence the - 1 when cutting out the
                        // inner text.
                        components.add(getRunnableInstructionWithReference(string.substring(start, start + length - 1)));
                    }
                }
            } else {
                numCharsBefore++;
                i++;
            }
        }

        // Adds any literal text after the last reference.
        if (numCharsBefore != 0) {
            components.add(string.substring(i -numCharsBefore, i));
        }

        DynamicStringRunnableInstruction instruction = new DynamicStringRunnableInstruction();
        result = instruction;
        instruction.setComponents(components);
        return result;
    }

    private RunnableInstruction getRunnableInstructionWithReference(String string){
        RunnableInstruction instruction;

        if (string.startsWith("@")) {
            ReadVariableRunnableInstruction variable = new ReadVariableRunnableInstruction();
            instruction = variable;
            // "@item_<i>" gets a dynamic name parsed from "item_<i>", which gives components
            // ["item_", context read "i"].
            if (string.indexOf('<') != -1 && string.indexOf('>') != -1) {
                variable.setDynamicName(getDynamicStringRunnableInstructionOrRunnableInstruction(string.substring(1)));
            } else {
                variable.setName(string.substring(1));
            }
        } else {
            ReadContextRunnableInstruction context = new ReadContextRunnableInstruction();
            instruction = context;

            if (string.indexOf('<') != -1 && string.indexOf('>') != -1) {
                context.setDynamicName(getDynamicStringRunnableInstructionOrRunnableInstruction(string));
            } else {
                context.setName(string);
            }
        }

        return instruction;
    }

    /**
     * Every element is parsed, so static elements become static instructions alongside the dynamic
     * ones.
     */
    private DynamicArrayRunnableInstruction getDynamicArrayRunnableInstruction(Object value){
        DynamicArrayRunnableInstruction instruction = new DynamicArrayRunnableInstruction();
        List<Object> list = (List<Object>)value;
        int len = ((List<?>)value).size();
        List<RunnableInstruction> components = new ArrayList<RunnableInstruction>(len);
        for(Object el : list){
            components.add(getRunnableInstruction(el));
        }

        instruction.setComponents(components);
        return instruction;
    }

    /**
     * Each entry's value is parsed into the mapping; "var" and "on" are handled specially, and
     * keys are parsed too once any key is dynamic.
     */
    private DynamicDictionaryRunnableInstruction getDynamicDictionaryRunnableInstruction(Object value){
        DynamicDictionaryRunnableInstruction instruction = new DynamicDictionaryRunnableInstruction();
        Map<String, Object> dict = (Map<String, Object>)value;
        int len = dict.size();
        Map<String, RunnableInstruction> mapping = new HashMap<String, RunnableInstruction>(len);
        boolean hasDynamicKeys = false;

        for(String key : dict.keySet()){
            // "var" never enters the mapping; it becomes the variables instruction.
            if("var".equals(key)){
                instruction.setVariablesInstruction(getRunnableInstruction(dict.get("var")));
            }
            else if("on".equals(key) && dict.containsKey("type") && dict.get("on") instanceof Map){
                Map<String, RunnableInstruction> on = new HashMap<String, RunnableInstruction>(((Map<String, Object>)dict.get("on")).size());
                for(String k : ((Map<String, Object>)dict.get("on")).keySet()){
                    on.put(k, getRunnableInstruction(((Map<String, Object>)dict.get("on")).get(k)));
                }

                StaticObjectRunnableInstruction staticInstruction = new StaticObjectRunnableInstruction();
                staticInstruction.setObject(on);
                mapping.put(key, (RunnableInstruction) staticInstruction);
            }
            else {
                // Only ordinary keys are tested; once one is dynamic, the flag stays true.
                if(!hasDynamicKeys){
                    hasDynamicKeys = isDynamicValue(key);
                }

                mapping.put(key, getRunnableInstruction(dict.get(key)));
            }
        }

        // If any key is dynamic, every key in the mapping, "on" included, gets a parsed
        // instruction in dynamicKeys.
        if(hasDynamicKeys){
            Map<String, RunnableInstruction> dynamicKeys = new HashMap<String, RunnableInstruction>(len);
            for(String key : mapping.keySet()){
                dynamicKeys.put(key, getRunnableInstruction(key));
            }

            instruction.setDynamicKeys(dynamicKeys);
        }

        instruction.setMapping(mapping);
        return instruction;
    }
}
