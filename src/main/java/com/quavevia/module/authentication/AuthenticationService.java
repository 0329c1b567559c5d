package com.quavevia.module.authentication;

import android.util.Log;

import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.webservice.WebService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Client calls for pending, single and rejected authentication requests. Each call signs a
 * pipe-joined payload with a key from the device, encrypts it for the server, then checks the
 * server signature, the result code and a password-keyed HMAC on the decrypted reply.
 */
public class AuthenticationService extends WebService {

    private static String QUAVEVIA = "quavevia";

    /**
     * Obtiene una lista de(de las) peticiones de autenticación pendientes de un usuario a través
     * de un webservice.
     *
     * @param password contraseña del usuario en texto plano.
     * @param accountInfo información de la cuenta a la que se le generará la autenticación.
     * @return lista de(de las) peticiones de autenticación pendiente.
     * @throws com.quavevia.module.exception.QuaveviaException
     */
    public final ArrayList getPendingRequestInfo(String password, AccountInfo accountInfo,
            DeviceAuthentication deviceAuth) throws QuaveviaException {
        // Uses isInsecure = false, so the key comes from the device and not from the password.
        return getPendingRequestInfo(password,accountInfo,false,deviceAuth);
    }

    /**
     * Obtiene una lista de(de las) peticiones de autenticación pendientes de un usuario a través
     * de un webservice.
     *
     * @param password contraseña del usuario en texto plano.
     * @param accountInfo información de la cuenta a la que se le generará la autenticación.
     * @param isInsecure Indica si la clave de acceso debe de ser calculada internamente o si fue proporcionada.
     * @return lista de(de las) peticiones de autenticación pendiente.
     * @throws com.quavevia.module.exception.QuaveviaException
     */
    public final ArrayList getPendingRequestInfo(String password,
            AccountInfo accountInfo, Boolean isInsecure, DeviceAuthentication pDeviceAuth) throws QuaveviaException {


        byte[] deviceKey = null;
        try {

            if (Configuration.getInstance().isValid() == false) {
                throw new Exception("Invalid configuration settings");
            }

            if (accountInfo.hasKey() == false) {
                throw new Exception("This account doesn't have key");
            }


            // Se obtiene la clave de acceso del dispositivo
            if ( isInsecure ) {
                deviceKey = pDeviceAuth.getKek(password);
            } else {
                deviceKey = pDeviceAuth.getKek();
            }

            String encodedServerTime = new CommonService().getServerTime();

            String userSessionKey = Configuration.getInstance().getIntegrationKey();

            // The signed text is "serverTime|password". The signature is appended after signing,
            // and the integration key follows only when it is configured. The whole string is then
            // encrypted.
            StringBuilder dsBuilder = new StringBuilder();
            dsBuilder.append(encodedServerTime);
            dsBuilder.append("|").append(password);

            // se agrega la firma
            byte[] calculatedSignature = CryptoUtil.signWithKey(deviceKey, dsBuilder.toString().getBytes(),
                    accountInfo.getCipherSignKey());

            dsBuilder.append("|").append(CryptoUtil.base64Encode(calculatedSignature));

            if (userSessionKey != null) {
                dsBuilder.append("|").append(userSessionKey);
            }

            byte[] encryptedData = CryptoUtil.ecdhEncryptData(deviceKey, dsBuilder.toString().getBytes(),
                    Configuration.getInstance().getServerEncPublicKey(),
                    accountInfo.getCipherEncKey());
            String data = CryptoUtil.base64Encode(encryptedData);

            String res = super.wsGetPendingRequest(accountInfo.getId(), data);

            // The -1 limit keeps trailing empty fields, so "1|x||sig" still counts as 4 fields and
            // an empty payload in field 2 is not dropped.
            String[] rawResArr = res.split(Pattern.quote("|"), -1);
            if (rawResArr.length != 4) {
                Logger.log(Logger.ERROR, getClass(), "fn:getPendingRequestInfo " + "errorCode:20022");
                throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,"Invalid server response");
            }


            // The server signature covers fields 0 to 2 joined again with "|". Field 3 holds that
            // signature in Base64.
            dsBuilder.delete(0, dsBuilder.length());
            dsBuilder.append(rawResArr[0]).append("|")
                    .append(rawResArr[1]).append("|")
                    .append(rawResArr[2]);
            if (verifyWithServerKey(dsBuilder.toString().getBytes("UTF-8"), CryptoUtil.base64Decode(rawResArr[3])) == false) {
                Logger.log(Logger.ERROR, getClass(), "fn:getPendingRequestInfo " + "errorCode:1001");
                throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,"Invalid signature");
            }

