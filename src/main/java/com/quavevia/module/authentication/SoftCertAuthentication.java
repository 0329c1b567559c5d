/*
 * Builds the encrypted session data for approving a soft-certificate request and pairs it with the
 * approval URL. Each approve overload checks the shared Configuration and the account's key, then
 * obtains a key-encryption key (kek) from the DeviceAuthentication. It also fetches a
 * signature-verified server time before handing off to generateApprovalUrl. That method joins the
 * fields with the separator, signs them, appends the signature and an optional integration key,
 * and ECDH-encrypts the result for the server. Both methods zero-fill the kek in a finally block,
 * and any failure is logged and rethrown as a QuaveviaException with ERR_APPROVE_REQUEST.
 */
package com.quavevia.module.authentication;

import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;

import java.util.Arrays;

public class SoftCertAuthentication extends AuthenticationService
{
	/**
	 * Produces the SoftCertInfo. The kek unwraps the account's cipher keys for signing and
	 * encryption, and is zeroed here even on failure, so the caller's array is unusable
	 * afterwards.
	 */
	private SoftCertInfo generateApprovalUrl(String userId ,String serverTime,String requestId,String appName, String loginName
			,byte[] kek,String deviceName,AccountInfo accountInfo)throws Exception
	{
		try
		{
			String integrationKey=null;
			integrationKey = Configuration.getInstance().getIntegrationKey();
			
			// deviceName|appName|loginName|fingerprint|serverTime, then signature and optional integration key
			StringBuilder sb = new StringBuilder();
			sb.append(deviceName);
			sb.append(Configuration.SEPARATOR);
			
			sb.append(appName);
			sb.append(Configuration.SEPARATOR);
		
			sb.append(loginName);
			sb.append(Configuration.SEPARATOR);
			
			sb.append(genDeviceFingerPrint(userId, requestId, deviceName));
			sb.append(Configuration.SEPARATOR);
			
			sb.append(serverTime);
			// The signature covers only the five fields joined so far, such as
			// "dev|app|bob|fp|time", and not the signature or integration key appended after it.
			byte[] sig = CryptoUtil.signWithKey(kek,sb.toString().getBytes(),accountInfo.getCipherSignKey());
			sb.append(Configuration.SEPARATOR); 
			sb.append(CryptoUtil.base64Encode(sig));
			
			// The integration key is added only when it is not null, so the payload has either six
			// or seven fields; an empty key still adds a trailing separator.
			if(integrationKey!=null)
			{
				sb.append(Configuration.SEPARATOR);
				sb.append(integrationKey);
			}
			// The whole payload is encrypted to the server's encryption public key, then
			// hex-encoded below as two upper-case characters per byte.
			byte[] session = CryptoUtil.ecdhEncryptData(kek, sb.toString().getBytes(), 
					Configuration.getInstance().getServerEncPublicKey(),accountInfo.getCipherEncKey());
			String approvalUrl = Configuration.getInstance().getApprovalUrl() ;
			
			if(!approvalUrl.startsWith("http://")&&!approvalUrl.startsWith("https://"))
			{
				approvalUrl = "http://"+approvalUrl;
			}
			
			SoftCertInfo softCertInfo = new SoftCertInfo();
			softCertInfo.setApprovalUrl(approvalUrl);
			softCertInfo.setUsername(accountInfo.getUsername());
			softCertInfo.setSessionString(Utils.byte2Hex(session));
			softCertInfo.setPubkey(getOnlyPublicServerEncKeyHashWebSave());
			
			return softCertInfo;
		}
		catch(Exception e){
			Logger.log(Logger.ERROR, this.getClass(),"fn:generateApprovalUrl "+Utils.getStackTrace(e));
			e.printStackTrace();
			throw e;
		}finally{
			
			 if(kek!=null){ Arrays.fill(kek,(byte)0);}
		}
	}
	
	public final SoftCertInfo approve(String userId, String requestId,Boolean useUserKek,String appName, String loginName,
									   String deviceName,AccountInfo accountInfo,DeviceAuthentication	deviceAuth) throws QuaveviaException
	{
		SoftCertInfo softCertInfo =null;
		byte[] kek=null;
		
		try
		{
			// isValid needs the web service URL, approval URL and both server public keys to be
			// non-empty before any key is fetched.
			if(!Configuration.getInstance().isValid())
				throw new Exception("Invalid configuration settings");
			if(!accountInfo.hasKey())
				throw new Exception("This account doesn't have key");
			
			
			// True selects the kek bound to this user id; otherwise the device-wide kek is used.
			if(useUserKek)
			{
				kek = deviceAuth.getKek(userId);
				
			}
			else
			{
				kek = deviceAuth.getKek();
			}
			// Throws when the server reply is malformed, wrongly signed or carries an error code,
			// so no payload is built without a verified time.
			String serverTime = new CommonService().getServerTime();
			
			softCertInfo =  generateApprovalUrl(userId ,serverTime,requestId,appName,loginName,kek,deviceName,accountInfo);
			
			return softCertInfo;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.log(Logger.ERROR, this.getClass(),"fn:approve "+Utils.getStackTrace(e));
			// Every failure, including a QuaveviaException from getServerTime, is rewrapped with
			// ERR_APPROVE_REQUEST, keeping only the original message.
			throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, e.getMessage());
		}
		finally
		{
			// wipe out byte[] 
			if(kek!=null){ Arrays.fill(kek,(byte)0);}
		}
	}
	
	
	/**
	 * Same as the full approve, but always uses the device-wide kek.
	 */
	public final SoftCertInfo approve(String userId, String requestId,String appName, String loginName,
			   String deviceName,AccountInfo accountInfo, DeviceAuthentication deviceAuth) throws QuaveviaException
	{
		return approve(userId, requestId, Boolean.FALSE,  appName,loginName, deviceName, accountInfo, deviceAuth);
	}
}
