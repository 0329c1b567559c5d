package com.quavevia.module.account;

import com.quavevia.module.otp.OtpInfo;

/**
 * The class contains information of an account.
 */
public class Account
{
	private AccountInfo accountInfo;
	private OtpInfo otpInfo;

	/**
	 * Instantiates a new account.
	 *
	 * @param accountInfo information of an account
	 * @param otpInfo the currently active OTP
	 */
	public Account(AccountInfo accountInfo, OtpInfo otpInfo)
	{
		this.accountInfo = accountInfo;
		this.otpInfo = otpInfo;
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

		// Accepts Account and any subclass. Equality and hashCode both rest only on the account
		// id, so a null id throws NullPointerException.
		if(!Account.class.isAssignableFrom(object.getClass()))
		{
			return false;
		}

		Account mObj = (Account)object;
		// Otp info is not compared, so two accounts with the same id but different active OTPs are
		// equal.
		return getAccountInfo().getAccountId().equals(mObj.getAccountInfo().getAccountId());
	}

	/**
	 * Gets information of an account.
	 *
	 * @return information of an account
	 */
	public AccountInfo getAccountInfo()
	{
		return accountInfo;
	}

	/**
	 * Gets the currently active OTP of this account.
	 *
	 * @return the OTP info
	 */
	public OtpInfo getOtpInfo()
	{
		return otpInfo;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Must stay consistent with equals: both use only accountInfo's account id.
		return accountInfo.getAccountId().hashCode();
	}

	/**
	 * Sets the account info.
	 *
	 * @param accountInfo the new account info
	 */
	public void setAccountInfo(AccountInfo accountInfo)
	{
		// Replacing the account info changes the hash, so do not call this while the account is a
		// key in a hash-based collection.
		this.accountInfo = accountInfo;
	}

	/**
	 * Sets the otp info.
	 *
	 * @param otpInfo the new otp info
	 */
	public void setOtpInfo(OtpInfo otpInfo)
	{
		this.otpInfo = otpInfo;
	}

}
