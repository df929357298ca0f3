/*
 * Pairs a predicate with the action to run when it holds, for use by a case list; it describes and
 * compares itself field by field.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;

/**
 * One {"case": predicate, "do": action} of a case list; a null predicate always matches.
 */
public class CaseItem implements ExpandedDescriptor
{
    protected RunnableInstruction mPredicate;
    protected RunnableInstruction mAction;

    public RunnableInstruction getPredicate() {
        return mPredicate;
    }

    public void setPredicate(RunnableInstruction predicate) {
        this.mPredicate = predicate;
    }

    public RunnableInstruction getAction() {
        return mAction;
    }

    public void setAction(RunnableInstruction action) {
        this.mAction = action;
    }

    @Override
    public Object getExpandedDescription() {
        // A missing part appears as null under "case" or "do", so a default case shows "case":
        // null in logs.
        return Maps.asMap("case", mPredicate == null ? null : mPredicate.getExpandedDescription(), "do", mAction == null ? null : mAction.getExpandedDescription());
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CaseItem)) {
            return false;
        }
        CaseItem other = (CaseItem) object;
        // Null-safe comparison of both parts: two items with no predicate are equal when their
        // actions are equal.
        return (mPredicate == null ? other.mPredicate == null : mPredicate.equals(other.mPredicate))
                && (mAction == null ? other.mAction == null : mAction.equals(other.mAction));
    }
}
