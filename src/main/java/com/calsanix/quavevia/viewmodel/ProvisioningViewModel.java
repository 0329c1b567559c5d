/*
 * Collects device identity details once at construction. It uses them to bind the device to an
 * account, online or offline, through AccountManager, or to request an offline OTP through
 * OtpManager. Every call reads the active DeviceAuthentication from the application's component at
 * call time, so a PIN change made in between is picked up. The device UUID is generated on first
 * use and persisted in shared preferences, so later instances reuse it.
 */
package com.calsanix.quavevia.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.content.Context;
import com.quavevia.module.device.DeviceInfo;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quavevia.module.device.DeviceAuthentication;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.component.AppComponents;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.OtpManager;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.ui.add.ProvisionResultListener;

import java.util.UUID;

public class ProvisioningViewModel extends AndroidViewModel {
    private AppComponents quaveviaComponent;
    private String buildSerialId;
    private String deviceUuid;
    private String serialNumber;
    private String androidVersion;
    private String manufacturerModel;
    Application application;

    public ProvisioningViewModel(Application application) {
        super(application);
        // Fetched up front but used only when no UUID has been stored yet.
        TelephonyManager telephonyManager = ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));

        this.application = application;
        quaveviaComponent = ((QuaveviaApplication) application).getComponents();

        // The two values are joined by a single space, and the OS release below gets an "Android "
        // prefix.
        manufacturerModel = Build.MANUFACTURER + " " + Build.MODEL;
        androidVersion = "Android " + android.os.Build.VERSION.RELEASE;

        // From API 26, Build.getSerial needs the phone-state permission and throws
        // SecurityException without it; the serial then becomes an empty string.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                serialNumber = Build.getSerial();
            } catch (SecurityException e) {
                e.printStackTrace();
                serialNumber = "";
            }
        } else {
            serialNumber = Build.SERIAL;
        }

        SharedPreferences prefs = this.application.getApplicationContext().
                getSharedPreferences("UUID_UNIQUE_ID", Context.MODE_PRIVATE);
        deviceUuid = prefs.getString("UUID_UNIQUE_ID", null);

        // Only read here; this class never writes the build serial preference.
        buildSerialId = this.application.getApplicationContext().
                getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE).getString("BUILDSERIAL_UNIQUE_ID", null);

        // Fallback order on a first run is the telephony device id, then ANDROID_ID, then a random
        // UUID; whichever is found is stored so that it stays fixed afterwards.
        if (deviceUuid == null) {
            Boolean catchException = false;
            try {
                deviceUuid = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
                catchException = true;
            }

            // A SecurityException and a null id are treated alike.
            if (catchException || deviceUuid == null) {
                deviceUuid = Settings.Secure.getString(this.application.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceUuid == null) {
                    deviceUuid = UUID.randomUUID().toString();
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UUID_UNIQUE_ID", deviceUuid);
            // commit writes synchronously, so the UUID is on disk before the constructor returns.
            editor.commit();
        }
    }

    public void provisionDevice(final String deviceName, final String enrollCode, final String enrollNumber, final ResultCallback callback) {
        DeviceAuthentication authentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
        // Online binding sends the hardware serial, OS version, model and stored UUID together
        // with the enrollment values.
        AccountManager.getInstance(getApplication()).bindAccount(serialNumber, androidVersion, manufacturerModel, deviceUuid, authentication,
                deviceName, enrollCode, enrollNumber, callback);
    }

    public void provisionDeviceAsync(String serial, String deviceName, final String pin, final ProvisionResultListener listener) {
        DeviceAuthentication authentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
        // Unlike the bind calls, the offline OTP path uses the stored build serial, and the serial
        // argument is only handed to CreateOfflineAccountCallback.
        OtpManager.getInstance().getOfflineOtp(deviceName, pin, buildSerialId, authentication, new CreateOfflineAccountCallback(this, serial, listener, authentication));
    }

    public void updateDevice(final String deviceName, final String enrollCode, final String enrollNumber, final ResultCallback callback) {
        DeviceAuthentication authentication = quaveviaComponent.getAuthenticationModule().getAuthentication();
        // Takes the same arguments as provisionDevice but routes them to bindOfflineAccount.
        AccountManager.getInstance(getApplication()).bindOfflineAccount(serialNumber, androidVersion, manufacturerModel, deviceUuid, authentication,
                deviceName, enrollCode, enrollNumber, callback);
    }

    public LiveData<DeviceInfo> getDeviceInfoLiveData() {
        return AccountManager.getInstance(getApplication()).getDeviceInfoLiveData();
    }

}
