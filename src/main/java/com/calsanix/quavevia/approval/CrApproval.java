/*
 * Approves a request through CrAuthentication. It passes the request's random string and the whole
 * Account, where the other handlers send only its account info. After the context and device
 * authentication checks, it sends the stored device id or Build.SERIAL and maps the boolean reply:
 * true gives 0, false gives 20025. QuaveviaException yields its own code, and any other exception
 * is logged and returns 20025.
 */
package com.calsanix.quavevia.approval;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.CrAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.calsanix.quavevia.QuaveviaApplication;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ErrorUtil;

public class CrApproval extends ApprovalHandler {
    /**
     * Null when nothing is stored, which routes to the Build.SERIAL overload.
     */
    private String serialNumber;

    public CrApproval(Context context, Account account, RequestInfo request){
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

            // Missing authentication, no tries left or empty key info returns 20002 without
            // calling the service.
            if (deviceAuth != null && deviceAuth.getRemainingTry() > 0 && !deviceAuth.getKeyInfo().equals("")) {
                String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

                CrAuthentication camera = new CrAuthentication();
                boolean success = false;

                // The stored-id path adds the true argument; the fallback sends the hardware
                // serial without it.
                if (this.serialNumber != null) {
                    success = camera.approve(this.serialNumber, deviceModel, true, this.account, requestInfo.getRequestId(), title,
                            content, deviceAuth, requestInfo.getRandomString());
                } else {
                    success = camera.approve(Build.SERIAL, deviceModel, this.account, requestInfo.getRequestId(), title,
                            content, deviceAuth, requestInfo.getRandomString());
                }
                if (!success)
                    return 20025;
            } else {
                return 20002;
            }

        } catch (QuaveviaException ce) {
            Logger.log(Logger.ERROR, this.getClass(), ErrorUtil.stackTraceToString(ce));
            return ce.getErrorCode();
        } catch (Exception e) {
            Logger.log(Logger.ERROR, this.getClass(), ErrorUtil.stackTraceToString(e));
            return 20025;
        }

        return 0;
    }
}
