/*
 * Starts a certificate-based approval. SoftCertAuthentication returns approval details, and from
 * them the code builds a URL and opens it with an ACTION_VIEW intent in a new task. A result of 0
 * means the view was launched, not that approval finished. Device authentication checks and device
 * id choice follow the same rules as the other handlers, and only QuaveviaException is caught.
 */
package com.calsanix.quavevia.approval;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.authentication.SoftCertAuthentication;
import com.quavevia.module.authentication.SoftCertInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.QuaveviaApplication;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ErrorUtil;

public class SoftCertApproval extends ApprovalHandler {
    private String serialNumber;

    public SoftCertApproval(Context context, Account account, RequestInfo request){
        super(context, account, request);

        SharedPreferences sp = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.serialNumber = sp.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    @Override
    public int requestApproval(String title, String content) {
        try {
            if (this.context == null) {
                Logger.log(Logger.ERROR, this.getClass(), "Invalid context");
                return 20025;
            }

            QuaveviaApplication app = (QuaveviaApplication) context.getApplicationContext();
            DeviceAuthentication deviceAuth =
                    app.getComponents().getAuthenticationModule().getAuthentication();

            // No device authentication, no tries left or empty key info returns 20002 before any
            // service call.
            if (deviceAuth != null && deviceAuth.getRemainingTry() >0 && !deviceAuth.getKeyInfo().equals("")) {
                String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

                SoftCertAuthentication softcert = new SoftCertAuthentication();
                SoftCertInfo info = null;
                // A stored id uses the overload with the true argument, and Build.SERIAL is the
                // fallback.
                if (this.serialNumber != null) {
                    info = softcert.approve(serialNumber, deviceModel, true, title,
                            content, this.requestInfo.getRequestId(), this.account.getAccountInfo(), deviceAuth);
                } else {
                    info = softcert.approve(Build.SERIAL, deviceModel,
                            title, content, this.requestInfo.getRequestId(), this.account.getAccountInfo(), deviceAuth);
                }
                // The reply, its approval URL and its session string must all be non-null, or
                // 20025 is returned and nothing is opened.
                if (info != null && info.getApprovalUrl() != null && info.getSessionString() != null) {
                    // Build.SERIAL is appended even when the stored id was sent to approve. For
                    // example, session "abc" and serial "S1" give "abc.S1".
                    String session = info.getSessionString() + "." + Build.SERIAL;
                    // No separator is added between the approval URL and the username. For
                    // example, base "B", username "u", session "abc.S1" and key "k" give
                    // "Bu/abc.S1/k".
                    String approvalUrl = info.getApprovalUrl() + info.getUsername() + "/" + session + "/" + info.getPubkey();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(approvalUrl));
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than an Activity.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.getApplicationContext().startActivity(browserIntent);
                } else {
                    return 20025;
                }
            } else {
                return 20002;
            }


        } catch (QuaveviaException ce) {
            Logger.log(Logger.ERROR, this.getClass(), ErrorUtil.stackTraceToString(ce));
            return ce.getErrorCode();
        }

        return 0;

    }

    public void openSession(String reqID) {
    }
}
