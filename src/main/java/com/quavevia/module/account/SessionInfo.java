package com.quavevia.module.account;

/**
 * The class contains session information of an account.
 */
public class SessionInfo
{
	/**
	 * Plain holder. The key array is stored and returned as given, so callers share the same
	 * array.
	 */
	private String accountId;
	private byte[] sessionKey;

	/**
	 * Gets the account's id.
	 *
	 * @return the account's id
	 */
	public String getAccountId()
	{
		return accountId;
	}

	/**
	 * Gets the session key.
	 *
	 * @return the session key
	 */
	public byte[] getSessionKey()
	{
		return sessionKey;
	}

	/**
	 * Sets the account's id.
	 *
	 * @param accountId the new account's id
	 */
	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	/**
	 * Sets the session key.
	 *
	 * @param sessionKey the new session key
	 */
	public void setSessionKey(byte[] sessionKey)
	{
		this.sessionKey = sessionKey;
	}

}
