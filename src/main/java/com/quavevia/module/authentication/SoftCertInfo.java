/*
 * Carries the approval URL, username, hex session string and server key hash back to the caller of
 * approve. The URL, session and key getters return an empty string in place of null; getUsername
 * returns whatever was set, possibly null.
 */
package com.quavevia.module.authentication;

public class SoftCertInfo {
	
	private String approvalUrl;
	private String username;
	private String sessionString;
	private String pubkey;
	
	public String getApprovalUrl() {
		if(approvalUrl==null)
			return new String("");
		return approvalUrl;
	}
	public String getPubkey() {
		if(pubkey==null)
			return new String("");
		return pubkey;
	}
	public String getSessionString() {
		if(sessionString==null)
			return new String("");
		return sessionString;
	}
	public String getUsername() {
		return username;
	}
	public void setApprovalUrl(String approvalUrl) {
		this.approvalUrl = approvalUrl;
	}
	
	public void setPubkey(String pubkey) {
		this.pubkey = pubkey;
	}
	public void setSessionString(String sessionString) {
		this.sessionString = sessionString;
	}
	public void setUsername(String username) {
		this.username = username;
	} 
	
	
	
}
