/*
 * Handles QR-based signing, where a scanned QR string carries an account id, a base64 encrypted
 * payload and a server signature over those two, separated by pipes. Every method verifies that
 * signature, then decrypts the payload with a device KEK, the server's public encryption key and
 * the account's encryption key. It then checks an HMAC over the payload's first four fields before
 * using the challenge, request id and message inside. getQrRequestInfo returns those values as a
 * RequestInfo; approve instead builds a signed, encrypted approval with an OTP and posts it. No
 * state is kept between calls, and each call zeroes its KEK.
 */
package com.quavevia.module.authentication;

import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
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

public class QrAuthentication extends AuthenticationService {
	// Appended to the account id to form the QR integrity HMAC key
	private static final String QR_INTEGRITY_SALT = "<QR_INTEGRITY_SALT>";

	/**
	 * Uses the device-wide KEK and OTP variant by passing kekId = false.
	 */
	public final Boolean approve(final String accountId, final String crType, final String details, final String identifier, final String qrData, final Account account,
			DeviceAuthentication deviceAuth) throws QuaveviaException{
		return this.approve(accountId,crType, details, identifier, qrData, false, account, deviceAuth);
	}
	
	/**
	 * Approve QR signing request
	 * @param accountId
	 * @param crType
	 * @param details
	 * @param identifier
	 * @param qrData
	 * @param kekId
	 * @param account
	 * @param deviceAuth
	 * @return Boolean
	 * @throws QuaveviaException
	 */
	public final Boolean approve(final String accountId, final String crType, final String details, final String identifier, final String qrData, final Boolean kekId, final Account account,
			DeviceAuthentication deviceAuth) throws QuaveviaException{
		// Returns Boolean.TRUE or throws; no path reaches the final return with success still
		// false. The QR is parsed again here, so the challenge and request id come from the
		// verified, decrypted payload rather than from any earlier RequestInfo.
		byte[] KEK = null;
		boolean success = false;
		try{
			// Check configuration
			if( !Configuration.getInstance().isValid() ){
				throw new Exception("Invalid configuration settings");
			}
			// QR CODE
			String[] data = qrData.replace("\n", "").split(java.util.regex.Pattern.quote("|"), -1);
			// Get KEK
			if (kekId)
				KEK = deviceAuth.getKek(accountId);
			else
				KEK = deviceAuth.getKek();
			// Verify server signature on QR code
			String strForIntegrity = data[0] + "|" + data[1];
			// The signature covers data[0]|data[1] exactly as scanned and is checked before any
			// decryption, so a QR without a matching server signature is rejected with
			// ERR_PARSE_QR_CODE.
			if( ! this.verifyWithServerKey(strForIntegrity.getBytes(), CryptoUtil.base64Decode(data[2])) ){
				Logger.log(Logger.ERROR, getClass(), "fn:approve " + ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
			}
			if( account.getAccountInfo() == null ){
				Logger.log(Logger.ERROR, getClass(), "fn:approve Account Cipher Encryption Key can't empty");
				throw new InvalidParameterException("Account Cipher Encryption Key can't empty");
			}
			if ( !account.getAccountInfo().hasKey() )
				throw new Exception("This account dowsn't have key");
			// data[1] is the base64 ciphertext of M1. Its plaintext must split into exactly five
			// fields, or the call fails with ERR_PARSE_QR_CODE.
			byte[] decryptoData = CryptoUtil.ecdhDecryptData(KEK, CryptoUtil.base64Decode(data[1]), Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
			String strM1 = new String(decryptoData);
			String[] arrayString = strM1.split(java.util.regex.Pattern.quote("|"), -1);
			if( arrayString.length != 5 ){
				Logger.log(Logger.ERROR, getClass(), "fn:approve " + ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
			}
			// Check integrity
			StringBuilder strContent = new StringBuilder();
			// Joins fields 0 to 3 with pipes and leaves out the last, e.g. "ch|x|req|bXNn|9a0f"
			// yields "ch|x|req|bXNn", which the hex HMAC in field 4 must match.
			for( int i = 0 ; i < arrayString.length - 1;i++){
				if( i != 0 )
					strContent.append("|");
				strContent.append(arrayString[i]);
			}
			if (account.getAccountInfo() == null || account.getAccountInfo().getId() == null || account.getAccountInfo().getId().equals("")){
				throw new QuaveviaException(ErrorDetails.ERR_INVALID_PARAMETER, "Account Id can't empty");
			}
			
			// The HMAC key is the stored account id followed by QR_INTEGRITY_SALT, so an HMAC
			// computed under a different account id does not match here.
			byte[] HMAC = CryptoUtil.hmac("HmacSHA256", (account.getAccountInfo().getId() + QR_INTEGRITY_SALT ).getBytes(), strContent.toString().getBytes());
			String HMACQR = Utils.byte2Hex(HMAC);
			if( !HMACQR.equalsIgnoreCase(arrayString[ arrayString.length - 1 ]) ){
				Logger.log(Logger.ERROR, getClass(), "fn:approve " + ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
			}
			// String 0: QR challenge
			// String 2: requestId
			// String 3: message
			// String 4: integrity HMAC
			String integrityKey = Configuration.getInstance().getIntegrationKey();
			String QrChallenge = arrayString[0];
			String RequestId = arrayString[2];
			// Field 3 is base64 text; it is decoded here and encoded again when M2 is built, so M2
			// carries the message in base64 form.
			String Message = new String( CryptoUtil.base64Decode( arrayString[3]) );
			
			// Generating for sending to server - M2
			// Generate OTP
			OtpOperation otpOperation = new OtpOperation();
			String otp;
			// The OTP is derived from the QR challenge. The kekId flag selects the per-account
			// variant to match the KEK chosen above.
			if(kekId)
				otp = otpOperation.generateSignOtp(QrChallenge, accountId, account.getOtpInfo(), deviceAuth);
			else
				otp = otpOperation.generateSignOtp(QrChallenge, account.getOtpInfo(), deviceAuth);
			// Obtain time
			CommonService commonService = new CommonService();
			String strTime = commonService.getServerTime();
			// Device fingerprint
			String deviceSignature = this.genDeviceFingerPrint(accountId, crType, RequestId);
			// Sign with client private key
			StringBuilder message = new StringBuilder();
			// Nine fields in fixed order: time, accountId, requestId, OTP, challenge, base64
			// message, details, identifier and fingerprint. Null details and identifier become
			// empty strings so positions never shift.
			message.append(strTime);
			message.append("|");
			message.append(accountId);
			message.append("|");
			message.append(RequestId);
			message.append("|");
			message.append(otp);
			message.append("|");
			message.append(QrChallenge);
			message.append("|");
			message.append( CryptoUtil.base64Encode( Message.getBytes() ) );
			message.append("|");
			message.append(details == null ? "" : details);
			message.append("|");
			message.append(identifier == null ? "" : identifier);
			message.append("|");
			message.append(deviceSignature);

			byte[] signature = CryptoUtil.signWithKey(KEK, message.toString().getBytes(), account.getAccountInfo().getCipherSignKey() );
			if (signature != null){
				message.append("|");
				message.append(CryptoUtil.base64Encode(signature));
				// add integration key
				if( integrityKey != null){
					message.append("|");			
					message.append(integrityKey);
				}
				// Encrypt request message to server
				byte[] encryptData = CryptoUtil.ecdhEncryptData(KEK, message.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
				// A null ciphertext is checked explicitly here and reported with the message
				// "Invalid key".
				if( encryptData == null){
					Logger.log(Logger.ERROR, getClass(), "fn:approve " + ErrorDetails.getErrorString(ErrorDetails.ERR_ENCRYPT_REQUEST));
					throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "Invalid key");
				}
				// Encode M2
				message.delete(0, message.length());
				message.append( CryptoUtil.base64Encode( encryptData ) );
				//Send to service + send account id for reference
				String wsResponse = super.wsApproveRequestQr( account.getAccountInfo().getId(), message.toString() );
				// Only the error code in field 0 is acted on; fields 1 and 2 matter only as part
				// of the signed text.
				String[] responseValues = wsResponse.split(java.util.regex.Pattern.quote("|"), -1);
				if( responseValues.length == 4){
					// Last field is the server signature over the first three
					String signMessageR1 = responseValues[0] + "|" + responseValues[1] + "|" + responseValues[2];
					byte[] signDataR1 = signMessageR1.getBytes("UTF-8");
					byte[] signatureR1 = CryptoUtil.base64Decode(responseValues[3]);
					boolean result = this.verifyWithServerKey( signDataR1, signatureR1);
					if( result ){
						// Check error code from server
						int errorCode = Integer.parseInt( responseValues[0] );
						if( errorCode == 1){
							success = true;
						}else{
							Logger.log(Logger.ERROR, getClass(), "fn:approve errorCode:" + errorCode);
							throw new QuaveviaException(errorCode, "Server response with error : " + errorCode );
						}
					}else{
						Logger.log(Logger.ERROR, getClass(), "fn:approve " + ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
						throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
					}
				}else{
					Logger.log(Logger.ERROR, getClass(), "fn:approve Invalid server response");
					throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "Invalid server response");
				}
			}else{
				Logger.log(Logger.ERROR, getClass(), "fn:approve " + ErrorDetails.getErrorString(ErrorDetails.ERR_ENCRYPT_REQUEST));
				throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, ErrorDetails.getErrorString(ErrorDetails.ERR_ENCRYPT_REQUEST));
			}
		}catch(QuaveviaException cE ){
			cE.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:approve " + Utils.getStackTrace(cE));
			throw cE;
		}catch(Exception ex ){
			ex.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:approve " + Utils.getStackTrace(ex));
			// Non-Quavevia failures keep only the message, not the stack trace.
			throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, ex.getMessage());
		}finally{
			// Zeroes the KEK array on every exit, including when verification or the server call
			// throws.
			if( KEK != null)
				Arrays.fill(KEK, (byte)0x00);
		}
		return success;
	}
	
	/**
	 * Parses and verifies a QR with the device-wide KEK and returns its contents without calling
	 * the approval service. The account must have keys and a non-empty id before the QR is parsed.
	 * Every non-Quavevia failure, including a short QR or an empty id, is reported as
	 * ERR_PARSE_QR_CODE.
	 */
	public final RequestInfo getQrRequestInfo(final String qrData, AccountInfo acInfo, DeviceAuthentication deviceAuth ) throws QuaveviaException {
		RequestInfo requestInfo = null;
		byte[] KEK = null;
		try{
			if ( !acInfo.hasKey() )
				throw new Exception("This account doesn't have key");
			if (acInfo.getId() == null || acInfo.getId().equals("")){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo Account Id can't empty");
				throw new InvalidParameterException("Account Id can't empty");
			}
			// QR CODE
			String[] data = qrData.replace("\n", "").split(java.util.regex.Pattern.quote("|"), -1);
			// Get KEK
			KEK = deviceAuth.getKek();
			// Verify server signature on QR code
			String strForIntegrity = data[0] + "|" + data[1];
			if( ! this.verifyWithServerKey(strForIntegrity.getBytes(), CryptoUtil.base64Decode(data[2])) ){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
			}
			byte[] decryptoData = CryptoUtil.ecdhDecryptData(KEK, CryptoUtil.base64Decode(data[1]), Configuration.getInstance().getServerEncPublicKey(), acInfo.getCipherEncKey());
			String strM1 = new String(decryptoData);
			String[] arrayString = strM1.split(java.util.regex.Pattern.quote("|"), -1);
			if( arrayString.length != 5 ){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
			}
			// Check integrity
			StringBuilder strContent = new StringBuilder();
			for( int i = 0 ; i < arrayString.length - 1;i++){
				if( i != 0 )
					strContent.append("|");
				strContent.append(arrayString[i]);
			}
			byte[] HMAC = CryptoUtil.hmac("HmacSHA256", (acInfo.getId() + QR_INTEGRITY_SALT ).getBytes(), strContent.toString().getBytes());
			String HMACQR = Utils.byte2Hex(HMAC);
			if( !HMACQR.equalsIgnoreCase(arrayString[ arrayString.length - 1 ]) ){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
			}
			// Check account id
			if( acInfo.getId() != null && !acInfo.getId().equals( data[0] ) ){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + ErrorDetails.getErrorString(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO));
			}
			// String 0: QR challenge
			// String 2: requestId
			// String 3: message
			// String 4: integrity HMAC
			requestInfo = new RequestInfo();
			// The account id comes from the signed cleartext part, while the challenge, request id
			// and decoded details come from the decrypted payload; payload field 1 is not copied.
			requestInfo.setAccountId(data[0]);
			requestInfo.setQrchallenge(arrayString[0]);
			requestInfo.setAuthenticationMethod(AuthenticationMethod.QR);
			requestInfo.setDetails(new String( CryptoUtil.base64Decode( arrayString[3]) ));
			requestInfo.setRequestId(arrayString[2]);
		}catch(QuaveviaException cE ){
			cE.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + Utils.getStackTrace(cE));
			throw cE;
		}catch(Exception ex ){
			Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + Utils.getStackTrace(ex));
			ex.printStackTrace();
			throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ex.getMessage());
		}finally{
			if( KEK != null) Arrays.fill(KEK, (byte)0x00);
		}
		return requestInfo;
	}
	
	/**
	 * Follows the same steps and error mapping as the overload above, except that the KEK comes
	 * from deviceAuth.getKek(appKekId).
	 */
	public final RequestInfo getQrRequestInfo(final String qrData, final String appKekId, AccountInfo acInfo, DeviceAuthentication deviceAuth ) throws QuaveviaException {
		RequestInfo requestInfo = null;
		byte[] KEK = null;
		try{
			if ( !acInfo.hasKey() )
				throw new Exception("This account doesn't have key");
			if (acInfo.getId() == null || acInfo.getId().equals("")){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo Account Id can't empty");
				throw new InvalidParameterException("Account Id can't empty");
			}
			// QR CODE
			String[] data = qrData.replace("\n", "").split(java.util.regex.Pattern.quote("|"), -1);
			// Get KEK
			KEK = deviceAuth.getKek(appKekId);
			// Verify server signature on QR code
			String strForIntegrity = data[0] + "|" + data[1];
			if( ! this.verifyWithServerKey(strForIntegrity.getBytes(), CryptoUtil.base64Decode(data[2])) ){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
			}
			byte[] decryptoData = CryptoUtil.ecdhDecryptData(KEK, CryptoUtil.base64Decode(data[1]), Configuration.getInstance().getServerEncPublicKey(), acInfo.getCipherEncKey());
			String strM1 = new String(decryptoData);
			String[] arrayString = strM1.split(java.util.regex.Pattern.quote("|"), -1);
			if( arrayString.length != 5 ){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
			}
			// Check integrity
			StringBuilder strContent = new StringBuilder();
			for( int i = 0 ; i < arrayString.length - 1;i++){
				if( i != 0 )
					strContent.append("|");
				strContent.append(arrayString[i]);
			}
			byte[] HMAC = CryptoUtil.hmac("HmacSHA256", (acInfo.getId() + QR_INTEGRITY_SALT ).getBytes(), strContent.toString().getBytes());
			String HMACQR = Utils.byte2Hex(HMAC);
			if( !HMACQR.equalsIgnoreCase(arrayString[ arrayString.length - 1 ]) ){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
			}
			// Check account id
			if( acInfo.getId() != null && !acInfo.getId().equals( data[0] ) ){
				Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + ErrorDetails.getErrorString(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO));
				throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO));
			}
			// String 0: QR challenge
			// String 2: requestId
			// String 3: message
			// String 4: integrity HMAC
			requestInfo = new RequestInfo();
			requestInfo.setAccountId(data[0]);
			requestInfo.setQrchallenge(arrayString[0]);
			requestInfo.setAuthenticationMethod(AuthenticationMethod.QR);
			requestInfo.setDetails(new String( CryptoUtil.base64Decode( arrayString[3]) ));
			requestInfo.setRequestId(arrayString[2]);
		}catch(QuaveviaException cE ){
			cE.printStackTrace();
			Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + Utils.getStackTrace(cE));
			throw cE;
		}catch(Exception ex ){
			Logger.log(Logger.ERROR, getClass(), "fn:getQrRequestInfo " + Utils.getStackTrace(ex));
			ex.printStackTrace();
			throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ex.getMessage());
		}finally{
			// Wipes the KEK on every exit. Every failure throws, so a returned requestInfo is
			// never null.
			if( KEK != null) Arrays.fill(KEK, (byte)0x00);
		}
		return requestInfo;
	}
}
