package com.quavevia.module.authentication;

/**
 * The enum contains the authentication methods and their codes.
 */
public enum AuthenticationMethod
{
	/**
	 * These codes are not consecutive. Keep each value fixed, because getValue exposes it as the
	 * method's code.
	 */
	CR(5),
	SOFT_CERT(6),
	AUDIO_PASS(7),
	QR(40);

	private int value;

	private AuthenticationMethod(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
}