            // This is parsed only after the signature check, so an unsigned code is never acted
            // on. A non-numeric code raises NumberFormatException, which the generic catch turns
            // into 20022.
            int errorCode = Integer.parseInt(rawResArr[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:getPendingRequestInfo " + "errorCode:" + errorCode);
                throw new QuaveviaException(errorCode,"Server response with error : "+errorCode);
            }

            // An empty encrypted payload returns null rather than an empty list, so callers must
            // handle null.
            if (rawResArr[2].equals("")) {
                return null;
            }
            encryptedData = CryptoUtil.base64Decode(rawResArr[2]);
            byte[] decryptedData = CryptoUtil.ecdhDecryptData(deviceKey, encryptedData,
                    Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
            rawResArr = new String(decryptedData).split(Pattern.quote("|"), -1);

            dsBuilder.delete(0, dsBuilder.length());
            // Rebuilds every field except the last one, which holds the hex HMAC. For example,
            // "a|b|c|H" becomes "a|b|c", and H is compared against HMAC-SHA256 of that string
            // keyed with the password bytes.
            for (int idx = 0 ; idx < rawResArr.length - 1; idx ++) {
                dsBuilder.append(rawResArr[idx]);
                if (idx != (rawResArr.length - 1 - 1)) {
                    dsBuilder.append("|");
                }
            }
            boolean verificationOk = false;
            byte[] verificationHmacBytes = CryptoUtil.hmac("HmacSHA256", password.getBytes("UTF-8"), dsBuilder.toString().getBytes("UTF-8"));
            String verificationHmac = Utils.byte2Hex(verificationHmacBytes);
            // The hex comparison ignores case, so upper- and lower-case digests from the server
            // both match.
            verificationOk = verificationHmac.equalsIgnoreCase(rawResArr[rawResArr.length - 1]);
            if (verificationOk == false) {
                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_ACCOUNT_INFO,"Invalid data integrity");
            }

            // Records are split on "," across the whole decrypted text. Within each record, fields
            // are 0 request id, 1 time, 2 type and 3 client id. A record with fewer than 4 fields
            // throws ArrayIndexOutOfBoundsException, which is reported as 20022.
            rawResArr = (new String(decryptedData)).split(Pattern.quote(","), -1);
            ArrayList respArr = new ArrayList();
            for (int i=0; i<rawResArr.length; i++) {

                String[] rawTokenArr = (new String(rawResArr[i])).split(Pattern.quote("|"), -1);


                RequestInfo requestInfo = new RequestInfo();
                requestInfo.setRequestId(rawTokenArr[0]);
                // A non-numeric type raises NumberFormatException, which is also reported as
                // 20022.
                requestInfo.setType(Integer.valueOf(rawTokenArr[2]));
                requestInfo.setClientId(rawTokenArr[3]);
                requestInfo.setRequestTime(rawTokenArr[1]);
                respArr.add(requestInfo);

            }
            return respArr;
        }
        catch (QuaveviaException e) {
            Logger.log(Logger.ERROR, getClass(), "fn:getPendingRequestInfo :" + Utils.getStackTrace(e));

            throw e;
        }
        catch (Exception e) {
            Logger.log(Logger.ERROR, getClass(), "fn:getPendingRequestInfo :" + Utils.getStackTrace(e));


            throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,e.getMessage());
        }
        finally {
            if (deviceKey != null) {
                Arrays.fill(deviceKey, (byte) 0);
            }
        }
    }

    /**
     * Obtiene o regresa la información de una sola petición de autenticación a través de un
     * webservice.
     *
     * @param password contraseña del usuario en texto plano.
     * @param requestId identificador de la petición de autenticación.
     * @param accountInfo información de la cuenta a la que se le generará la autenticación.
     * @return información de la petición.
     * @throws com.quavevia.module.exception.QuaveviaException
     */
    public final RequestInfo getRequestInfo(String password, String requestId, AccountInfo accountInfo, DeviceAuthentication pDeviceAuth) throws QuaveviaException {
        // Uses isInsecure = false, the same default as the other overloads.
        return getRequestInfo(password,requestId,false,accountInfo,pDeviceAuth);
    }

    /**
     * Obtiene o regresa la información de una sola petición de autenticación a través de un
     * webservice.
     *
     * @param password contraseña del usuario en texto plano.
     * @param requestId identificador de la petición de autenticación.
     * @param isInsecure Indica si la clave de acceso debe de ser calculada internamente o si fue proporcionada.
     * @param accountInfo información de la cuenta a la que se le generará la autenticación.
     * @return información de la petición.
     * @throws com.quavevia.module.exception.QuaveviaException
     */
    public final RequestInfo getRequestInfo(String password, String requestId,
            Boolean isInsecure, AccountInfo accountInfo, DeviceAuthentication pDeviceAuth) throws QuaveviaException {

        byte[] deviceKey = null;
        try {
            RequestInfo res = null;

            if (Configuration.getInstance().isValid() == false) {
                throw new Exception("Invalid configuration settings");
            }

            if (accountInfo.hasKey() == false) {
                throw new Exception("This account doesn't have key");
            }

            if ( isInsecure ) {
                deviceKey = pDeviceAuth.getKek(password);
            } else {
                deviceKey = pDeviceAuth.getKek();
            }


            String userSessionKey = Configuration.getInstance().getIntegrationKey();
            // Server time is fetched per call, which ties each signed payload to the current
            // server clock.
            String encodedServerTime = new CommonService().getServerTime();

            StringBuilder dsBuilder = new StringBuilder();
            dsBuilder.append(encodedServerTime);
            dsBuilder.append("|").append(password);
            // Unlike the pending list, the request id is inside the signed text:
            // "time|password|requestId".
            dsBuilder.append("|").append(requestId);

            // se agrega la firma
            byte[] calculatedSignature = CryptoUtil.signWithKey(deviceKey,
                    dsBuilder.toString().getBytes(), accountInfo.getCipherSignKey());
            dsBuilder.append("|").append(CryptoUtil.base64Encode(calculatedSignature));


            if (userSessionKey != null) {
                dsBuilder.append("|").append(userSessionKey);
            }

            byte[] encryptedData = CryptoUtil.ecdhEncryptData(deviceKey, dsBuilder.toString().getBytes(),
                    Configuration.getInstance().getServerEncPublicKey(),
                    accountInfo.getCipherEncKey());
            String data = CryptoUtil.base64Encode(encryptedData);

            // Se solicita al servidor la información de la petición
            String res_req = super.wsGetRequest(accountInfo.getId(), data);

            String[] res_req_items = res_req.split(Pattern.quote("|"), -1);
            if (res_req_items.length != 4) {
                Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo "
                        + "errorCode:20022");
                throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,"Invalid server response");
            }

            dsBuilder.delete(0, dsBuilder.length());
            dsBuilder.append(res_req_items[0]).append("|")
                    .append(res_req_items[1]).append("|")
                    .append(res_req_items[2]);
            if (verifyWithServerKey(dsBuilder.toString().getBytes("UTF-8"),
                    CryptoUtil.base64Decode(res_req_items[3])) == false) {
                Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo "
                        + "errorCode:20022");
                throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,"Invalid signature");
            }

            // Se obtiene el código de resultado de la operación
            int errorCode = Integer.parseInt(res_req_items[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo "
                        + "errorCode:" + errorCode);
                throw new QuaveviaException(errorCode,"Server response with error : "+errorCode);
            }

            encryptedData = CryptoUtil.base64Decode(res_req_items[2]);
            byte[] decryptedData = CryptoUtil.ecdhDecryptData(deviceKey, encryptedData,
                    Configuration.getInstance().getServerEncPublicKey(),
                    accountInfo.getCipherEncKey());

            String dsResp = new String(decryptedData);

            String[] rawResArr = dsResp.split(Pattern.quote("|"), -1);

            // Se verifica que la respuesta descifrada no tenga más campos de los esperados
            if (rawResArr.length > 11) {
                Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo "
                        + "errorCode:20022");
                throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,"Invalid server response");
            }

            dsBuilder.delete(0, dsBuilder.length());
            for (int idx = 0 ; idx < rawResArr.length - 1; idx ++) {
                dsBuilder.append(rawResArr[idx]);
                if (idx != (rawResArr.length - 1 - 1)) {
                    dsBuilder.append("|");
                }
            }

            // Se conserva la respuesta completa, cuyo último campo es el HMAC
            String[] respItems = rawResArr;
            // From here, rawResArr holds the data fields without the HMAC. respItems keeps the
            // full reply, so respItems[fieldsCount] is the HMAC field.
            rawResArr = dsBuilder.toString().split(Pattern.quote("|"), -1);
            res = new RequestInfo();

            AuthenticationMethod type = null;

            // Field 7 selects the method: "5" is CR, "6" is SOFT_CERT and "7" is AUDIO_PASS. Any
            // other value is rejected before the HMAC is checked.
            if (rawResArr[7].equals("5")) {
                type = AuthenticationMethod.CR;
            } else if (rawResArr[7].equals("6")) {
                type = AuthenticationMethod.SOFT_CERT;
            } else if (rawResArr[7].equals("7")) {
                type = AuthenticationMethod.AUDIO_PASS;
            } else {
                Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo "
                        + "errorCode:20022");
                Log.e(getClass().toString(), "Unknow authentication type (" + rawResArr[7] + ")");
                throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,ErrorDetails.getErrorString(ErrorDetails.ERR_INVALID_AUTH_TYPE));
            }
            res.setAuthenticationMethod(type);

            // Se validan el número de campos dependiendo el tipo de la autenticación obtenida
            // Si es de tipo CR son 10 campos de lo contrario son 9
            Integer fieldsCount = 9;
            if (res.getAuthenticationMethod() == AuthenticationMethod.CR) {
                fieldsCount = 10;
            }
            // Data fields must number exactly 10 for CR and 9 otherwise. For example, a CR reply
            // arrives as 11 pipe-separated fields including the HMAC.
            if (rawResArr.length != fieldsCount) {
                Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo "
                        + "errorCode:20022");
                throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,ErrorDetails.getErrorString(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL));
            }

            // Se realiza la verificación del HMAC
            boolean verificationOk = false;
            // The HMAC is computed over the same joined string that was split above, so the field
            // order must match the server's order exactly.
            byte[] verificationHmacBytes = CryptoUtil.hmac("HmacSHA256", password.getBytes("UTF-8"), dsBuilder.toString().getBytes("UTF-8"));
            String verificationHmac = Utils.byte2Hex(verificationHmacBytes);
            verificationOk = verificationHmac.equalsIgnoreCase(respItems[fieldsCount]);
            if (verificationOk == false) {
                Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo "
                        + "errorCode:20022");
                throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,"Invalid response data integrity");
            }

            // Se almacena la información obtenida
            res.setAccountId(accountInfo.getId());
            // Field mapping: 1 username, 2 company, 3 app, 4 IP, 5 location, 8 random string. The
            // request id comes from the argument, not from the reply.
            res.setUsername(rawResArr[1]);
            res.setCompanyName(rawResArr[2]);
            res.setAppName(rawResArr[3]);
            res.setLocation(rawResArr[5]);
            res.setIp(rawResArr[4]);
            res.setRandomString(rawResArr[8]);
            res.setRequestId(requestId);

            if (res.getAuthenticationMethod() == AuthenticationMethod.CR) {
                // Field 9 exists only for CR and holds Base64-encoded details.
                res.setDetails(new String(Utils.base64Decode(rawResArr[9])));
            }

            try {
                // Field 6 is epoch milliseconds, formatted with the device's default locale and
                // time zone. A bad value leaves the date and time unset instead of failing the
                // call.
                Date reqTime = new java.util.Date(Long.parseLong(rawResArr[6]));
                res.setRequestDate(DateFormat.getDateInstance().format(reqTime));
                res.setRequestTime(DateFormat.getTimeInstance().format(reqTime));
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return res;
        }
        catch (QuaveviaException e) {
            Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo :" + Utils.getStackTrace(e));
            
            e.printStackTrace();
            // QUAVEVIA is used as the Android log tag for rethrown errors.
            Log.e(this.QUAVEVIA, e.getMessage());
            throw e;
        }
        catch (Exception e) {
            Logger.log(Logger.ERROR, getClass(), "fn:getRequestInfo :" + Utils.getStackTrace(e));

            e.printStackTrace();


            throw new QuaveviaException(ErrorDetails.ERR_GET_LOGIN_REQUEST_DETAIL,e.getMessage());
        }
        finally {
            if (deviceKey != null) {
                Arrays.fill(deviceKey, (byte) 0);
            }
        }
    }
    
    /**
     * Rechaza una petición de autenticación en el servidor.
     *
     * @param password contraseña del usuario en texto plano.
     * @param accountInfo información de la cuenta a la que se le generó la autenticación.
     * @param deviceInfo informació del dispositivo donde se genero la autenticación.
     * @param requestId identificador de la petición de autenticación.
     * @param reason razón por la cual se rechaza la petición.
     * @param data información adicional.
     * @return true si se realizó el rechazo satisfactoriamente.
     * @throws com.quavevia.module.exception.QuaveviaException
     */
    public final Boolean rejectRequest(String password, AccountInfo accountInfo,
        DeviceInfo deviceInfo, String requestId, String reason, String data, DeviceAuthentication pDeviceAuth) throws QuaveviaException {

        // Uses isInsecure = false, so the device supplies the key.
        return rejectRequest(password,accountInfo,deviceInfo,requestId,reason,data,false,pDeviceAuth);
    }

    /**
     * Rechaza una petición de autenticación en el servidor.
     *
     * @param password contraseña del usuario en texto plano.
     * @param accountInfo información de la cuenta a la que se le generó la autenticación.
     * @param deviceInfo informació del dispositivo donde se genero la autenticación.
     * @param requestId identificador de la petición de autenticación.
     * @param reason razón por la cual se rechaza la petición.
     * @param data información adicional.
     * @param isInsecure Indica si la clave de acceso debe de ser calculada internamente o si fue proporcionada.
     * @return true si se realizó el rechazo satisfactoriamente.
     * @throws com.quavevia.module.exception.QuaveviaException
     */
    public final Boolean rejectRequest(String password, AccountInfo accountInfo,
            DeviceInfo deviceInfo, String requestId, String reason, String data,
            Boolean isInsecure, DeviceAuthentication pDeviceAuth) throws QuaveviaException {

        byte[] kek = null;
        try {
            boolean result = false;

            if (Configuration.getInstance().isValid() == false) {
                throw new Exception("Invalid configuration settings");
            }

            // Rejection signs and encrypts with the device's keys rather than the account's, so
            // the device key must be present.
            if (deviceInfo.hasDeviceKey() == false) {
                throw new Exception("No device key");
            }


            if ( isInsecure ) {
                kek = pDeviceAuth.getKek(password);
            } else {
                kek = pDeviceAuth.getKek();
            }


            String userSessionKey = Configuration.getInstance().getIntegrationKey();
            String encodedServerTime = new CommonService().getServerTime();
            StringBuilder dsBuilder = new StringBuilder();
            
            dsBuilder.append(encodedServerTime);
            dsBuilder.append("|").append(accountInfo.getId());
            // Signed text is "time|accountId|requestId|reason|data". A null reason or data is
            // appended as the text "null".
            dsBuilder.append("|").append(requestId).append("|").append(reason).append("|").append(data);

            // se agrega la firma
            byte[] calculatedSignature = CryptoUtil.signWithKey(kek,
                    dsBuilder.toString().getBytes(), deviceInfo.getCipherSignKey());
            dsBuilder.append("|").append(CryptoUtil.base64Encode(calculatedSignature));


            if (userSessionKey != null) {
                dsBuilder.append("|").append(userSessionKey);
            }

            byte[] encryptedData = CryptoUtil.ecdhEncryptData(kek, dsBuilder.toString().getBytes(),
                    Configuration.getInstance().getServerEncPublicKey(),
                    deviceInfo.getCipherEncKey());
            String data_req = CryptoUtil.base64Encode(encryptedData);

            // The password is passed through as the first argument here, and the encrypted payload
            // as the second.
            String res = super.wsRejectRequest(password, data_req);

            // Verificar la respuesta de servidor

            // se obtiene el resultado de la respuesta de la api rest
            String[] rawResArr = res.split(Pattern.quote("|"), -1);

            // A malformed reply here is reported as 20024, not 20022.
            if (rawResArr.length != 4) {
                Logger.log(Logger.ERROR, getClass(), "fn:rejectRequest "
                        + "errorCode:20024");
                throw new QuaveviaException(ErrorDetails.ERR_REJECT_REQUEST,"Invalid server response");
            }

            // se verifica la firma del servidor
            dsBuilder.delete(0, dsBuilder.length());
            dsBuilder.append(rawResArr[0]).append("|")
                    .append(rawResArr[1]).append("|")
                    .append(rawResArr[2]);

            if (this.verifyWithServerKey(dsBuilder.toString().getBytes("UTF-8"),
                    CryptoUtil.base64Decode(rawResArr[3])) == false) {
                Logger.log(Logger.ERROR, getClass(), "fn:rejectRequest "
                        + "errorCode:20024");
                throw new QuaveviaException(ErrorDetails.ERR_REJECT_REQUEST,"Invalid signature");
            }

            encryptedData = CryptoUtil.base64Decode(rawResArr[2]);
            byte[] decryptedData = CryptoUtil.ecdhDecryptData(kek, encryptedData,
                    Configuration.getInstance().getServerEncPublicKey(), deviceInfo.getCipherEncKey());
            // A decrypted reject reply must have exactly two fields: a value and its HMAC.
            String[] respItems = (new String(decryptedData)).split(Pattern.quote("|"), -1);

            if (respItems.length != 2) {
                throw new QuaveviaException(ErrorDetails.ERR_REJECT_REQUEST,"Invalid server response. Server response size is : "+String.valueOf(respItems.length));
            }

            dsBuilder.delete(0, dsBuilder.length());
            // With two fields, this loop copies only field 0 and adds no separator.
            for (int idx = 0 ; idx < respItems.length - 1; idx ++) {
                dsBuilder.append(respItems[idx]);
                if (idx != (respItems.length - 1 - 1)) {
                    dsBuilder.append("|");
                }
            }
            boolean verificationOk = false;
            byte[] verificationHmacBytes = CryptoUtil.hmac("HmacSHA256", password.getBytes("UTF-8"),
                    dsBuilder.toString().getBytes("UTF-8"));
            String verificationHmac = Utils.byte2Hex(verificationHmacBytes);
            verificationOk = verificationHmac.equalsIgnoreCase(respItems[1]);
            if (verificationOk == false) {
                throw new QuaveviaException(ErrorDetails.ERR_REJECT_REQUEST,"Invalid data integrity");
            }

            // The result code is checked only after the signature, decryption and HMAC checks have
            // all passed. Anything other than 1 throws with that code.
            int errorCode = Integer.parseInt(rawResArr[0]);
            if (errorCode != 1) {
                Logger.log(Logger.ERROR, getClass(), "fn:rejectRequest "
                        + "errorCode:" + errorCode);
                throw new QuaveviaException(errorCode,ErrorDetails.getErrorString(errorCode));
            }

            result = true;
            return result;
        }
        catch (QuaveviaException e) {
            Logger.log(Logger.ERROR, getClass(), "fn:rejectRequest :" + Utils.getStackTrace(e));
            
            e.printStackTrace();
            Log.e(this.QUAVEVIA, e.getMessage());
            throw e;
        }
        catch (Exception e) {
            Logger.log(Logger.ERROR, getClass(), "fn:rejectRequest :" + Utils.getStackTrace(e));

            e.printStackTrace();


            throw new QuaveviaException(ErrorDetails.ERR_REJECT_REQUEST,e.getMessage());
        }
        finally {
            // The key is cleared on every exit path, as in the other calls.
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }
}
