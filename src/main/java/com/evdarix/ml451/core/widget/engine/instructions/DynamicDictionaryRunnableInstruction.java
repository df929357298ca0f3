/*
 * Builds a Map at evaluation time from a mapping of keys to instructions. Each value instruction
 * is computed in the parent scope, widened by the variables instruction's Map result. If
 * dynamic-key instructions are set, each entry's key is also computed and turned into a string;
 * otherwise the mapping's own keys are used. The expanded description and equality both rest on
 * the static mapping.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic dictionary : evaluates each key and instantiate associated value
 * 
 *
 */
public class DynamicDictionaryRunnableInstruction extends RunnableInstruction
{
	protected Map<String, RunnableInstruction> mMapping;
    protected Map<String, RunnableInstruction> mDynamicKeys;
	/**
	 * Cached size of mMapping, used as the initial capacity of the maps this class builds.
	 * setMapping keeps it in step, so set the mapping through setMapping.
	 */
	protected int mMappingLen;
	
	public Map<String, RunnableInstruction> getMapping() {
		return mMapping;
	}

	public void setMapping(Map<String, RunnableInstruction> mapping) {
		this.mMapping = mapping;
		// A null mapping throws NullPointerException here.
		this.mMappingLen = this.mMapping.size();
	}

    public Map<String, RunnableInstruction> getDynamicKeys() {
        return mDynamicKeys;
    }

    public void setDynamicKeys(Map<String, RunnableInstruction> visitors) {
        // Keyed like mMapping: each mapping key must have an entry here, or evaluation throws
        // NullPointerException.
        this.mDynamicKeys = visitors;
    }

	@Override
	public Object getComputedObject(InstructionsEngineEnvironment environment, Map<String, Object> parent) {
		Map<String, Object> map = new HashMap<String, Object>(this.mMappingLen);

        if (mVariablesInstruction != null) {
            Object result = mVariablesInstruction.getComputedObject(environment, parent);
            if (result instanceof Map) {
                parent = new HashMap<String, Object>(parent);
                parent.putAll((Map<String, Object>) result);
            }
        }

        if (mDynamicKeys != null) {
            for (String key : mMapping.keySet()) {
                RunnableInstruction currentObject = mMapping.get(key);
                // The key instruction runs before the value instruction. String.valueOf turns a
                // null key result into "null", and two entries that compute the same key leave
                // only the later one in iteration order.
                String r2 = String.valueOf(this.mDynamicKeys.get(key).getComputedObject(environment, parent));
                Object r = currentObject.getComputedObject(environment, parent);
                map.put(r2, r);
            }
        } else {
            for (String key : mMapping.keySet()) {
                RunnableInstruction currentObject = mMapping.get(key);
                Object r = currentObject.getComputedObject(environment, parent);
                // Static keys are copied as they are, so the result has exactly one entry per
                // mapping key.
                map.put(key, r);
            }
        }

		return map;
	}

	
	@Override
	public Object getExpandedDescription()
	{

        Map<String, Object> mapping = new HashMap<String, Object>(mMappingLen);
        for (String key: mMapping.keySet())
        {
            // The description lists the static keys only, each with its value instruction's
            // description.
            mapping.put(key, mMapping.get(key).getExpandedDescription());
        }
			
		Map<String, Object> map = Maps.asMap(
			"DynamicDictionaryRunnableInstruction",
            mapping
		);

        return map;
	}

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DynamicDictionaryRunnableInstruction)) {
            return false;
        } else {
            // Both variables instructions must be null, or they must be equal, before the mappings
            // are compared.
            if ((mVariablesInstruction != null && !mVariablesInstruction.equals(((DynamicDictionaryRunnableInstruction) object).mVariablesInstruction)) || (mVariablesInstruction == null && ((DynamicDictionaryRunnableInstruction) object).mVariablesInstruction != null)) {
                return false;
            }
        }

        return this.mMapping.equals(((DynamicDictionaryRunnableInstruction) object).mMapping);
    }
}
