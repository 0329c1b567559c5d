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

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * The class provides Audio Pass approval requests.
 */
public class AudioPassAuthentication extends AuthenticationService
{

	/**
	 * Sends a signed Audio Pass approval request to the server and verifies its response.
	 *
	 * @param clientId the external client id
	 * @param clientVersion the external client version
	 * @param account the signer
	 * @param token the token used for the device fingerprint and the signed data
	 * @param userLocation the user's location
	 * @param transactionType the transaction type
	 * @param authenticationMethod the device authentication providing the key encryption key
	 * @param embededData the embedded data
	 * @param clientCert the data hashed into the challenge
	 * @return if the approval succeeds
	 * @throws QuaveviaException is thrown in case an error occurs. The exception contains error code and message.
	 */
	public final Boolean approve(
		final String clientId,
		final String clientVersion,
		final AccountInfo account,
		final String token,
		final String userLocation,
		final String transactionType,
		final DeviceAuthentication authenticationMethod,
		final byte[] embededData,
		final byte[] clientCert
	) throws QuaveviaException
	{
		return approve(clientId, clientVersion, false, account, token, userLocation, transactionType, authenticationMethod, embededData, clientCert);
	}

	/**
	 * Sends a signed Audio Pass approval request to the server and verifies its response.
	 *
	 * @param clientId the external client id
	 * @param clientVersion the external client version
	 * @param usePrivateKeyFromClientId whether the key encryption key is taken for the client id
	 * @param account the signer
	 * @param token the token used for the device fingerprint and the signed data
	 * @param userLocation the user's location
	 * @param transactionType the transaction type
	 * @param authenticationMethod the device authentication providing the key encryption key
	 * @param embededData the embedded data
	 * @param clientCert the data hashed into the challenge
	 * @return if the approval succeeds
	 * @throws QuaveviaException is thrown in case an error occurs. The exception contains error code and message.
	 */
	public final Boolean approve(
		final String clientId,
		final String clientVersion,
		final Boolean usePrivateKeyFromClientId,
		final AccountInfo account,
		final String token,
		final String userLocation,
		final String transactionType,
		final DeviceAuthentication authenticationMethod,
		final byte[] embededData,
		final byte[] clientCert
	) throws QuaveviaException
	{
		byte[] challengeData = null;
		byte[] ecdhSharedData = null;

		try
		{
			// Checks run in order: both cipher keys, then the account id, then the configuration.
			// The first failure ends in QuaveviaException 20025 via the catch blocks.
			if(!account.hasKey())
			{
				throw new Exception("This account doesn't have key");
			}

			// This checks the account id although the message names the encryption key.
			if(account.getId() == null || account.getId().equals(""))
			{
				Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication" + " Account Cipher Encryption Key can't empty");
				throw new InvalidParameterException("Account Cipher Encryption Key can't empty");
			}

			if(Configuration.getInstance().isValid() == false)
			{
				throw new Exception("Invalid configuration settings");
			}

			// Get shared data
			if(usePrivateKeyFromClientId)
			{
				ecdhSharedData = authenticationMethod.getKek(clientId);
			}
			else
			{
				ecdhSharedData = authenticationMethod.getKek();
			}

			String integrationKey = Configuration.getInstance().getIntegrationKey();
			String deviceFingerPrint = genDeviceFingerPrint(clientId, clientVersion, token);

			// Only this hash of clientCert enters the signed data, as hex.
			challengeData = CryptoUtil.hash(CryptoUtil.SHA1, clientCert);

			String now = new CommonService().getServerTime();

			// Field order is fixed: time|clientId|token|challenge hex|base64
			// embedded|location|type|fingerprint. A null location or type becomes an empty field,
			// so the count stays eight.
			StringBuilder signingData = new StringBuilder();
			signingData.append(now);
			signingData.append("|");
			signingData.append(clientId);
			signingData.append("|");
			signingData.append(token);
			signingData.append("|");
			signingData.append(Utils.byte2Hex(challengeData));
			signingData.append("|");
			signingData.append(CryptoUtil.base64Encode(embededData));
			signingData.append("|");
			signingData.append(userLocation == null ? "" : userLocation);
			signingData.append("|");
			signingData.append(transactionType == null ? "" : transactionType);
			signingData.append("|");
			signingData.append(deviceFingerPrint);

			byte[] localSignature = CryptoUtil.signWithKey(ecdhSharedData, signingData.toString().getBytes(), account.getCipherSignKey());

			if(localSignature == null)
			{
				Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication" + " " + ErrorDetails.getErrorString(ErrorDetails.ERR_ENCRYPT_REQUEST));
				throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, ErrorDetails.getErrorString(ErrorDetails.ERR_ENCRYPT_REQUEST));
			}

			// The signature covers only the eight fields. It and the optional integration key are
			// appended after signing.
			signingData.append("|");
			signingData.append(CryptoUtil.base64Encode(localSignature));

			// Add integration key
			if(integrationKey != null)
			{
				signingData.append("|");
				signingData.append(integrationKey);
			}

			// Encrypt data before sending to server
			byte[] ecdhEncryptData = CryptoUtil.ecdhEncryptData(
				ecdhSharedData,
				signingData.toString().getBytes(),
				Configuration.getInstance().getServerEncPublicKey(),
				account.getCipherEncKey()
			);

			// Prepare request
			String requestData = CryptoUtil.base64Encode(ecdhEncryptData);

			// Call web service to approve
			String response = wsApproveRequestAudioPass(account.getId(), requestData);

			// Limit -1 keeps trailing empty fields, so for example "1|a||s" gives four tokens.
			// Exactly four are required: code, two data fields and the signature.
			String tokens[] = response.split(Pattern.quote("|"), -1);
			if(tokens.length != 4)
			{
				Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication" + " Invalid server response");
				throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "Invalid server response");
			}

