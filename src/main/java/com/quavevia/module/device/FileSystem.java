/*
 * Saves and restores the module's device configuration, device authentication state and registered
 * accounts as one encrypted file in the app's private storage. Saving builds an XML document with
 * createXmlString. It hashes that XML together with a salt string, encrypts the XML with AES-CBC
 * under a key from generateConfigKey, and writes a 4-byte length header, the Base64 ciphertext and
 * the Base64 hash. Loading first puts resource defaults into the shared Configuration singleton.
 * It then reverses the save steps and passes the verified XML to parseXml, which writes the file's
 * values over those defaults and builds a CompleteEntity. Each public load or save call stores its
 * Context in a field that the private helpers read.
 */
package com.quavevia.module.device;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.quavevia.module.R;
import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.CompleteEntity;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.common.Utils;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;
import com.quavevia.module.otp.OtpInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * generateConfigKey is not declared here, so it comes from NativeFunc or its ancestors; it turns
 * either the device serial or a caller key into the AES key, and a file must be read with the same
 * input it was written with.
 */
public final class FileSystem extends NativeFunc {
    /**
     * Set at the start of every public load and save call; loadDefaultConfig and createXmlString
     * read it, so they must only run after one of those calls has stored a non-null Context.
     */
    private Context context = null;

    // config constant
    private final static String TAG_CONFIG = "configuration";
    /**
     * Wraps every device setting, written before the accounts element; in parseXml the end tag of
     * this element is where the CompleteEntity is assembled.
     */
    private final static String TAG_APP = "application";

    // web service url
    private final static String TAG_WS = "wsaddress";
    // approval service url
    private final static String TAG_APPROVAL_URL = "approvaladdress";
    // integration key
    private final static String TAG_INTEGRATION_KEY = "integrationKey";
    // registration ID
    private final static String TAG_REGID = "registrationid";
    // client encryption public / private key tag
    private final static String TAG_DEV_CLI_ENC_KEY = "deviceclientenckey";
    // client signing public / private key tag
    private final static String TAG_DEV_CLI_SIGN_KEY = "deviceclientsignkey";
    // client device password
    private final static String TAG_DEVICE_PASSWORD = "devicepassword";
    // client authentication type
    private final static String TAG_AUTHENTICATION_TYPE = "authenticationtype";
    // client authentication info
    private final static String TAG_AUTHENTICATION_INFO = "authenticationinfo";
    // max times
    private final static String TAG_TRY_LIMIT = "trylimit";
    // remaining times
    private final static String TAG_TRY_LEFT = "tryleft";
    // accounts
    private final static String TAG_ACC = "accounts";

    /* account related */
    private final static String TAG_USER = "user";
    /**
     * Child elements of each user element; parseXml reads them only while a user element is open
     * and ignores them anywhere else.
     */
    private final static String TAG_ACCID = "accountid";
    private final static String TAG_USERNAME = "username";
    private final static String TAG_DISPLAYNAME = "displayname";
    private final static String TAG_FIRST_NAME = "firstname";
    private final static String TAG_LAST_NAME = "lastname";
    private final static String TAG_COMPANY = "company";
    private final static String TAG_COMPANY_COUNTRY = "companycountry";
    /**
     * Hold the account keys as the text the AccountInfo getters return; they are written and read
     * back without change.
     */
    private final static String TAG_CIPHER_ENC_KEY = "cipheraccclientenckey";
    private final static String TAG_CIPHER_SIGN_KEY = "cipheraccclientsignkey";
    // otp related
    private static final String TAG_CIPHER_OTP_ALGO = "cipherotpalgo";
    /**
     * Together with the algorithm element above, these fill the account's OtpInfo; only the
     * algorithm element packs several values, four of them joined by a pipe character, into one
     * string.
     */
    private static final String TAG_CIPHER_OTP_SEED = "cipherotpseed";
    /**
     * Holds the literal TRUE or FALSE; parseXml matches TRUE case-sensitively and treats any other
     * text as false, and the value is stored on AccountInfo rather than OtpInfo.
     */
    private static final String TAG_OTP_ISOFFLINE = "userotpisoffline";
    private static final String TAG_SERIAL_NUMBER = "otpserialnumber";

    /**
     * Fills the shared Configuration singleton with resource defaults. It runs at every load, before
     * the file's values are read over them, and alone when the stored file is too short to hold a
     * header, ciphertext and checksum. The context field must already be set.
     */
    private Configuration loadDefaultConfig() throws QuaveviaException {
        // The singleton is the same object parseXml later fills, so any default set here survives
        // for an element that is absent or empty in the file.
        Configuration config = Configuration.getInstance();
        // Checked after fetching the singleton but before any setter runs, so a null context
        // leaves the existing values untouched.
        if (context == null)
            throw new QuaveviaException("Context cannot be null");

        // Resource defaults for the two service URLs; parseXml replaces them only with non-empty
        // text from the file.
        config.setWebServiceUrl(context.getResources().getString(R.string.default_web_service_url));
        config.setApprovalUrl(context.getResources().getString(R.string.default_soft_cert_url));
        // createXmlString writes no element for the two server public keys or the timeout, so
        // after a load these always hold the resource values set here.
        config.setServerSignPublicKey(context.getResources().getString(R.string.default_server_verify_public_key));
        config.setServerEncPublicKey(context.getResources().getString(R.string.default_server_enc_public_key));
        config.setTimeout(context.getResources().getInteger(R.integer.default_request_timeout));

        return config;
    }


