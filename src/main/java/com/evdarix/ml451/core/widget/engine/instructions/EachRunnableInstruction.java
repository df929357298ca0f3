/*
 * Maps an action over a list or a map. The subject is computed once, then the do part runs once
 * per item in a fresh copy of the scope that holds the item's value and key under the configured
 * names. Results come back as a list in iteration order.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {"each": ["v", "k", subject], "do": x}: the list of x computed for each item of a list (k its
 * index) or each entry of a map (k its key), with v the value.
 */
public class EachRunnableInstruction extends RunnableInstruction
{
    protected RunnableInstruction mSubject;
    protected String mValName;
    protected String mKeyName;
    protected RunnableInstruction mDoPart;

    public void setSubject(RunnableInstruction subject) {
        this.mSubject = subject;
    }

    public void setValName(String valName) {
        this.mValName = valName;
    }

    public void setKeyName(String keyName) {
        this.mKeyName = keyName;
    }

    public void setDoPart(RunnableInstruction doPart) {
        this.mDoPart = doPart;
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        parent = scope(environment, parent);
        Object subject = mSubject.getComputedObject(environment, parent);
        List<Object> results = new ArrayList<Object>();
        // A subject that is neither a list nor a map, null included, gives an empty list rather
        // than an error.
        if (subject instanceof List) {
            List<Object> list = (List<Object>) subject;
            for (int i = 0; i < list.size(); i++) {
                // List indexes are passed as BigDecimal, so for ["a", "b"] the key variable holds
                // BigDecimal 0 and then 1, not Integer.
                results.add(computeItem(environment, parent, new BigDecimal(i), list.get(i)));
            }
        } else if (subject instanceof Map) {
            // Map entries follow the map's own iteration order, so the results of an unordered map
            // come out in that map's order, not sorted by key.
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) subject).entrySet()) {
                results.add(computeItem(environment, parent, entry.getKey(), entry.getValue()));
            }
        }
        return results;
    }

    private Object computeItem(InstructionsEngineEnvironment environment, Map<String, Object> parent, Object key, Object value) {
        // Each item gets its own copy of the scope, so a value or key bound for one item never
        // leaks into the next item or into parent; a name equal to an outer variable shadows it
        // for this item only.
        Map<String, Object> scope = new HashMap<String, Object>(parent);
        if (mValName != null) {
            scope.put(mValName, value);
        }
        if (mKeyName != null) {
            scope.put(mKeyName, key);
        }
        return mDoPart.getComputedObject(environment, scope);
    }

    @Override
    public Object getExpandedDescription() {
        return Maps.asMap("EachRunnableInstruction", Maps.asMap("value", mValName, "key", mKeyName,
                "subject", mSubject.getExpandedDescription(), "do", mDoPart.getExpandedDescription()));
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof EachRunnableInstruction)) {
            return false;
        }
        EachRunnableInstruction other = (EachRunnableInstruction) object;
        return mSubject.equals(other.mSubject) && mDoPart.equals(other.mDoPart)
                && (mValName == null ? other.mValName == null : mValName.equals(other.mValName))
                && (mKeyName == null ? other.mKeyName == null : mKeyName.equals(other.mKeyName));
    }
}
