/*
 * Client side of a device and account binding protocol: it gets a session (account id plus session
 * key) from a provisioning reply, binds freshly generated account key pairs to it, fetches account
 * details and reports bind completion to the server. Every request follows one pattern: '|'-joined
 * fields are AES-CBC encrypted under the session key, signed with a KEK-unwrapped key, optionally
 * followed by the integration key, then ECDH-encrypted or base64-encoded. Replies are split on
 * '|', where field 0 is an error code and 1 means success, and field 2 usually holds ECDH
 * ciphertext. That ciphertext carries a hex HMAC-SHA256 keyed with the user password.
 * onlineProvisioning and getSessionInfo build the SessionInfo that the other public methods
 * require. Every method that fetches a KEK zeroes it in a finally block.
 */
package com.quavevia.module.account;

import android.util.Log;

import com.quavevia.module.common.BindInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.otp.OtpInfo;
import com.quavevia.module.otp.OtpOperation;
import com.quavevia.module.webservice.WebService;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Extends WebService to reach the ws* calls and the inherited verifyWithServerKey; it declares no
 * instance fields, so each call depends only on its arguments and the Configuration singleton.
 */
public class AccountService extends WebService {

    /**
     * Bit size passed to generateEcdsaKeyPair for every device and account signing key pair made
     * here, matching the 521-bit P-521 curve used for ECDH.
     */
    private static final int SIGNING_KEY_SIZE = 521;
    /**
     * A curve name, not a number, passed to generateEcdhKeyPair for every encryption key pair made
     * here.
     */
    private static final String ENCRYPTION_KEY_SIZE = "P-521";
    private static String TAG = "AccountService";
    /**
     * Tag for android.util.Log, used only in the catch blocks of the updateBindStatus overloads.
     */
    private static String QUAVEVIA = "quavevia";


    /**
     * Binds the device with the account of the given session.
     *
     * @return
     *      Information of the bound account
     */
    public final AccountInfo bind(SessionInfo sessionInfo, String userId, String userName, String companyId, String appId, String userPwd, DeviceInfo deviceInfo, DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        // Delegates with pinProvided false, so the KEK comes from deviceAuth.getKek() and userPwd
        // is used only in the payload, the web-service call and the HMAC check.
        return this.bind(sessionInfo, userId, userName, companyId, appId, userPwd, false, deviceInfo, deviceAuth);
    }

    /**
     * Generates a new account key pair set and sends it, together with the user fields, under the
     * device's keys. The reply is accepted only if it decrypts with the new account key, passes
     * the HMAC check and carries code 1.
     */
    public final AccountInfo bind(SessionInfo sessionInfo, String userId, String userName, String companyId, String appId, String userPwd, Boolean pinProvided, DeviceInfo deviceInfo, DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        // Starts as an empty array rather than null, so the finally block can run Arrays.fill even
        // when a check throws before any KEK is fetched.
        byte[] pin = {};
        AccountInfo ai = new AccountInfo();

        try {
            String result;

            // Thrown as QuaveviaException, so the first catch rethrows code 10008 unchanged
            // instead of wrapping it as ERR_UNABLE_BIND_ACCOUNT like the plain Exceptions below.
            if(!Configuration.getInstance().isValid()){
                throw new QuaveviaException(10008, "Invalid configuration settings");
            }

            // The device keys are required because the request is signed with the device signing
            // key and ECDH-encrypted with the device encryption key further down.
            if (!deviceInfo.hasDeviceKey()) {
                throw new Exception("No device key");
            }

            // All four conditions must hold; a null session, a null or empty account id, or a null
            // session key goes to the else branch and ends as ERR_UNABLE_BIND_ACCOUNT.
            if (sessionInfo != null && sessionInfo.getAccountId() != null && !sessionInfo.getAccountId().isEmpty() && sessionInfo.getSessionKey() != null) {

                byte[] sessKey = sessionInfo.getSessionKey();
                String accountId = sessionInfo.getAccountId();

                // pinProvided is a Boolean unboxed here, so null throws NullPointerException,
                // which the generic catch maps to ERR_UNABLE_BIND_ACCOUNT. True derives the KEK
                // from userPwd; false lets deviceAuth supply it.
                if (pinProvided) {
                    pin = deviceAuth.getKek(userPwd);
                } else {
                    pin = deviceAuth.getKek();
                }

                // New account key pairs are made on every call; only their KEK-wrapped forms are
                // stored on ai.
                KeyPair signingKeys = CryptoUtil.generateEcdsaKeyPair(SIGNING_KEY_SIZE);
                KeyPair encKeys = CryptoUtil.generateEcdhKeyPair(ENCRYPTION_KEY_SIZE);

                // Both the pair and each of its halves must be non-null; any gap aborts before key
                // material reaches ai.
                if(signingKeys == null || signingKeys.getPrivate() == null || signingKeys.getPublic() == null)
                    throw new Exception("Failed generate keypair");

                if(encKeys == null || encKeys.getPrivate() == null || encKeys.getPublic() == null)
                    throw new Exception("Failed generate keypair");

                // The returned AccountInfo holds only these wrapped keys, so the same KEK is
                // needed later to sign or decrypt with them.
                ai.setCipherEncKey(CryptoUtil.encryptKeyPair(encKeys, pin));
                ai.setCipherSignKey(CryptoUtil.encryptKeyPair(signingKeys, pin));
                ai.setId(accountId);

                // Plaintext fields in order: userId, account ECDH public key, account ECDSA public
                // key (each base64 of the encoded key), userPwd, userName, companyId, appId.
                // Values are joined with '|' without escaping.
                StringBuilder sb = new StringBuilder();
                sb.append(userId).append("|")
                        .append(CryptoUtil.base64Encode(encKeys.getPublic().getEncoded()))
                        .append("|")
                        .append(CryptoUtil.base64Encode(signingKeys.getPublic().getEncoded()))
                        .append("|")
                        .append(userPwd)
                        .append("|")
                        .append(userName)
                        .append("|")
                        .append(companyId)
                        .append("|")
                        .append(appId);

                // Inner layer: AES-CBC with ISO10126 padding under the session key; getBytes()
                // here uses the platform default charset, while the HMAC checks use UTF-8.
                byte[] deAcEn = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessKey, sb.toString().getBytes());
                // The builder is reused for the next string, so it is emptied first.
                sb.delete(0, sb.length());

                // The signed text is accountId|base64(ciphertext), signed with the device's
                // wrapped signing key unlocked by the KEK.
                sb.append(ai.getId()).append("|").append(CryptoUtil.base64Encode(deAcEn));
                byte[] signature = CryptoUtil.signWithKey(pin, sb.toString().getBytes(), deviceInfo.getCipherSignKey());

                // The message is now accountId|ciphertext|signature, ready for the outer layer.
                sb.append("|").append(CryptoUtil.base64Encode(signature));

                // Outer layer: ECDH between the device's wrapped encryption key and the server
                // encryption public key from Configuration, then base64 for transport.
                byte[] dataToSend = CryptoUtil.ecdhEncryptData(pin, sb.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), deviceInfo.getCipherEncKey());
                String encodedData = CryptoUtil.base64Encode(dataToSend);

                // userPwd is passed to the web-service call as well as sitting inside the
                // encrypted payload.
                result = super.wsBindDeviceWithAccount(userPwd, encodedData);

                // Limit -1 keeps trailing empty fields, so the count below is exactly the number
                // of separators plus one.
                String[] arr = result.split(Pattern.quote("|"), -1);
                // Exactly four fields are expected; only field 0 (error code) and field 2
                // (ciphertext) are read.
                if (arr.length != 4) {
                    //invalid server response
                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, "Invalid server response. Server response size is : " + String.valueOf(arr.length));
                }

