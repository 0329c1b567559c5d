/*
 * Receives push tokens and data messages. A new token is saved and then broadcast locally. A data
 * message is read from four keys and checked for a two-part message shape, then dispatched on a
 * marker in its text. Three markers trigger account or reset actions; any other message is treated
 * as an approval request, stored in the shared PendingRequestStore and announced with a
 * notification. The static notificationId supplies both channel and notification ids and advances
 * only in showSplashNotification; localBroadcastManager is set in onCreate.
 */
package com.calsanix.quavevia.push;

import android.support.v4.content.LocalBroadcastManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.data.ActivityObserver;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ApprovalConstants;
import com.calsanix.quavevia.util.ErrorUtil;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.splash.SplashActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QuaveviaFirebaseMessageService extends FirebaseMessagingService {

    public static String REMOVE_USER_ACTION = "REMOVE_USER_FCM";
    public static String CHANGE_DEFAULT_PHONE_ACTION = "CHANGE_DEFAULT_PHONE";
    /**
     * Action of the local broadcast sent by onNewToken, with the token under
     * ApprovalConstants.EXTRA_TOKEN.
     */
    public static String ACTION_NOTIFICATION = "NEW_TOKEN";

    /**
     * Static, so it is shared by every instance of the service and starts again at 0 when the
     * class is loaded in a new process.
     */
    private static int notificationId = 0;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onNewToken(String mToken) {
        ActivityObserver activityObserver = new ActivityObserver(getApplicationContext());
        activityObserver.saveToken(mToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_NOTIFICATION).putExtra(ApprovalConstants.EXTRA_TOKEN, mToken));
    }

    @Override
    public void onMessageReceived(RemoteMessage mRemoteMessage) {
        String mMessageBodyString = "";
        String mAccountId = "";
        String mTypeString = "";
        String mRequestId = "";
        String mNameString = "";
        String[] mTokenStringArray;
        String[] mNameStringArray;
        PendingRequest mPendingRequest = new PendingRequest();

        Log.d("FCM Service", "From: " + mRemoteMessage.getFrom());
        // A missing key leaves that field and all later fields at "". The validation below then
        // rejects the message (a type that is not a number included), or the empty request id is
        // caught further down.
        try {
            // getData returns a map of strings. Wrapping it in a JSONObject lets each key be read
            // with getString, which throws when the key is missing.
            JSONObject jObject = new JSONObject(mRemoteMessage.getData());
            mMessageBodyString = jObject.getString("message");
            mAccountId = jObject.getString("accountid");
            mTypeString = jObject.getString("type");
            mRequestId = jObject.getString("sessioncode");
        } catch (JSONException jE) {
            jE.printStackTrace();
        }

        // A limit of -1 keeps empty parts, so a message passes only with exactly one comma. For
        // example "A B,rest" splits into "A B" and "rest".
        mTokenStringArray = mMessageBodyString.split(",", -1);
        mNameStringArray = new String[2];

        if (mTokenStringArray.length == 2) {
            // The part before the comma must be exactly two space-separated words, and the second
            // becomes the name: "A B" gives "B".
            mNameStringArray = mTokenStringArray[0].split(" ", -1);
            if (mNameStringArray.length == 2) {
                mNameString = mNameStringArray[1];
                // An id of up to 35 characters passes, including an empty one; the final branch
                // below rejects the empty id.
                if (mRequestId.length() <= 35) {
                    mPendingRequest.setMessage(mMessageBodyString);
                    mPendingRequest.setAccountId(mAccountId);
                    mPendingRequest.setName(mNameString);
                    // A missing or non-numeric type rejects the message.
                    try {
                        mPendingRequest.setType(Integer.valueOf(mTypeString));
                        mPendingRequest.setRequestId(mRequestId);
                    } catch (NumberFormatException e) {
                        mPendingRequest = null;
                    }
                } else {
                    mPendingRequest = null;
                }
            } else {
                mPendingRequest = null;
            }
        } else {
            mPendingRequest = null;
        }

        // Each failed check above sets the request to null, so every invalid shape ends here with
        // one warning.
        if (mPendingRequest == null) {
            Logger.log(Logger.WARNING, QuaveviaFirebaseMessageService.class, "Invalid push message");
            return;
        }

        // Markers are tested in this order, so a message containing more than one is handled by
        // the first matching branch.
        if (mPendingRequest.getMessage().contains("#2003")) {
            // Only the text before the first # is shown; for example "abc#2003" shows "abc".
            String[] split_string = mPendingRequest.getMessage().split("\\#");
            String reqId = mPendingRequest.getRequestId();
            // The broadcast with the request id is sent only when isDebugEnabled returns true; the
            // notification is shown in both cases.
            if(QuaveviaApplication.isDebugEnabled()){
                Intent intent = new Intent(CHANGE_DEFAULT_PHONE_ACTION);
                intent.putExtra("REQUEST_ID", reqId);
                localBroadcastManager.sendBroadcast(intent);
            }
            showMainNotification(split_string[0]);
        } else if (mPendingRequest.getMessage().contains("#2004")) {
            String s = mPendingRequest.getMessage();
            ActivityObserver activityObserver = new ActivityObserver(getApplicationContext());
            // The reset flag is set on both paths. Only when isDebugEnabled is true are the stored
            // data also cleared and the app restarted through its launch intent with
            // FLAG_ACTIVITY_CLEAR_TOP.
            activityObserver.setResetRequired(true);
            if(!QuaveviaApplication.isDebugEnabled()){
                showSplashNotification(s);
            }else {
                showSplashNotification(s);
                activityObserver.clearData();
                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (mPendingRequest.getMessage().contains("#2005")) {
            String s = mPendingRequest.getMessage();
            // When isDebugEnabled is true, removal is left to the receiver of REMOVE_USER_ACTION
            // and a notification is shown. Otherwise the account is removed right here and no
            // notification is shown.
            if(QuaveviaApplication.isDebugEnabled()){
                Intent intent = new Intent(REMOVE_USER_ACTION);
                intent.putExtra(ApprovalConstants.accountIdExtraKey, mPendingRequest.getAccountId());
                localBroadcastManager.sendBroadcast(intent);
                showMainNotification(s);
            }else {
                ActivityObserver activityObserver = new ActivityObserver(getApplicationContext());
                activityObserver.removeAccount(mPendingRequest.getAccountId());
            }
        } else {
            PendingRequestStore pendingRequestStore = PendingRequestStore.getInstance(getApplicationContext());
            String errorMsg;
            // An empty id comes from a missing sessioncode key. Such a message is not stored,
            // since request ids are the store's duplicate key.
            if (mPendingRequest.getRequestId().equals("")) {
                errorMsg = "Invalid push message";
                Logger.log(Logger.WARNING, QuaveviaFirebaseMessageService.class, errorMsg);
            } else {
                // Requests for an account that AccountManager does not return are dropped before
                // the store is touched.
                if (AccountManager.getInstance(getApplication()).getAccount(mPendingRequest.getAccountId()) == null) {
                    errorMsg = "push target account doesn't exist";
                    Logger.log(Logger.WARNING, QuaveviaFirebaseMessageService.class, errorMsg);
                } else {
                    // Takes the counter's current value. showSplashNotification below shows the
                    // notification under that same id and then increments it, so the stored id
                    // matches the one shown.
                    mPendingRequest.setNotificationId(notificationId);
                    mPendingRequest.setTimestamp(new Date().getTime());
                    // addRequest repeats this check; checking here as well lets a duplicate be
                    // logged instead of silently skipped.
                    if (!pendingRequestStore.isDuplicate(mPendingRequest)) {
                        pendingRequestStore.addRequest(mPendingRequest);
                        // addRequest only updates memory and schedules the expiry, so this call is
                        // what writes the new entry to the file.
                        pendingRequestStore.saveToFile();
                        // Strips the words with code and the id from the text; for example "X
                        // Y,with code 123" with id 123 becomes "X Y, ".
                        String s = mPendingRequest.getMessage().replace("with code", "").replace(mPendingRequest.getRequestId(), "");
                        showSplashNotification(s);
                    } else {
                        String s = "Authentication request already exist";
                        Logger.log(Logger.WARNING, QuaveviaFirebaseMessageService.class, s);
                    }
                }
            }
        }
    }

    private void showMainNotification(String message) {
        // The counter is read but not advanced here, so this notification shares its channel id
        // with the next splash notification.
        String id = Integer.toString(notificationId);
        NotificationManager notificationManager;
        String name = getString(R.string.app_name);
        Intent serviceIntent;
        if(!QuaveviaApplication.isDebugEnabled()){
            serviceIntent = new Intent(this, SplashActivity.class);
        }else{
            serviceIntent = new Intent(this, MainActivity.class);
        }
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent fire once; the target activity depends on
        // isDebugEnabled.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);

        // Setting the notification icon
        builder.setSmallIcon(R.drawable.ic_launcher);

        // Title for notification
        builder.setContentTitle(name);

        builder.setContentText(message);

        NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();

        bs.bigText(message);
        builder.setStyle(bs);

        builder.setContentIntent(contentIntent);

        // Sets priority of notification
        builder.setPriority(0);

        // Alternating off and on durations: wait 1000 ms, vibrate 1000 ms, and so on for five
        // entries.
        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

        builder.setAutoCancel(true);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setDescription(message);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        builder.build().flags |= Notification.FLAG_AUTO_CANCEL;

        // Displays notification in mobile dashboard
        notificationManager.notify(0, builder.build());
    }

    private void showSplashNotification(String message) {
        QuaveviaApplication.isDebugEnabled();
        // ErrorUtil.showNotification uses the id both as the channel id and as the notification
        // id. Incrementing afterwards gives the next notification a new id, so it does not replace
        // this one.
        ErrorUtil.showNotification(getApplicationContext(), SplashActivity.class, getResources().getString(R.string.app_name), message, notificationId);
        notificationId++;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned here because the broadcasts in onMessageReceived go through this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
