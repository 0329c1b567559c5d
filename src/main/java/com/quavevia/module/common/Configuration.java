/*
 * Process-wide settings object holding server endpoints, server public keys, an optional
 * integration key, a timeout and a connection KeyStore. It is created lazily on the first
 * getInstance call, and every later caller shares the same instance, so a setter called anywhere
 * changes what all readers see. The getters for URLs and server keys turn null into an empty
 * string, while the integration key and KeyStore getters return null when unset. isValid requires
 * only the two URLs and two server keys to be non-empty.
 */
package com.quavevia.module.common;

import java.security.KeyStore;

public class Configuration
{

	/** this single instance */
	private static Configuration instance = null;

	/** separator */
	public static final String SEPARATOR =  "|";

	
	/** web service URL */
	private String webServiceUrl;
	
	/** approval URL */
	private String approvalUrl;
	
	/** server encryption public key */
	private String serverEncPublicKey = null;

	/** server signing public key */
	private String serverSignPublicKey = null;

	/** integrationKey */
	private String integrationKey = null;
	
	
	private int timeout;
	
	private KeyStore connectionKeyStore = null;

	/**
	 * Class constructor
	 */
	private Configuration()
	{
		
	}

	/**
	 * method to get singleton instance
	 *
	 * @return instance
	 */
	public static Configuration getInstance()
	{
		// The first call constructs the instance, and every later call returns that same object.
		if (instance == null)
			instance = new Configuration();

		return instance;
	}


	public String getApprovalUrl(){
		if(approvalUrl==null)
			return new String("");
		return approvalUrl;
	}
	
	public KeyStore getConnectionKeyStore(){
		
		return connectionKeyStore;
	}
	
	/**
	 * Returns null when unset, which tells the approval code to leave the integration-key field
	 * out.
	 */
	public String getIntegrationKey(){
		
		return integrationKey;
	}
	
	public String getServerEncPublicKey() {
		if(serverEncPublicKey==null)
			return new String("");
		return serverEncPublicKey;
	}

	public String getServerSignPublicKey()
	{
		if(serverSignPublicKey==null)
			return new String("");
		return serverSignPublicKey;
	}

	public int getTimeout() {
		return timeout;
	}
	
	public String getWebServiceUrl(){
		if(webServiceUrl==null)
			return new String("");
		return webServiceUrl;
	}
	
	/**
	 * A null value and an empty string are both treated as unset; the timeout, integration key and
	 * KeyStore are not checked.
	 */
	public boolean isValid(){
		
		if (webServiceUrl==null || webServiceUrl.equals("") ||
				approvalUrl==null || approvalUrl.equals("")||
				serverEncPublicKey==null || serverEncPublicKey.equals("")||
				serverSignPublicKey==null || serverSignPublicKey.equals(""))
			return false;
		return true;
		
	}
	public void setApprovalUrl(String approvalUrl) {
		this.approvalUrl = approvalUrl;
	}

	public void setConnectionKeyStore(KeyStore connectionKeyStore){
		
		this.connectionKeyStore = connectionKeyStore;
	}
	
	public void setIntegrationKey(String integrationKey){
		
		this.integrationKey =integrationKey;
	}
	
	public void setServerEncPublicKey(String serverEncPublicKey){
		this.serverEncPublicKey = serverEncPublicKey;
	}
	
	public void setServerSignPublicKey(String serverSignPublicKey){
		this.serverSignPublicKey = serverSignPublicKey;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setWebServiceUrl(String webServiceUrl){
		this.webServiceUrl =	webServiceUrl;
	}
	

}
