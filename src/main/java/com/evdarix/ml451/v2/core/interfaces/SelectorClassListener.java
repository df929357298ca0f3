package com.evdarix.ml451.v2.core.interfaces;

/**
 * Told after the bridge has added or removed one of the object's selector classes.
 */
public interface SelectorClassListener {

    void onAddSelectorClass(String selectorClass);

    void onRemoveSelectorClass(String selectorClass);
}
