/*
 * Exercises the settings screen and the PIN and server screens it opens, over one offline account.
 * Setup activates that account offline from an issued code and PIN, protects it with PIN 123456
 * and idles the main looper after adding it. Tests then follow the intents the settings rows start
 * and drive the PIN screen through its input field. They check the outcome in the app's
 * components, the account list or the global configuration.
 */
package com.calsanix.quavevia.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.calsanix.quavevia.AppState;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.component.AuthenticationModule;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.authentication.PinEntryView;
import com.calsanix.quavevia.ui.settings.updateserver.UpdateServerActivity;
import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.otp.OtpInfo;
import com.quavevia.module.otp.OtpOperation;
import com.quavevia.module.otp.OtpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.server.OfflineActivation;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * The initial device PIN. Changing the PIN replaces this object in the app's components, which
     * the re-key test waits on.
     */
    private final PinAuthentication pin = new PinAuthentication();

    @Before
    public void aPinAndAnAccount() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        pin.setPin("123456");
        ((QuaveviaApplication) app).getComponents().setAuthenticationModule(new AuthenticationModule(pin));
        // Issues an offline activation; its code and PIN give the account's OTP info, created with
        // the device PIN authentication.
        OfflineActivation.Issued issued = OfflineActivation.issue(9L, "2468");
        OtpInfo otp = new OtpService().getOfflineOtp(issued.code, issued.pin, pin);
        AccountInfo info = new AccountInfo("ACC9", "token", "token", "", "offline", "", true);
        info.setCipherEncKey("");
        info.setCipherSignKey("");
        AccountManager.getInstance(app).addAccount(new Account(info, otp), pin, new ResultCallback() {
                    public void onSuccess() {
                    }

                    public void onError(Integer errorCode) {
                    }
                });
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsOpenPinChangeAndServerChange() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.title_activity_setting_change_pin), ((TextView) settings.findViewById(R.id.textChangePin)).getText().toString());
        // The version label must read exactly this text, including the double space.
        assertEquals("Version  1.0", ((TextView) settings.findViewById(R.id.version_textview)).getText().toString());

        settings.findViewById(R.id.changePinLayout).performClick();
        Intent pinScreen = shadowOf(settings).getNextStartedActivity();
        assertEquals(AuthenticationDeviceActivity.class.getName(), pinScreen.getComponent().getClassName());
        // With an authentication module in place, the PIN row opens the change-PIN mode.
        assertEquals(AuthenticationDeviceActivity.ACTION_CHANGE_PIN, pinScreen.getIntExtra("TYPE", 0));

        settings.findViewById(R.id.changeServerLayout).performClick();
        Intent serverScreen = shadowOf(settings).getNextStartedActivity();
        // The started intent is replayed into a real UpdateServerActivity to test saving.
        UpdateServerActivity update = Robolectric.buildActivity(UpdateServerActivity.class, serverScreen).setup().get();
        TextInputLayout url = update.findViewById(R.id.serviceUrlWrapper);
        // An empty URL must be refused with an error on the field; a valid one is then saved to
        // the global configuration.
        url.getEditText().setText("");
        update.findViewById(R.id.btn_save_server).performClick();
        assertNotNull(url.getError());
        url.getEditText().setText("http://127.0.0.1:18444");
        update.findViewById(R.id.btn_save_server).performClick();
        assertEquals("http://127.0.0.1:18444", Configuration.getInstance().getWebServiceUrl());
    }

    @Test
    public void changedPinReKeysTheAccountsAndKeepsTheirCodes() throws Exception {
        @SuppressWarnings("unchecked")
        Account before = ((List<Account>) AccountManager.getInstance(app).getAccountsLiveData().getValue()).get(0);
        // A challenge-response code for challenge 123456, taken before the change to compare after
        // re-keying.
        String codeBefore = new OtpOperation().generateCrOtp("123456", before.getOtpInfo(), pin);

        Intent intent = new Intent(app, AuthenticationDeviceActivity.class).putExtra("TYPE", AuthenticationDeviceActivity.ACTION_CHANGE_PIN);
        AuthenticationDeviceActivity change = Robolectric.buildActivity(AuthenticationDeviceActivity.class, intent).setup().get();
        // Types the old PIN, then the new one twice, as the change screen asks.
        for (String typed : new String[]{"123456", "999999", "999999"})
            type(change, typed);
        // The change counts as done once the components hold an authentication other than the
        // original object.
        AppState.settle(() -> ((QuaveviaApplication) app).getComponents().getAuthenticationModule().getAuthentication() != pin);
        DeviceAuthentication changed = ((QuaveviaApplication) app).getComponents().getAuthenticationModule().getAuthentication();
        @SuppressWarnings("unchecked")
        Account after = ((List<Account>) AccountManager.getInstance(app).getAccountsLiveData().getValue()).get(0);

        // A fresh PinAuthentication built from the new key info must accept 999999 and compute the
        // same code as before. That shows the account's OTP secret survived the re-keying.
        PinAuthentication reopened = new PinAuthentication();
        reopened.setKeyInfo(changed.getKeyInfo());
        reopened.setTryLimit(5);
        reopened.setTryLeft(5);
        assertEquals(true, reopened.authenticate("999999"));
        String codeAfter = new OtpOperation().generateCrOtp("123456", after.getOtpInfo(), reopened);
        assertEquals(codeBefore, codeAfter);
    }

    @Test
    public void pinRowSetsUpAPinAndThenOffersItsChange() throws Exception {
        // Components that hold no authentication module leave the screen without its rows' actions.
        ((QuaveviaApplication) app).getComponents().setAuthenticationModule(null);
        Robolectric.buildActivity(SettingsActivity.class).setup();

        ((QuaveviaApplication) app).getComponents().setAuthenticationModule(new AuthenticationModule(null));
        org.robolectric.android.controller.ActivityController<SettingsActivity> shown = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = shown.get();
        settings.findViewById(R.id.changePinLayout).performClick();
        Intent setup = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationDeviceActivity.REQUEST_SETUP_PIN, setup.getIntExtra("TYPE", 0));
        // Settings is paused while the PIN screen runs and resumed after it finishes, so its next
        // click sees the new PIN.
        shown.pause();
        AuthenticationDeviceActivity pinScreen = Robolectric.buildActivity(AuthenticationDeviceActivity.class, setup).setup().get();
        // The new PIN is typed twice: entry, then confirmation.
        type(pinScreen, "246810");
        type(pinScreen, "246810");
        AppState.settle(pinScreen::isFinishing);
        shown.resume();

        settings.findViewById(R.id.changePinLayout).performClick();
        // Once a PIN exists, the same row opens the change mode directly.
        assertEquals(AuthenticationDeviceActivity.ACTION_CHANGE_PIN, shadowOf(settings).getNextStartedActivity().getIntExtra("TYPE", 0));
    }

    private static void type(AuthenticationDeviceActivity activity, String typed) {
        // The seventh child of the PIN entry view is its text field. Setting the whole PIN at once
        // and idling the looper lets the screen handle each entry before the next.
        android.widget.EditText field = (android.widget.EditText) ((PinEntryView) activity.findViewById(R.id.pin_entry_simple)).getChildAt(6);
        field.setText(typed);
        ShadowLooper.idleMainLooper();
    }
}
