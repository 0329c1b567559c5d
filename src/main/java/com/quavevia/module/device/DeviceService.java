package com.quavevia.module.device;

import android.util.Log;

import com.quavevia.module.account.SessionInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.exception.CryptoException;
import com.quavevia.module.exception.KeyGenerationException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.webservice.WebService;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Service class for Device related operations
 */
public class DeviceService extends WebService
{
    /**
     * ECDSA Key Size for device account (signing - 521 bit)
     */
    private static final int SIGNING_KEY_SIZE = 521;

    /**
     * ECDH Curve "P-521" for device account
     */
    private static final String ENCRYPTION_KEY_SIZE = "P-521";

    /**
     * Log TAG
     */
    private static String TAG = DeviceService.class.getSimpleName();

    /**
     * Log Tag for Quavevia
     */
    private static String QUAVEVIA = "quavevia";

    /**
     * This method used to create device key for account.
     * @param sessionInfo session information object
     * @param pin pin code
     * @param deviceAuthentication authentication option object
     * @return Device Info object holding the encrypted encryption key and the encrypted signing key
     * @throws QuaveviaException Exception thrown if error occurred.
     */
    public final DeviceInfo setDeviceKey(SessionInfo sessionInfo, String pin, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // Uses the KEK without a pin; the pin still goes into the encrypted payload sent to the
        // server.
        return setDeviceKey(sessionInfo, pin, false, deviceAuthentication);
    }

    /**
     * Creates ECDSA and ECDH keypair for the current device.
     * ECDSA Key Size for device account (signing) = 521 bit
     * ECDH Curve "P-521" for device account (encryption)
     * Encrypts each ECDSA and ECDH keypair using the KEK, and signs the message fields using the signature key
     * Encrypts the message with the session key using AES.
     * Returns the Device Information to calling program
     * @param sessionInfo session information object
     * @param pin pin code
     * @param pass whether the KEK is obtained with the pin - default false.
     * @param deviceAuthentication authentication option object
     * @return Device Info object holding the encrypted encryption key and the encrypted signing key
     * @throws QuaveviaException Exception thrown if error occurred.
     */
    public final DeviceInfo setDeviceKey(SessionInfo sessionInfo, String pin, Boolean pass, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // Returned only after the server answers with code 1; any failure throws, so a half-filled
        // object never leaves this method.
        DeviceInfo returnDeviceInfo = new DeviceInfo();
        byte[] kek = null;
        byte[] cipherText;
        byte[] dataToSign;
        byte[] signature;
        StringBuilder sbData = new StringBuilder();
        KeyPair signKeyPair;
        KeyPair encryptionKeyPair;

        try {
            if (!Configuration.getInstance().isValid()) {
                throw new Exception("Invalid configuration settings");
            }

            if (sessionInfo == null || sessionInfo.getAccountId() == null || sessionInfo.getAccountId().isEmpty() || sessionInfo.getSessionKey() == null) {
                throw new Exception("Session Info is null");
            }

            byte[] sessionKey = sessionInfo.getSessionKey();
            String accountId = sessionInfo.getAccountId();
            String integrationKey = Configuration.getInstance().getIntegrationKey();

            // Boolean is unboxed here, so a null pass throws NullPointerException, which ends as
            // QuaveviaException 20014.
            if (pass) {
                kek = deviceAuthentication.getKek(pin);
            } else {
                kek = deviceAuthentication.getKek();
            }

            // Both key pairs are made before anything is encrypted, so a failed generation leaves
            // no cipher keys on the returned object.
            signKeyPair = CryptoUtil.generateEcdsaKeyPair(SIGNING_KEY_SIZE);
            encryptionKeyPair = CryptoUtil.generateEcdhKeyPair(ENCRYPTION_KEY_SIZE);
            if (signKeyPair == null || signKeyPair.getPrivate() == null || signKeyPair.getPublic() == null) {
                throw new Exception("Failed generate keypair");
            }

            if (encryptionKeyPair == null || encryptionKeyPair.getPrivate() == null || encryptionKeyPair.getPublic() == null) {
                throw new Exception("Failed generate keypair");
            }

            // The signing key is stored encrypted under the KEK first, because signWithKey below
            // takes that encrypted form together with the KEK.
            returnDeviceInfo.setCipherSignKey(CryptoUtil.encryptKeyPair(signKeyPair, kek));
            returnDeviceInfo.setCipherEncKey(CryptoUtil.encryptKeyPair(encryptionKeyPair, kek));
            // Payload layout is pin|encPublicKey|signPublicKey; the public keys are base64, so a
            // "|" can only appear inside the pin.
            sbData.append(pin).append("|");
            sbData.append(CryptoUtil.base64Encode(encryptionKeyPair.getPublic().getEncoded())).append("|");
            sbData.append(CryptoUtil.base64Encode(signKeyPair.getPublic().getEncoded()));

            // Only the session key encrypts this part, so the server must hold the same session
            // key for this account.
            cipherText = CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, sessionKey, sbData.toString().getBytes("UTF-8"));

            // The builder is reused: the signed data is accountId|base64(cipherText), and the
            // signature is appended to it afterwards.
            sbData.delete(0, sbData.length());
            sbData.append(accountId).append("|").append(CryptoUtil.base64Encode(cipherText));

            dataToSign = sbData.toString().getBytes("UTF-8");
            signature = CryptoUtil.signWithKey(kek, dataToSign, returnDeviceInfo.getCipherSignKey());

            if (signature == null) {
                Logger.log(Logger.ERROR, getClass(), "fn:setDeviceKey errorCode:20014");
                // Keeps code 20014 but takes its message text from the 20032 entry.
                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_REGISTER_DEVICE, ErrorDetails.getErrorString(ErrorDetails.ERR_CREATE_SIGNATURE));
            }

