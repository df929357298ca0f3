/*
 * Picks the first case that applies and computes only that case's action. Cases are tried in list
 * order under one scope, and predicates after the match are not computed.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The action of the first case whose predicate is missing or true; null when none matches.
 */
public class CaseListRunnableInstruction extends RunnableInstruction
{
    protected List<CaseItem> mCases;

    public void setCases(List<CaseItem> cases) {
        this.mCases = cases;
    }

    @Override
    public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
        parent = scope(environment, parent);
        // Order matters, because a case with no predicate placed early hides every case after it;
        // mCases must be set before this runs.
        for (CaseItem item : mCases) {
            RunnableInstruction predicate = item.getPredicate();
            // The predicate's result goes through Booleans.asBoolean, so non-Boolean values are
            // tested too; a matching item without an action yields null, the same as no match.
            if (predicate == null || Booleans.asBoolean(predicate.getComputedObject(environment, parent))) {
                return item.getAction() == null ? null : item.getAction().getComputedObject(environment, parent);
            }
        }
        return null;
    }

    @Override
    public Object getExpandedDescription() {
        List<Object> cases = new ArrayList<Object>(mCases.size());
        for (CaseItem item : mCases) {
            cases.add(item.getExpandedDescription());
        }
        return Maps.asMap("CaseListRunnableInstruction", cases);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof CaseListRunnableInstruction && mCases.equals(((CaseListRunnableInstruction) object).mCases);
    }
}