			// Verify server signature
			String responseData = tokens[0] + "|" + tokens[1] + "|" + tokens[2];
			// The signature is checked before the error code is trusted. An unsigned error reply
			// is rejected as a signature failure.
			if(verifyWithServerKey(responseData.getBytes("UTF-8"), CryptoUtil.base64Decode(tokens[3])) == false)
			{
				Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication" + " " + ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
				throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, ErrorDetails.getErrorString(ErrorDetails.ERR_VERIFY_RESPONSE));
			}

			// A non-numeric code throws NumberFormatException, which the generic catch turns into
			// 20025. Any code other than 1 is passed on as the exception code.
			int errorCode = Integer.parseInt(tokens[0]);
			if(errorCode != 1)
			{
				Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication" + " errorCode:" + errorCode);
				throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
			}

			// Decrypt the response data
			byte[] responseSignedData = CryptoUtil.base64Decode(tokens[2]);

			byte[] decryptedData = CryptoUtil.ecdhDecryptData(
				ecdhSharedData,
				responseSignedData,
				Configuration.getInstance().getServerEncPublicKey(),
				account.getCipherEncKey()
			);

			// The decrypted payload must be exactly data|hmac. String decoding uses the platform
			// default charset.
			tokens = new String(decryptedData).split(Pattern.quote("|"), -1);
			if(tokens.length != 2)
			{
				Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication" + " Invalid server response");
				throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "Invalid server response");
			}

			// Verify server data integrity
			signingData.delete(0, signingData.length());
			// With two tokens this loop appends only tokens[0], with no separator.
			for(int i = 0; i < tokens.length - 1; i++)
			{
				signingData.append(tokens[i]);
				if(i != tokens.length - 2)
				{
					signingData.append("|");
				}
			}

			// The HMAC key is the UTF-8 client id, and the comparison ignores hex case.
			byte[] hmac = CryptoUtil.hmac(
				"HmacSHA256",
				clientId.getBytes("UTF-8"),
				signingData.toString().getBytes("UTF-8")
			);

			String serverData = Utils.byte2Hex(hmac);

			if(serverData.equalsIgnoreCase(tokens[tokens.length - 1]) == false)
			{
				Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication" + " Invalid server data integrity");
				throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "Invalid server data integrity");
			}

			return true;
		}
		catch(QuaveviaException e)
		{
			// QuaveviaException keeps its own code. Every other exception becomes 20025 with the
			// stack trace as its message.
			Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication " + Utils.getStackTrace(e));
			e.printStackTrace();
			throw e;
		}
		catch(Exception e)
		{
			Logger.log(Logger.ERROR, getClass(), "fn:AudioPassAuthentication " + Utils.getStackTrace(e));
			e.printStackTrace();
			throw new QuaveviaException(ErrorDetails.ERR_APPROVE_REQUEST, "fn:AudioPassAuthentication " + Utils.getStackTrace(e));
		}
		finally
		{
			// Runs on success and on failure, so key material and the challenge are wiped on every
			// path.
			if(challengeData != null)
			{
				Arrays.fill(challengeData, (byte) 0);
			}

			if(ecdhSharedData != null)
			{
				Arrays.fill(ecdhSharedData, (byte) 0);
			}
		}
	}
}
