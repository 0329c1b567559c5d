/*
 * Exercises AuthenticationDeviceActivity for setting up a device PIN and for unlocking with it,
 * after an AppState reset and without installing any PIN module of its own, unlike the other test
 * classes. PINs are entered by setting the PinEntryView text and idling the main looper. current()
 * re-reads the components after each step, because the setup flow is what puts an authentication
 * there.
 */
package com.calsanix.quavevia.ui.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calsanix.quavevia.AppState;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.quavevia.module.device.DeviceAuthentication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PinScreenTest {

    @Before
    public void freshApp() throws Exception {
        AppState.reset();
    }

    private static AuthenticationDeviceActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationDeviceActivity.class).putExtra("TYPE", type);
        return Robolectric.buildActivity(AuthenticationDeviceActivity.class, intent).setup().get();
    }

    private static void type(AuthenticationDeviceActivity activity, String pin) {
        // The tests rely on writing the view's edit text alone to submit the entry; idling lets
        // the screen react before the next step.
        PinEntryView view = activity.findViewById(R.id.pin_entry_simple);
        view.editText.setText(pin);
        ShadowLooper.idleMainLooper();
    }

    private static DeviceAuthentication current() {
        return ((QuaveviaApplication) RuntimeEnvironment.getApplication()).getComponents().getAuthenticationModule().getAuthentication();
    }

    @Test
    public void pinIsSetUpTypedTwiceAndAMismatchIsRefused() throws Exception {
        AuthenticationDeviceActivity setup = open(AuthenticationDeviceActivity.REQUEST_SETUP_PIN);
        type(setup, "123456");
        // The second entry is the confirmation, and a different PIN must show the not-same
        // warning.
        type(setup, "654321");
        assertEquals(setup.getString(R.string.ERR_CONFIRM_PIN_NOT_SAME), ((TextView) setup.findViewById(R.id.warning)).getText().toString());
        // The third entry, matching the first, is expected to complete the setup. The wait ends
        // once the components hold an authentication.
        type(setup, "123456");
        AppState.settle(() -> current() != null);
        // A completed setup must leave key info behind, not just a PIN.
        assertFalse(current().getKeyInfo().isEmpty());
    }

    @Test
    public void unlockPassesWithTheRightPinAndCountsDownWrongOnes() throws Exception {
        AuthenticationDeviceActivity setup = open(AuthenticationDeviceActivity.REQUEST_SETUP_PIN);
        type(setup, "123456");
        type(setup, "123456");
        AppState.settle(() -> current() != null);
        // Taken after setup so the decrement below is measured from whatever count setup left.
        int tries = current().getRemainingTry();

        AuthenticationDeviceActivity unlock = open(AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE);
        type(unlock, "000000");
        // One wrong entry lowers the remaining tries by exactly one.
        assertEquals(tries - 1, current().getRemainingTry());
        type(unlock, "123456");
        AppState.settle(unlock::isFinishing);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }
}
