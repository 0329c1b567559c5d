/*
 * Approves a challenge-response signing request for an account. It checks the account and
 * configuration, fetches a device KEK (key-encryption key) and builds a pipe-delimited request
 * from server time, session, a freshly generated OTP, the challenge and a device fingerprint. It
 * signs and encrypts that request, then posts it through the inherited approval web-service call.
 * The reply is accepted only after its server signature, its error code and an HMAC over its
 * decrypted payload all check out. The KEK bytes are zeroed in the finally block whatever the
 * outcome.
 */
package com.quavevia.module.authentication;

import com.quavevia.module.account.Account;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.otp.OtpOperation;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class CrAuthentication extends AuthenticationService {

	/**
	 * Approve CR signing request
	 * @param accountId
	 * @param crType
	 * @param account
	 * @param sessionId
	 * @param details
	 * @param identifier
	 * @param deviceAuth
	 * @param challenge
	 * @return Boolean
	 * @throws QuaveviaException
	 */
	public final Boolean approve(final String accountId, final String crType, final Account account, final String sessionId, final String details, final String identifier,
			DeviceAuthentication deviceAuth, String challenge) throws QuaveviaException{
		// Selects the device-wide KEK and OTP path by passing kekId = false.
		return this.approve(accountId, crType, false, account, sessionId, details, identifier, deviceAuth, challenge);
	}

	/**
	 * Returns Boolean.TRUE or throws: every branch that does not reach success = true ends in a
	 * QuaveviaException. When kekId is true, the account id selects both the KEK and the OTP
	 * variant; otherwise the device-wide ones are used.
	 */
	public final Boolean approve(final String accountId, final String crType, final Boolean kekId, final Account account, final String sessionId, final String details, final String identifier,
			DeviceAuthentication deviceAuth, String challenge) throws QuaveviaException{
		byte[] KEK = null;
		boolean success = false;
		try{
			if ( !account.getAccountInfo().hasKey() )
				throw new Exception("This account doesn't have key");
			if (account.getAccountInfo().getId() == null || account.getAccountInfo().getId().equals("")){
				Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve Account Cipher Encryption Key can't empty");
				throw new InvalidParameterException("Account Cipher Encryption Key can't empty");
			}
			if( !Configuration.getInstance().isValid() ){
				throw new Exception("Invalid configuration settings");
			}
			if(kekId){
				KEK = deviceAuth.getKek(accountId);
			}else{
				KEK = deviceAuth.getKek();
			}
			// device signature
			String deviceSignature = this.genDeviceFingerPrint(accountId, crType, sessionId);
			// Obtain time
			CommonService commonService = new CommonService();
			String strTime = commonService.getServerTime();
			// Generate OTP
			OtpOperation otpOperation = new OtpOperation();
			String otp = "";
			if(kekId){
				otp = otpOperation.generateCrOtp(challenge, accountId, account.getOtpInfo(), deviceAuth);
			}else{
				otp = otpOperation.generateCrOtp(challenge, account.getOtpInfo(), deviceAuth);
			}
			// Sign with client private key
			StringBuilder message = new StringBuilder();
			message.append(strTime);
			message.append("|");
			message.append(accountId);
			message.append("|");
			message.append(sessionId);
			message.append("|");
			message.append(otp);
			message.append("|");
			message.append(challenge);
			message.append("|");
			// Null details and identifier become empty strings so the plaintext keeps exactly
			// eight fields in fixed positions, e.g. "t|acc|s|otp|ch|||fp" when both are null.
			message.append(details == null ? "" : details);
			message.append("|");
			message.append(identifier == null ? "" : identifier);
			message.append("|");
			message.append(deviceSignature);

			// The signature covers the eight plaintext fields and is appended as a ninth, base64
			// field. The whole string is then encrypted with ECDH against the server's public
			// encryption key and the account's encryption key, with the KEK passed alongside.
			byte[] signature = CryptoUtil.signWithKey(KEK, message.toString().getBytes(), account.getAccountInfo().getCipherSignKey() );
			if (signature != null){
				message.append("|");
				message.append(CryptoUtil.base64Encode(signature));
				// Encrypt request message to server
				byte[] encryptData = CryptoUtil.ecdhEncryptData(KEK, message.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
				message.delete(0, message.length());
				message.append(CryptoUtil.base64Encode(encryptData));
				//Send to service + send account id for reference
				String wsResponse = super.wsApproveRequestCr( account.getAccountInfo().getId(), message.toString() );
				// The limit -1 keeps trailing empty fields, so a reply such as "1|x|y|" still
				// splits into four parts and fails at the signature check rather than at the
				// count.
				String[] responseValues = wsResponse.split(java.util.regex.Pattern.quote("|"), -1);
				if( responseValues.length == 4){
					// Last field is the server signature over the first three
					String signMessageR1 = responseValues[0] + "|" + responseValues[1] + "|" + responseValues[2];
					byte[] signDataR1 = signMessageR1.getBytes("UTF-8");
					byte[] signatureR1 = CryptoUtil.base64Decode(responseValues[3]);
					boolean result = this.verifyWithServerKey( signDataR1, signatureR1);
					if( result ){
						// Check errocode from server
						int errorCode = Integer.parseInt( responseValues[0] );
						if( errorCode == 1){
							// The third reply field is the server's encrypted M2, decrypted with
							// the same KEK and keys as the request; it must split into exactly two
							// fields, content and hex HMAC.
							byte[] decryptoData = CryptoUtil.ecdhDecryptData(KEK, CryptoUtil.base64Decode(responseValues[2]), Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
							String strM2 = new String(decryptoData);
							String regex = java.util.regex.Pattern.quote("|");
							String[] arrayValues = strM2.split(regex, -1);
							if( arrayValues.length == 2){
								StringBuilder strContent = new StringBuilder();
								// With two fields the loop runs once, for i = 0, and i != 0 is
								// false, so no separator is added and strContent is just the first
								// field; e.g. "OK|3fa1" gives "OK".
								for(int i = 0; i < arrayValues.length - 1; i++){
									strContent.append(arrayValues[i]);
									if( i != (arrayValues.length -1 - 1) ){
										strContent.append("|");
									}
								}
								// Keyed with the caller's accountId rather than the stored account
								// info id, and compared case-insensitively with the hex in the
								// last field.
								byte[] hmacByte = CryptoUtil.hmac("HmacSHA256", accountId.getBytes("UTF-8"), strContent.toString().getBytes("UTF-8") );
								String hmacM2 = Utils.byte2Hex( hmacByte );
								if( hmacM2.equalsIgnoreCase(arrayValues[arrayValues.length-1]) ){
									success = true;
								}else{
									Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve Invalid server data integrity");
									throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "Invalid server data integrity");
								}
							}else{
								Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve Invalid server response");
								throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "Invalid server response");
							}
						}else{
							Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve errorCode:" + errorCode);
							throw new QuaveviaException(errorCode, "Server response with error : " + errorCode );
						}
					}else{
						Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve " + ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
						throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
					}
				}else{
					Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve Invalid server response");
					throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "Invalid server response");
				}
			}else{
				Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve " + ErrorDetails.getErrorString(ErrorDetails.ERR_ENCRYPT_REQUEST));
				throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, ErrorDetails.getErrorString(ErrorDetails.ERR_ENCRYPT_REQUEST));
			}
		}catch(QuaveviaException cE ){
			Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve " + Utils.getStackTrace(cE));
			cE.printStackTrace();
			throw cE;
		}catch(Exception ex ){
			Logger.log(Logger.ERROR, getClass(), "fn:CrAuthentication:approve " + Utils.getStackTrace(ex));
			throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, Utils.getStackTrace(ex));
		}finally{
			// Runs on success and on every exception, overwriting the array returned by getKek
			// with zeros.
			if( KEK != null) Arrays.fill(KEK, (byte)0x00);
		}
		return success;
	}
}
