package com.evdarix.ml451.v2.core.interfaces;

/**
 * An object that runs the instructions the dispatcher hands to it.
 */
public interface InstructionHandler {

    void handleInstruction(Instruction instruction);
}
