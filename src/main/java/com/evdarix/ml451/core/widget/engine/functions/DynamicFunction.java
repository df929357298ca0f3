package com.evdarix.ml451.core.widget.engine.functions;

import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * A function of the layout language, called as ["_name", args...] with its arguments already
 * computed, in order.
 */
public abstract class DynamicFunction extends ExtendedObject {

	public abstract Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables);
}
