/*
 * Checks that fingerprint login can be switched on from the PIN screen and then used to unlock,
 * driving the sensor through Robolectric's ShadowFingerprintManager. Setup installs
 * AndroidKeyStoreProvider, reports hardware with one enrolled fingerprint, grants USE_FINGERPRINT,
 * and puts a PIN authentication of 123456 with 5 of 5 tries into the app components. current()
 * reads whatever authentication the components hold at the moment of each call, so it sees any
 * object the screens put in place.
 */
package com.calsanix.quavevia.ui.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import com.calsanix.quavevia.AppState;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.component.AuthenticationModule;
import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.PinAuthentication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import standin.platform.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private Application app;
    private ShadowFingerprintManager sensor;

    @Before
    public void aPinAndAFinger() throws Exception {
        AppState.reset();
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.USE_FINGERPRINT");
        // Shadow.extract returns the shadow behind the same system service the activity obtains,
        // so sensor calls here reach the screen's listener.
        sensor = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        PinAuthentication pin = new PinAuthentication();
        pin.setPin("123456");
        // Limit and remaining start equal at 5, so the reset after a fingerprint success can be
        // compared against the limit.
        pin.setTryLimit(5);
        pin.setTryLeft(5);
        ((QuaveviaApplication) app).getComponents().setAuthenticationModule(new AuthenticationModule(pin));
    }

    private static DeviceAuthentication current() {
        return ((QuaveviaApplication) RuntimeEnvironment.getApplication()).getComponents().getAuthenticationModule().getAuthentication();
    }

    private static AuthenticationDeviceActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationDeviceActivity.class).putExtra("TYPE", type);
        return Robolectric.buildActivity(AuthenticationDeviceActivity.class, intent).setup().get();
    }

    private static void type(AuthenticationDeviceActivity activity, String pin) {
        ((PinEntryView) activity.findViewById(R.id.pin_entry_simple)).editText.setText(pin);
        // Idling runs the handlers the entry posted before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fingerprintIsEnabledWithThePinAndThenUnlocks() throws Exception {
        AuthenticationDeviceActivity enable = open(AuthenticationDeviceActivity.ACTION_ENABLE_FINGERPRINT);
        // The PIN is typed twice on this screen before the sensor result is given.
        type(enable, "123456");
        type(enable, "123456");
        sensor.authenticationSucceeds();
        AppState.settle(() -> current().getAuthenticationType() == AuthenticationType.FINGERPRINT);
        assertEquals(AuthenticationType.FINGERPRINT, current().getAuthenticationType());

        AuthenticationDeviceActivity unlock = open(AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE);
        // Read after enabling, because the authentication object the components hold may have
        // changed.
        int tries = current().getRemainingTry();
        sensor.authenticationFails();
        ShadowLooper.idleMainLooper();
        // A fingerprint failure counts against the same tries as a wrong PIN: 5 becomes 4.
        assertEquals(tries - 1, current().getRemainingTry());
        sensor.authenticationSucceeds();
        AppState.settle(unlock::isFinishing);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        // A success brings the count back to the limit, from 4 to 5.
        assertEquals(current().getTryLimit(), current().getRemainingTry());
    }
}
