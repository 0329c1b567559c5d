/*
 * Authentication methods, each mapped to a fixed integer code.
 */
package com.quavevia.module.common;

public enum AuthenticationType {
	PIN(1),FINGERPRINT(2)
	,BIOMETRIC(3),NONE(0);
	private int value;

	private AuthenticationType(int value) {
		this.value = value ;
	}

	public int getValue() {
		return value;
	}
}
