package com.quavevia.module.account;

/**
 * The class contains information of an account.
 */
public class AccountInfo
{
	private String accountId;
	private String username;
	private String firstName;
	private String lastName;
	private String companyName;
	private String companyCountry;
	private String displayName;
	/**
	 * Offline defaults to true and OTP to false. The full constructor overwrites offline, even
	 * with null.
	 */
	private Boolean offline = true;
	private Boolean otpEnabled = false;
	private String cipherSignKey;
	private String cipherEncKey;

	/**
	 * Instantiates a new account info.
	 */
	public AccountInfo()
	{
	}

	/**
	 * Instantiates a new account info.
	 *
	 * @param accountId the account's id
	 * @param username the account's username
	 * @param firstName the account's first name
	 * @param lastName the account's last name
	 * @param companyName the account's company name
	 * @param companyCountry the account's company country
	 * @param offline the offline mode
	 */
	public AccountInfo(String accountId, String username, String firstName, String lastName, String companyName, String companyCountry,
		Boolean offline)
	{
		this.accountId = accountId;
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.companyName = companyName;
		this.companyCountry = companyCountry;
		this.offline = offline;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object)
	{
		if(object == null)
		{
			return false;
		}

		if(!AccountInfo.class.isAssignableFrom(object.getClass()))
		{
			return false;
		}

		AccountInfo obj = (AccountInfo)object;
		// Two infos are equal when their ids match, as accounts are; hashCode rests on the id too.
		return getId() == null ? obj.getId() == null : getId().equals(obj.getId());
	}

	@Override
	public int hashCode()
	{
		return getId() == null ? 0 : getId().hashCode();
	}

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
	 * Gets the cipher encryption key.
	 *
	 * @return the cipher encryption key
	 */
	public String getCipherEncKey()
	{
		return cipherEncKey;
	}

	/**
	 * Gets the cipher signature key.
	 *
	 * @return the cipher signature key
	 */
	public String getCipherSignKey()
	{
		return cipherSignKey;
	}

	/**
	 * Gets the account's country.
	 *
	 * @return the account's country
	 */
	public String getCompanyCountry()
	{
		return companyCountry;
	}

	/**
	 * Gets the account's company.
	 *
	 * @return the account's company
	 */
	public String getCompanyName()
	{
		return companyName;
	}

	/**
	 * Gets the account's name to be displayed.
	 *
	 * @return the account's name to be displayed
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Gets the account's first name.
	 *
	 * @return the account's first name
	 */
	public String getFirstName()
	{
		return firstName;
	}

	/**
	 * Gets the account's id.
	 *
	 * @return the account's id
	 */
	public String getId()
	{
		// Same field as getAccountId. setId and setAccountId likewise write the same field.
		return accountId;
	}

	/**
	 * Gets the account's last name.
	 *
	 * @return the account's last name
	 */
	public String getLastName()
	{
		return lastName;
	}

	/**
	 * Gets the account's username.
	 *
	 * @return the account's username
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Checks if the account has both cipher keys set.
	 *
	 * @return true, if the signature and encryption keys are both non-empty
	 */
	public boolean hasKey()
	{
		// Null and "" both count as missing. Both the sign key and the enc key must be present for
		// true, for example sign "a" with enc "" gives false.
		return((cipherSignKey == null || cipherSignKey.equals("")) == false && (cipherEncKey == null || cipherEncKey.equals("")) == false);
	}

	/**
	 * Gets the offline mode.
	 *
	 * @return the offline mode
	 */
	public Boolean isOffline()
	{
		// Boxed, so this can return null if null was passed in. Unboxing it in a condition would
		// then throw.
		return offline;
	}

	/**
	 * Gets the OTP enabled.
	 *
	 * @return the OTP enabled
	 */
	public Boolean isOtpEnabled()
	{
		return otpEnabled;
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
	 * Sets the cipher encryption key.
	 *
	 * @param cipherEncKey the new cipher encryption key
	 */
	public void setCipherEncKey(String cipherEncKey)
	{
		this.cipherEncKey = cipherEncKey;
	}

	/**
	 * Sets the cipher signature key.
	 *
	 * @param cipherSignKey the new cipher signature key
	 */
	public void setCipherSignKey(String cipherSignKey)
	{
		this.cipherSignKey = cipherSignKey;
	}

	/**
	 * Sets the account's country.
	 *
	 * @param companyCountry the new account's country
	 */
	public void setCompanyCountry(String companyCountry)
	{
		this.companyCountry = companyCountry;
	}

	/**
	 * Sets the account's company.
	 *
	 * @param companyName the new account's company
	 */
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	/**
	 * Sets the account's name to be displayed.
	 *
	 * @param displayName the new account's name to be displayed
	 */
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * Sets the account's first name.
	 *
	 * @param firstName the new account's first name
	 */
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	/**
	 * Sets the account's id.
	 *
	 * @param accountId the new account's id
	 */
	public void setId(String accountId)
	{
		this.accountId = accountId;
	}

	/**
	 * Sets the account's last name.
	 *
	 * @param lastName the new account's last name
	 */
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	/**
	 * Sets the offline mode.
	 *
	 * @param offline the new offline mode
	 */
	public void setOffline(Boolean offline)
	{
		this.offline = offline;
	}

	/**
	 * Sets the OTP enabled.
	 *
	 * @param otpEnabled the new OTP enabled
	 */
	public void setOtpEnabled(Boolean otpEnabled)
	{
		this.otpEnabled = otpEnabled;
	}

	/**
	 * Sets the account's username.
	 *
	 * @param username the new account's username
	 */
	public void setUsername(String username)
	{
		this.username = username;
	}

}
