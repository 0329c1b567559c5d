/*
 * Runs the client side of the offline challenge-response OTP exchanges: fetching a token,
 * activating it, reading its status, syncing its clock, and building token data locally from an
 * offline activation code. Each server call derives a kek from DeviceAuthentication and builds a
 * pipe-joined request opened by the server time from CommonService. It signs that request with the
 * account's signing key, appends the signature and optional integration key, then ECDH-encrypts,
 * Base64-encodes and sends it through an inherited web-service method. Replies need four pipe
 * fields whose first three are signature-checked; the third is decrypted and checked by an
 * HMAC-SHA256 keyed with the password.
 */
package com.quavevia.module.otp;

import com.quavevia.module.account.Account;
import com.quavevia.module.common.ErrorDetails;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.CommonService;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.webservice.WebService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Class OtpService defines methods that deal with otp information
 */
public class OtpService extends WebService {

    /**
     * Method retrieves the offline challenge-response otp information of an account from the server.
     *
     * @param password             account password.
     * @param accountInfo
     * @param deviceAuthentication
     * @return OtpInfo object which will contain otp information of a device
     * @throws QuaveviaException
     */
    public final OtpInfo getOtp(String password, AccountInfo accountInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // Passing false makes the kek come from the no-argument getKek, so the password here goes
        // only into the request body and the response HMAC key.
        return getOtp(password, accountInfo, false, deviceAuthentication);
    }