    /**
     * Creates the xml content for the configuration
     *
     * @throws Exception
     */
    private String createXmlString(List accounts, DeviceInfo deviceInfo,
                                   Configuration config, DeviceAuthentication deviceAuthentication) throws Exception {
        // Builds the whole document in memory; the save methods hash and encrypt exactly this
        // string, so the checksum covers its indentation too.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            // Indented output adds whitespace text events between elements; parseXml skips them
            // because it acts only on start and end tags.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(writer);

            // The declaration names UTF-8, matching the getBytes("UTF-8") the save methods use to
            // hash and encrypt this string.
            serializer.startDocument("UTF-8", true);

            // The layout is configuration, then application with the URLs, integration key, device
            // keys, authentication fields and try counts, then an optional accounts element with
            // one user element per account.
            serializer.startTag("", TAG_CONFIG);

            // build configuration
            serializer.startTag("", TAG_APP);

            // web service url
            serializer.startTag("", TAG_WS);
            // Each element is always written, with empty text when the source object or value is
            // null; parseXml reads empty text for the two URLs and the integration key as "keep
            // the Configuration default".
            if (config != null && config.getWebServiceUrl() != null)
                serializer.text(config.getWebServiceUrl());

            serializer.endTag("", TAG_WS);

            serializer.startTag("", TAG_APPROVAL_URL);
            if (config != null && config.getApprovalUrl() != null)
                serializer.text(config.getApprovalUrl());

            serializer.endTag("", TAG_APPROVAL_URL);

            serializer.startTag("", TAG_INTEGRATION_KEY);
            if (config != null && config.getIntegrationKey() != null) {
                serializer.text(config.getIntegrationKey());
            }
            serializer.endTag("", TAG_INTEGRATION_KEY);
            // device info

            // registration ID

            serializer.startTag("", TAG_REGID);
            // Device elements are always written as well; an empty one reads back as an empty
            // string, not null, because parseXml stores these nextText results unconditionally.
            if (deviceInfo != null && deviceInfo.getRegistrationId() != null)
                serializer.text(deviceInfo.getRegistrationId());
            serializer.endTag("", TAG_REGID);

            serializer.startTag("", TAG_DEV_CLI_ENC_KEY);
            if (deviceInfo != null && deviceInfo.getCipherEncKey() != null)
                serializer.text(deviceInfo.getCipherEncKey());

            serializer.endTag("", TAG_DEV_CLI_ENC_KEY);

            serializer.startTag("", TAG_DEV_CLI_SIGN_KEY);
            if (deviceInfo != null && deviceInfo.getCipherSignKey() != null)
                serializer.text(deviceInfo.getCipherSignKey());

            serializer.endTag("", TAG_DEV_CLI_SIGN_KEY);
            serializer.startTag("", TAG_AUTHENTICATION_TYPE);
            // The enum is stored as its numeric value; parseXml compares that number with the
            // FINGERPRINT and PIN values to pick which DeviceAuthentication subclass to build.
            if (deviceAuthentication != null && deviceAuthentication.getAuthenticationType() != null) {
                serializer.text(String.valueOf(deviceAuthentication.getAuthenticationType().getValue()));
            }
            serializer.endTag("", TAG_AUTHENTICATION_TYPE);

            serializer.startTag("", TAG_DEVICE_PASSWORD);
            // Gets text only when key info is non-empty; parseXml reads an empty element back as
            // an empty key info string.
            if (deviceAuthentication != null && deviceAuthentication.getKeyInfo() != null && !deviceAuthentication.getKeyInfo().equals("")) {
                serializer.text(deviceAuthentication.getKeyInfo());
            }
            serializer.endTag("", TAG_DEVICE_PASSWORD);

            serializer.startTag("", TAG_AUTHENTICATION_INFO);
            // Both branches give plain text, so a null or empty authentication info leaves an
            // empty element.
            if (deviceAuthentication != null && deviceAuthentication.getAuthenticationInfo() != null && !deviceAuthentication.getAuthenticationInfo().equals("")) {
                serializer.text(deviceAuthentication.getAuthenticationInfo());
            } else {
                serializer.text("");
            }
            serializer.endTag("", TAG_AUTHENTICATION_INFO);

            // Both counts are always written as decimal text, even when zero.
            int maxTime = 0;
            int remainingTime = 0;
            // The passed try counts are kept only when a device password exists. Otherwise both
            // counts reset to the resource default: with a default of 5, trylimit and tryleft are
            // both written as 5, whatever the object held.
            if (deviceAuthentication != null && deviceAuthentication.getKeyInfo() != null && !deviceAuthentication.getKeyInfo().equals("")) {
                maxTime = deviceAuthentication.getTryLimit();
                remainingTime = deviceAuthentication.getRemainingTry();
            } else {
                // This branch also runs when deviceAuthentication is null, and reads resources
                // through the context field that the calling save method has already set.
                maxTime = context.getResources().getInteger(R.integer.default_max_retries_time);
                remainingTime = context.getResources().getInteger(R.integer.default_max_retries_time);
            }

            serializer.startTag("", TAG_TRY_LIMIT);
            serializer.text(Integer.toString(maxTime));
            serializer.endTag("", TAG_TRY_LIMIT);

            serializer.startTag("", TAG_TRY_LEFT);
            serializer.text(Integer.toString(remainingTime));
            serializer.endTag("", TAG_TRY_LEFT);

            serializer.endTag("", TAG_APP);

            // accounts
            if (accounts != null && accounts.size() > 0) {
                serializer.startTag("", TAG_ACC);
                for (int i = 0; i < accounts.size(); i++) {
                    // The raw list is cast per element, so an entry of another type throws
                    // ClassCastException; that type is not caught below and reaches the save
                    // method's caller unchanged.
                    Account tempAccount = (Account) accounts.get(i);
                    // Null entries are skipped, so the stored account count can be lower than the
                    // list size.
                    if (tempAccount != null) {
                        serializer.startTag("", TAG_USER);
                        // user ID
                        serializer.startTag("", TAG_ACCID);
                        // Every account element is written even when AccountInfo is null, so each
                        // user element has the same set of children.
                        if (tempAccount.getAccountInfo() != null && tempAccount.getAccountInfo().getId() != null)
                            serializer.text(tempAccount.getAccountInfo().getId());

                        serializer.endTag("", TAG_ACCID);
                        // username
                        serializer.startTag("", TAG_USERNAME);
                        if (tempAccount.getAccountInfo() != null
                                && tempAccount.getAccountInfo().getUsername() != null)
                            serializer.text(tempAccount.getAccountInfo().getUsername());

                        serializer.endTag("", TAG_USERNAME);
                        // displayname
                        serializer.startTag("", TAG_DISPLAYNAME);
                        if (tempAccount.getAccountInfo() != null
                                && tempAccount.getAccountInfo().getDisplayName() != null)
                            serializer.text(tempAccount.getAccountInfo().getDisplayName());

                        serializer.endTag("", TAG_DISPLAYNAME);
                        // user firstname
                        serializer.startTag("", TAG_FIRST_NAME);
                        if (tempAccount.getAccountInfo() != null
                                && tempAccount.getAccountInfo().getFirstName() != null) {
                            serializer.text(tempAccount.getAccountInfo().getFirstName());
                        }
                        serializer.endTag("", TAG_FIRST_NAME);
                        // user lastname
                        serializer.startTag("", TAG_LAST_NAME);
                        if (tempAccount.getAccountInfo() != null && tempAccount.getAccountInfo().getLastName() != null) {
                            serializer.text(tempAccount.getAccountInfo().getLastName());
                        }
                        serializer.endTag("", TAG_LAST_NAME);
                        // user company
                        serializer.startTag("", TAG_COMPANY);
                        if (tempAccount.getAccountInfo() != null && tempAccount.getAccountInfo().getCompanyName() != null) {
                            serializer.text(tempAccount.getAccountInfo().getCompanyName());
                        }
                        serializer.endTag("", TAG_COMPANY);
                        // user company country
                        serializer.startTag("", TAG_COMPANY_COUNTRY);
                        if (tempAccount.getAccountInfo() != null && tempAccount.getAccountInfo().getCompanyCountry() != null) {
                            serializer.text(tempAccount.getAccountInfo().getCompanyCountry());
                        }
                        serializer.endTag("", TAG_COMPANY_COUNTRY);

                        serializer.startTag("", TAG_CIPHER_ENC_KEY);
                        if (tempAccount.getAccountInfo() != null
                                && tempAccount.getAccountInfo().getCipherEncKey() != null) {
                            serializer.text(tempAccount.getAccountInfo().getCipherEncKey());
                        }
                        serializer.endTag("", TAG_CIPHER_ENC_KEY);

                        serializer.startTag("", TAG_CIPHER_SIGN_KEY);
                        if (tempAccount.getAccountInfo() != null
                                && tempAccount.getAccountInfo().getCipherSignKey() != null) {
                            serializer.text(tempAccount.getAccountInfo().getCipherSignKey());
                        }
                        serializer.endTag("", TAG_CIPHER_SIGN_KEY);

                        serializer.startTag("", TAG_CIPHER_OTP_ALGO);
                        // Joins time gap, sign, csv and cr in that order, with a pipe after each
                        // of the first three that is present. For example, 30, A, B and C give
                        // "30|A|B|C", and a null cr gives "30|A|B|", which still reads back as
                        // four parts with an empty cr. A null among the first three leaves fewer
                        // than four parts, so parseXml restores none of them.
                        StringBuilder cipherOTPAlgo = new StringBuilder();
                        if (tempAccount.getOtpInfo() != null && tempAccount.getOtpInfo().getOtpTimeGap() != null) {
                            cipherOTPAlgo.append(tempAccount.getOtpInfo().getOtpTimeGap());
                            cipherOTPAlgo.append("|");
                        }

                        if (tempAccount.getOtpInfo() != null && tempAccount.getOtpInfo().getOtpSignAlgo() != null) {
                            cipherOTPAlgo.append(tempAccount.getOtpInfo().getOtpSignAlgo());
                            cipherOTPAlgo.append("|");
                        }

                        if (tempAccount.getOtpInfo() != null && tempAccount.getOtpInfo().getOtpCsvAlgo() != null) {
                            cipherOTPAlgo.append(tempAccount.getOtpInfo().getOtpCsvAlgo());
                            cipherOTPAlgo.append("|");
                        }

                        if (tempAccount.getOtpInfo() != null && tempAccount.getOtpInfo().getOtpCrAlgo() != null) {
                            cipherOTPAlgo.append(tempAccount.getOtpInfo().getOtpCrAlgo());
                        }
                        // An account with no OtpInfo gets an empty algorithm element; parseXml
                        // splits that into one part and ignores it.
                        serializer.text(cipherOTPAlgo.toString());

                        serializer.endTag("", TAG_CIPHER_OTP_ALGO);

                        serializer.startTag("", TAG_CIPHER_OTP_SEED);
                        if (tempAccount.getOtpInfo() != null && tempAccount.getOtpInfo().getCipherOtpSeed() != null) {
                            serializer.text(tempAccount.getOtpInfo().getCipherOtpSeed());
                        }
                        serializer.endTag("", TAG_CIPHER_OTP_SEED);

                        serializer.startTag("", TAG_OTP_ISOFFLINE);
                        // Written only when the account has OtpInfo, and the value comes from
                        // AccountInfo.isOffline; with no OtpInfo the element stays empty and reads
                        // back as false.
                        if (tempAccount.getOtpInfo() != null) {
                            serializer.text(tempAccount.getAccountInfo().isOffline() ? "TRUE" : "FALSE");
                        }
                        serializer.endTag("", TAG_OTP_ISOFFLINE);

                        serializer.startTag("", TAG_SERIAL_NUMBER);
                        if (tempAccount.getOtpInfo() != null && tempAccount.getOtpInfo().getOtpSerialNumber() != null) {
                            serializer.text(tempAccount.getOtpInfo().getOtpSerialNumber());
                        }
                        serializer.endTag("", TAG_SERIAL_NUMBER);

                        serializer.endTag("", TAG_USER);
                    }// end if
                }// end for
                serializer.endTag("", TAG_ACC);
            }
            // Closing tags must balance the starts above, or the serializer throws
            // IllegalStateException and the catch below handles it.
            serializer.endTag("", TAG_CONFIG);
            serializer.endDocument();
            // Returned only after endDocument, so the caller always gets a complete document or an
            // exception.
            return writer.toString();
        } catch (IllegalArgumentException e) {
            Logger.log(Logger.ERROR, FileSystem.class, "fn:createXmlString " + Utils.getStackTrace(e));
            e.printStackTrace();
            // All three serializer failure types are logged and wrapped in a plain Exception with
            // the same message.
            throw new Exception("Unable to generate config file", e);
        } catch (IllegalStateException e) {
            Logger.log(Logger.ERROR, FileSystem.class, "fn:createXmlString " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new Exception("Unable to generate config file", e);
        } catch (IOException e) {
            Logger.log(Logger.ERROR, FileSystem.class, "fn:createXmlString " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new Exception("Unable to generate config file", e);
        }
    }// end method

    /**
     * Parse xml and return data collection
     *
     * @param data xml data for parsing
     * @return data collection
     * @throws Exception On error parsing the xml
     */
    private CompleteEntity parseXml(byte[] data, Context mContext) throws Exception {
        boolean isOTPOffline = false;
        // File values go straight into the shared singleton, so a parse changes the live
        // Configuration even if it fails partway.
        Configuration config = Configuration.getInstance();
        // Created fresh on each call, unlike config, and placed into the CompleteEntity when the
        // application element closes.
        DeviceInfo devInfo = new DeviceInfo();
        List accounts = new ArrayList();
        String uriString = null;
        String name = null;
        // Stays null unless an application end tag is reached, so a document without one yields
        // null.
        CompleteEntity completeEntity = null;
        // Non-null only between a user start tag and its end tag; account fields outside that span
        // are skipped.
        Account tempAccount = null;
        AccountInfo acc = null;
        OtpInfo otpInfo = null;
        // Created by the first authentication-related element; its class is set by the
        // authentication type element if that comes first, otherwise it is PinAuthentication.
        DeviceAuthentication deviceAuthentication = null;

        try {
            // A null context is rejected before parsing, since the try-limit fallback reads
            // resources through mContext.
            if (mContext != null) {
                // createXmlString uses empty namespaces, so with namespace awareness getName still
                // returns the plain tag names compared below.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration, which
                // createXmlString sets to UTF-8.
                xpp.setInput(new ByteArrayInputStream(data), null);
                // Steps past the start-document event so that the loop begins at the first
                // element.
                xpp.next();
                int eventType = xpp.getEventType();

                // One pass over all events; start tags not listed below, such as configuration,
                // application and accounts, have no effect.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // This is null for text events, which does no harm because names are only
                    // compared for start and end tags.
                    uriString = xpp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (uriString.equalsIgnoreCase(TAG_WS)) {
                            // nextText leaves the parser on this element's end tag, and the loop's
                            // next call steps over it, so leaf end tags never reach the END_TAG
                            // branch.
                            name = xpp.nextText();
                            // Empty text keeps the default from loadDefaultConfig instead of
                            // clearing it; tag names here and below match case-insensitively.
                            if (name != null && !name.equals("")) {
                                config.setWebServiceUrl(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_APPROVAL_URL)) {
                            name = xpp.nextText();
                            if (name != null && !name.equals("")) {
                                config.setApprovalUrl(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_INTEGRATION_KEY)) {
                            name = xpp.nextText();
                            if (name != null && !name.equals("")) {
                                config.setIntegrationKey(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_REGID)) {
                            name = xpp.nextText();
                            // Unlike the configuration values, device fields are set even when
                            // empty.
                            devInfo.setRegistrationId(name);
                        } else if (uriString.equalsIgnoreCase(TAG_DEV_CLI_ENC_KEY)) {
                            name = xpp.nextText();
                            devInfo.setCipherEncKey(name);
                        } else if (uriString.equalsIgnoreCase(TAG_DEV_CLI_SIGN_KEY)) {
                            name = xpp.nextText();
                            devInfo.setCipherSignKey(name);
                        } else if (uriString.equalsIgnoreCase(TAG_AUTHENTICATION_TYPE)) {
                            name = xpp.nextText();
                            // Only a non-empty type seen before any other authentication element
                            // picks the subclass. A number matching neither FINGERPRINT nor PIN
                            // leaves it null, and later tags then fill it with PinAuthentication.
                            // Non-numeric text throws NumberFormatException, which this method
                            // does not catch.
                            if (deviceAuthentication == null && !name.isEmpty()) {
                                Integer authenticationType = Integer.valueOf(name);
                                if (authenticationType == AuthenticationType.FINGERPRINT.getValue())
                                    deviceAuthentication = new FingerprintAuthentication();
                                else if (authenticationType == AuthenticationType.PIN.getValue())
                                    deviceAuthentication = new PinAuthentication();
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_TRY_LIMIT)) {
                            name = xpp.nextText();
                            // Falls back to PIN authentication when no usable type element came
                            // before this one.
                            if (deviceAuthentication == null)
                                deviceAuthentication = new PinAuthentication();

                            try {
                                // Text that does not parse, including an empty element, falls back
                                // to the resource default; for example, "abc" gives
                                // default_max_retries_time.
                                deviceAuthentication.setTryLimit(Integer.parseInt(name));
                            } catch (NumberFormatException e) {
                                deviceAuthentication.setTryLimit(mContext.getResources().getInteger(R.integer.default_max_retries_time));
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_TRY_LEFT)) {
                            name = xpp.nextText();
                            if (deviceAuthentication == null)
                                deviceAuthentication = new PinAuthentication();

                            try {
                                // Unlike the limit, an unparseable remaining count becomes 0
                                // rather than the default.
                                deviceAuthentication.setRemainingTry(Integer.parseInt(name));
                            } catch (NumberFormatException e) {
                                deviceAuthentication.setRemainingTry(0);
                            }

                        } else if (uriString.equalsIgnoreCase(TAG_DEVICE_PASSWORD)) {
                            name = xpp.nextText();
                            if (deviceAuthentication == null)
                                deviceAuthentication = new PinAuthentication();

                            // Stored even when empty, so an empty password element gives an empty
                            // string, not null.
                            deviceAuthentication.setKeyInfo(name);
                        } else if (uriString.equalsIgnoreCase(TAG_AUTHENTICATION_INFO)) {
                            name = xpp.nextText();
                            if (deviceAuthentication == null)
                                deviceAuthentication = new PinAuthentication();

                            if (name.isEmpty()) {
                                deviceAuthentication.setAuthenticationInfo("");
                            } else {
                                deviceAuthentication.setAuthenticationInfo(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_USER)) {
                            // Starts a new account; the setters below fill acc and otpInfo, the
                            // objects given to this Account.
                            acc = new AccountInfo();
                            otpInfo = new OtpInfo();
                            tempAccount = new Account(acc, otpInfo);
                        } else if (uriString.equalsIgnoreCase(TAG_ACCID)) {
                            // Guarded by tempAccount because acc and otpInfo still refer to the
                            // finished account after its user element closes, and stray fields
                            // must not change it.
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setId(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_USERNAME)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setUsername(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_DISPLAYNAME)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setDisplayName(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_FIRST_NAME)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setFirstName(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_LAST_NAME)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setLastName(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_COMPANY)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setCompanyName(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_COMPANY_COUNTRY)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setCompanyCountry(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_CIPHER_ENC_KEY)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setCipherEncKey(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_CIPHER_SIGN_KEY)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                acc.setCipherSignKey(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_CIPHER_OTP_ALGO)) {
                            if (tempAccount != null) {
                                String cipherOTPAlgo = xpp.nextText();

                                // The pipe is quoted because a bare pipe is regex alternation and
                                // would split between every character; the -1 limit keeps trailing
                                // empty fields, so "30|A|B|" still gives four parts.
                                String[] arr = cipherOTPAlgo.split(Pattern.quote("|"), -1);

                                // Any other part count leaves all four OTP values unset.
                                if (arr.length == 4) {
                                    int timeGap = 0;

                                    try {
                                        // A non-numeric time gap is stored as 0.
                                        timeGap = Integer.parseInt(arr[0]);
                                    } catch (NumberFormatException e) {

                                    }

                                    // Set only after the part-count check, so the four values
                                    // always change together.
                                    otpInfo.setOtpTimeGap(timeGap);
                                    otpInfo.setOtpSignAlgo(arr[1]);
                                    otpInfo.setOtpCsvAlgo(arr[2]);
                                    otpInfo.setOtpCrAlgo(arr[3]);
                                }

                            }
                        } else if (uriString.equalsIgnoreCase(TAG_CIPHER_OTP_SEED)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                otpInfo.setCipherOtpSeed(name);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_OTP_ISOFFLINE)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                // Only the exact uppercase TRUE counts; "true" or an empty element
                                // gives false.
                                isOTPOffline = name.equals("TRUE");
                                acc.setOffline(isOTPOffline);
                            }
                        } else if (uriString.equalsIgnoreCase(TAG_SERIAL_NUMBER)) {
                            if (tempAccount != null) {
                                name = xpp.nextText();
                                otpInfo.setOtpSerialNumber(name);
                            }
                        }

                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Clearing tempAccount after adding it stops later fields from being
                        // applied to this account.
                        if (uriString.equalsIgnoreCase(TAG_USER)) {
                            accounts.add(tempAccount);
                            tempAccount = null;
                        } else if (uriString.equalsIgnoreCase(TAG_APP)) {
                            // Put all data into completeEntity
                            completeEntity = new CompleteEntity();
                            // The list is handed over when the application element closes, before
                            // the accounts that follow it in createXmlString output are parsed;
                            // those accounts are added to this same list object afterwards.
                            completeEntity.setAccounts(accounts);
                            // This is the singleton itself, holding the defaults with the file's
                            // non-empty values written over them.
                            completeEntity.setConfiguration(config);
                            completeEntity.setDeviceInfo(devInfo);
                            // Every authentication element comes before this end tag in the
                            // written format, so deviceAuthentication is already complete here.
                            completeEntity.setDeviceAuthentication(deviceAuthentication);
                        }


                    }

                    eventType = xpp.next();
                }// end while
            } else {
                throw new QuaveviaException("Context cannot be null");
            }
        } catch (XmlPullParserException e) {
            // Parser and I/O failures become a plain Exception; runtime failures such as
            // NumberFormatException pass through without being wrapped.
            Logger.log(Logger.ERROR, this.getClass(), "fn:parseXml " + Utils.getStackTrace(e));
            throw new Exception("Failed parse config file", e);
        } catch (IOException e) {
            Logger.log(Logger.ERROR, this.getClass(), "fn:parseXml " + Utils.getStackTrace(e));
            e.printStackTrace();
            throw new Exception("Failed parse config file", e);
        }

        return completeEntity;
    }// end parseXml

    /**
     * Get configuration from local stored file.
     *
     * @param fileName uses data from file
     * @param mContext Context of parent
     * @return data collection
     * @throws Exception
     */
    public CompleteEntity getAccountsFromFile(String fileName, Context mContext) throws Exception {
        // Stored first because loadDefaultConfig and the later resource reads use this field.
        this.context = mContext;
        // The defaults go into Configuration on every load; the file's values are read over them.
        if (mContext != null)
            loadDefaultConfig();
        CompleteEntity completeEntity = null;
        byte[] key = null;
        try {
            if (mContext != null) {
                // check whether previous registration is available / not
                if (Utils.isFileExist(mContext.getFilesDir().getPath() + "/" + fileName, false)) {
                    byte[] data = Utils.readFileFromContext(mContext, fileName);

                    // Fewer than 4 bytes cannot hold the length header; such a file, or a null
                    // read, returns an entity with only the default Configuration set.
                    if (data != null && data.length >= 4) {
                        Log.d(this.getClass().toString(), "Config file size : " + data.length);
                        // get size of encrypted data
                        byte[] dataSize = new byte[4];
                        System.arraycopy(data, 0, dataSize, 0, dataSize.length);
                        // ByteBuffer reads big-endian, matching how the save methods wrote the
                        // header; for example, bytes 00 00 00 40 give 64.
                        int intDataSize = ByteBuffer.wrap(dataSize).getInt();

                        // At least one checksum byte must follow the header and ciphertext. A
                        // 112-byte file with header 64 puts ciphertext in bytes 4 to 67 and a
                        // 44-byte checksum in bytes 68 to 111. A 68-byte file with the same header
                        // gives 0 and falls to the default branch. A negative header passes this
                        // test, but the String constructor then throws, which ends as "Crypto
                        // operation failed".
                        if (data.length - intDataSize - 4 > 0) {
                            String encData = new String(data, 4, intDataSize);
                            String checkSum = new String(data, intDataSize + 4, data.length - intDataSize - 4);

                            try {
                                // Pairs with the save overload that also uses Build.SERIAL; a file
                                // saved with a userkey needs the other load overload.
                                key = generateConfigKey(Build.SERIAL);


                                if (key != null) {
                                    // Turns the Base64 text back into the raw AES-CBC ciphertext.
                                    byte[] cipherText = CryptoUtil.base64Decode(encData);
                                    // Decrypts with the same mode and ISO 10126 padding the save
                                    // methods encrypt with.
                                    byte[] plainText = CryptoUtil.aesCbcCrypto(CryptoUtil.DECRYPT_MODE,
                                            CryptoUtil.PADDING_ISO10126,
                                            key,
                                            cipherText);
                                    // Must equal the salt the save methods append, or every
                                    // checksum comparison fails.
                                    String hashSalt = "HASH_SALT_PLACEHOLDER";

                                    String plainTextAndSalt = new String(plainText) + hashSalt;
                                    // Recomputes the checksum over the decrypted XML plus salt,
                                    // because the save methods hash the plain XML rather than the
                                    // ciphertext.
                                    byte[] hash = CryptoUtil.hash(CryptoUtil.SHA256, plainTextAndSalt.getBytes("UTF-8"));

                                    // The checksum text is compared case-insensitively; a mismatch
                                    // throws, but the catch below turns that and any decryption or
                                    // parsing failure into the single message "Crypto operation
                                    // failed".
                                    if (checkSum.equalsIgnoreCase(CryptoUtil.base64Encode(hash))) {
                                        completeEntity = parseXml(plainText, mContext);
                                    } else {
                                        throw new QuaveviaException("Invalid configuration file");
                                    }
                                } else {
                                    throw new QuaveviaException("Crypto operation failed");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new QuaveviaException("Crypto operation failed");
                            }
                        } else {
                            Log.w(this.getClass().toString(), "Invalid config file. Encrypted data size : " + intDataSize);
                            CompleteEntity newConfig = new CompleteEntity();
                            // loadDefaultConfig runs again and returns the same singleton already
                            // filled at the start of this call.
                            newConfig.setConfiguration(loadDefaultConfig());
                            return newConfig;
                        }
                    } else {
                        // A null read is logged like a short file and also gets the defaults-only
                        // result.
                        Log.w(this.getClass().toString(), "Invalid config file. " + (data == null ? "data = null" : String.format("Config file size = %d ", data.length)));
                        CompleteEntity newConfig = new CompleteEntity();
                        newConfig.setConfiguration(loadDefaultConfig());
                        return newConfig;
                    }
                } else {
                    throw new QuaveviaException("file doesn't exist");
                }
            } else {
                throw new QuaveviaException("Context cannot be null");

            }
        } catch (QuaveviaException e) {
            // The module's own exceptions, such as the missing-file and null-context cases, keep
            // their message; anything else becomes "Crypto operation failed".
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new QuaveviaException("Crypto operation failed");
        } finally {
            // Zeroes the key bytes whether the load succeeded or threw.
            if (key != null)
                Arrays.fill(key, (byte) 0);
        }

        // Null when the decrypted XML had no application element.
        return completeEntity;
    }

    /**
     * Same load path as the overload above, except the AES key comes from userkey, so it reads
     * files written by the save overload that takes userkey; its single catch rewraps every
     * failure, including a missing file or null context, as "Crypto operation failed".
     */
    public CompleteEntity getAccountsFromFile(String fileName, String userkey, Context mContext) throws Exception {
        this.context = mContext;
        // The defaults go into Configuration on every load; the file's values are read over them.
        if (mContext != null)
            loadDefaultConfig();
        CompleteEntity completeEntity = null;
        byte[] key = null;
        try {
            if (mContext != null) {
                // check whether previous registration is available / not
                if (Utils.isFileExist(mContext.getFilesDir().getPath() + "/" + fileName, false)) {
                    byte[] data = Utils.readFileFromContext(mContext, fileName);

                    // From here the steps match the first overload exactly, apart from the key
                    // input.
                    if (data != null && data.length >= 4) {
                        Log.d(this.getClass().toString(), "Config file size : " + data.length);
                        // get size of encrypted data
                        byte[] dataSize = new byte[4];
                        System.arraycopy(data, 0, dataSize, 0, dataSize.length);
                        int intDataSize = ByteBuffer.wrap(dataSize).getInt();

                        if (data.length - intDataSize - 4 > 0) {
                            String encData = new String(data, 4, intDataSize);
                            String checkSum = new String(data, intDataSize + 4, data.length - intDataSize - 4);

                            try {
                                // Must be the same userkey the file was saved with.
                                key = generateConfigKey(userkey);

                                if (key != null) {
                                    byte[] cipherText = CryptoUtil.base64Decode(encData);
                                    byte[] plainText = CryptoUtil.aesCbcCrypto(CryptoUtil.DECRYPT_MODE,
                                            CryptoUtil.PADDING_ISO10126,
                                            key,
                                            cipherText);
                                    String hashSalt = "HASH_SALT_PLACEHOLDER";

                                    String plainTextAndSalt = new String(plainText) + hashSalt;
                                    byte[] hash = CryptoUtil.hash(CryptoUtil.SHA256, plainTextAndSalt.getBytes("UTF-8"));

                                    if (checkSum.equalsIgnoreCase(CryptoUtil.base64Encode(hash))) {
                                        completeEntity = parseXml(plainText, mContext);
                                    } else {
                                        throw new QuaveviaException("Invalid configuration file");
                                    }
                                } else {
                                    throw new QuaveviaException("Crypto operation failed");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new QuaveviaException("Crypto operation failed");
                            }
                        } else {
                            Log.w(this.getClass().toString(), "Invalid config file. Encrypted data size : " + intDataSize);
                            CompleteEntity newConfig = new CompleteEntity();
                            newConfig.setConfiguration(loadDefaultConfig());
                            return newConfig;
                        }
                    } else {
                        Log.w(this.getClass().toString(), "Invalid config file. " + (data == null ? "data = null" : String.format("Config file size = %d ", data.length)));
                        CompleteEntity newConfig = new CompleteEntity();
                        newConfig.setConfiguration(loadDefaultConfig());
                        return newConfig;
                    }
                } else {
                    throw new QuaveviaException("file doesn't exist");
                }
            } else {
                throw new QuaveviaException("Context cannot be null");
            }
        } catch (Exception e) {
            // Unlike the first overload, the module's own exceptions are rewrapped too, so callers
            // cannot tell a missing file from a bad checksum by its message.
            e.printStackTrace();
            throw new QuaveviaException("Crypto operation failed");
        } finally {
            if (key != null)
                Arrays.fill(key, (byte) 0);
        }

        return completeEntity;
    }

    /**
     * Stored parameter info
     *
     * @param accounts             data collection for storage
     * @param deviceInfo           device info for storage
     * @param config               device config for storage
     * @param deviceAuthentication different authentication for storage
     * @param fileName             file name / path for storage
     * @param mContext             Context of parent
     * @return true / false
     * @throws Exception
     */
    public boolean saveAccountsToFile(List accounts, DeviceInfo deviceInfo,
                                      Configuration config, DeviceAuthentication deviceAuthentication, String fileName, Context mContext) throws Exception {
        // Sets the field that createXmlString reads for the default try counts.
        this.context = mContext;
        byte[] key = null, hash = null;

        try {
            if (mContext != null) {
                // A null config is rejected here even though createXmlString would accept it.
                if (config != null) {
                    String dataXml = createXmlString(accounts, deviceInfo, config, deviceAuthentication);
                    // Must equal the salt the load methods append before hashing.
                    String hashSalt = "HASH_SALT_PLACEHOLDER";

                    String dataXmlAndSalt = dataXml + hashSalt;
                    // The checksum covers the plain XML plus salt, not the ciphertext, so loading
                    // must decrypt before it can verify.
                    hash = CryptoUtil.hash(CryptoUtil.SHA256, dataXmlAndSalt.getBytes("UTF-8"));

                    // A null digest or key ends the save with "Crypto operation failed" before the
                    // write, so this call never touches the existing file in that case.
                    if (hash != null) {

                            // Uses the device serial; read the file back with the load overload
                            // that also uses it.
                            key = generateConfigKey(Build.SERIAL);


                        if (key != null) {
                            // Encrypts the UTF-8 bytes of the same XML string that was hashed.
                            byte[] encXml = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE,
                                    CryptoUtil.PADDING_ISO10126,
                                    key,
                                    dataXml.getBytes("UTF-8"));
                            String encodedXml = CryptoUtil.base64Encode(encXml);
                            // File layout is a 4-byte big-endian length of encodedXml, then
                            // encodedXml, then encodedHash; for example, 64 characters of
                            // ciphertext and a 44-character hash make a 112-byte file whose header
                            // reads 00 00 00 40.
                            String encodedHash = CryptoUtil.base64Encode(hash);

                            // generate data for file
                            byte[] fileData = new byte[4 + encodedXml.length() + encodedHash.length()];

                            // first part : store original encoded data length
                            byte[] startByteBuff = ByteBuffer.allocate(4).putInt(encodedXml.length()).array();

                            // join data
                            // store original encoded data length
                            System.arraycopy(startByteBuff, 0, fileData, 0, 4);
                            // store encoded xml data
                            System.arraycopy(encodedXml.getBytes("UTF-8"), 0, fileData, 4, encodedXml.length());
                            // store hash
                            System.arraycopy(encodedHash.getBytes("UTF-8"), 0, fileData, encodedXml.length() + 4, encodedHash.length());

                            // A false result from the write becomes an exception, so the method
                            // only ever returns true.
                            if (!Utils.writeFileFromContext(mContext, fileName, Context.MODE_PRIVATE, fileData)) {
                                throw new QuaveviaException("Unable to write config file ");
                            }
                        } else {
                            throw new QuaveviaException("Crypto operation failed");
                        }
                    } else {
                        throw new QuaveviaException("Crypto operation failed");
                    }
                } else {
                    throw new QuaveviaException("Configuration data cannot be null");
                }
            } else {
                throw new QuaveviaException("Context cannot be null");
            }
        } catch (Exception e) {
            // Failures are printed and rethrown unchanged, so createXmlString's wrapped Exception
            // and the module's exceptions reach the caller as they were thrown.
            e.printStackTrace();
            throw e;
        } finally {
            // Key and hash bytes are zeroed on success and on failure.
            if (key != null)
                Arrays.fill(key, (byte) 0);

            if (hash != null)
                Arrays.fill(hash, (byte) 0);
        }

        return true;
    }


    /**
     * Same as the save overload above, but the AES key comes from userkey; load the result with
     * the userkey overload of getAccountsFromFile and the same key.
     */
    public boolean saveAccountsToFile(List accounts, DeviceInfo deviceInfo,
                                      Configuration config, DeviceAuthentication deviceAuthentication, String fileName, String userkey, Context mContext) throws Exception {
        this.context = mContext;
        byte[] key = null, hash = null;

        try {
            if (mContext != null) {
                if (config != null) {
                    String dataXml = createXmlString(accounts, deviceInfo, config, deviceAuthentication);
                    String hashSalt = "HASH_SALT_PLACEHOLDER";

                    String dataXmlAndSalt = dataXml + hashSalt;
                    hash = CryptoUtil.hash(CryptoUtil.SHA256, dataXmlAndSalt.getBytes("UTF-8"));

                    if (hash != null) {

                            // Caller-supplied key input replaces the device serial; this is the
                            // only step that differs from the overload above.
                            key = generateConfigKey(userkey);


                        if (key != null) {
                            byte[] encXml = CryptoUtil.aesCbcCrypto(CryptoUtil.ENCRYPT_MODE,
                                    CryptoUtil.PADDING_ISO10126,
                                    key,
                                    dataXml.getBytes("UTF-8"));
                            String encodedXml = CryptoUtil.base64Encode(encXml);
                            String encodedHash = CryptoUtil.base64Encode(hash);

                            // generate data for file
                            byte[] fileData = new byte[4 + encodedXml.length() + encodedHash.length()];

                            // first part : store original encoded data length
                            byte[] startByteBuff = ByteBuffer.allocate(4).putInt(encodedXml.length()).array();

                            // join data
                            // store original encoded data length
                            System.arraycopy(startByteBuff, 0, fileData, 0, 4);
                            // store encoded xml data
                            System.arraycopy(encodedXml.getBytes("UTF-8"), 0, fileData, 4, encodedXml.length());
                            // store hash
                            System.arraycopy(encodedHash.getBytes("UTF-8"), 0, fileData, encodedXml.length() + 4, encodedHash.length());

                            // As above, a failed write throws instead of returning false.
                            if (!Utils.writeFileFromContext(mContext, fileName, Context.MODE_PRIVATE, fileData)) {
                                throw new QuaveviaException("Unable to write config file ");
                            }
                        } else {
                            throw new QuaveviaException("Crypto operation failed");
                        }
                    } else {
                        throw new QuaveviaException("Crypto operation failed");
                    }
                } else {
                    throw new QuaveviaException("Configuration data cannot be null");
                }
            } else {
                throw new QuaveviaException("Context cannot be null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (key != null)
                Arrays.fill(key, (byte) 0);

            if (hash != null)
                Arrays.fill(hash, (byte) 0);
        }

        return true;
    }

    /**
     * Delete Account file
     *
     * @param fileName file name / path for deletion
     * @return true / false
     */
    public boolean deleteAccountFile(String fileName) {
        // Passes fileName on unchanged and needs no Context; whether it is resolved against the
        // files directory, as in the load methods' existence check, depends on Utils.deleteFile.
        return Utils.deleteFile(fileName);
    }
}// end class
