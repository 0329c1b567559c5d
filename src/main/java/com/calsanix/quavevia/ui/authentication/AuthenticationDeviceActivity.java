/*
 * Drives one screen that checks the device PIN or fingerprint, or walks the user through setting
 * or changing the PIN and turning fingerprint sign-in on or off, chosen by the integer in the
 * "TYPE" intent extra. onCreate fixes the request in operation and seeds mode, the current step.
 * Typed PINs arrive in onPinEntered, which switches on mode and may advance it; fingerprint events
 * arrive through the FingerprintConnector callbacks onAuthenticated and onError(int,
 * CharSequence). Results are stored through ConfigurationViewModel with this activity as the
 * ResultCallback, and onSuccess or onError(Integer) then switch on operation to show the outcome
 * and close the screen after a delay. A failed check saves the try counter, and when no tries are
 * left the server URLs are reset and the app relaunches.
 */
package com.calsanix.quavevia.ui.authentication;

import android.annotation.TargetApi;
import android.app.Activity;
import android.arch.lifecycle.Helpers;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.FingerprintAuthentication;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.fingerprint.FingerprintConnector;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.BaseActivity;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.data.ActivityObserver;
import com.calsanix.quavevia.component.AppComponents;
import com.calsanix.quavevia.viewmodel.ConfigurationViewModel;

