/*
 * Stand-in for Firebase Cloud Messaging's service base class (no Firebase artifact is served).
 * deliver() does the host's part: it hands a data message to the app's registered messaging
 * service, as Firebase does when a push arrives.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Delivers a data message to the service that the manifest registers for messaging events.
     */
    public static void deliver(Application application, String from, Map<String, String> data) throws Exception {
        createService(application).onMessageReceived(new RemoteMessage(from, data));
    }

    /**
     * Tells the registered service of a new registration token.
     */
    public static void deliverToken(Application application, String token) throws Exception {
        createService(application).onNewToken(token);
    }

    private static FirebaseMessagingService createService(Application application) throws Exception {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(application.getPackageName());
        List<ResolveInfo> services = application.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty())
            throw new IllegalStateException("No messaging service registered");
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name)
                .getDeclaredConstructor().newInstance();
        // Attached to its application as the platform attaches a service, so getApplication() works.
        service.attach(application, android.app.ActivityThread.currentActivityThread(), service.getClass().getName(),
                null, application, null);
        service.onCreate();
        return service;
    }
}
