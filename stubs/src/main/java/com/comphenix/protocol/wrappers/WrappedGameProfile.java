/* Stand-in for ProtocolLib's WrappedGameProfile: id, name and properties. */
package com.comphenix.protocol.wrappers;

import java.util.UUID;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class WrappedGameProfile {
	private final String name;
	private final Multimap<String, WrappedSignedProperty> properties = HashMultimap.create();

	/**
	 * The id is dropped here; ProtocolLib's profile keeps it.
	 */
	public WrappedGameProfile(UUID uuid, String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public Multimap<String, WrappedSignedProperty> getProperties() { return properties; }
}