                // The reply is decrypted with the new account ECDH key rather than the device key
                // that encrypted the request, so it only decrypts if the server answered to the
                // account public key sent above.
                byte[] ecdhEncryptedReturnedData = CryptoUtil.base64Decode(arr[2]);
                byte[] returnDataDecrypted = CryptoUtil.ecdhDecryptData(pin, ecdhEncryptedReturnedData, Configuration.getInstance().getServerEncPublicKey(), ai.getCipherEncKey());
                String decryptedData = new String(returnDataDecrypted);
                // Decrypted text is expected as data|hexHmac; text without a '|' makes index 1
                // throw ArrayIndexOutOfBoundsException, which ends as ERR_UNABLE_BIND_ACCOUNT.
                String[] arrToCheckIntegrity = decryptedData.split(Pattern.quote("|"), -1);
                // HMAC-SHA256 keyed with the UTF-8 bytes of userPwd over field 0; the hex digest
                // is compared case-insensitively with field 1.
                byte[] hash = CryptoUtil.hmac("HmacSHA256", userPwd.getBytes("UTF-8"), arrToCheckIntegrity[0].toString().getBytes("UTF-8"));

                // A mismatch is thrown as QuaveviaException, so the caller sees
                // ERR_UNABLE_GET_ACCOUNT_INFO rather than a bind error code.
                if (!Utils.byte2Hex(hash).equalsIgnoreCase(arrToCheckIntegrity[1])){
                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, "Invalid data integrity");
                }

                // The error code is read only after decryption and the HMAC check, so a reply that
                // fails either is reported that way whatever its code. A non-numeric field 0
                // throws NumberFormatException, ending as ERR_UNABLE_BIND_ACCOUNT.
                int errorCode = Integer.parseInt(arr[0]);

                // Only 1 is success; any other value becomes the thrown exception's code exactly
                // as the server sent it.
                if(errorCode != 1) { //bind device and account failed

                    Logger.log(Logger.ERROR, getClass(), "fn:bind " + "errorCode:" + errorCode);
                    throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
                }
            } else {
                throw new Exception("Session Info is null");
            }
        } catch (QuaveviaException e) {
            // QuaveviaException is rethrown unchanged so server, integrity and configuration codes
            // reach the caller.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bind " + Utils.getStackTrace(e));

            throw e;
        } catch (IOException e) {
            // IOException, including UnsupportedEncodingException from getBytes("UTF-8"), is
            // reported as ERR_UNABLE_CONNECT_TO_SERVER.
            Logger.log(Logger.ERROR, getClass(), "fn:bind " + Utils.getStackTrace(e));
            e.printStackTrace();

            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
        } catch (Exception e) {
            // Everything else, such as failed key generation, a missing session or a parse error,
            // is wrapped as ERR_UNABLE_BIND_ACCOUNT with the original message.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bind " + Utils.getStackTrace(e));

            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_BIND_ACCOUNT, e.getMessage());
        } finally {
            // Zeroes the KEK on every exit path; ai keeps only the wrapped keys, not the KEK.
            if (pin != null) {
                Arrays.fill(pin, (byte) 0);
            }
        }
        // Reached only after code 1 and a matching HMAC; ai then has its id and both wrapped
        // account keys but no profile fields.
        return ai;
    }

    /**
     * Binds the device and the account of the given session and reads the account
     * and OTP details returned by the server.
     *
     * @return
     * Information regarding account bind status
     */
    public final BindInfo bindComplete(SessionInfo sessionInfo, String userId, String userName, String companyId, String appId, String userPwd, DeviceInfo deviceInfo, DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        // Delegates with pinProvided false, so the KEK comes from deviceAuth.getKek().
        return this.bindComplete(sessionInfo, userId, userName, companyId, appId, userPwd, false, deviceInfo, deviceAuth);
    }

    /**
     * Like bind, but it also creates device keys when the caller has none, adds server and local
     * times to the payload, verifies the server signature and reads profile and optional OTP data
     * from the reply. Returns a BindInfo pairing the account with the device info used.
     */
    public final BindInfo bindComplete(SessionInfo sessionInfo, String userId, String userName, String companyId, String appId, String userPwd, Boolean pinProvided, DeviceInfo deviceInfo, DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        byte[] pin = {};
        AccountInfo ai = new AccountInfo();
        OtpInfo oi = new OtpInfo();
        // Stays null unless the success branch finishes; every failure throws, so callers get a
        // filled BindInfo or an exception.
        BindInfo bi = null;

        try {
            String result;

            if(!Configuration.getInstance().isValid()){
                // A plain Exception here, so invalid configuration ends as
                // ERR_UNABLE_BIND_ACCOUNT, whereas bind keeps code 10008.
                throw new Exception("Invalid configuration settings");
            }

            if (sessionInfo != null && sessionInfo.getAccountId() != null && !sessionInfo.getAccountId().isEmpty() && sessionInfo.getSessionKey() != null) {

                CommonService commonService = new CommonService();
                // Server time is fetched before any key is generated, so a failure here leaves no
                // key material behind.
                String serverTime = commonService.getServerTime();

                byte[] sessKey = sessionInfo.getSessionKey();
                String accountId = sessionInfo.getAccountId();
                // May be null; it is appended as a trailing field only when present.
                String integrationKey = Configuration.getInstance().getIntegrationKey();

                //generate pin
                if (pinProvided) {
                    pin = deviceAuth.getKek(userPwd);
                } else {
                    pin = deviceAuth.getKek();
                }

                DeviceInfo localDeviceInfo;
                // Missing device keys are generated here rather than rejected as in bind. A
                // non-null deviceInfo whose getters return null would throw NullPointerException
                // on isEmpty, ending as ERR_UNABLE_BIND_ACCOUNT.
                if (deviceInfo == null || deviceInfo.getCipherEncKey().isEmpty() || deviceInfo.getCipherSignKey().isEmpty()) {
                    // The new DeviceInfo holds only the fresh wrapped device keys and the
                    // registration id set below; it goes back to the caller inside BindInfo.
                    localDeviceInfo = new DeviceInfo();

                    KeyPair deviceSigningKeys = CryptoUtil.generateEcdsaKeyPair(SIGNING_KEY_SIZE);
                    KeyPair deviceEncKeys = CryptoUtil.generateEcdhKeyPair(ENCRYPTION_KEY_SIZE);

                    if(deviceSigningKeys == null || deviceSigningKeys.getPrivate() == null || deviceSigningKeys.getPublic() == null)
                        throw new Exception("Failed generate device keypair");

                    if(deviceEncKeys == null || deviceEncKeys.getPrivate() == null || deviceEncKeys.getPublic() == null)
                        throw new Exception("Failed generate device keypair");

                    // Device keys are wrapped under the same KEK as the account keys, so one KEK
                    // unlocks both.
                    localDeviceInfo.setCipherEncKey(CryptoUtil.encryptKeyPair(deviceEncKeys, pin));
                    localDeviceInfo.setCipherSignKey(CryptoUtil.encryptKeyPair(deviceSigningKeys, pin));

                } else {
                    // The caller's object is reused, so setRegistrationId below changes it in
                    // place.
                    localDeviceInfo = deviceInfo;
                }
                // Runs on both branches; userId becomes the registration id.
                localDeviceInfo.setRegistrationId(userId);

                // Account keys are always new, even when the device keys were reused.
                KeyPair accountSigningKeys = CryptoUtil.generateEcdsaKeyPair(SIGNING_KEY_SIZE);
                KeyPair accountEncKeys = CryptoUtil.generateEcdhKeyPair(ENCRYPTION_KEY_SIZE);

                if(accountSigningKeys == null || accountSigningKeys.getPrivate() == null || accountSigningKeys.getPublic() == null)
                    throw new Exception("Failed generate account keypair");

                if(accountEncKeys == null || accountEncKeys.getPrivate() == null || accountEncKeys.getPublic() == null)
                    throw new Exception("Failed generate account keypair");

                // The account id is taken from the session, not from the server reply.
                ai.setId(accountId);
                ai.setCipherEncKey(CryptoUtil.encryptKeyPair(accountEncKeys, pin));
                ai.setCipherSignKey(CryptoUtil.encryptKeyPair(accountSigningKeys, pin));

                // Local clock in epoch milliseconds, sent as the last field after serverTime.
                long time = new Date().getTime();

                // Eleven fields joined with '|': userId, device ECDH, device ECDSA, account ECDH
                // and account ECDSA public keys, userPwd, userName, companyId, appId, serverTime,
                // local time. Device public keys are recovered from their wrapped form with the
                // KEK.
                StringBuilder sb = new StringBuilder();
                sb.append(userId).append("|")
                        .append(CryptoUtil.getEncodedPublicKey(pin, localDeviceInfo.getCipherEncKey())).append("|")     //device ECDH public key
                        .append(CryptoUtil.getEncodedPublicKey(pin, localDeviceInfo.getCipherSignKey())).append("|")    //device ECDSA public key
                        .append(CryptoUtil.base64Encode(accountEncKeys.getPublic().getEncoded())).append("|")           //account ECDH public key
                        .append(CryptoUtil.base64Encode(accountSigningKeys.getPublic().getEncoded())).append("|")       //account ECDSA public key
                        .append(userPwd).append("|")
                        .append(userName).append("|")
                        .append(companyId).append("|")
                        .append(appId).append("|")
                        .append(serverTime).append("|")
                        .append(time);

                // Inner layer: AES-CBC with ISO10126 padding under the session key, platform
                // default charset.
                byte[] deAcEn = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessKey, sb.toString().getBytes());
                sb.delete(0, sb.length());

                /** Format
                * AccountId | deAcEn
                **/
                sb.append(accountId).append("|").append(CryptoUtil.base64Encode(deAcEn));
                // Signed with the device signing key, over accountId|base64(ciphertext) as in
                // bind.
                byte[] signature = CryptoUtil.signWithKey(pin, sb.toString().getBytes(), localDeviceInfo.getCipherSignKey());

                sb.append("|").append(CryptoUtil.base64Encode(signature));

                // When set, the integration key follows the signature as a separate field and is
                // not covered by it.
                if(integrationKey != null) {
                    sb.append("|").append(integrationKey);
                }

                // Unlike bind, the outer message is only base64-encoded, with no ECDH layer; the
                // user fields stay inside the AES ciphertext.
                String data = CryptoUtil.base64Encode(sb.toString().getBytes());

                // userPwd is passed to the web-service call along with the encoded message.
                result = super.wsBindDeviceAccountCrOtp(userPwd, data);

                // Limit -1 keeps empty trailing fields so the indices below stay fixed.
                String[] bindResponse = result.split(Pattern.quote("|"), -1);
                /**
                 * 0 : error code (1 = success)
                 * 1 : error details
                 * 2 : encrypted data using server public encryption key
                 * 3 : signature of the first three fields, using the server signing key
                 **/
                int errorCode = Integer.parseInt(bindResponse[0]);

                // The error code is checked before the signature here, the reverse of bind. An
                // empty reply still splits into one empty field, so parseInt throws
                // NumberFormatException and the call ends as ERR_UNABLE_BIND_ACCOUNT.
                if(errorCode != 1) {  //bind device and account failed
                    Logger.log(Logger.ERROR, getClass(), "fn:bindComplete " + "errorCode:" + errorCode);
                    throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
                } else {  //decrypt the response to update the key pairs

                    // The signature covers fields 0 to 2 rejoined with '|' exactly as received; a
                    // reply with fewer than four fields throws ArrayIndexOutOfBoundsException
                    // here.
                    String signatureToVerify = bindResponse[0] + "|" + bindResponse[1] + "|" + bindResponse[2];
                    if (!verifyWithServerKey(signatureToVerify.getBytes(), CryptoUtil.base64Decode(bindResponse[3]))) {
                        Logger.log(Logger.ERROR, getClass(), "fn:updateBindStatus " + "errorCode:" + ErrorDetails.ERR_INVALID_SIGNATURE);
                        // A bad signature is reported with ERR_UNABLE_BIND_ACCOUNT as the code.
                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_BIND_ACCOUNT, "Invalid signature");
                    }

                    // Decrypted with the new account ECDH key and the server public key, so the
                    // server must have encrypted to the account key sent in this request.
                    byte[] ecdhEncryptedReturnedData = CryptoUtil.base64Decode(bindResponse[2]);
                    byte[] returnDataDecrypted = CryptoUtil.ecdhDecryptData(pin, ecdhEncryptedReturnedData, Configuration.getInstance().getServerEncPublicKey(), ai.getCipherEncKey());

                    String decryptData = new String(returnDataDecrypted);
                    String[] deDec = decryptData.split(Pattern.quote("|"), -1);

                    String[] signedDeDex;
                    // Two layouts are accepted: 9 fields for account data only and 16 when OTP
                    // data follows. In both, the last field is the hex HMAC of all earlier fields.
                    if(deDec.length == 9 || deDec.length == 16) {
                        sb.delete(0, sb.length());
                        // Rejoins fields 0 to length-2, leaving out the HMAC field; the check on i
                        // skips the separator after the last joined field. With 9 fields, i runs 0
                        // to 7 and a '|' follows fields 0 to 6.
                        for (int i = 0; i < deDec.length - 1; ++i) {
                            sb.append(deDec[i]);
                            if (i != deDec.length - 1 - 1) {
                                sb.append("|");
                            }
                        }

                        // HMAC-SHA256 keyed with the UTF-8 bytes of userPwd over the rejoined
                        // text, compared case-insensitively with the last field.
                        byte[] hash = CryptoUtil.hmac("HmacSHA256", userPwd.getBytes("UTF-8"), sb.toString().getBytes("UTF-8"));
                        // For 16 fields the HMAC sits at index 15.
                        if (deDec.length == 16){ // response carries the OTP details as well
                            if (!Utils.byte2Hex(hash).equalsIgnoreCase(deDec[15])) {
                                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_BIND_ACCOUNT, "Invalid data integrity");
                            }
                        } else if(deDec.length == 9){
                            // For 9 fields the HMAC sits at index 8.
                            if (!Utils.byte2Hex(hash).equalsIgnoreCase(deDec[8])) {
                                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_BIND_ACCOUNT, "Invalid data integrity");
                            }
                        }
                    }else {
                        // Any other field count is rejected before any value is read.
                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_BIND_ACCOUNT, "Invalid server response. Server response size is : " + String.valueOf(bindResponse.length));
                    }

                    // A second split of the same decrypted bytes, so its indices match the fields
                    // the HMAC just covered.
                    signedDeDex = (new String(returnDataDecrypted)).split(Pattern.quote("|"), -1);
                    if (signedDeDex.length < 8) {
                        Logger.log(Logger.ERROR, getClass(), "fn:bindComplete " + "errorCode:" + ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO);
                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_BIND_ACCOUNT, ErrorDetails.getErrorString(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO));
                    }

                    // Field 7 is the OTP flag; only "1" enables it, and any other value disables
                    // it.
                    ai.setOtpEnabled( (signedDeDex[7].equalsIgnoreCase("1")) ? true : false);
                    // Marked online because the details come straight from the server. Fields 0 to
                    // 4 fill the profile below, and fields 5 and 6 are not read.
                    ai.setOffline(false);
                    //Set other account info
                    ai.setUsername(signedDeDex[0]);
                    ai.setFirstName(signedDeDex[1]);
                    ai.setLastName(signedDeDex[2]);
                    ai.setCompanyName(signedDeDex[3]);
                    ai.setCompanyCountry(signedDeDex[4]);

                    // OTP data is read only when the flag is set and the 16-field layout arrived;
                    // otherwise oi stays a blank OtpInfo.
                    if(ai.isOtpEnabled()){
                        if(deDec.length == 16){
                            // otp seed
                            byte[] seed = Utils.hex2Bytes(signedDeDex[13]);
                            // Field 13 is the hex seed; it is re-encrypted under the KEK with
                            // AES-CBC, and only its base64 ciphertext is kept on oi.
                            byte[] cipherSeed = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, pin, seed);
                            oi.setCipherOtpSeed(CryptoUtil.base64Encode(cipherSeed));

                            // Fields 8 to 12 and 14: serial number, time gap, signing algorithm,
                            // CSV algorithm, challenge-response algorithm and the server
                            // challenge.
                            oi.setOtpSerialNumber(signedDeDex[8]);

                            // A non-numeric time gap throws NumberFormatException, which ends the
                            // whole bind as ERR_UNABLE_BIND_ACCOUNT.
                            oi.setOtpTimeGap(Integer.valueOf(signedDeDex[9]));
                            oi.setOtpSignAlgo(signedDeDex[10]);
                            oi.setOtpCsvAlgo(signedDeDex[11]);
                            oi.setOtpCrAlgo(signedDeDex[12]);               //Challenge Response Algorithm
                            oi.setRandomData(signedDeDex[14]);              //randomData(challenge) sent by server

                            // The raw seed and ciphertext arrays are wiped once the base64 copy is
                            // stored on oi.
                            Arrays.fill(seed, (byte) 0);
                            if (cipherSeed != null) Arrays.fill(cipherSeed, (byte) 0);
                        }
                    }

                    // Account pairs profile and OTP data; BindInfo also carries localDeviceInfo,
                    // which holds any device keys created in this call.
                    Account account = new Account(ai, oi);
                    bi = new BindInfo();
                    bi.setAccount(account);
                    bi.setDeviceInfo(localDeviceInfo);
                }
            } else {
                // Reached when the session check fails; it ends as ERR_UNABLE_BIND_ACCOUNT.
                throw new Exception("Session Info is null");
            }
        } catch (QuaveviaException e) {
                // QuaveviaException is rethrown unchanged, keeping server and integrity codes.
                e.printStackTrace();
                Logger.log(Logger.ERROR, getClass(), "fn:bindComplete " + Utils.getStackTrace(e));

                throw e;
        } catch (IOException e) {
            // IOException, including UnsupportedEncodingException from getBytes("UTF-8"), becomes
            // ERR_UNABLE_CONNECT_TO_SERVER.
            Logger.log(Logger.ERROR, getClass(), "fn:bindComplete " + Utils.getStackTrace(e));
            e.printStackTrace();

            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
        } catch (Exception e) {
            // Other failures, such as key generation, parsing or unboxing a null pinProvided,
            // become ERR_UNABLE_BIND_ACCOUNT.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bindComplete " + Utils.getStackTrace(e));

            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_BIND_ACCOUNT, e.getMessage());
        } finally {
            // Zeroes the KEK on every exit path, after the seed was wrapped with it.
            if (pin != null) {
                Arrays.fill(pin, (byte) 0);
            }
        }
        // Non-null only when every check passed.
        return bi;
    }

    /**
     * Fetches the account details from the server and stores them in the given account.
     */
    public final AccountInfo getAccountInfo(SessionInfo sessionInfo, String userPwd, DeviceAuthentication deviceAuth, AccountInfo ai)
            throws QuaveviaException {
        // Delegates with pinProvided false, so the KEK comes from deviceAuth.getKek().
        return this.getAccountInfo(sessionInfo, userPwd, false, deviceAuth, ai);
    }

    /**
     * Sends the account id, encrypted under the session key and signed with the account key, and
     * copies the verified profile fields from the reply into the caller's AccountInfo, which is
     * updated in place and returned.
     */
    public final AccountInfo getAccountInfo(SessionInfo sessionInfo, String userPwd, Boolean pinProvided, DeviceAuthentication deviceAuth, AccountInfo ai)
            throws QuaveviaException {
        byte[] pin = {};

        try {
            // A plain Exception, so invalid configuration ends as a QuaveviaException carrying
            // only the message.
            if(!Configuration.getInstance().isValid()){
                throw new Exception("Invalid configuration settings");
            }
            // ai must already hold the wrapped account keys, because this request is signed with
            // one of them and the reply is decrypted with the other.
            if (!ai.hasKey()) {
                throw new Exception("This account doesn't have key");
            }

            // Same session rule as the bind methods: non-null session, non-empty account id and
            // non-null session key.
            if (sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || sessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }

            // The session account id goes to wsGetAccount, while the encrypted payload carries
            // ai.getId(); the two are not compared here.
            byte[] sessKey = sessionInfo.getSessionKey();
            String accountId = sessionInfo.getAccountId();
            String integrationKey = Configuration.getInstance().getIntegrationKey();
            if (pinProvided) {
                pin = deviceAuth.getKek(userPwd);
            } else {
                pin = deviceAuth.getKek();
            }
            // Only the account id is encrypted, as UTF-8 bytes, with AES-CBC and ISO10126 padding
            // under the session key.
            byte[] encDat = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessKey, ai.getId().getBytes("UTF8"));

            // base64(accountId)
            StringBuilder sb = new StringBuilder();
            sb.append(CryptoUtil.base64Encode(encDat));

            // Signed with the account signing key, not the device key used by the bind methods.
            byte[] signature = CryptoUtil.signWithKey(pin, sb.toString().getBytes("UTF-8"), ai.getCipherSignKey());
            sb.append("|").append(CryptoUtil.base64Encode(signature));

            // Appended after the signature, so it is not covered by it.
            if(integrationKey != null) {
                sb.append("|").append(integrationKey);
            }

            // Outer ECDH layer between the account encryption key and the server public key.
            byte[] dataToSend = CryptoUtil.ecdhEncryptData(pin, sb.toString().getBytes("UTF-8"), Configuration.getInstance().getServerEncPublicKey(), ai.getCipherEncKey());
            String encodedData = CryptoUtil.base64Encode(dataToSend);

            String result = super.wsGetAccount(accountId, encodedData);

            // A null or empty reply is rejected before any parsing.
            if (result == null || result.equals("")) {

                Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo " + "errorCode:" + ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO);
                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, ErrorDetails.getErrorString(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO));
            } else {
                String[] arr = result.split(Pattern.quote("|"), -1);
                /**
                 * 0 : error code (1 = success)
                 * 2 : encrypted data using server public encryption key
                 **/
                int errorCode = Integer.parseInt(arr[0]);

                // The code is checked before field 2 is read; unlike bindComplete, no server
                // signature is verified on this reply.
                if(errorCode != 1) {
                    Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo " + "errorCode:" + errorCode);
                    throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
                }

                // Field 2 is decrypted with the account ECDH key; a reply with fewer than three
                // fields throws ArrayIndexOutOfBoundsException here.
                byte[] ecdhEncryptedReturnedData = CryptoUtil.base64Decode(arr[2]);
                byte[] userDetails = CryptoUtil.ecdhDecryptData(pin, ecdhEncryptedReturnedData, Configuration.getInstance().getServerEncPublicKey(), ai.getCipherEncKey());
                String decryptData = new String(userDetails);
                String[] deDec = decryptData.split(Pattern.quote("|"), -1);
                String[] signedDeDex;
                // Only the 9-field layout is accepted here; a reply with 16 fields and OTP data is
                // rejected.
                if(deDec.length == 9){
                    sb.delete(0, sb.length());
                    // Rejoins fields 0 to 7 with '|' between them, leaving out the HMAC in field
                    // 8.
                    for (int i = 0; i < deDec.length - 1; ++i) {
                        sb.append(deDec[i]);
                        if (i != deDec.length - 1 - 1) {
                            sb.append("|");
                        }
                    }

                    // HMAC-SHA256 keyed with the UTF-8 bytes of userPwd, compared
                    // case-insensitively with field 8.
                    byte[] hash = CryptoUtil.hmac("HmacSHA256", userPwd.getBytes("UTF-8"), sb.toString().getBytes("UTF-8"));
                    if (!Utils.byte2Hex(hash).equalsIgnoreCase(deDec[8])) {
                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, "Invalid data integrity");
                    }
                }else {
                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, "Invalid server response. Server response size is : " + String.valueOf(deDec.length));
                }

                // A second split of the same bytes, giving the same nine fields checked above.
                signedDeDex = new String(userDetails).split(Pattern.quote("|"), -1);
                if (signedDeDex.length < 8) {
                    Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo " + "errorCode:" + ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO);
                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, ErrorDetails.getErrorString(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO));
                }

                // Field 7 is the OTP flag; only "1" turns it on, and the OTP seed itself is not
                // refreshed here.
                ai.setOtpEnabled((signedDeDex[7].equalsIgnoreCase("1")) ? true : false);
                // Fields 0 to 4 follow as username, first name, last name, company name and
                // company country.
                ai.setOffline(false);

                //Set other account info
                ai.setUsername(signedDeDex[0]);
                ai.setFirstName(signedDeDex[1]);
                ai.setLastName(signedDeDex[2]);
                ai.setCompanyName(signedDeDex[3]);
                ai.setCompanyCountry(signedDeDex[4]);
            }

        } catch (QuaveviaException e) {
            // QuaveviaException keeps its code on the way out.
            Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo :" + Utils.getStackTrace(e));
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            // There is no IOException branch, so network and encoding failures end here as a
            // QuaveviaException built from the message alone.
            Logger.log(Logger.ERROR, getClass(), "fn:getAccountInfo :" + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new QuaveviaException(e.getMessage());
        } finally {
            // Zeroes the KEK on every exit path.
            if (pin != null) {
                Arrays.fill(pin, (byte) 0);
            }
        }

        // Returns the same object the caller passed in.
        return ai;
    }


    /**
     * Derives the session from the provisioning result.
     *
     * @param bindCompleteResult provisioning data returned by the server
     * @param userPwd userPwd
     * @return the session, or null if it could not be derived
     * @throws QuaveviaException
     */
    public final SessionInfo getSessionInfo(String bindCompleteResult, String userPwd)
            throws QuaveviaException {

        // Pattern.quote makes '|' a literal separator rather than regex alternation.
        String separator = Pattern.quote("|");
        // Newlines are removed before splitting, so a line-wrapped base64 field decodes as one
        // block.
        bindCompleteResult = bindCompleteResult.replace("\n","");
        // Only field 1 is used below. These lines run before the try, so input with fewer than two
        // fields or bad base64 throws straight to the caller, not as QuaveviaException.
        String[] dataParts = bindCompleteResult.split(separator, -1);
        byte[] dataDecode = CryptoUtil.base64Decode(dataParts[1]);

        SessionInfo si;
        try {
            if (!Configuration.getInstance().isValid()) {
                throw new Exception("Invalid configuration settings");
            }

            // The session key is derived from the still-encoded field 1 and userPwd; a different
            // password gives a different key.
            byte[] sessKey = CryptoUtil.genSessionKey(dataParts[1], userPwd);

            // The first 8 decoded bytes are skipped and the rest is decrypted. Decoded data
            // shorter than 8 bytes makes copyOfRange throw, which the generic catch turns into a
            // null return.
            byte[] decryptData = CryptoUtil.aesCbcCrypto(CryptoUtil.DECRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessKey, Arrays.copyOfRange(dataDecode, 8, dataDecode.length));
            if (decryptData != null) {
                String decryptedData = new String(decryptData);

                String[] decryptedArr = decryptedData.split(separator, -1);
                // The plaintext must have exactly three fields: field 0, the account id, and a
                // base64 signature over "field0|field1".
                if (decryptedArr != null && decryptedArr.length == 3) {
                    // Only the first two fields are signed, rejoined with '|', and checked with
                    // the server key.
                    boolean verified = this.verifyWithServerKey((decryptedArr[0] + "|" + decryptedArr[1]).getBytes(), CryptoUtil.base64Decode(decryptedArr[2]));
                    if (verified) {
                        si = new SessionInfo();
                        // The account id comes from field 1, and the derived key is kept, so later
                        // calls encrypt with exactly this key.
                        si.setAccountId(decryptedArr[1]);
                        si.setSessionKey(sessKey);

                        return si;
                    } else {
                        Logger.log(Logger.ERROR, getClass(), "fn:getSessionInfo " + "errorCode:" + ErrorDetails.ERR_INVALID_SIGNATURE);
                        // A bad signature is reported with ERR_PARSE_QR_CODE as the code and the
                        // invalid-signature text as the message.
                        throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_INVALID_SIGNATURE));
                    }

                } else {
                    Logger.log(Logger.ERROR, getClass(), "fn:getSessionInfo " + "errorCode:" + ErrorDetails.ERR_PARSE_QR_CODE);
                    throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
                }
            } else {
                Logger.log(Logger.ERROR, getClass(), "fn:getSessionInfo " + "errorCode:" + ErrorDetails.ERR_PARSE_QR_CODE);
                throw new QuaveviaException(ErrorDetails.ERR_PARSE_QR_CODE, ErrorDetails.getErrorString(ErrorDetails.ERR_PARSE_QR_CODE));
            }

        } catch (QuaveviaException e) {
            // QuaveviaException keeps its code on the way out.
            Logger.log(Logger.ERROR, AccountService.class, "fn:getSessionInfo :" + Utils.getStackTrace(e));
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            // Any other exception inside the try, such as a decryption or base64 failure, is
            // logged and turns into a null return instead of a throw.
            Logger.log(Logger.ERROR, AccountService.class, "fn:getSessionInfo :" + Utils.getStackTrace(e));
            e.printStackTrace();
            new QuaveviaException(e.getMessage());
            return null;
        }

    }


    /**
     * Sends an online provisioning request for the user and derives the session
     * from the server response.
     *
     * @return
     *      Session of the provisioned account
     */
    public final SessionInfo onlineProvisioning(String userId, String userPwd)
            throws QuaveviaException {
        SessionInfo si = null;
        // Read before the try, ahead of the configuration check.
        String integrationKey = Configuration.getInstance().getIntegrationKey();

        try {
            String result;

            if(!Configuration.getInstance().isValid()){
                throw new Exception("Invalid configuration settings");
            }

            CommonService cs = new CommonService();
            // Server time becomes field 2 of the request and is covered by the HMAC below.
            String serverTime = cs.getServerTime();

            StringBuilder sb = new StringBuilder();

            // The password itself is not placed in the request; field 1 is the base64 SHA-256
            // digest of its UTF-8 bytes.
            String userPwdHash = CryptoUtil.base64Encode(CryptoUtil.hash(CryptoUtil.SHA256, userPwd.getBytes("UTF-8")));

            sb.append(userId).append("|").append(userPwdHash);
            sb.append("|").append(serverTime);

            // HMAC-SHA256 keyed with userPwd over userId|pwdHash|serverTime, hex-encoded as field
            // 3.
            String hash = Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", userPwd.getBytes("UTF-8"), sb.toString().getBytes("UTF-8")));

            sb.append("|").append(hash);

            // When set, the integration key follows the HMAC and is not covered by it.
            if(integrationKey != null) {
                sb.append("|").append(integrationKey);
            }

            // The request is only base64-encoded, with no encryption layer.
            String encodedData = CryptoUtil.base64Encode(sb.toString().getBytes("UTF-8"));

            result = wsOnlineProvisionRequest(encodedData);
            // Field 0 is the error code; a non-numeric value throws NumberFormatException,
            // reported as ERR_UNABLE_GET_QR.
            String[] getSaltArr = result.split(Pattern.quote("|"), -1);
            int errorCode = Integer.parseInt(getSaltArr[0]);
            if(errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:onlineProvisioning " + "errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }

            // Rebuilds the reply without fields 0 and 1 and without the last field, each kept
            // field followed by '|'. For "1|x|A|B|C" (5 fields), i runs 0 to 3 and the result is
            // "A|B|", so getSessionInfo takes B as its field 1.
            sb.delete(0, sb.length());
            for(int i=0; i<getSaltArr.length-1; i++){
                if(i != 0 && i != 1){
                    if(i == getSaltArr.length-1){
                        sb.append(getSaltArr[i]);
                    }else{
                        sb.append(getSaltArr[i]).append("|");
                    }
                }
            }

            // getSessionInfo can return null instead of throwing, and that null is returned as is.
            si = this.getSessionInfo(sb.toString(), userPwd);

        } catch (QuaveviaException e) {
            // Codes from the server check and from getSessionInfo pass through unchanged.
            Logger.log(Logger.ERROR, AccountService.class, "fn:onlineProvisioning "+ Utils.getStackTrace(e));
            throw e;
        } catch (IOException e) {
            // IOException, including UnsupportedEncodingException from getBytes("UTF-8"), becomes
            // ERR_UNABLE_CONNECT_TO_SERVER.
            Logger.log(Logger.ERROR, AccountService.class, "fn:onlineProvisioning "+ Utils.getStackTrace(e));
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
        } catch (Exception e) {
            // Other failures, including the configuration check, become ERR_UNABLE_GET_QR.
            Logger.log(Logger.ERROR, AccountService.class, "fn:onlineProvisioning "+ Utils.getStackTrace(e));
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_QR, e.getMessage());
        }

        return si;
    }


    /**
     * Reports the completed bind to the server with a challenge-response OTP.
     *
     * @param sessionInfo
     * @param userPwd userPwd (masterpassword)
     * @param account
     * @param otp
     * @param deviceAuth
     * @return
     * @throws QuaveviaException
     */
    public final Boolean updateBindCompleteStatus(SessionInfo sessionInfo, String userPwd, AccountInfo account, OtpInfo otp,  DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        // Delegates with pinProvided false, so both the OTP and the KEK come from deviceAuth
        // without userPwd.
        return this.updateBindCompleteStatus(sessionInfo, userPwd, false, account, otp, deviceAuth);
    }

    /**
     * Answers the server challenge with a challenge-response OTP and sends it, encrypted and
     * signed with the account keys. Returns true only after the reply passes the count, signature,
     * code and HMAC checks; every failure throws.
     */
    public final Boolean updateBindCompleteStatus(SessionInfo sessionInfo, String userPwd, Boolean pinProvided, AccountInfo account, OtpInfo otp,  DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        byte[] pin = {};
        // Never set to false; failures are signalled only by exceptions.
        boolean result = true;

        try {
            if(!Configuration.getInstance().isValid()){
                throw new Exception("Invalid configuration settings");
            }

            // Account and OTP preconditions are checked before any key or network work starts.
            if (!account.hasKey()) {
                throw new Exception("This account doesn't have key");
            }

            // A seed is required because generateCrOtp is called with this otp below.
            if (!otp.hasSeed()) {
                throw new Exception("This otp doesn't has seed");
            }

            // Same session rule as the other methods.
            if (sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || sessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }

            byte[] sessKey = sessionInfo.getSessionKey();
            String accountId = sessionInfo.getAccountId();

            // The challenge is the randomData that bindComplete reads from field 14; pinProvided
            // decides whether userPwd is also passed to generateCrOtp.
            OtpOperation otpOperation = new OtpOperation();
            String crOtp;
            if (pinProvided) {
                crOtp = otpOperation.generateCrOtp(otp.getRandomData(), userPwd, otp, deviceAuth);
            } else {
                crOtp = otpOperation.generateCrOtp(otp.getRandomData(), otp, deviceAuth);
            }

            String integrationKey = Configuration.getInstance().getIntegrationKey();

            // The KEK is fetched after the OTP is computed, so the finally block wipes it even if
            // later steps fail.
            if (pinProvided) {
                pin = deviceAuth.getKek(userPwd);
            } else {
                pin = deviceAuth.getKek();
            }

            CommonService cs = new CommonService();
            String serverTime = cs.getServerTime();

            // Six fields: serverTime, userPwd, account id, OTP serial, challenge and OTP value,
            // joined with '|' and AES-encrypted under the session key.
            StringBuilder sb = new StringBuilder();
            sb.append(serverTime).append("|");
            sb.append(userPwd).append("|");
            sb.append(account.getId()).append("|");
            sb.append(otp.getOtpSerialNumber()).append("|");
            sb.append(otp.getRandomData()).append("|");
            sb.append(crOtp);

            byte[] deAcEn = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessKey, sb.toString().getBytes());
            sb.delete(0, sb.length());

            /** Format
             * deAcEn | signature
             **/
            sb.append(CryptoUtil.base64Encode(deAcEn));
            // Signed with the account signing key over base64(ciphertext) alone.
            byte[] signature = CryptoUtil.signWithKey(pin, sb.toString().getBytes(), account.getCipherSignKey());

            sb.append("|").append(CryptoUtil.base64Encode(signature));

            // When set, the integration key follows the signature and is not covered by it.
            if(integrationKey != null) {
                sb.append("|").append(integrationKey);
            }

            // Outer ECDH layer between the account encryption key and the server public key.
            byte[] dataToSend = CryptoUtil.ecdhEncryptData(pin, sb.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), account.getCipherEncKey());
            String encodedData = CryptoUtil.base64Encode(dataToSend);

            String updateBindStatus;
            // The session account id is passed to the call, while account.getId() sits inside the
            // encrypted payload.
            updateBindStatus = wsBindDeviceAccountCrOtpSuccess(accountId, encodedData);

            String[] arr = updateBindStatus.split(Pattern.quote("|"), -1);

            // The field count is checked first, then the server signature, and only then the error
            // code, so a code other than 1 is reported only when the reply is signed.
            if (arr.length != 4) { //invalid server response
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + ":Invalid response");
                throw new QuaveviaException(ErrorDetails.ERR_ACTIVATE_OTP_TOKEN, "Invalid response");
            }

            // The signature covers fields 0 to 2 rejoined with '|' as received.
            String sigToVerify = arr[0]+ "|" + arr[1] + "|" + arr[2];
            if (!this.verifyWithServerKey(sigToVerify.toString().getBytes(), CryptoUtil.base64Decode(arr[3]))) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + "errorCode:" + ErrorDetails.ERR_INVALID_SIGNATURE);
                throw new QuaveviaException(ErrorDetails.ERR_ACTIVATE_OTP_TOKEN, "Invalid signature");

            } else {
                // A non-numeric code throws NumberFormatException, wrapped as
                // ERR_UNABLE_BIND_ACCOUNT.
                int errorCode = Integer.parseInt(arr[0]);
                if (errorCode != 1){ //bind device and account failed
                    Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + "errorCode:" + errorCode);
                    throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
                }

                // Field 2 is decrypted with the account ECDH key.
                byte[] ecdhEncryptedReturnedData = CryptoUtil.base64Decode(arr[2]);
                byte[] dataDecrypted = CryptoUtil.ecdhDecryptData(pin, ecdhEncryptedReturnedData, Configuration.getInstance().getServerEncPublicKey(), account.getCipherEncKey());

                String decryptedData = new String(dataDecrypted);
                String[] deDec = decryptedData.split(Pattern.quote("|"), -1);
                // The plaintext is expected as data|hexHmac, with HMAC-SHA256 keyed by userPwd
                // over field 0 only.
                byte[] hash = CryptoUtil.hmac("HmacSHA256", userPwd.getBytes("UTF-8"), deDec[0].toString().getBytes("UTF-8"));
                if (!Utils.byte2Hex(hash).equalsIgnoreCase(deDec[1])) {
                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, "Invalid data integrity");
                }
            }
        } catch (QuaveviaException e) {
            // QuaveviaException keeps its code; other exceptions become ERR_UNABLE_BIND_ACCOUNT.
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + Utils.getStackTrace(e));
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:updateBindCompleteStatus " + Utils.getStackTrace(e));
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_BIND_ACCOUNT, e.getMessage());
        } finally {
            // Zeroes the KEK on every exit path.
            if (pin != null) {
				Arrays.fill(pin, (byte) 0);
            }
        }

        return result;
    }


    /**
     * Reports the successful bind of the account to the server.
     *
     * @param sessionInfo
     * @param userPwd userPwd (masterpassword)
     * @param account
     * @param deviceAuth
     * @return
     * @throws QuaveviaException
     */
    public final Boolean updateBindStatus(SessionInfo sessionInfo, String userPwd, AccountInfo account,  DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        // Delegates with pinProvided false, so the KEK comes from deviceAuth.getKek().
        return this.updateBindStatus(sessionInfo, userPwd, false, account, deviceAuth);
    }

    /**
     * Tells the server the bind succeeded by sending the account id, encrypted under the session
     * key and signed with the account key. The reply must carry code 1, four fields and a valid
     * HMAC. The session key array is wiped afterwards as well as the KEK.
     */
    public final Boolean updateBindStatus(SessionInfo sessionInfo, String userPwd, Boolean pinProvided, AccountInfo account,  DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        byte[] pin = {};
        boolean result = true;
        // Declared outside the try so finally can zero it; it stays null until the session checks
        // pass.
        byte[] sessKey = null;
        try {
            if(!Configuration.getInstance().isValid()){
                throw new Exception("Invalid configuration settings");
            }
            if (!account.hasKey()) {
                throw new Exception("This account doesn''t have key");
            }

            // Thrown as QuaveviaException, so ERR_INVALID_PARAMETER reaches the caller unchanged.
            if (account.getId() == null || account.getId().equals("")){
                throw new QuaveviaException(ErrorDetails.ERR_INVALID_PARAMETER, "Account Id can't empty");
            }

            if (sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || sessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }

            // The array obtained here is the one zeroed in the finally block.
            sessKey = sessionInfo.getSessionKey();
            String integrationKey = Configuration.getInstance().getIntegrationKey();

            if (pinProvided) {
                pin = deviceAuth.getKek(userPwd);
            } else {
                pin = deviceAuth.getKek();
            }

            // The payload is just the account id, AES-encrypted under the session key with the
            // default charset.
            byte[] deAcEn = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessKey, account.getId().getBytes());

            /** Format
             * deAcEn | signature
             **/
            StringBuilder sb = new StringBuilder();
            sb.append(CryptoUtil.base64Encode(deAcEn));

            // Signed with the account signing key over base64(ciphertext).
            byte[] signature = CryptoUtil.signWithKey(pin, sb.toString().getBytes(), account.getCipherSignKey());

            sb.append("|").append(CryptoUtil.base64Encode(signature));

            // When set, the integration key follows the signature and is not covered by it.
            if(integrationKey != null) {
                sb.append("|").append(integrationKey);
            }

            // Outer ECDH layer between the account encryption key and the server public key.
            byte[] dataToSend = CryptoUtil.ecdhEncryptData(pin, sb.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), account.getCipherEncKey());
            String encodedData = CryptoUtil.base64Encode(dataToSend);

            String updateBindStatus;
            // account.getId(), not the session account id, is passed as the first argument.
            updateBindStatus = super.wsBindDeviceWithAccountSuccess(account.getId(), encodedData);

            String[] arr = updateBindStatus.split(Pattern.quote("|"), -1);
            // Here the error code is read before the field count is checked, so a code other than
            // 1 is thrown even from a short reply.
            int errorCode = Integer.parseInt(arr[0]);
            if (errorCode != 1){
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindStatus " + "errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }

            // Exactly four fields are needed before field 2 is decrypted.
            if (arr.length != 4) {
                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, "Invalid server response. Server response size is : " + String.valueOf(arr.length));
            }

            // Decrypted with the account ECDH key; no server signature is checked on this reply.
            byte[] ecdhEncryptedReturnedData = CryptoUtil.base64Decode(arr[2]);
            byte[] dataDecrypted = CryptoUtil.ecdhDecryptData(pin, ecdhEncryptedReturnedData, Configuration.getInstance().getServerEncPublicKey(), account.getCipherEncKey());
            String[] deDec = new String(dataDecrypted).split(Pattern.quote("|"), -1);
            // The plaintext is data|hexHmac, with HMAC-SHA256 keyed by userPwd over field 0.
            byte[] hash = CryptoUtil.hmac("HmacSHA256", userPwd.getBytes("UTF-8"), deDec[0].toString().getBytes("UTF-8"));
            if (!Utils.byte2Hex(hash).equalsIgnoreCase(deDec[1])) {
                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO, "Invalid data integrity");
            }

        } catch (QuaveviaException e) {
            e.printStackTrace();
            // These catch blocks also log to android.util.Log under the QUAVEVIA tag.
            Log.e(QUAVEVIA, e.getMessage());
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            // IOException becomes ERR_UNABLE_CONNECT_TO_SERVER.
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, e.getMessage());

            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, ErrorDetails.getErrorString(ErrorDetails.ERR_ACTIVATE_DEVICE_ACCOUNT));
            // Other failures become ERR_ACTIVATE_DEVICE_ACCOUNT, not ERR_UNABLE_BIND_ACCOUNT as in
            // the bind methods.
            throw new QuaveviaException(ErrorDetails.ERR_ACTIVATE_DEVICE_ACCOUNT, e.getMessage());
        } finally {
            if (pin != null) {
                // Zeroes the KEK on every exit path.
                Arrays.fill(pin, (byte) 0);
            }
			// The session key array obtained above is zeroed too, which the bind methods do not
			// do.
			if(sessKey != null) {
                Arrays.fill(sessKey, (byte) 0);
            }
        }

        // Always true when reached; failures throw instead.
        return result;
    }

    /**
     * Same request as the other overloads, but the KEK comes from deviceAuth.getKek(imei), and
     * only the reply's error code is checked. Field 2 is not decrypted and no HMAC is checked.
     */
    public final Boolean updateBindStatus(String imei, SessionInfo sessionInfo, AccountInfo account,  DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        byte[] pin = {};
        boolean result = true;
        byte[] sessKey = null;
        try {
            // The same preconditions as the overload above, in the same order.
            if(!Configuration.getInstance().isValid()){
                throw new Exception("Invalid configuration settings");
            }
            if (!account.hasKey()) {
                throw new Exception("This account doesn''t have key");
            }

            if (account.getId() == null || account.getId().equals("")){
                throw new QuaveviaException(ErrorDetails.ERR_INVALID_PARAMETER, "Account Id can't empty");
            }

            if (sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || sessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }

            sessKey = sessionInfo.getSessionKey();
            String accountId = sessionInfo.getAccountId();
            String integrationKey = Configuration.getInstance().getIntegrationKey();

            // The imei string is the argument passed to getKek in place of userPwd.
            pin = deviceAuth.getKek(imei);

            // The payload is the account id, AES-encrypted under the session key, signed with the
            // account key and then ECDH-encrypted, as above.
            byte[] deAcEn = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessKey, account.getId().getBytes());

            /** Format
             * deAcEn | signature
             **/
            StringBuilder sb = new StringBuilder();
            sb.append(CryptoUtil.base64Encode(deAcEn));

            byte[] signature = CryptoUtil.signWithKey(pin, sb.toString().getBytes(), account.getCipherSignKey());

            sb.append("|").append(CryptoUtil.base64Encode(signature));

            // When set, the integration key follows the signature and is not covered by it.
            if(integrationKey != null) {
                sb.append("|").append(integrationKey);
            }

            byte[] dataToSend = CryptoUtil.ecdhEncryptData(pin, sb.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), account.getCipherEncKey());
            String encodedData = CryptoUtil.base64Encode(dataToSend);

            String updateBindStatus;
            // account.getId() is passed as the first argument.
            updateBindStatus = super.wsBindDeviceWithAccountSuccess(account.getId(), encodedData);

            String[] arr = updateBindStatus.split(Pattern.quote("|"), -1);
            // Only the error code is checked; the rest of the reply is not parsed, and a
            // non-numeric code ends as ERR_ACTIVATE_DEVICE_ACCOUNT.
            int errorCode = Integer.parseInt(arr[0]);
            if (errorCode != 1){
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindStatus " + "errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }

        } catch (QuaveviaException e) {
            e.printStackTrace();
            // QuaveviaException goes to android.util.Log only, then is rethrown unchanged.
            Log.e(QUAVEVIA, e.getMessage());
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, e.getMessage());

            // IOException becomes ERR_UNABLE_CONNECT_TO_SERVER.
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, ErrorDetails.getErrorString(ErrorDetails.ERR_ACTIVATE_DEVICE_ACCOUNT));
            // Other failures become ERR_ACTIVATE_DEVICE_ACCOUNT.
            throw new QuaveviaException(ErrorDetails.ERR_ACTIVATE_DEVICE_ACCOUNT, e.getMessage());
        } finally {
            if (pin != null) {
                // Zeroes the KEK on every exit path.
                Arrays.fill(pin, (byte) 0);
            }
            // The session key array obtained above is zeroed as well.
            if(sessKey != null) {
                Arrays.fill(sessKey, (byte) 0);
            }
        }

        // Always true when reached; failures throw instead.
        return result;
    }


    /**
     * Same request as the other overloads, with the KEK from deviceAuth.getKek() and no password
     * argument; like the imei variant, the reply is checked only for code 1.
     */
    public final Boolean updateBindStatus(SessionInfo sessionInfo, AccountInfo account,  DeviceAuthentication deviceAuth)
            throws QuaveviaException {
        byte[] pin = {};
        boolean result = true;
        byte[] sessKey = null;
        try {
            // The same preconditions as the other overloads, in the same order.
            if(!Configuration.getInstance().isValid()){
                throw new Exception("Invalid configuration settings");
            }
            if (!account.hasKey()) {
                throw new Exception("This account doesn''t have key");
            }

            if (account.getId() == null || account.getId().equals("")){
                throw new QuaveviaException(ErrorDetails.ERR_INVALID_PARAMETER, "Account Id can't empty");
            }

            if (sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || sessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }

            sessKey = sessionInfo.getSessionKey();
            String accountId = sessionInfo.getAccountId();
            String integrationKey = Configuration.getInstance().getIntegrationKey();

            // The KEK comes from getKek() with no argument, so this overload matches the
            // pinProvided-false path.
            pin = deviceAuth.getKek();

            // The payload is the account id, AES-encrypted under the session key.
            byte[] deAcEn = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessKey, account.getId().getBytes());

            /** Format
             * deAcEn | signature
             **/
            StringBuilder sb = new StringBuilder();
            sb.append(CryptoUtil.base64Encode(deAcEn));

            // Signed with the account signing key over base64(ciphertext).
            byte[] signature = CryptoUtil.signWithKey(pin, sb.toString().getBytes(), account.getCipherSignKey());

            sb.append("|").append(CryptoUtil.base64Encode(signature));

            // When set, the integration key follows the signature and is not covered by it.
            if(integrationKey != null) {
                sb.append("|").append(integrationKey);
            }

            // Outer ECDH layer between the account encryption key and the server public key.
            byte[] dataToSend = CryptoUtil.ecdhEncryptData(pin, sb.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), account.getCipherEncKey());
            String encodedData = CryptoUtil.base64Encode(dataToSend);

            String updateBindStatus;
            updateBindStatus = super.wsBindDeviceWithAccountSuccess(account.getId(), encodedData);

            String[] arr = updateBindStatus.split(Pattern.quote("|"), -1);
            // Only field 0 is read; a non-numeric code ends as ERR_ACTIVATE_DEVICE_ACCOUNT.
            int errorCode = Integer.parseInt(arr[0]);
            if (errorCode != 1){
                Logger.log(Logger.ERROR, getClass(), "fn:updateBindStatus " + "errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }

        } catch (QuaveviaException e) {
            e.printStackTrace();
            // QuaveviaException goes to android.util.Log only, then is rethrown unchanged.
            Log.e(QUAVEVIA, e.getMessage());
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, e.getMessage());

            // IOException becomes ERR_UNABLE_CONNECT_TO_SERVER.
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_CONNECT_TO_SERVER, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:bindDeviceAccountSuccess " + Utils.getStackTrace(e));
            Log.e(QUAVEVIA, ErrorDetails.getErrorString(ErrorDetails.ERR_ACTIVATE_DEVICE_ACCOUNT));
            // Other failures become ERR_ACTIVATE_DEVICE_ACCOUNT.
            throw new QuaveviaException(ErrorDetails.ERR_ACTIVATE_DEVICE_ACCOUNT, e.getMessage());
        } finally {
            // Zeroes the KEK on every exit path.
            if (pin != null) {
                Arrays.fill(pin, (byte) 0);
            }
            // The session key array obtained above is zeroed as well.
            if(sessKey != null) {
                Arrays.fill(sessKey, (byte) 0);
            }
        }

        // Always true when reached; failures throw instead.
        return result;
    }
}
