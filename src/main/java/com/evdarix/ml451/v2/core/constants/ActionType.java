package com.evdarix.ml451.v2.core.constants;

/**
 * Action kinds with a default generator, plus CUSTOM for mapped ones. The ordinal is the integer sent to and from JavaScript, and toString() gives the constant
 * name the script constants are built from.
 */
public enum ActionType {
    PUSH_ACTIVITY, PUSH_MODAL, HTTP, PROMPT, ALERT, OPEN, CUSTOM;

    /**
     * The constants in ordinal order, indexed by the integers JavaScript sends.
     */
    public static final class values {
        public static final ActionType[] VALUES = ActionType.values();
    }
}
