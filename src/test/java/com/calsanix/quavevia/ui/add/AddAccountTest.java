/*
 * Drives the three add-account screens under Robolectric against a StandInServer started fresh for
 * each test: by enrol code, by offline activation code and PIN, and by scanned QR. Each test fills
 * fields or feeds the camera, then answers the PIN screen that the add screen starts for a result.
 * The offline and QR flows also fill the naming dialog before the test waits on the AccountManager
 * live data. setUp installs a PIN authentication of 123456 in the app components, so the add flows
 * find a device PIN already set.
 */
package com.calsanix.quavevia.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.calsanix.quavevia.AppState;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.component.AuthenticationModule;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AuthenticationService;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.device.PinAuthentication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.server.OfflineActivation;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server on the same port.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // Robolectric denies a permission unless the shadow application grants it, so the grant
        // has to come before any screen is built.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        PinAuthentication auth = new PinAuthentication();
        auth.setPin("123456");
        ((QuaveviaApplication) app).getComponents().setAuthenticationModule(new AuthenticationModule(auth));
        // No push token has arrived yet, so the add screens fetch it themselves.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        // Every test starts on StandInServer.DEFAULT_PORT, so stopping here frees that port for
        // the next test's start.
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private List<Account> accounts() {
        // LiveData.getValue returns null until a value has been set, which is why the callers
        // check for null before isEmpty.
        return (List<Account>) AccountManager.getInstance(app).getAccountsLiveData().getValue();
    }

    /**
     * Looks up the TextInputLayout by its id and writes into the EditText it wraps, the same field
     * the screen reads.
     */
    private static void fill(Activity activity, int wrapper, String text) {
        ((TextInputLayout) activity.findViewById(wrapper)).getEditText().setText(text);
    }

    /** The PIN screen, tested on its own, answers the request for authentication. */
    private static void passPinScreen(Activity activity) {
        // Takes the intent the add screen last started for a result and feeds RESULT_OK back, so
        // the screen carries on as if the PIN had been accepted.
        Intent pinScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pinScreen, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void accountIsAddedByItsEnrolCodeAndEmptyFieldsAreRefused() throws Exception {
        // The server registers the user and returns the code that the by-code screen must send
        // with that username.
        String code = server.enrol("alice");
        AddAccountByCodeActivity activity = Robolectric.buildActivity(AddAccountByCodeActivity.class).setup().get();

        // Clicking with every field empty must put the invalid-username error on the username
        // wrapper. Only that wrapper's error is checked.
        activity.findViewById(R.id.btn_add_code).performClick();
        assertEquals(activity.getString(R.string.ERR_INVALID_USERNAME),
                ((TextInputLayout) activity.findViewById(R.id.usernameWrapper)).getError().toString());

        fill(activity, R.id.usernameWrapper, "alice");
        fill(activity, R.id.activationCodeWrapper, code);
        activity.findViewById(R.id.btn_add_code).performClick();
        // The add click starts the PIN screen, and the account is only expected once RESULT_OK has
        // been fed back.
        passPinScreen(activity);
        AppState.settle(() -> accounts() != null && !accounts().isEmpty());

        assertEquals("alice", accounts().get(0).getAccountInfo().getUsername());
        // A seed must have come back from the enrolment, not just the account info.
        assertTrue(accounts().get(0).getOtpInfo().hasSeed());

        // The device keys stay usable after a PIN change and a restart: a reject signs with them.
        Activity change = Robolectric.buildActivity(AuthenticationDeviceActivity.class, new Intent(app, AuthenticationDeviceActivity.class)
                .putExtra("TYPE", AuthenticationDeviceActivity.ACTION_CHANGE_PIN)).setup().get();
        // The change-PIN screen takes the current PIN, then the new one, then the new one again,
        // so 999999 replaces 123456.
        for (String typed : new String[]{"123456", "999999", "999999"})
            AppState.typePin(change, typed);
        AppState.settle(change::isFinishing);
        AppState.reset();
        // The 5 is passed to the server as given. rejectRequest must return true using the stored
        // account, the held device info and the authentication now in the module.
        String requestId = server.raiseRequest(accounts().get(0).getAccountInfo().getId(), 5);
        assertTrue(new AuthenticationService().rejectRequest(android.os.Build.SERIAL, accounts().get(0).getAccountInfo(),
                (DeviceInfo) AccountManager.getInstance(app).getDeviceInfoLiveData().getValue(), requestId, "-", "-",
                ((QuaveviaApplication) app).getComponents().getAuthenticationModule().getAuthentication()));
    }

    @Test
    public void offlineAccountIsAddedWithItsActivationPinAndAWrongPinFails() throws Exception {
        // Issued for serial 77; issued.code and issued.pin are the matching pair the screen needs.
        OfflineActivation.Issued issued = OfflineActivation.issue(77L, "4711");
        AddAccountOfflineActivity activity = Robolectric.buildActivity(AddAccountOfflineActivity.class).setup().get();

        fill(activity, R.id.activationCodeOfflineWrapper, issued.code);
        // 4712 is typed in place of the issued PIN, so even after the PIN screen and the naming
        // dialog are passed, no account may appear.
        fill(activity, R.id.activationPinOfflineWrapper, "4712");
        activity.findViewById(R.id.btn_add_code).performClick();
        passPinScreen(activity);
        nameTheAccount("token");
        // The condition never holds, so this only waits out what settle allows before the absence
        // is checked.
        AppState.settle(() -> false);
        assertTrue(accounts() == null || accounts().isEmpty());

        fill(activity, R.id.activationPinOfflineWrapper, issued.pin);
        activity.findViewById(R.id.btn_add_code).performClick();
        passPinScreen(activity);
        nameTheAccount("token");
        AppState.settle(() -> accounts() != null && !accounts().isEmpty());
        // The serial shows as the issued 77 left-padded with zeros to ten digits.
        assertEquals("0000000077", accounts().get(0).getOtpInfo().getOtpSerialNumber());

        // The code and the correct PIN are still in the fields, so this click repeats the same
        // activation. The count staying at 1 shows the duplicate is not added.
        activity.findViewById(R.id.btn_add_code).performClick();
        passPinScreen(activity);
        nameTheAccount("again");
        AppState.settle(() -> false);
        assertEquals(1, accounts().size());
    }

    private static void nameTheAccount(String name) {
        // Takes the naming dialog the activation just opened, types the name and confirms it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextInput)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the positive click run before the caller
        // starts waiting.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void accountIsAddedFromAScannedEnrolmentQrAndOtherCodesAreRefused() throws Exception {
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // Element 0 is the text shown to the camera; element 1 is what the test types as the
        // account name.
        String[] enrolment = server.enrolByQr("carol");
        // No device info is held yet.
        AccountManager.getInstance(app).getDeviceInfoLiveData().setValue(null);
        AddAccountByQrActivity activity = Robolectric.buildActivity(AddAccountByQrActivity.class).setup().get();
        // The surface callback is invoked by hand with the camera view's own holder before
        // anything is shown to the camera.
        activity.surfaceCreated(((android.view.SurfaceView) activity.findViewById(R.id.cameraview)).getHolder());

        // Text that is not an enrolment must open no dialog.
        AppState.showToCamera(activity, "hello");
        AppState.settle(() -> false);
        assertTrue(ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing());

        AppState.showToCamera(activity, enrolment[0]);
        // For a QR the naming dialog comes before the PIN screen, the reverse of the offline flow.
        AppState.settle(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        nameTheAccount(enrolment[1]);
        passPinScreen(activity);
        AppState.settle(() -> accounts() != null && !accounts().isEmpty());
        assertEquals("carol", accounts().get(0).getAccountInfo().getUsername());
    }
}
