/* Stand-in for ProtocolLib's StructureModifier: the packet's fields of one type, by index. */
package com.comphenix.protocol.reflect;

import java.util.HashMap;
import java.util.Map;

public class StructureModifier<T> {
	private final Map<Integer, T> fields = new HashMap<>();

	public T read(int fieldIndex) { return fields.get(fieldIndex); }

	/** Null when the packet has no such field. */
	public T readSafely(int fieldIndex) { return fields.get(fieldIndex); }

	public StructureModifier<T> write(int fieldIndex, T value) {
		fields.put(fieldIndex, value);
		return this;
	}
}