            sbData.append("|").append(CryptoUtil.base64Encode(signature));
            // The integration key is appended only when configured, so the server sees three or
            // four fields.
            if (integrationKey != null)
            {
                sbData.append("|").append(integrationKey);
            }

            // Uses the platform default charset here, unlike the UTF-8 used above.
            String base64EncodedData = CryptoUtil.base64Encode(sbData.toString().getBytes());
            // The -1 limit keeps trailing empty fields; only the first field, the status code, is
            // read, and a non-numeric value ends as 20014.
            String[] parts = super.wsSetDeviceKey(base64EncodedData).split(Pattern.quote("|"), -1);
            int errorCode = Integer.parseInt(parts[0]);

            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:setDeviceKey errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error code : " + String.valueOf(errorCode));
            }
        }
        catch (QuaveviaException ce) {
            // Clear sensitive data
            returnDeviceInfo.setCipherEncKey("");
            returnDeviceInfo.setCipherSignKey("");
            ce.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:setDeviceKey " + Utils.getStackTrace(ce));
            Log.e(QUAVEVIA, ce.getMessage());
            throw ce;
        }
        catch (KeyGenerationException kg) {
            Logger.log(Logger.ERROR, getClass(), "fn:setDeviceKey " + Utils.getStackTrace(kg));
            kg.printStackTrace();
            Log.e(QUAVEVIA, kg.getMessage());
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_REGISTER_DEVICE, kg.getMessage());
        }
        catch (CryptoException ce) {
            Logger.log(Logger.ERROR, getClass(), "fn:setDeviceKey " + Utils.getStackTrace(ce));
            ce.printStackTrace();
            Log.e(QUAVEVIA, ce.getMessage());
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_REGISTER_DEVICE, ce.getMessage());
        }
        catch (IOException ie) {
            Logger.log(Logger.ERROR, getClass(), "fn:setDeviceKey " + Utils.getStackTrace(ie));
            ie.printStackTrace();
            Log.e(QUAVEVIA, ie.getMessage());
            // IOException also covers UnsupportedEncodingException from getBytes("UTF-8").
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_CONNECT_TO_SERVER, ie.getMessage());
        }
        catch (Exception e) {
            Logger.log(Logger.ERROR, getClass(), "fn:setDeviceKey " + Utils.getStackTrace(e));
            e.printStackTrace();
            // Every other failure, including bad configuration or session, maps to 20014.
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_REGISTER_DEVICE, e.getMessage());
        }
        finally {
            // The KEK is zeroed on every path, success or failure.
            if (kek != null)
                Arrays.fill(kek, (byte) 0);
        }

        return returnDeviceInfo;
    }


    /**
     * Generate the required token signature and send the request to server to update the deviceToken(notificationToken).
     * @param  encryptedEncryptionDeviceId    ECDH Device ID (encoded)
     * @param  plainNotificationToken Notification Token
     * @param deviceInfo deviceInfo object contains all the information about notification token to update.
     * @param  deviceAuthentication           authentication object used to get the KEK.
     * @return Return true if the notification token updated successfully otherwise throw exception with error code and error string.
     * @throws QuaveviaException Exception thrown if error occurred. Error Code and Error string.
     */
    public Boolean updateDeviceTokenId(String encryptedEncryptionDeviceId, String plainNotificationToken, DeviceInfo deviceInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // Takes the KEK without a pin.
        return updateDeviceTokenId(encryptedEncryptionDeviceId, plainNotificationToken, false, deviceInfo,deviceAuthentication);
    }

    /**
     * Generate the required token signature and send the request to server to update the deviceToken(notificationToken).
     * @param  encryptedEncryptionDeviceId  ECDH Device ID (encoded)
     * @param  plainNotificationToken Notification Token
     * @param  withPin                whether the KEK is obtained with encryptedEncryptionDeviceId as pin
     * @param  deviceInfo  deviceInfo object contains all the information about notification token to update.
     * @param  deviceAuthentication           authentication object used to get the KEK.
     * @return Return true if the notification token updated successfully otherwise throw exception with error code and error string.
     * @throws QuaveviaException Exception thrown if error occurred. Error Code and Error string.
     */
    public Boolean updateDeviceTokenId(String encryptedEncryptionDeviceId, String plainNotificationToken, Boolean withPin, DeviceInfo deviceInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        byte[] kek = null;
        Boolean result = false;
        try
        {
            if (!Configuration.getInstance().isValid()) {
                throw new Exception("Invalid configuration settings");
            }

            // A DeviceInfo without keys from setDeviceKey cannot sign or decrypt, so it is
            // rejected before the KEK is fetched.
            if (!deviceInfo.hasDeviceKey()) {
                throw new Exception("This deviceInfo doesn't has key");
            }

            // In pin mode the encrypted device ID itself serves as the pin for the KEK.
            if (withPin)
                kek = deviceAuthentication.getKek(encryptedEncryptionDeviceId);
            else
                kek = deviceAuthentication.getKek();

            // Get Server time
            CommonService commonObj = new CommonService();
            // Server time goes first in the signed data, tying the signature to the time the
            // server reports.
            String serverTime = commonObj.getServerTime();

            StringBuilder sbTemp = new StringBuilder();
            sbTemp.append(serverTime).append("|").append(encryptedEncryptionDeviceId).append("|").append(plainNotificationToken);
            // Signed data is serverTime|deviceId|token; the signature is then appended and the
            // whole string is ECDH-encrypted for the server.
            byte[] signature = CryptoUtil.signWithKey(kek,sbTemp.toString().getBytes(), deviceInfo.getCipherSignKey());

            String encryptedData = CryptoUtil.base64Encode(signature);
            sbTemp.append("|").append(encryptedData);
            byte[] cipherText = CryptoUtil.ecdhEncryptData(kek, sbTemp.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), deviceInfo.getCipherEncKey());

            String base64EncodedData = CryptoUtil.base64Encode(cipherText);
            String data = super.wsUpdateDeviceToken(encryptedEncryptionDeviceId, base64EncodedData);

            String[] parts = data.split(Pattern.quote("|"), -1);

            // The response must have exactly four fields: code|field1|encryptedData|signature.
            if(parts.length!=4){
                Logger.log(Logger.ERROR, getClass(), "fn:updateDeviceTokenId :Invalid response");
                throw new QuaveviaException(ErrorDetails.ERR_TOKEN_REGISTER_FAILED,"Invalid response");
            }

            //0 - error code, 2 - base64 encoded encrypted data, 3 - base64 encoded signature with server verification key
            sbTemp.delete(0, sbTemp.length());
            // The signature covers the first three fields as joined here, so it is checked before
            // the code or payload is trusted.
            sbTemp.append(parts[0]).append("|").append(parts[1]).append("|").append(parts[2]);

            //Verify signature with server public key
            Boolean verified = verifyWithServerKey(sbTemp.toString().getBytes(), CryptoUtil.base64Decode(parts[3]));
            if (!verified) {
                Logger.log(Logger.ERROR, getClass(), "fn:updateDeviceTokenId errorCode:1001");
                throw new QuaveviaException(ErrorDetails.ERR_TOKEN_REGISTER_FAILED,"Invalid signature");
            }

            // The code is read only after the signature is verified, so an error code the server
            // did not sign is never reported.
            int errorCode = Integer.parseInt(parts[0]);

            //Check error code
            if(errorCode != 1){
                Logger.log(Logger.ERROR, getClass(), "fn:updateDeviceTokenId errorCode:" + errorCode);
                throw new QuaveviaException(errorCode, "Server response with error : "+errorCode);
            }

            byte[] ivCipherText = CryptoUtil.base64Decode(parts[2]);
            byte[] plainText =  CryptoUtil.ecdhDecryptData(kek, ivCipherText, Configuration.getInstance().getServerEncPublicKey(), deviceInfo.getCipherEncKey());
            // The decrypted text must hold at least data|hexMac; fewer fields throw
            // ArrayIndexOutOfBounds, which is rethrown as QuaveviaException.
            String[] plainTextParts = (new String(plainText)).split(Pattern.quote("|"), -1);

            String signData = plainTextParts[0].toString();

            // The HMAC key is the encrypted device ID sent in the request, so the reply is tied to
            // this device.
            byte[] macData = CryptoUtil.hmac("HmacSHA256", encryptedEncryptionDeviceId.getBytes("UTF-8"), signData.getBytes("UTF-8"));

            String computedMessageDigest = Utils.byte2Hex(macData);

            //Check with encoded response message digest
            if(!computedMessageDigest.equalsIgnoreCase(plainTextParts[1])){
                Logger.log(Logger.ERROR, getClass(), "fn:updateDeviceTokenId Invalid response data integrity");
                throw new QuaveviaException(ErrorDetails.ERR_TOKEN_REGISTER_FAILED,"Invalid response data integrity");
            }

            result= true;

        } catch (QuaveviaException ce) {
            ce.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:updateDeviceTokenId " + Utils.getStackTrace(ce));
            throw ce;
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:updateDeviceTokenId " + Utils.getStackTrace(e));
            // Unlike setDeviceKey, this has no numeric error code.
            throw new QuaveviaException(e.getMessage());
        }
        finally
        {
            if (kek != null)
                Arrays.fill(kek, (byte) 0);
        }
        return result;
    }
}
