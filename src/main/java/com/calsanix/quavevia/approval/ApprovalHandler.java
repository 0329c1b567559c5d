/*
 * Base for the approval flows. It holds the context, account and request, and reads a stored
 * device id from private preferences when constructed. Subclasses implement requestApproval.
 * rejectRequest checks the application's device authentication and then reports the rejection
 * through AuthenticationService. It sends the stored id if one exists, otherwise Build.SERIAL.
 * Results are int codes, with 0 meaning the rejection was accepted.
 */
package com.calsanix.quavevia.approval;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AuthenticationService;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.binding.AccountManager;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ErrorUtil;

public abstract class ApprovalHandler {
    protected Context context;
    protected Account account;
    protected RequestInfo requestInfo;
    /**
     * Read once in the constructor. It is null when nothing is stored under the key, and that
     * routes rejectRequest to the Build.SERIAL overload.
     */
    private String uniquueId;

    ApprovalHandler(Context context, Account account, RequestInfo request) {
        this.context = context;
        this.account = account;
        this.requestInfo = request;

        // The preferences file and the key have the same name, and every subclass reads this same
        // entry again.
        SharedPreferences sp = this.context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        this.uniquueId = sp.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    /**
     * Implementations return 0 on success or an error code, never throwing for service failures.
     */
    public abstract int requestApproval(String title, String content);

    public int rejectRequest(String title, String content) {
        try {
            if (this.context == null) {
                Logger.log(Logger.ERROR, this.getClass(), "Invalid context");
                return 20024;
            }

            boolean success = true;
            String deviceID = Build.SERIAL;

            QuaveviaApplication app = (QuaveviaApplication) context.getApplicationContext();
            DeviceAuthentication deviceAuth =
                    app.getComponents().getAuthenticationModule().getAuthentication();

            // Rejection goes ahead only when device authentication exists, has tries left and has
            // non-empty key info. Otherwise 20002 is returned without contacting the service.
            if (deviceAuth != null && deviceAuth.getRemainingTry() > 0 && !deviceAuth.getKeyInfo().equals("")) {
                final AuthenticationService authentication = new AuthenticationService();

                DeviceInfo deviceInfo = (DeviceInfo) AccountManager.getInstance(this.context).getDeviceInfoLiveData().getValue();

                // A stored id uses the overload with the extra true argument; without one, the
                // hardware serial goes through the overload lacking that flag.
                if (this.uniquueId != null) {
                    success = authentication.rejectRequest(this.uniquueId, this.account.getAccountInfo(), deviceInfo, this.requestInfo.getRequestId(),
                            title, content, true, deviceAuth);
                } else {
                    success = authentication.rejectRequest(deviceID, this.account.getAccountInfo(), deviceInfo, this.requestInfo.getRequestId(),
                            title, content, deviceAuth);
                }
            } else {
                return 20002;
            }

            // A false reply from the service maps to 20024, the same code used for a missing
            // context.
            if (!success)
                return 20024;

        } catch (QuaveviaException ce) {
            Logger.log(Logger.ERROR, this.getClass(), ErrorUtil.stackTraceToString(ce));
            // Only QuaveviaException is caught here, and its own error code is returned rather
            // than a fixed one.
            return ce.getErrorCode();
        }
        return 0;
    }

}