public class AuthenticationDeviceActivity extends BaseActivity implements
        PinEnteredListener,
        ResultCallback,
        FingerprintConnector.Callback{

    /**
     * Request codes read from the "TYPE" extra; REQUEST_SETUP_PIN is also the internal step for
     * choosing a new PIN.
     */
    public static final int REQUEST_AUTH_DEVICE = 200;
    public static final int REQUEST_SETUP_PIN = 201;

    /**
     * These share the "TYPE" extra's value space with the request codes; onCreate has no case for
     * ACTION_UPDATE_FINGERPRINT_PIN, which is set as mode during the enable-fingerprint flow.
     */
    public static final int ACTION_CHANGE_PIN = 204;
    public static final int ACTION_ENABLE_FINGERPRINT = 205;
    public static final int ACTION_UPDATE_FINGERPRINT_PIN = 206;
    public static final int ACTION_DISABLE_FINGERPRINT = 207;

    private PinEntryView pinEntryView;
    /**
     * First entry of a new PIN while waiting for its confirmation; null until then and never
     * cleared, so after a mismatch the next entry is compared against this same first value.
     */
    private String firstPin;

    private AppComponents appComponents;

    private ImageView statusIcon;

    @Override
    public void onPinEntered(String pin) {
        int currentMode = mode;
        Boolean isAuthenitcated = false;
        switch (currentMode) {
            case REQUEST_AUTH_DEVICE:
                // When a device serial was stored the PIN is checked with the serial-taking
                // overload; the same choice is made wherever a PIN is checked or set.
                isAuthenitcated = deviceSerial!=null?appComponents.getAuthenticationModule()
                        .getAuthentication().authenticate(pin,deviceSerial): appComponents.getAuthenticationModule()
                        .getAuthentication().authenticate(pin);
                if (isAuthenitcated) {
                    warningView.setError(null);
                    // A correct PIN restores the try counter to its limit before saving; this
                    // activity is the callback, so its onSuccess or onError then ends the screen.
                    appComponents.getAuthenticationModule().getAuthentication().setTryLeft(appComponents.getAuthenticationModule().getAuthentication().getTryLimit());
                    configViewModel.saveAuthentication(appComponents.getAuthenticationModule().getAuthentication(), this);
                } else {
                    handleAuthFailure();
                }
                break;
            case REQUEST_SETUP_PIN:
                // Setup takes two entries: the first is held and the pad is cleared for the
                // confirmation.
                if (firstPin == null) {
                    firstPin = pin;
                    pinEntryView.clearPin();
                    titleView2.setText(getString(R.string.msg_confirm_setup_pin));
                } else {
                    if (firstPin.equals(pin)) {
                        // Change-PIN and disable-fingerprint replace the stored authentication
                        // with a fresh PIN one whose tries and limit both start at DEFAULT_LIMIT;
                        // plain setup only stores the PIN.
                        if (operation == ACTION_CHANGE_PIN || operation == ACTION_DISABLE_FINGERPRINT) {

                            DeviceAuthentication deviceAuths = new PinAuthentication();
                            if(deviceSerial!=null){
                                deviceAuths.setPin(pin,deviceSerial);
                            }else {
                                deviceAuths.setPin(pin);
                            }

                            deviceAuths.setTryLeft(DeviceAuthentication.DEFAULT_LIMIT);
                            deviceAuths.setTryLimit(DeviceAuthentication.DEFAULT_LIMIT);
                            configViewModel.updateAccountKeys(deviceAuths, this);
                        } else {
                            configViewModel.setPin(pin, this);
                        }
                    } else {
                        // firstPin is kept, so only the confirmation has to be typed again.
                        warningView.setText(getString(R.string.ERR_CONFIRM_PIN_NOT_SAME));
                        pinEntryView.clearPin();
                    }

                }
                break;
            // These operations first check the current PIN; verifyCurrentPin then moves mode to
            // REQUEST_SETUP_PIN.
            case ACTION_CHANGE_PIN:
            case ACTION_DISABLE_FINGERPRINT:
                verifyCurrentPin(pin);
                break;
            case ACTION_ENABLE_FINGERPRINT:
                // With a PIN already set, the current PIN is checked first and the screen then
                // asks for a second PIN for fingerprint use, which arrives in the
                // ACTION_UPDATE_FINGERPRINT_PIN case.
                if (appComponents.getAuthenticationModule().getAuthenticationType() == AuthenticationType.PIN) {
                    isAuthenitcated = deviceSerial!=null?appComponents.getAuthenticationModule().getAuthentication()
                            .authenticate(pin, deviceSerial):appComponents.getAuthenticationModule()
                            .getAuthentication().authenticate(pin);
                    if (isAuthenitcated) {
                        mode = ACTION_UPDATE_FINGERPRINT_PIN;
                        pinEntryView.clearPin();
                        titleView2.setText(getString(R.string.title_fingerprint_pin));
                        warningView.setText(getString(R.string.title_fingerprint_pin_description));
                    } else {
                        handleAuthFailure();
                    }
                }

                // With nothing configured, the first PIN entered is used directly as the
                // fingerprint PIN and the sensor starts at once.
                if (appComponents.getAuthenticationModule().getAuthenticationType() == AuthenticationType.NONE) {

                    mode = ACTION_UPDATE_FINGERPRINT_PIN;
                    titleView2.setText(getString(R.string.title_fingerprint_pin));
                    warningView.setText(getString(R.string.title_fingerprint_pin_description));
                    startFingerprintWithPin(pin);
                }
                break;
            // Second PIN of the enable flow: hand it to the fingerprint connector and wait for a
            // finger.
            case ACTION_UPDATE_FINGERPRINT_PIN:
                startFingerprintWithPin(pin);
                break;
        }
    }

    /**
     * On failure the try-counter path runs; on success the pad is reset and, since firstPin is
     * still null, the next two entries set the new PIN.
     */
    private void verifyCurrentPin(String pin) {
        Boolean isEnabled = false;
        isEnabled = deviceSerial!=null?appComponents.getAuthenticationModule().getAuthentication().
                authenticate(pin,deviceSerial):appComponents.getAuthenticationModule()
                .getAuthentication().authenticate(pin);

        if (!isEnabled) {
            handleAuthFailure();
        } else {
            titleView2.setText(getString(R.string.msg_setup_pin));
            pinEntryView.clearPin();
            mode = REQUEST_SETUP_PIN;
            warningView.setText("");
            warningView.setError(null);
        }
    }




    /**
     * Sets up the fingerprint prompt via initFingerprint and, only if that left fingerprintEnabled
     * true, gives the PIN to the connector; listening starts only when the connector reports the
     * sensor supported.
     */
    private void startFingerprintWithPin(String pin){
        initFingerprint();
        if (fingerprintEnabled) {
            warningView.setText(getString(R.string.msg_enable_fingerprint_description));
            fingerprintConnector.setPin(pin);
            if (fingerprintConnector.fingerprintSupported()) {
                fingerprintConnector.startListening();
            }
        }
    }

    /**
     * Returns false without touching the screen when USE_FINGERPRINT is not granted; otherwise
     * swaps the pad for the status icon, builds a fresh connector with the module's fingerprint
     * config and records in fingerprintEnabled whether it initialised, treating any exception as
     * false.
     */
    private Boolean initFingerprint() {
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            pinEntryView.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            titleView2.setText(getString(R.string.fingerprint_hint));
            fingerprintConnector = new FingerprintConnector(this, this, appComponents.getAuthenticationModule().getFingerprintConfig());
            try {
                fingerprintEnabled = this.fingerprintConnector.init();
            } catch (Exception e) {
                fingerprintEnabled = false;
                e.getMessage();
            }

            return fingerprintEnabled;
        }
    }
    /**
     * Set only by initFingerprint; onPause and onResume rely on it to know a connector exists to
     * stop or restart.
     */
    private Boolean fingerprintEnabled = false;
    /**
     * Seconds before the screen closes after a result: 3 by default, lowered to 1 when plain
     * device authentication ends.
     */
    private int delaySeconds = 3;

    private void showFailureStatus() {
        this.titleView2.setVisibility(View.GONE);
        this.statusIcon.setVisibility(View.VISIBLE);
        this.statusIcon.setImageResource(R.drawable.failed_status_icon);
        this.pinEntryView.setVisibility(View.GONE);
    }

    private void showSuccessStatus() {
        this.titleView2.setVisibility(View.GONE);
        this.statusIcon.setVisibility(View.VISIBLE);
        this.statusIcon.setImageResource(R.drawable.success_status_icon);
        this.pinEntryView.setVisibility(View.GONE);
    }
    private FingerprintConnector fingerprintConnector;

    /**
     * Shared handling for a wrong PIN or an unrecognised finger: clears the pad, reads the
     * remaining tries, saves the authentication so the counter persists, and shows a message
     * formatted with the try count, picked by the stored authentication type and, for fingerprint,
     * by whether the pad is showing.
     */
    private void handleAuthFailure(){
        Integer tryLeft = 9;
        pinEntryView.clearPin();
        tryLeft = appComponents.getAuthenticationModule().getAuthentication().getRemainingTry();

        // A do-nothing callback is passed so that any result of this save does not run this
        // activity's own handlers, which close the screen.
        configViewModel.saveAuthentication(appComponents.getAuthenticationModule().getAuthentication(), new TryCounterSaveCallback(this));
        String str = "";
        if (appComponents.getAuthenticationModule().getAuthenticationType() == AuthenticationType.PIN) {
            str = String.format(Helpers.getErrorMessage(20003, this), tryLeft);
        }else if(appComponents.getAuthenticationModule().getAuthenticationType() == AuthenticationType.FINGERPRINT){
            str = String.format(Helpers.getErrorMessage(21017, this), tryLeft);
            if(pinEntryView.getVisibility() == View.VISIBLE){
                str = String.format(Helpers.getErrorMessage(21021, this), tryLeft);
            }
        }
        warningView.setText(str);
        // No tries left: reset the server configuration and restart the app
        if (tryLeft <= 0) {
            // Server URLs are restored from Configuration with a do-nothing callback, then the
            // app's launch activity starts with FLAG_ACTIVITY_CLEAR_TOP and finishAffinity closes
            // this activity and those below it in the task.
            configViewModel.setServerUrls(Configuration.getInstance().getWebServiceUrl(), Configuration.getInstance().getApprovalUrl(), new ServerUrlResetCallback(this));

            Intent mStartActivity = getBaseContext().getPackageManager().
                    getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            finishAffinity();
        }
    }
    /**
     * Posted on warningView 1600 ms after a fingerprint lockout and removed in onAuthenticated, so
     * the locked message appears only if no finger matches first.
     */
    Runnable lockedRunnable = new LockedMessageRunnable(this);
    @Override
    public void onError(int errorCode, CharSequence charSequence) {
        if (operation == ACTION_ENABLE_FINGERPRINT && errorCode == FingerprintConnector.ERROR_NOT_RECOGNIZED) {
            warningView.setText(getString(R.string.fingerprint_not_recognized));
        }

        if (appComponents.getAuthenticationModule().getAuthentication() != null && errorCode == FingerprintConnector.ERROR_NOT_RECOGNIZED && (appComponents.getAuthenticationModule().getAuthentication().getAuthenticationType() == AuthenticationType.FINGERPRINT)) {
            // One try is taken off before handleAuthFailure reads and saves the counter, e.g.
            // remaining 3 becomes tryLeft 2.
            appComponents.getAuthenticationModule().getAuthentication().setTryLeft(appComponents.getAuthenticationModule().getAuthentication().getRemainingTry() - 1);
            handleAuthFailure();
        }

        if (appComponents.getAuthenticationModule().getAuthentication() != null && errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            if (operation == AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE || operation == ACTION_DISABLE_FINGERPRINT) {
                // Fingerprint locked out: fall back to PIN entry
                Integer tryLeft = appComponents.getAuthenticationModule().getAuthentication().getRemainingTry();
                String str = "";
                str = String.format(Helpers.getErrorMessage(21020, this), tryLeft);
                // Removing first keeps at most one locked message pending when lockouts repeat.
                warningView.removeCallbacks(lockedRunnable);
                warningView.postDelayed(lockedRunnable,1600);
                titleView2.setText(
                        getResources().getString(
                                R.string.title_fingerprint_input_pin));
                statusIcon.setVisibility(View.GONE);
                pinEntryView.setVisibility(View.VISIBLE);

                pinEntryView.clearPin();
                pinEntryView.showKeyboard();

                // During disable, the PIN typed after lockout goes through verifyCurrentPin, so it
                // must be the current PIN before a new one can be set.
                if(operation == ACTION_DISABLE_FINGERPRINT){
                    mode = ACTION_CHANGE_PIN;
                }
            } else if(operation == ACTION_ENABLE_FINGERPRINT){
                // The single-argument call resolves to the ResultCallback onError(Integer), which
                // shows failure and closes the screen.
                onError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
            }
        } else {
            // Errors not handled above, including not-recognised ones and any error while no
            // authentication is stored, go to the warning view's error.
            if (errorCode != 5) {
                warningView.setError(charSequence);
            }

        }
    }



    @Override
    public void onPause() {
        super.onPause();
        if (fingerprintEnabled) {
            fingerprintConnector.stopListening();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onResume() {
        super.onResume();
        if (fingerprintEnabled) {
            if (fingerprintConnector.fingerprintSupported()) {
                fingerprintConnector.startListening();
            }
        }
    }

    /**
     * The request fixed in onCreate from the "TYPE" extra; unlike mode it never changes, and
     * onSuccess, onError and the fingerprint callbacks branch on it. It stays 0 for a type
     * onCreate does not list.
     */
    private int operation = 0;

    @Override
    public void onSuccess() {
        pinEntryView.hideKeyboard();
        switch (operation) {
            case REQUEST_AUTH_DEVICE:
                delaySeconds = 1;
                break;
            case ACTION_CHANGE_PIN:
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_change_pin_success));
                break;
            case REQUEST_SETUP_PIN:
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_update_pin_success));
                break;
            case ACTION_ENABLE_FINGERPRINT:
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_update_fingerprint_success));
                break;
            case ACTION_DISABLE_FINGERPRINT:
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_disable_fingerprint_success));
                break;
            case ACTION_UPDATE_FINGERPRINT_PIN:
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_update_fingerprint_success));
                break;

        }
        new Handler()
                .postDelayed(new FinishWithResultRunnable(this), delaySeconds * 1000);
    }

    @Override
    public void onError(Integer errorCode) {
        pinEntryView.hideKeyboard();
        switch (operation) {
            case REQUEST_AUTH_DEVICE:
                delaySeconds = 1;
                break;
            case ACTION_CHANGE_PIN:
                showFailureStatus();
                warningView.setText(getString(R.string.msg_change_pin_failed));
                break;
            case ACTION_ENABLE_FINGERPRINT:
                showFailureStatus();
                warningView.setText(getString(R.string.msg_enable_fingerprint_failed));
                break;
            case ACTION_DISABLE_FINGERPRINT:
                showFailureStatus();
                warningView.setText(getString(R.string.msg_disable_fingerprint_failed));
                break;
            case ACTION_UPDATE_FINGERPRINT_PIN:
                showFailureStatus();
                warningView.setText(getString(R.string.msg_update_fingerprint_success));
                break;
            case REQUEST_SETUP_PIN:
                showFailureStatus();
                warningView.setText(getString(R.string.msg_update_pin_failed));
                break;
            default:
                break;
        }
        new Handler().postDelayed(new DelayedFinishRunnable(this), delaySeconds * 1000);
    }

    /**
     * Loaded in onCreate from shared preferences; when present every PIN check and set uses the
     * serial-taking overloads, when null the plain ones.
     */
    private String deviceSerial;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * Decides how onPinEntered treats the next PIN; starts from the "TYPE" extra and moves on,
     * e.g. ACTION_CHANGE_PIN becomes REQUEST_SETUP_PIN once the current PIN is verified.
     */
    private int mode = REQUEST_AUTH_DEVICE;

    private ConfigurationViewModel configViewModel;

    @Override
    public void onAuthenticated(FingerprintAuthentication fingerprintAuthentication) {
        warningView.setError(null);
        if (appComponents.getAuthenticationModule().getAuthentication() != null) {
            fingerprintAuthentication.setRemainingTry(getResources()
                    .getInteger(R.integer.default_max_retries_time));
            fingerprintAuthentication.setTryLeft(getResources()
                    .getInteger(R.integer.default_max_retries_time));
            warningView.setText(getString(R.string.fingerprint_success));
            descriptionView.setText("");
            warningView.removeCallbacks(lockedRunnable);
            // Enabling over an existing PIN swaps the account keys to the fingerprint
            // authentication and finishes with RESULT_OK at once, without waiting for the update's
            // result.
            if (operation == ACTION_ENABLE_FINGERPRINT && appComponents.getAuthenticationModule().getAuthenticationType() == AuthenticationType.PIN) {
                configViewModel.updateAccountKeys(fingerprintAuthentication, this);
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                return;
            } else if (operation == ACTION_DISABLE_FINGERPRINT && appComponents.getAuthenticationModule().getAuthenticationType() == AuthenticationType.FINGERPRINT) {
                mode = REQUEST_SETUP_PIN;
                pinEntryView.setVisibility(View.VISIBLE);
                pinEntryView.clearPin();
                pinEntryView.showKeyboard();
                titleView2.setText(getString(R.string.msg_setup_pin));
                statusIcon.setVisibility(View.GONE);
                warningView.setText("");
                return;
            }


        } else {
            // With nothing stored, only the ACTION_UPDATE_FINGERPRINT_PIN step on a NONE setup
            // goes on to save; any other match is ignored.
            if (mode != ACTION_UPDATE_FINGERPRINT_PIN
                    || appComponents.getAuthenticationModule().getAuthenticationType() != AuthenticationType.NONE) {
                return;
            }
            fingerprintAuthentication.setRemainingTry(getResources()
                    .getInteger(R.integer.default_max_retries_time));
            fingerprintAuthentication.setTryLeft(getResources()
                    .getInteger(R.integer.default_max_retries_time));

        }
        // Reached by the enable flow from NONE and by an existing authentication when neither
        // branch above returned, e.g. plain device authentication by fingerprint; this activity
        // receives the save's result.
        configViewModel.saveAuthentication(fingerprintAuthentication, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_module);
        setVerified(false);
        // The same string names both the preferences file and the key; a missing entry leaves
        // deviceSerial null.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BUILDSERIAL_UNIQUE_ID", 0);
        deviceSerial = sharedPref.getString("BUILDSERIAL_UNIQUE_ID", null);
        this.titleView.setText(this.getString(R.string.title_authenticate));
        // Toolbar navigation only finishes, leaving whatever result was last set.
        toolbar.setNavigationOnClickListener(new FinishOnClickListener(this));
        new ActivityObserver(this);
        appComponents = ((QuaveviaApplication) getApplicationContext()).getComponents();

        pinEntryView = findViewById(R.id.pin_entry_simple);
        statusIcon = findViewById(R.id.middle_icon);
        pinEntryView.setOnPinEnteredListener(this);
        pinEntryView.setVisibility(View.GONE);
        this.titleView2 = findViewById(R.id.title);
        warningView = findViewById(R.id.warning);
        descriptionView = findViewById(R.id.description_action);
        mode = getIntent().getIntExtra("TYPE", REQUEST_AUTH_DEVICE);
        String title = getIntent().getStringExtra("TITLE");
        title = title == null ? this.getString(R.string.title_authenticate) : title;
        AuthenticationType authenticationType = appComponents.getAuthenticationModule().getAuthenticationType();
        this.titleView.setText(title);
        // Only the five listed codes set operation; any other value leaves operation at 0 while
        // mode keeps that value.
        switch (mode) {
            case AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE:
                operation = REQUEST_AUTH_DEVICE;
                this.titleView2.setText(this.getString(R.string.msg_input_pin));
                break;
            case REQUEST_SETUP_PIN:
                operation = REQUEST_SETUP_PIN;
                this.titleView.setText(this.getString(R.string.title_activity_setting_setup_pin));
                getSupportActionBar().setTitle(this.getString(R.string.title_activity_setting_setup_pin));
                this.titleView2.setText(this.getString(R.string.msg_setup_pin));
                toolbar.setNavigationIcon(R.drawable.close_icon);
                break;
            case AuthenticationDeviceActivity.ACTION_CHANGE_PIN:
                operation = ACTION_CHANGE_PIN;
                this.titleView.setText(this.getString(R.string.title_activity_setting_change_pin));
                this.titleView2.setText(this.getString(R.string.msg_input_pin));
                toolbar.setNavigationIcon(R.drawable.close_icon);
                break;

            case AuthenticationDeviceActivity.ACTION_ENABLE_FINGERPRINT:
                operation = ACTION_ENABLE_FINGERPRINT;
                if (authenticationType == AuthenticationType.PIN) {
                    this.titleView2.setText(this.getString(R.string.msg_input_pin));
                } else {
                    this.titleView2.setText(this.getString(R.string.title_fingerprint_pin));
                    this.warningView.setText(this.getString(R.string.title_fingerprint_pin_description));
                }
                toolbar.setNavigationIcon(R.drawable.close_icon);
                this.titleView.setText(this.getString(R.string.title_fingerprint_enable));
                toolbar.setNavigationIcon(R.drawable.close_icon);
                break;
            case AuthenticationDeviceActivity.ACTION_DISABLE_FINGERPRINT:
                operation = ACTION_DISABLE_FINGERPRINT;
                this.titleView.setText(this.getString(R.string.title_fingerprint_disable));
                toolbar.setNavigationIcon(R.drawable.close_icon);
                break;
        }
        configViewModel = ViewModelProviders.of(this).get(ConfigurationViewModel.class);

        // Device authentication with nothing configured succeeds immediately with RESULT_OK.
        if (authenticationType == AuthenticationType.NONE && mode == AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            return;
        }

        if (authenticationType == AuthenticationType.PIN) {
            pinEntryView.setVisibility(View.VISIBLE);
        } else if (authenticationType == AuthenticationType.FINGERPRINT) {
            // A fingerprint setup falls back to the PIN pad with a library warning when the module
            // reports fingerprint unavailable or initFingerprint fails.
            if (!appComponents.getAuthenticationModule().isFingerprintAvailable(this) || !initFingerprint()) {
                pinEntryView.setVisibility(View.VISIBLE);
                this.titleView2.setText(getResources().getString(R.string.title_fingerprint_input_pin));
                this.statusIcon.setVisibility(View.GONE);
                this.warningView.setText(getResources().getString(R.string.ERR_FINGERPRINT_LIBRARY));
            }
        } else if (authenticationType == AuthenticationType.NONE && mode == REQUEST_SETUP_PIN ||
                authenticationType == AuthenticationType.PIN && mode == ACTION_CHANGE_PIN
                ||
                authenticationType == AuthenticationType.NONE && mode == ACTION_ENABLE_FINGERPRINT) {
            // With nothing configured, setting a PIN or enabling fingerprint starts on the pad.
            pinEntryView.setVisibility(View.VISIBLE);
        } else if (authenticationType == AuthenticationType.NONE && mode == AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    private TextView titleView2;
     /**
      * Package-private so LockedMessageRunnable can set its text.
      */
     TextView warningView;
    private TextView descriptionView;

}
