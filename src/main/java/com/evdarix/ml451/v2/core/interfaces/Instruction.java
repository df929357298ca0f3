/*
 * Holds one instruction exchanged with the JavaScript side and converts it from and to its raw
 * list form [type number, objectId, params...]. The list constructors decode position 0 as an
 * InstructionType ordinal and take everything after position 1 as params. toRawInstruction
 * rebuilds that layout, mapping a CUSTOM type through the bridge instead of using its ordinal.
 */
package com.evdarix.ml451.v2.core.interfaces;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;

import java.util.ArrayList;
import java.util.List;

import net.arnx.jsonic.JSON;

public class Instruction {

	public final InstructionType type;
	public final String customType;
	public final int objectId;
	public final Object[] params;

	public Instruction(List<Object> rawInstrution) {
		// The raw list needs at least two entries; for example, [2, 7, "x"] gives the type with
		// ordinal 2, objectId 7 and params {"x"}.
		type = InstructionType.values()[((Number) rawInstrution.get(0)).intValue()];
		customType = null;
		objectId = ((Number) rawInstrution.get(1)).intValue();
		params = rawInstrution.subList(2, rawInstrution.size()).toArray();
	}

	/**
	 * This constructor keeps the given customType but still decodes type from position 0.
	 */
	public Instruction(String customType, List<Object> rawInstrution) {
		type = InstructionType.values()[((Number) rawInstrution.get(0)).intValue()];
		this.customType = customType;
		objectId = ((Number) rawInstrution.get(1)).intValue();
		params = rawInstrution.subList(2, rawInstrution.size()).toArray();
	}

	public Instruction(InstructionType type, int objectId, Object[] params) {
		super();
		this.type = type;
		this.customType = null;
		this.objectId = objectId;
		// The given array is stored as is, not copied.
		this.params = params;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String s = super.toString();
		// Only the "@" and hash suffix of Object.toString is kept, so two instructions with equal
		// fields still print differently.
		s = s.substring(s.lastIndexOf("@"));

		result.append(type.toString());
		if (customType != null) {
			result.append("+");
			result.append(customType);
		}
		result.append(s);
		result.append(" id=");
		result.append(objectId);
		result.append(" params=");
		result.append(JSON.encode(params));
		return result.toString();
	}

	public List<Object> toRawInstruction() {
		List<Object> result = new ArrayList<Object>(params.length + 2);
		if (type != InstructionType.CUSTOM) {
			result.add(type.ordinal());
		} else {
			// A CUSTOM type is sent as the bridge's number for customType; a CUSTOM instruction
			// built by the three-argument constructor has a null customType here.
			result.add(Bridge.getInstance().getIntegerForCustomType(customType));
		}
		result.add(objectId);
		for (Object param : params) {
			result.add(param);
		}
		return result;
	}
}
