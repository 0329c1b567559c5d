/*
 * Approves a request by signing the request's random string with a token credential. It sends the
 * signature, plus the credential's encoded certificate, to AudioPassAuthentication. Checks run in
 * order: context, then the credential is open and holds a certificate, then device authentication
 * state, and each failure has its own code. The finally block logs out of DeviceManager and zeroes
 * the signature on every exit, early returns included, so the token session never outlives one
 * call.
 */
package com.calsanix.quavevia.approval;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AudioPassAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.approval.session.DeviceManager;
import com.calsanix.quavevia.approval.session.Pkcs11Driver;
import com.calsanix.quavevia.approval.session.TokenObject;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ErrorUtil;

import java.util.Arrays;

import javax.security.cert.CertificateEncodingException;

public class AudioPassApproval extends ApprovalHandler {
    /**
     * Token handle used for signing. It must be open and hold a certificate, or requestApproval
     * returns 21007.
     */
    private TokenObject credential;
    /**
     * Same preference entry the base class reads, kept here for the approve overload choice.
     */
    private String serialNumber;


    public AudioPassApproval(Context context, Account account, RequestInfo request, TokenObject cred){
        super(context, account, request);
        this.credential = cred;
        SharedPreferences sp = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.serialNumber = sp.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    @Override
    public int requestApproval(String title, String content) {
        // Declared outside the try so the finally block can wipe it.
        byte[] signature = null;
        try {
            if (this.context == null) {
                Logger.log(Logger.ERROR, this.getClass(), "Invalid context");
                return 20025;
            }

            if (this.credential == null || !this.credential.isOpen() || !this.credential.hasCertificate()) {
                return 21007;
            }
            QuaveviaApplication app = (QuaveviaApplication) context.getApplicationContext();
            DeviceAuthentication deviceAuth =
                    app.getComponents().getAuthenticationModule().getAuthentication();

            if (deviceAuth != null && deviceAuth.getRemainingTry() > 0 && !deviceAuth.getKeyInfo().equals("")) {
                // Signs the random string's bytes, taken in the platform default charset, with
                // SHA-1/RSA through the credential's handle. A null result means signing failed
                // and returns 21008.
                signature = DeviceManager.getInstance()
                        .sign(credential.getHandle(), Pkcs11Driver.algoCodeSha1Rsa, this.requestInfo.getRandomString().getBytes());

                if (signature == null) {
                    Logger.log(Logger.ERROR, this.getClass(), "Unable to generate signature");
                    return 21008;
                }

                // For example, manufacturer "M" and model "N" give "M N".
                String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

                AudioPassAuthentication audioPass = new AudioPassAuthentication();

                Boolean success;
                // A stored id selects the overload with the extra true argument; otherwise
                // Build.SERIAL is sent.
                if (this.serialNumber != null) {
                    success = audioPass.approve(serialNumber, deviceModel, true, this.account.getAccountInfo(), this.requestInfo.getRequestId(),
                            title, content, deviceAuth, signature, this.credential.getCertificate().getEncoded());
                } else {
                    success = audioPass.approve(Build.SERIAL, deviceModel, this.account.getAccountInfo(), this.requestInfo.getRequestId(),
                            title, content, deviceAuth, signature, this.credential.getCertificate().getEncoded());
                }
                // success is a Boolean, so a null reply would throw on unboxing and end in the
                // generic handler with 20025.
                if (!success)
                    return 20025;
            } else {
                return 20002;
            }

        } catch (QuaveviaException ce){
            Logger.log(Logger.ERROR, this.getClass(), ErrorUtil.stackTraceToString(ce));
            return ce.getErrorCode();
        } catch (CertificateEncodingException cee) {
            Logger.log(Logger.ERROR, this.getClass(), ErrorUtil.stackTraceToString(cee));
            return 21006;
        }  catch (Exception e){
            Logger.log(Logger.ERROR, this.getClass(), ErrorUtil.stackTraceToString(e));
            return 20025;       // unknown error
        } finally {
            DeviceManager.getInstance().logout();
            if (signature != null) {
                // Overwrites the signature bytes once they have been sent or abandoned.
                Arrays.fill(signature, (byte) 0);
            }
        }

        return 0;
    }
}