    /**
     * Returns an OtpInfo whose seed is wrapped under the kek, or throws; every path that reaches
     * the return has built otpInfo. usePassword is unboxed, so a null flag throws
     * NullPointerException, which the generic catch wraps.
     */
    public final OtpInfo getOtp(String password, AccountInfo accountInfo, Boolean usePassword, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // Declared outside the try so the finally block can wipe it whichever step fails; if a
        // failure comes before it is assigned, it stays null and the wipe is skipped.
        byte[] kek = null;
        try {
            // These precondition checks throw plain Exceptions, which land in the generic catch
            // and are rethrown as QuaveviaException carrying the message text.
            if (!Configuration.getInstance().isValid()) {
                throw new Exception("Invalid configuration settings");
            } else if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn't have key");
            } else {
                OtpInfo otpInfo = null;
                // With usePassword the kek is derived from the password; otherwise
                // DeviceAuthentication supplies it without one.
                if (usePassword) {
                    kek = deviceAuthentication.getKek(password);
                } else {
                    kek = deviceAuthentication.getKek();
                }

                final String INTEGRATION_KEY = Configuration.getInstance().getIntegrationKey();
                final CommonService commonService = new CommonService();
                // The server time is fetched over the network before anything is signed, so a
                // failure here aborts the call before the request exists.
                String serverTime = commonService.getServerTime();
                StringBuilder builder = new StringBuilder();
                // Local epoch milliseconds become the second field, next to the server time.
                long timeStamp = new Date().getTime();

                builder.append(serverTime);
                builder.append("|");
                builder.append(timeStamp);
                builder.append("|");
                builder.append(password);
                builder.append("|");
                builder.append(accountInfo.getId());

                // The signature covers only serverTime|timestamp|password|accountId as built so
                // far; the Base64 signature and integration key appended afterwards are outside
                // it.
                byte[] signature = CryptoUtil.signWithKey(kek, builder.toString().getBytes(), accountInfo.getCipherSignKey());

                builder.append("|");
                builder.append(CryptoUtil.base64Encode(signature));

                // When the integration key is null its separator is skipped too, so the plaintext
                // has five fields instead of six.
                if (INTEGRATION_KEY != null) {
                    builder.append("|");
                    builder.append(INTEGRATION_KEY);
                }

                // The whole plaintext, signature included, goes through ecdhEncryptData with the
                // kek, the server's public encryption key and the account's encryption key, and
                // the result is Base64-encoded for transport.
                String encryptedRequest = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, builder.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
                String response = super.wsGetOfflineCrOtp(accountInfo.getId(), encryptedRequest);
                // The -1 limit keeps trailing empty fields, so "1|a|b|" splits into four parts
                // with an empty last one rather than three, and the length check sees the real
                // field count.
                String[] responseData = response.split(Pattern.quote("|"), -1);

                // A reply must be code|x|payload|signature; anything else is rejected before
                // verification, which needs all four parts.
                if (responseData.length != 4) {
                    Logger.log(Logger.ERROR, getClass(), "fn:getOtp :Invalid server response");
                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                } else {
                    // The server signature covers the first three fields rejoined with pipes; the
                    // second field is covered but not read afterwards. Verifying first means the
                    // status code is never acted on unless signed.
                    if (!verifyWithServerKey((responseData[0] + "|" + responseData[1] + "|" + responseData[2]).getBytes("UTF-8"), CryptoUtil.base64Decode(responseData[3]))) {
                        Logger.log(Logger.ERROR, getClass(), "fn:getOtp errorCode:1001");
                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid signature");
                    } else {
                        // A non-numeric code throws NumberFormatException, which the generic catch
                        // wraps. Only 1 is success; any other value becomes the exception's code,
                        // so a reply starting "5|" raises QuaveviaException with code 5.
                        int errorCode = Integer.parseInt(responseData[0]);

                        if (errorCode != 1) {
                            Logger.log(Logger.ERROR, getClass(), "fn:getOtp errorCode:" + errorCode);
                            throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
                        } else {
                            byte[] decryptData = CryptoUtil.base64Decode(responseData[2]);

                            // The payload is decrypted with the same key inputs used for the
                            // request, so the kek must still be intact at this point.
                            decryptData = CryptoUtil.ecdhDecryptData(kek, decryptData, Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
                            responseData = new String(decryptData).split(Pattern.quote("|"), -1);
                            // By how the fields are used below, the decrypted body holds serial,
                            // time gap, sign, csv and challenge-response algorithms, seed in hex,
                            // random data, and the HMAC, eight fields in all.
                            if (responseData.length != 8) {
                                Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid server response");
                                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                            } else {
                                // The request builder is reused as the HMAC input, so it is
                                // emptied first; for fields a to h the loop below leaves
                                // "a|b|c|d|e|f|g" with no trailing pipe.
                                builder.delete(0, builder.length());

                                // rebuild the body without the trailing HMAC field
                                for (int i = 0; i < responseData.length - 1; i++) {
                                    builder.append(responseData[i]);

                                    if (i != (responseData.length - 1 - 1)) {
                                        builder.append("|");
                                    }
                                }

                                // The HMAC-SHA256 key is the password's UTF-8 bytes and the hex
                                // digest is compared case-insensitively with the eighth field, so
                                // a reply that decrypts correctly still fails if its HMAC was made
                                // with another password.
                                if (!Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", password.getBytes("UTF-8"), builder.toString().getBytes("UTF-8"))).equalsIgnoreCase(responseData[7])) {
                                    Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid response data integrity");
                                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid response data integrity");
                                } else {
                                    otpInfo = new OtpInfo();
                                    // Re-splitting the seven joined fields gives back fields 0 to
                                    // 6; the checks below treat empty text or the literal "null"
                                    // in fields 2 to 6 as missing, while field 1 is validated by
                                    // parsing it.
                                    responseData = builder.toString().split(Pattern.quote("|"), -1);
                                    if (responseData.length < 7) {
                                        Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid server response");
                                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                                    } else if (responseData[2].equals("") || responseData[2].equals("null") || responseData[3].equals("") || responseData[3].equals("null") || responseData[4].equals("") || responseData[4].equals("null") || responseData[5].equals("") || responseData[5].equals("null") || responseData[6].equals("") || responseData[6].equals("null")) {
                                        Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid server response");
                                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                                    } else {
                                        try {
                                            // The time gap must be a decimal integer; a parse
                                            // failure is reported as an invalid OTP algorithm.
                                            otpInfo.setOtpTimeGap(Integer.parseInt(responseData[1]));

                                        } catch (NumberFormatException e) {
                                            Logger.log(Logger.ERROR, getClass(), "fn:getOtp Invalid OTP algorithm");
                                            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid OTP algorithm");
                                        }

                                        byte[] encryptData = Utils.hex2Bytes(responseData[5]);
                                        // The seed arrives as hex inside the decrypted payload and
                                        // is encrypted here under the kek with AES-CBC and ISO
                                        // 10126 padding, so the OtpInfo built here holds it only
                                        // in wrapped, Base64 form.
                                        byte[] otpSeed = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE, CryptoUtil.PADDING_ISO10126, kek, encryptData);
                                        otpInfo.setCipherOtpSeed(CryptoUtil.base64Encode(otpSeed));

                                        otpInfo.setOtpSerialNumber(responseData[0]);
                                        otpInfo.setOtpSignAlgo(responseData[2]);
                                        otpInfo.setOtpCsvAlgo(responseData[3]);
                                        otpInfo.setOtpCrAlgo(responseData[4]);
                                        otpInfo.setRandomData(responseData[6]);

                                        // Both the hex-decoded seed and its wrapped bytes are
                                        // wiped once the Base64 string is stored; the null check
                                        // guards only otpSeed.
                                        Arrays.fill(encryptData, (byte) 0);
                                        if (otpSeed != null) {
                                            Arrays.fill(otpSeed, (byte) 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only after every check above passed, so otpInfo is non-null here.
                return otpInfo;
            }
        } catch (QuaveviaException ce) {
            // A QuaveviaException is logged and rethrown unchanged, so it keeps its code. Any
            // other exception is wrapped as 20020 with its message.
            ce.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:getOtp " + Utils.getStackTrace(ce));
            throw ce;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:getOtp " + Utils.getStackTrace(e));
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, e.getMessage());
        } finally {
            // Runs after the return value or the exception is produced, so the kek is zeroed on
            // success and failure alike.
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }

    /**
     * Method activates the otp of a particular account on the server.
     *
     * @param password             account password.
     * @param accountInfo
     * @param otpInfo
     * @param deviceAuthentication
     * @return true if otp activated successfully.
     * @throws QuaveviaException
     */
    public final Boolean activateOtp(String password, AccountInfo accountInfo, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // Delegates with usePassword false; unlike the getOtp overload, the flag is the second
        // parameter.
        return activateOtp(password, false, accountInfo, otpInfo, deviceAuthentication);
    }

    /**
     * Returns true or throws: each branch that does not set isActivated throws first, so false
     * never reaches the caller. otpInfo must carry a seed, and its random data serves as the
     * challenge.
     */
    public final Boolean activateOtp(String password, Boolean usePassword, AccountInfo accountInfo, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        byte[] kek = null;
        try {
            if (!Configuration.getInstance().isValid()) {
                throw new Exception("Invalid configuration settings");
            } else if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn't have key");
            } else if (!otpInfo.hasSeed()) {
                throw new Exception("This otp doesn't has seed");
            } else {
                boolean isActivated = false;
                // The challenge-response OTP is computed over the stored random data before the
                // kek is fetched; with usePassword the password is also passed to the generator.
                OtpOperation otpOperation = new OtpOperation();
                String otp = null;
                if (usePassword) {
                    otp = otpOperation.generateCrOtp(otpInfo.getRandomData(), password, otpInfo, deviceAuthentication);
                } else {
                    otp = otpOperation.generateCrOtp(otpInfo.getRandomData(), otpInfo, deviceAuthentication);
                }

                if (usePassword) {
                    kek = deviceAuthentication.getKek(password);
                } else {
                    kek = deviceAuthentication.getKek();
                }

                final String INTEGRATION_KEY = Configuration.getInstance().getIntegrationKey();
                final CommonService commonService = new CommonService();
                String serverTime = commonService.getServerTime();
                StringBuilder builder = new StringBuilder();

                // Request body is serverTime|password|accountId|serial|randomData|otp, without the
                // local timestamp that getOtp and getOtpStatus add.
                builder.append(serverTime);
                builder.append("|");
                builder.append(password);
                builder.append("|");
                builder.append(accountInfo.getId());
                builder.append("|");
                builder.append(otpInfo.getOtpSerialNumber());
                builder.append("|");
                builder.append(otpInfo.getRandomData());
                builder.append("|");
                builder.append(otp);

                // As in getOtp, the signature covers only the six fields built so far.
                byte[] signature = CryptoUtil.signWithKey(kek, builder.toString().getBytes(), accountInfo.getCipherSignKey());

                builder.append("|");
                builder.append(CryptoUtil.base64Encode(signature));

                if (INTEGRATION_KEY != null) {
                    builder.append("|");
                    builder.append(INTEGRATION_KEY);
                }

                String encryptedRequest = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, builder.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
                String response = super.wsActiveOfflineCrOtp(accountInfo.getId(), encryptedRequest);

                String[] responseData = response.split(Pattern.quote("|"), -1);

                if (responseData.length != 4) {
                    Logger.log(Logger.ERROR, getClass(), "fn:activateOtp :Invalid response");
                    throw new QuaveviaException(ErrorDetails.ERR_ACTIVATE_OTP_TOKEN, "Invalid response");
                } else if (verifyWithServerKey((responseData[0] + "|" + responseData[1] + "|" + responseData[2]).getBytes(), CryptoUtil.base64Decode(responseData[3]))) {
                    // Parsed only after the signature check in the else-if above succeeded; a
                    // failed verification falls to the final else.
                    int errorCode = Integer.parseInt(responseData[0]);

                    if (errorCode != 1) {
                        Logger.log(Logger.ERROR, getClass(), "fn:activateOtp errorCode:" + errorCode);
                        throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
                    } else if (responseData.length != 4) {
                        Logger.log(Logger.ERROR, getClass(), "fn:activate Invalid server response " + responseData.length);
                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                    } else {
                        byte[] decryptData = CryptoUtil.base64Decode(responseData[2]);

                        decryptData = CryptoUtil.ecdhDecryptData(kek, decryptData, Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
                        // The decrypted body is expected as value|hmac; with no pipe it yields one
                        // element, and reading the second throws ArrayIndexOutOfBoundsException,
                        // which the generic catch wraps.
                        responseData = new String(decryptData).split(Pattern.quote("|"), -1);
                        // Here the HMAC covers only the first decrypted field rather than a
                        // rebuilt list, keyed with the password's UTF-8 bytes.
                        if (!Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", password.getBytes("UTF-8"), responseData[0].getBytes("UTF-8"))).equalsIgnoreCase(responseData[1])) {
                            Logger.log(Logger.ERROR, getClass(), "fn:activate Invalid response data integrity");
                            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid response data integrity");
                        } else {
                            isActivated = true;
                        }
                    }
                } else {
                    Logger.log(Logger.ERROR, getClass(), "fn:activateOtp errorCode:1001");
                    throw new QuaveviaException(ErrorDetails.ERR_ACTIVATE_OTP_TOKEN, "Invalid signature");
                }
                return isActivated;
            }
        } catch (QuaveviaException ce) {
            ce.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:activateOtp " + Utils.getStackTrace(ce));
            // QuaveviaException keeps its code. Other failures become 20021.
            throw ce;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:activateOtp " + Utils.getStackTrace(e));
            throw new QuaveviaException(ErrorDetails.ERR_ACTIVATE_OTP_TOKEN, e.getMessage());
        } finally {
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }

    /**
     * Method retrieves the status of an otp from the server.
     *
     * @param password             account password.
     * @param accountInfo
     * @param otpInfo
     * @param deviceAuthentication
     * @return status reported by the server, or 0 if the server returns another otp serial number.
     * @throws QuaveviaException
     */
    public final Integer getOtpStatus(String password, AccountInfo accountInfo, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // Delegates with usePassword false, so the kek comes from the device alone.
        return getOtpStatus(password, false, accountInfo, otpInfo, deviceAuthentication);
    }

    /**
     * Returns the server's status for the token, 0 when the reply names another serial, and
     * otherwise throws; status stays null only on paths that throw.
     */
    public final Integer getOtpStatus(String password, Boolean usePassword, AccountInfo accountInfo, OtpInfo otpInfo, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        byte[] kek = null;
        try {
            if (!Configuration.getInstance().isValid()) {
                throw new Exception("Invalid configuration settings");
            } else if (!accountInfo.hasKey()) {
                throw new Exception("This account doesn't have key");
            } else {
                Integer status = null;

                if (usePassword) {
                    kek = deviceAuthentication.getKek(password);
                } else {
                    kek = deviceAuthentication.getKek();
                }

                final String INTEGRATION_KEY = Configuration.getInstance().getIntegrationKey();
                final CommonService commonService = new CommonService();
                String serverTime = commonService.getServerTime();
                StringBuilder builder = new StringBuilder();
                long timeStamp = new Date().getTime();

                builder.append(serverTime);
                builder.append("|");
                builder.append(timeStamp);
                builder.append("|");
                builder.append(password);
                builder.append("|");
                builder.append(accountInfo.getId());
                builder.append("|");
                // Same layout as getOtp's request with the token serial added as a fifth field
                // before signing.
                builder.append(otpInfo.getOtpSerialNumber());

                byte[] signature = CryptoUtil.signWithKey(kek, builder.toString().getBytes(), accountInfo.getCipherSignKey());

                builder.append("|");
                builder.append(CryptoUtil.base64Encode(signature));

                if (INTEGRATION_KEY != null) {
                    builder.append("|");
                    builder.append(INTEGRATION_KEY);
                }

                String encryptedRequest = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, builder.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey()));
                String response = super.wsGetOfflineCrOtpStatus(accountInfo.getId(), encryptedRequest);
                String[] responseData = response.split(Pattern.quote("|"), -1);

                if (responseData.length != 4) {
                    Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus :Invalid server response");
                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                } else {
                    if (!verifyWithServerKey((responseData[0] + "|" + responseData[1] + "|" + responseData[2]).getBytes("UTF-8"), CryptoUtil.base64Decode(responseData[3]))) {
                        Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus errorCode:1001");
                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid signature");
                    } else {
                        int errorCode = Integer.parseInt(responseData[0]);

                        if (errorCode != 1) {
                            Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus errorCode:" + errorCode);
                            throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
                        } else {
                            byte[] decryptData = CryptoUtil.base64Decode(responseData[2]);

                            decryptData = CryptoUtil.ecdhDecryptData(kek, decryptData, Configuration.getInstance().getServerEncPublicKey(), accountInfo.getCipherEncKey());
                            responseData = new String(decryptData).split(Pattern.quote("|"), -1);
                            // The decrypted body must be exactly serial|status|hmac.
                            if (responseData.length != 3) {
                                Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus Invalid server response");
                                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                            } else {
                                // After the loop the builder holds serial|status; the remaining
                                // last field is the HMAC compared below.
                                builder.delete(0, builder.length());

                                // rebuild the body without the trailing HMAC field
                                for (int i = 0; i < responseData.length - 1; i++) {
                                    builder.append(responseData[i]);

                                    if (i != (responseData.length - 1 - 1)) {
                                        builder.append("|");
                                    }
                                }

                                // The HMAC is taken as the last element rather than a fixed index;
                                // with exactly three fields that is index 2.
                                if (!Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", password.getBytes("UTF-8"), builder.toString().getBytes("UTF-8"))).equalsIgnoreCase(responseData[responseData.length - 1])) {
                                    Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus Invalid response data integrity");
                                    throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid response data integrity");
                                } else {
                                    // Rejoined from two fields, this splits back into two, so the
                                    // checks below can read index 1; an empty serial or a status
                                    // of "null" is rejected.
                                    responseData = builder.toString().split(Pattern.quote("|"), -1);
                                    if (responseData.length < 1) {
                                        Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus Invalid server response");
                                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                                    } else if (responseData[0].equals("") || responseData[1].equals("null")) {
                                        Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus Invalid server response");
                                        throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid server response");
                                    } else {
                                        // Defaults to 0, so a reply for a different serial reports
                                        // 0. Example: otpInfo serial "A1" with body "A1|3|..."
                                        // gives 3; body "B2|3|..." gives 0. A non-numeric status
                                        // throws NumberFormatException, which the generic catch
                                        // wraps.
                                        status = 0;
                                        if (responseData[0].equals(otpInfo.getOtpSerialNumber())) {
                                            status = Integer.valueOf(responseData[1]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return status;
            }
        } catch (QuaveviaException ce) {
            ce.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus " + Utils.getStackTrace(ce));
            throw ce;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:getOtpStatus " + Utils.getStackTrace(e));
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, e.getMessage());
        } finally {
            if (kek != null) {
                Arrays.fill(kek, (byte) 0);
            }
        }
    }

    /**
     * Method syncs the time-based otp of a particular account with the server.
     *
     * @param password             account password.
     * @param account
     * @param deviceAuthentication
     * @return true if otp sync.
     * @throws QuaveviaException
     */
    public final boolean syncOtp(String password, Account account, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // Passes false, so the kek and both OTPs are produced without the password.
        return syncOtp(password, false, account, deviceAuthentication);
    }

    /**
     * Returns true or throws, like activateOtp. The account's OtpInfo needs a seed and a non-null
     * time gap; a null gap throws when the earlier time is computed and is wrapped by the generic
     * catch.
     */
    public final boolean syncOtp(String password, Boolean usePassword, Account account, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        byte[] kek = null;
        try {

            if (!Configuration.getInstance().isValid()) {
                throw new Exception("Invalid configuration settings");
            } else if (!account.getAccountInfo().hasKey()) {
                throw new Exception("This account doesn't has key");
            } else if (!account.getOtpInfo().hasSeed()) {
                throw new Exception("This otp doesn't has seed");
            } else {
                boolean isSync = false;
                StringBuilder builder = null;

                if (usePassword) {
                    kek = deviceAuthentication.getKek(password);
                } else {
                    kek = deviceAuthentication.getKek();
                }

                final String INTEGRATION_KEY = Configuration.getInstance().getIntegrationKey();
                OtpOperation otpOperation = new OtpOperation();
                final CommonService commonService = new CommonService();
                String serverTime = commonService.getServerTime();

                // The builder ends with a pipe before the OTPs exist, giving
                // serverTime|password|accountId|serial|previous|current once they are appended.
                builder = new StringBuilder();
                builder.append(serverTime);
                builder.append("|");
                builder.append(password);
                builder.append("|");
                builder.append(account.getAccountInfo().getId());
                builder.append("|");
                builder.append(account.getOtpInfo().getOtpSerialNumber());
                builder.append("|");

                Date date = null;
                String previousOtp = null;
                String currentOtp = null;

                // The current OTP is generated for the moment of this call.
                if (usePassword) {
                    currentOtp = otpOperation.generateTOtp(password, account.getOtpInfo(), new Date(), deviceAuthentication);
                } else {
                    currentOtp = otpOperation.generateTOtp(account.getOtpInfo(), new Date(), deviceAuthentication);
                }
                // Read after the current OTP was made, so it can be slightly later than the Date
                // used above; with a 60-second gap the earlier Date is this value minus 60,000 ms.
                long installationTime = Calendar.getInstance().getTimeInMillis();
                // one time step earlier than now
                date = new Date(installationTime - account.getOtpInfo().getOtpTimeGap().longValue() * 1000L);

                if (usePassword) {
                    previousOtp = otpOperation.generateTOtp(password, account.getOtpInfo(), date, deviceAuthentication);
                } else {
                    previousOtp = otpOperation.generateTOtp(account.getOtpInfo(), date, deviceAuthentication);
                }

                // The earlier OTP is sent before the current one.
                builder.append(previousOtp);
                builder.append("|");
                builder.append(currentOtp);

                // The signed body ends at the current OTP; the signature and integration key
                // follow outside it.
                byte[] signature = CryptoUtil.signWithKey(kek, builder.toString().getBytes(), account.getAccountInfo().getCipherSignKey());

                builder.append("|");
                builder.append(CryptoUtil.base64Encode(signature));

                if (INTEGRATION_KEY != null) {
                    builder.append("|");
                    builder.append(INTEGRATION_KEY);
                }

                String encryptedRequest = CryptoUtil.base64Encode(CryptoUtil.ecdhEncryptData(kek, builder.toString().getBytes(), Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey()));
                String response = super.wsSyncOfflineCrOtp(account.getAccountInfo().getId(), encryptedRequest);
                String[] responseData = response.split(Pattern.quote("|"), -1);

                if (responseData.length != 4) {
                    Logger.log(Logger.ERROR, getClass(), "fn:syncOtp :Invalid response");
                    throw new QuaveviaException(ErrorDetails.ERR_SYNC_OTP_TOKEN, "Invalid response");
                } else if (verifyWithServerKey((responseData[0] + "|" + responseData[1] + "|" + responseData[2]).getBytes(), CryptoUtil.base64Decode(responseData[3]))) {
                    // Same code handling as the other calls: 1 is success, any other value becomes
                    // the thrown code.
                    int errorCode = Integer.parseInt(responseData[0]);

                    if (errorCode != 1) {
                        Logger.log(Logger.ERROR, getClass(), "fn:syncOtp errorCode:" + errorCode);
                        throw new QuaveviaException(errorCode, "Server response with error : " + errorCode);
                    } else {
                        byte[] decryptData = CryptoUtil.base64Decode(responseData[2]);

                        decryptData = CryptoUtil.ecdhDecryptData(kek, decryptData, Configuration.getInstance().getServerEncPublicKey(), account.getAccountInfo().getCipherEncKey());
                        responseData = new String(decryptData).split(Pattern.quote("|"), -1);
                        // Mirrors activateOtp: the first decrypted field is HMACed with the
                        // password and compared with the second.
                        if (!Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", password.getBytes("UTF-8"), responseData[0].toString().getBytes("UTF-8"))).equalsIgnoreCase(responseData[1])) {
                            Logger.log(Logger.ERROR, getClass(), "fn:syncOtp Invalid response data integrity");
                            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid response data integrity");
                        } else {
                            isSync = true;
                        }
                    }
                } else {
                    Logger.log(Logger.ERROR, getClass(), "fn:syncOtp errorCode:1001");
                    throw new QuaveviaException(ErrorDetails.ERR_SYNC_OTP_TOKEN, "Invalid signature");
                }

                return isSync;
            }
        } catch (QuaveviaException ce) {
            ce.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:syncOtp " + Utils.getStackTrace(ce));
            throw ce;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, getClass(), "fn:syncOtp " + Utils.getStackTrace(e));
            // Non-Quavevia failures are wrapped as 20044 carrying the full stack trace text.
            throw new QuaveviaException(ErrorDetails.ERR_SYNC_OTP_TOKEN, Utils.getStackTrace(e));
        } finally {
            // Wipes the kek whether the sync succeeded or threw.
            if (kek != null)
                Arrays.fill(kek, (byte) 0);
        }

    }

    /**
     * Method builds otp information from an offline activation code.
     *
     * @param activationKey
     * @param activationCode
     * @param deviceAuthentication
     * @return OtpInfo object which will contain otp information of a device
     * @throws QuaveviaException
     */
    public final OtpInfo getOfflineOtp(String activationKey, String activationCode, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        // The decoded activation code supplies only a serial and a seed, so the three algorithm
        // strings and the 60-second gap are fixed here.
        String signAlgo = "OCRA-1:HOTP-SHA1-6:QN64-T1M";
        String crAlgo = "OCRA-1:HOTP-SHA1-6:QN06-T1M";
        String csvAlgo = "OCRA-1:HOTP-SHA1-6:QN06";
        Integer timeGap = 60;
        try {
            // Decoding is delegated to CryptoUtil with the device authentication; a null result or
            // any count other than two is rejected.
            String[] decodeActivationCode = CryptoUtil.decodeActivationCodeOfflineOtp(activationKey, activationCode, deviceAuthentication);
            if (decodeActivationCode == null || decodeActivationCode.length != 2) {
                Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp Invalid activation code");
                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid activation code");
            } else {
                // Element 0 becomes the serial and element 1 the cipher seed as returned; no
                // random data is set here, unlike getOtp.
                OtpInfo otpInfo = new OtpInfo();
                otpInfo.setCipherOtpSeed(decodeActivationCode[1]);
                otpInfo.setOtpSerialNumber(decodeActivationCode[0]);
                otpInfo.setOtpCrAlgo(crAlgo);
                otpInfo.setOtpSignAlgo(signAlgo);
                otpInfo.setOtpTimeGap(timeGap);
                otpInfo.setOtpCsvAlgo(csvAlgo);
                return otpInfo;
            }
        } catch (QuaveviaException ce) {
            ce.printStackTrace();
            Logger.log(Logger.ERROR, OtpService.class, "fn:getOfflineOtp " + Utils.getStackTrace(ce));
            // Every failure, including QuaveviaException, is rethrown as 20020 with the stack
            // trace text, so earlier codes are replaced.
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, Utils.getStackTrace(ce));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, OtpService.class, "fn:getOfflineOtp " + Utils.getStackTrace(e));
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, Utils.getStackTrace(e));
        }
    }

    /**
     * Same as the overload above except that an explicit device key is passed to the decoder.
     */
    public final OtpInfo getOfflineOtp(String activationKey, String activationCode, String deviceKey, DeviceAuthentication deviceAuthentication) throws QuaveviaException {
        String signAlgo = "OCRA-1:HOTP-SHA1-6:QN64-T1M";
        String crAlgo = "OCRA-1:HOTP-SHA1-6:QN06-T1M";
        String csvAlgo = "OCRA-1:HOTP-SHA1-6:QN06";
        Integer timeGap = 60;
        try {
            Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp Method getOfflineOtp call");
            String[] decodeActivationCode = CryptoUtil.decodeActivationCodeOfflineOtp(activationKey, activationCode, deviceKey, deviceAuthentication);
            if (decodeActivationCode == null || decodeActivationCode.length != 2) {
                Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp Invalid activation code");
                throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, "Invalid activation code");
            } else {
                Logger.log(Logger.ERROR, getClass(), "fn:getOfflineOtp Decode Error not null: " + decodeActivationCode);
                OtpInfo otpInfo = new OtpInfo();
                otpInfo.setCipherOtpSeed(decodeActivationCode[1]);
                otpInfo.setOtpSerialNumber(decodeActivationCode[0]);
                otpInfo.setOtpCrAlgo(crAlgo);
                otpInfo.setOtpSignAlgo(signAlgo);
                otpInfo.setOtpTimeGap(timeGap);
                otpInfo.setOtpCsvAlgo(csvAlgo);
                return otpInfo;
            }
        } catch (QuaveviaException ce) {
            ce.printStackTrace();
            Logger.log(Logger.ERROR, OtpService.class, "fn:getOfflineOtp " + Utils.getStackTrace(ce));
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, Utils.getStackTrace(ce));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Logger.ERROR, OtpService.class, "fn:getOfflineOtp " + Utils.getStackTrace(e));
            throw new QuaveviaException(ErrorDetails.ERR_UNABLE_GET_OTP_INFO, Utils.getStackTrace(e));
        }
    }
}
