package com.evdarix.ml451.core.widget.engine.instructions;

/**
 * Something that can describe itself as plain maps and lists (for logs).
 */
public interface ExpandedDescriptor {

    Object getExpandedDescription();
}
