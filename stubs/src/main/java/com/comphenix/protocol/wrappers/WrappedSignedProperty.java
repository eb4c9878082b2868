/* Stand-in for ProtocolLib's WrappedSignedProperty: a profile property with optional signature. */
package com.comphenix.protocol.wrappers;

public class WrappedSignedProperty {
	private final String value;
	private final String signature;

	public WrappedSignedProperty(String name, String value, String signature) {
		this.value = value;
		this.signature = signature;
	}

	public String getValue() { return value; }
	public String getSignature() { return signature; }
}
