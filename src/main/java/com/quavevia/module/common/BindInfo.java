/*
 * Mutable holder pairing an Account with its DeviceInfo; setters store the references as given,
 * and getters return them unchanged, possibly null.
 */
package com.quavevia.module.common;

import com.quavevia.module.account.Account;
import com.quavevia.module.device.DeviceInfo;

public class BindInfo {

	private Account account;
	private DeviceInfo deviceInfo;
	
	public Account getAccount() {
		return account;
	}
	
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	
	public void setAccount(Account account) {
		this.account = account;
	}
	
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
}
