/*
 * Approves with caller-supplied content, title and data through approveWithCode, which passes them
 * to QrAuthentication; requestApproval does no work. approveWithCode checks the network, then the
 * context, then device authentication. It then sends a new Account built from the account's info
 * and OTP info. The possible results are 0, 20012, 20025, 20002, or the code carried by a
 * QuaveviaException.
 */
package com.calsanix.quavevia.approval;

import android.arch.lifecycle.Helpers;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.QrAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.QuaveviaApplication;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ErrorUtil;

public class QrApproval extends ApprovalHandler {
    private String serialNumber;

    public QrApproval(Context context, Account account, RequestInfo request){
        super(context, account, request);

        SharedPreferences sp = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.serialNumber = sp.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    @Override
    public int requestApproval(String s, String s1) {
        return 0;
    }

    /**
     * Parameters arrive as content, title, data, unlike the title-then-content order of
     * requestApproval. They are forwarded to approve in this same order.
     */
    public int approveWithCode(String content, String title, String data){
        QrAuthentication qrAuth =  new QrAuthentication();

        try {
            // No network returns 20012 before any other check runs.
            if(!Helpers.isNetworkAvailable(this.context)){
                return 20012;
            }
            if (this.context == null) {
                Logger.log(Logger.ERROR, this.getClass(), "Invalid context");
                return 20025;
            }

            String deviceID = Build.SERIAL;

            QuaveviaApplication app = (QuaveviaApplication) context.getApplicationContext();
            DeviceAuthentication deviceAuth =
                    app.getComponents().getAuthenticationModule().getAuthentication();

            if (deviceAuth != null && deviceAuth.getRemainingTry() >0 && !deviceAuth.getKeyInfo().equals("")) {
                // Only account info and OTP info are carried into the Account that is sent, not
                // this.account itself.
                Account accInfo = new Account(this.account.getAccountInfo(), this.account.getOtpInfo());

                String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

                boolean success = false;
                // A stored id selects the overload with the true argument; otherwise deviceID,
                // which holds Build.SERIAL, is sent.
                if (this.serialNumber != null) {
                    success = qrAuth.approve(serialNumber, deviceModel, content,
                            title, data, true, accInfo, deviceAuth);
                } else {
                    success = qrAuth.approve(deviceID, deviceModel, content,
                            title, data, accInfo, deviceAuth);
                }

                // Only QuaveviaException is caught, so other exceptions reach the caller.
                if (!success)
                    return 20025;
            } else {
                return 20002;
            }

        } catch (QuaveviaException ce) {
            Logger.log(Logger.ERROR, this.getClass(), ErrorUtil.stackTraceToString(ce));
            return ce.getErrorCode();
        }
        return 0;
    }
}
