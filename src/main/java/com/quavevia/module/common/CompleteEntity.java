/*
 * Mutable holder bundling an account list, the Configuration, a DeviceAuthentication and
 * DeviceInfo in one object. The list is a raw List, so its element type is not checked. Setters
 * store references directly and getters return them unchanged, possibly null.
 */
package com.quavevia.module.common;

import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;

import java.util.List;

public class CompleteEntity
{

	private List accounts;
	private Configuration configuration;
	private DeviceAuthentication deviceAuthentication;
	private DeviceInfo deviceInfo;
	
	public List getAccounts(){
		return accounts;
	}
	
	public Configuration getConfiguration(){
		return configuration;
	}
	
	public DeviceAuthentication getDeviceAuthentication(){
		return deviceAuthentication;
	}
	
	public DeviceInfo getDeviceInfo(){
		return deviceInfo;
	}
	
	public void setAccounts(List accounts){
		
		this.accounts = accounts;
	}
	
	public void setConfiguration(Configuration configuration){
		
		this.configuration = configuration;
	}
	
	public void setDeviceAuthentication(DeviceAuthentication deviceAuthentication){
		
		this.deviceAuthentication = deviceAuthentication;
	}
	
	public void setDeviceInfo(DeviceInfo deviceInfo){
		
		this.deviceInfo = deviceInfo;
	}
}
