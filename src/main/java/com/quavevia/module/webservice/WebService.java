/*
 * Sends the device's requests to a remote web service and returns each reply as one string. Each
 * ws* method posts a URL-encoded form to the configured base URL plus a fixed path. All calls
 * share the one httpClient built in the constructor. Every form carries a pubkey field holding
 * SHA-256 hashes of the server public keys from Configuration, and most also carry an identifier
 * and the caller's request string. An empty body becomes a QuaveviaException, and any failure is
 * logged and rethrown. Other helpers derive a device fingerprint hash and check ECDSA signatures
 * against the configured server signing key.
 */
package com.quavevia.module.webservice;

import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.exception.CryptoException;
import com.quavevia.module.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public abstract class WebService{
	/**
	 * Built once in the constructor and never reassigned, so every ws* call on an instance goes
	 * through the same client and its transport settings. It is public, so code outside the
	 * subclasses can also send requests through it.
	 */
	public final HttpClient		httpClient;
			
	/**
	 * Each path is appended to Configuration's web service URL at call time, not at class load. A
	 * change to the configured base URL therefore affects the next request without rebuilding this
	 * object.
	 */
	private static final String	BIND_DEVICE_ACCOUNT_URL			= "/m/account/bindDeviceAccount";
	private static final String	BIND_DEVICE_ACCOUNT_SUCCESS_URL	= "/m/account/bindDeviceAccountSuccess";
	private static final String	BIND_DEVICE_ACCOUNT_CR_OTP_URL	= "/m/account/bindDeviceAccountCrOtp";
	private static final String	BIND_DEVICE_ACCOUNT_CR_OTP_SUCCESS_URL	= "/m/account/bindDeviceAccountCrOtpSuccess";
	private static final String	ACTIVE_OFFLINE_CR_OTP_URL 			= "/m/token/activateOfflineCrOtp";
	private static final String	GENERATE_CHALLENGE_OFFLINE_OTP_URL 	= "/m/token/generateChallengeOfflineCrOtp";
	private static final String	SYNC_OFFLINE_CR_OTP_URL 			= "/m/token/syncOfflineCrOtp";
	private static final String	APPROVE_REQUEST_QR_URL				= "/m/auth/qrcode/approveRequest";
	private static final String	APPROVE_REQUEST_CR_URL				= "/m/auth/crpush/approveRequest";
	private static final String	APPROVE_REQUEST_AUDIOPASS_URL		= "/m/auth/audiopass/approveRequest";
	private static final String	GET_REQUEST_URL 					= "/m/auth/getRequest";
	private static final String	GET_PENDING_REQUEST_URL			 	= "/m/auth/getPendingRequests";
	private static final String	REJECT_REQUEST_URL 					= "/m/auth/rejectRequest";
	private static final String	GET_ACCOUNT_URL						= "/m/account/getAccount";
	private static final String	UPDATE_DEVICE_TOKEN_URL				= "/m/device/updateDeviceToken";
	private static final String	SET_DEVICE_KEY_URL					= "/m/device/setDeviceKey";
	private static final String	ONLINE_PROVISIONING_URL				= "/m/device/onlineprovision";
	private static final String	GET_SERVER_TIME_URL					= "/m/server/serverTimeWithKey";
	private static final String 	GET_OFFLINE_CR_OTP_URL 				= "/m/token/getOfflineCrOtp";
	private static final String 	GET_OFFLINE_CR_OTP_STATUS_URL 		= "/m/token/getOfflineCrOtpStatus";

	private static final String	USER_AGENT						= "QuaveviaApp/1.0";
				
	
	/**
	 * Chooses the transport once. With no connection key store in Configuration, a plain
	 * DefaultHttpClient is used. Otherwise the client comes from SSLSocketFactoryEx built around
	 * that key store. Because httpClient is final, a key store configured after construction has
	 * no effect on an existing instance.
	 */
	public WebService() {
		KeyStore keystore = Configuration.getInstance().getConnectionKeyStore();
		
		if (keystore == null) {
			// default client when no connection key store is configured
			this.httpClient = new DefaultHttpClient();
		} else {
			// The key store is passed straight to the factory, so how it is used for TLS is
			// decided there and not in this class.
			SSLSocketFactoryEx sslSocketFactotyEx = new SSLSocketFactoryEx();
			
			httpClient = sslSocketFactotyEx.getHttpClient(keystore);
		}
	}
	
	
	/**
	 * Derives a stable device identifier string as Base64(SHA-256(prefix + activationCode +
	 * deviceIdentifier + reversed deviceName)). The same three inputs always give the same output.
	 * Swapping text between the activation code and identifier can collide, because the parts are
	 * joined with no separator. A null activationCode or deviceIdentifier is appended as the text
	 * "null". A null deviceName makes the StringBuilder constructor throw NullPointerException,
	 * which is not caught here.
	 */
	protected String genDeviceFingerPrint(String activationCode, String deviceIdentifier, String deviceName) {
		StringBuilder	sb = new StringBuilder();
		byte			deviceHash[] = null;
		
		try {
			// hash of fixed prefix, activation code, identifier and reversed device name
			sb.append("1d3nTiC@+10n").append(activationCode).append(deviceIdentifier).append(String.valueOf(new StringBuilder(deviceName).reverse()));
			// getBytes() with no argument uses the platform default charset, so non-ASCII names
			// hash the same only on platforms with the same default. For a deviceName of "Pixel",
			// the reversed part appended before hashing is "lexiP".
			deviceHash = CryptoUtil.hash(CryptoUtil.SHA256, sb.toString().getBytes());
			
			// The returned string is built before the finally block runs, so zeroing the hash
			// afterwards does not affect the value the caller receives.
			return CryptoUtil.base64Encode(deviceHash);
		} catch (CryptoException e) {
			// A hashing or encoding failure is not propagated. The caller gets an empty string and
			// must treat it as "no fingerprint".
			return new String("");
		} finally {
			// Wipes the raw digest bytes on every exit path, including the failure path. The check
			// is needed because deviceHash stays null if hashing threw.
			if (deviceHash != null) {
				Arrays.fill(deviceHash, (byte) 0);
			}
		}
	}
	
	
	/**
	 * Returns Base64(SHA-256(server encryption public key string)) on its own, without the signing
	 * key hash. The hash is taken over the configured key text's bytes, not the decoded key, so
	 * any change in that text's formatting changes the result.
	 */
	protected String getOnlyPublicServerEncKeyHash() throws QuaveviaException, CryptoException {
		StringBuilder	resStringbuilder = new StringBuilder();
		byte			enc[] = CryptoUtil.hash(CryptoUtil.SHA256, Configuration.getInstance().getServerEncPublicKey().getBytes());
		
		resStringbuilder.append(CryptoUtil.base64Encode(enc));
		
		return resStringbuilder.toString();
	}
	
	
	/**
	 * Same digest as the encryption-key-only hash, but encoded with CryptoUtil.base64EncodeWebSave
	 * rather than base64Encode. The two strings may therefore differ in characters or padding, and
	 * callers must pick the variant the receiving side expects.
	 */
	protected String getOnlyPublicServerEncKeyHashWebSave() throws QuaveviaException, CryptoException {
		StringBuilder	resStringbuilder = new StringBuilder();
		byte			enc[] = CryptoUtil.hash(CryptoUtil.SHA256, Configuration.getInstance().getServerEncPublicKey().getBytes());
		
		resStringbuilder.append(CryptoUtil.base64EncodeWebSave(enc));
		
		return resStringbuilder.toString();
	}
	
	
	/**
	 * Returns the hash of the server signing public key alone. It is encoded with
	 * Utils.base64Encode, not CryptoUtil.base64Encode, so the output depends on that separate
	 * encoder. This is the pubkey value sent by the online provisioning and server time calls.
	 */
	protected String getOnlyPublicServerSignKeyHash() throws QuaveviaException, CryptoException {
		StringBuilder	resStringbuilder = new StringBuilder();
		byte			sign[] = CryptoUtil.hash(CryptoUtil.SHA256, Configuration.getInstance().getServerSignPublicKey().getBytes());
		
		resStringbuilder.append(Utils.base64Encode(sign));
		
		return resStringbuilder.toString();
	}
	
	
	/**
	 * Builds the combined pubkey value sent by most ws* calls: "<Base64 SHA-256 of encryption
	 * key>|<Base64 SHA-256 of signing key>". For example, digests encoding to A and B give "A|B".
	 * The order matters: the encryption key hash is always first.
	 */
	protected String getPublicServerKeyHash() throws QuaveviaException, CryptoException {
		StringBuilder	resStringbuilder = new StringBuilder();
		byte			enc[] = CryptoUtil.hash(CryptoUtil.SHA256, Configuration.getInstance().getServerEncPublicKey().getBytes());
		byte			sign[] = CryptoUtil.hash(CryptoUtil.SHA256, Configuration.getInstance().getServerSignPublicKey().getBytes());
		
		
		resStringbuilder.append(CryptoUtil.base64Encode(enc)).append("|").append(CryptoUtil.base64Encode(sign));
		
		return resStringbuilder.toString();
	}
	
	
	/**
	 * Posts the caller's request string to the set-device-key endpoint with the combined key hash.
	 * It returns the body text or throws. Like every ws* method here, it blocks on the network, so
	 * callers must not run it where blocking is forbidden.
	 */
	protected String wsSetDeviceKey(String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + SET_DEVICE_KEY_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("request", request));
			// The key hash is recomputed from Configuration on every call, so a rotated server key
			// is reflected in the next request.
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			// Form fields are URL-encoded as UTF-8 regardless of the platform charset, unlike the
			// body decoding done later in inputStreamToString.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			// Runs synchronously on the shared client. Connection and I/O failures surface as
			// IOException and reach the first catch.
			response = httpClient.execute(post);
			
			// Only an explicit length of zero is rejected. A chunked or unknown length reports -1
			// and falls through to reading, so an empty chunked body comes back as an empty string
			// instead of an error.
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsSetDeviceKey :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				// The whole body is read into memory and the stream is closed by
				// inputStreamToString. The HTTP status code is never checked, so an error page
				// body is returned like any other reply.
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsSetDeviceKey :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsSetDeviceKey :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Posts an online provisioning request. Unlike most calls, it sends only the request string
	 * and the signing-key-only hash, with no identifier and no encryption key hash.
	 */
	protected String wsOnlineProvisionRequest(String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + ONLINE_PROVISIONING_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("request", request));
			// Uses the signing key hash alone, so this call does not depend on the server
			// encryption public key in Configuration.
			nameValuePairs.add(new BasicNameValuePair("pubkey", getOnlyPublicServerSignKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsOnlineProvisionRequest :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsOnlineProvisionRequest :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsOnlineProvisionRequest :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Asks the server endpoint named for server time with a key. The form holds only the pubkey
	 * field, so the server time reply depends on no device or account value sent from here.
	 */
	protected String wsGetServerTime() throws Exception {
		try {
			
			String			url = Configuration.getInstance().getWebServiceUrl() + GET_SERVER_TIME_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// Signing-key-only hash, the same value the provisioning call sends.
			nameValuePairs.add(new BasicNameValuePair("pubkey", getOnlyPublicServerSignKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetServerTime :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetServerTime :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetServerTime :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Starts binding the device to an account. It sends the identifier under the upper-case field
	 * name "HID", plus the request and the combined key hash.
	 */
	protected String wsBindDeviceWithAccount(String hid, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// The field name is case-sensitive on the wire. This call and the CR OTP bind and
			// update token calls use "HID", while the reject call uses lower-case "hid".
			nameValuePairs.add(new BasicNameValuePair("HID", hid));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceWithAccount :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceWithAccount :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceWithAccount :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Confirms a bind. Its first parameter is named hid but is sent under the field name
	 * "accountId", so the server reads it as an account id.
	 */
	protected String wsBindDeviceWithAccountSuccess(String hid, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_SUCCESS_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// The parameter is mapped to "accountId" here, unlike the "HID" field sent by the
			// initial bind call.
			nameValuePairs.add(new BasicNameValuePair("accountId", hid));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceWithAccountSuccess :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceWithAccountSuccess :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceWithAccountSuccess :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Bind step for the challenge-response OTP path. It has the same field layout as the plain
	 * bind call, HID, request and the combined key hash, but posts to its own path.
	 */
	protected String wsBindDeviceAccountCrOtp(String hid, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_CR_OTP_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// Sent as "HID", matching the plain bind call.
			nameValuePairs.add(new BasicNameValuePair("HID", hid));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceAccountCrOtp :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceAccountCrOtp :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceAccountCrOtp :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Confirmation step for the CR OTP bind. Like the plain bind success call, it sends its hid
	 * argument under "accountId".
	 */
	protected String wsBindDeviceAccountCrOtpSuccess(String hid, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + BIND_DEVICE_ACCOUNT_CR_OTP_SUCCESS_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// hid parameter sent under the "accountId" field, as in the plain bind confirmation.
			nameValuePairs.add(new BasicNameValuePair("accountId", hid));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceAccountCrOtpSuccess :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceAccountCrOtpSuccess :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsBindDeviceAccountCrOtpSuccess :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Sends an updated device token. The identifier goes as "HID", and the token data travels
	 * inside the caller's request string.
	 */
	protected String wsUpdateDeviceToken(String hid, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + UPDATE_DEVICE_TOKEN_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("HID", hid));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsUpdateDeviceToken :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsUpdateDeviceToken :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsUpdateDeviceToken :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Fetches account data for accountId. What the reply string contains is decided by the server,
	 * and the reply is returned unparsed.
	 */
	protected String wsGetAccount(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + GET_ACCOUNT_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetAccount :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetAccount :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetAccount :" + e);
			throw e;
		}
	}

	
	/**
	 * Posts to the offline CR OTP activation path with accountId, the request and the combined key
	 * hash. It returns the raw reply.
	 */
	protected String wsActiveOfflineCrOtp(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + ACTIVE_OFFLINE_CR_OTP_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsActiveOfflineCrOtp :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsActiveOfflineCrOtp :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsActiveOfflineCrOtp :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Asks the server to generate a challenge for offline OTP. The reply text is returned as is
	 * for the caller to parse.
	 */
	protected String wsGenerateChallengeOfflineOtp(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + GENERATE_CHALLENGE_OFFLINE_OTP_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGenerateChallengeOfflineOtp :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGenerateChallengeOfflineOtp :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGenerateChallengeOfflineOtp :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Posts to the offline CR OTP sync path. The form and error handling are the same as the other
	 * accountId-based calls.
	 */
	protected String wsSyncOfflineCrOtp(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + SYNC_OFFLINE_CR_OTP_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsSyncOfflineCrOtp :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsSyncOfflineCrOtp :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsSyncOfflineCrOtp :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Approves a challenge-response push request. It sets a fixed User-Agent header,
	 * "Android-Http", that most calls here do not send.
	 */
	protected String wsApproveRequestCr(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + APPROVE_REQUEST_CR_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// The header is set before the entity is attached. Header and entity are independent,
			// so this order does not change the request.
			post.setHeader(new BasicHeader("User-Agent", "Android-Http"));
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequests :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequests :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequests :" + e);
			throw e;
		}
	}	
	
	
	/**
	 * Approves a QR code request using the accountId, request and combined key hash, with the
	 * client's default User-Agent.
	 */
	protected String wsApproveRequestQr(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + APPROVE_REQUEST_QR_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsApproveRequestQr :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsApproveRequestQr :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsApproveRequestQr :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Approves an audio pass request. Like the CR approval, it overrides the User-Agent with
	 * "Android-Http".
	 */
	protected String wsApproveRequestAudioPass(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + APPROVE_REQUEST_AUDIOPASS_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			// Set after the entity here but before it in the CR approval call. Either order yields
			// the same request.
			post.setHeader(new BasicHeader("User-Agent", "Android-Http"));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsApproveRequestAudioPass :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsApproveRequestAudioPass :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsApproveRequestAudioPass :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Fetches one authentication request. Which request is chosen is carried inside the caller's
	 * request string, not in a separate field.
	 */
	protected String wsGetRequest(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + GET_REQUEST_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetRequest :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetRequest :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetRequest :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Posts to the pending requests path with accountId, request and the combined key hash.
	 */
	protected String wsGetPendingRequest(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + GET_PENDING_REQUEST_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequest :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequest :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequest :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Uses the same path and the same three fields as wsGetPendingRequest, so the server cannot
	 * tell the two calls apart. Only the log tag differs.
	 */
	protected String wsGetPendingRequests(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + GET_PENDING_REQUEST_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequests :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequests :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetPendingRequests :" + e);
			throw e;
		}
	}
	
	
	/**
	 * Rejects an authentication request. The identifier goes under the lower-case field name
	 * "hid", unlike the "accountId" used by the approve calls.
	 */
	protected String wsRejectRequest(String hid, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + REJECT_REQUEST_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// Lower-case "hid" is the only use of that exact field name in these calls. Changing
			// it to "HID" would send a different field.
			nameValuePairs.add(new BasicNameValuePair("hid", hid));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsRejectRequest :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsRejectRequest :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsRejectRequest :" + e);
			throw e;
		}
	}


	/**
	 * Retrieves offline CR OTP data for accountId. The reply is returned as raw text.
	 */
	protected String wsGetOfflineCrOtp(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + GET_OFFLINE_CR_OTP_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetOfflineCrOtp :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetOfflineCrOtp :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetOfflineCrOtp :" + e);
			throw e;
		}
	}
	

	/**
	 * Queries the offline CR OTP status. It has the same form shape as the OTP retrieval call but
	 * posts to the status path.
	 */
	protected String wsGetOfflineCrOtpStatus(String accountId, String request) throws Exception {
		try {
			String			url = Configuration.getInstance().getWebServiceUrl() + GET_OFFLINE_CR_OTP_STATUS_URL;
			HttpPost		post = new HttpPost(url);
			HttpResponse	response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("accountId", accountId));
			nameValuePairs.add(new BasicNameValuePair("request", request));
			nameValuePairs.add(new BasicNameValuePair("pubkey", getPublicServerKeyHash()));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			response = httpClient.execute(post);
			
			if( response.getEntity().getContentLength() == 0) {
				Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetOfflineCrOtpStatus :" + ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
				throw new QuaveviaException(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL, ErrorDetails.getErrorString(ErrorDetails.ERR_RESPONSE_WEBSERVICE_NULL));
			}
			else {
				return inputStreamToString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetOfflineCrOtpStatus :" + e);
			throw e;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this.getClass(), "fn:wsGetOfflineCrOtpStatus :" + e);
			throw e;
		}
	}

	
	/**
	 * Checks that signMessage is a valid ECDSA signature over message under the server signing key
	 * held in Configuration as Base64 text. It returns the verifier's result, and it throws
	 * CryptoException when the key is empty or cannot be decoded or built.
	 */
	protected boolean verifyWithServerKey(byte[] message, byte[] signMessage) throws CryptoException {
		// Guards against a key that was never stored. An empty string would otherwise reach Base64
		// decoding and EC key construction.
		if (Configuration.getInstance().getServerSignPublicKey().equals("")) {
			throw new CryptoException("Key not found");
		}
		
		// The key is decoded and rebuilt on every call. An "EC" key is built from the decoded
		// bytes, so the stored value must be an encoding that generatePublicKey accepts.
		PublicKey	theKey = CryptoUtil.generatePublicKey("EC", CryptoUtil.base64Decode(Configuration.getInstance().getServerSignPublicKey()));
		
		// A false result means the signature did not verify. It is not an exception, so callers
		// must check the boolean.
		return CryptoUtil.verifyEcdsa(theKey, message, signMessage);
	}
	
	
	/**
	 * Reads a stream to its end and returns the text with line breaks removed, because readLine
	 * strips terminators. For example, a body of "a\nb\n" becomes "ab". The bytes are decoded with
	 * the platform default charset, not the UTF-8 used for the request form.
	 */
	public static String inputStreamToString(InputStream is) throws Exception {
		String 			line = "";
		StringBuilder 	total = new StringBuilder();
		BufferedReader 	br = new BufferedReader(new InputStreamReader(is));
		
		// Read response until the end
		while ((line = br.readLine()) != null) {
		    total.append(line);
		}
		
		// Closing the reader also closes the stream passed in, so the caller must not read from it
		// again.
		br.close();
		// Return full string
		return total.toString();
	}
}
