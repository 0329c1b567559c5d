/*
 * Drives the main screen's request handling end to end under Robolectric against a local test
 * server. Each test starts from an account that setup enrols, provisions and binds on that server.
 * The test then raises a push, QR, audio-token or soft-certificate request there and walks the
 * card, dialogs and PIN screen until a result dialog, page or card change appears. Steps are
 * separated by polling with AppState.settle, because delivery and network calls finish
 * asynchronously. Server-side state is checked afterwards by asking for the request and expecting
 * error code 7000.
 */
package com.calsanix.quavevia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calsanix.quavevia.AppState;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.component.AuthenticationModule;
import com.calsanix.quavevia.util.ApprovalConstants;
import com.quavevia.module.account.AccountService;
import com.quavevia.module.account.SessionInfo;
import com.quavevia.module.authentication.AuthenticationService;
import com.quavevia.module.common.BindInfo;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.exception.QuaveviaException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestFlowTest {
    private StandInServer server;
    /**
     * Shared PIN authentication that protects the bound account. It is passed to every direct
     * service call the tests make, so those calls act with the same device credentials.
     */
    private final PinAuthentication auth = new PinAuthentication();
    /**
     * Result of binding in setup. Tests take the account, its id and its device info from it.
     */
    private BindInfo bind;

    @Before
    public void aBoundAccount() throws Exception {
        AppState.reset();
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        server.pushTo(app);
        auth.setPin("123456");
        auth.setTryLimit(5);
        auth.setTryLeft(5);
        ((QuaveviaApplication) app).getComponents().setAuthenticationModule(new AuthenticationModule(auth));
        String code = server.enrol("alice");
        AccountService service = new AccountService();
        SessionInfo session = service.onlineProvisioning("alice", code);
        // The app binds with the device serial as its id, and rejects under it.
        bind = service.bindComplete(session, "push-token", "alice", "phone", "model", android.os.Build.SERIAL, new DeviceInfo(), auth);
        AccountManager.getInstance(app).getDeviceInfoLiveData().setValue(bind.getDeviceInfo());
        AccountManager.getInstance(app).addAccount(bind.getAccount(), auth, new ResultCallback() {
            public void onSuccess() {
            }

            public void onError(Integer errorCode) {
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the pushed request from its row on the account's card; gives its approval dialog. */
    private static DialogFragment openFromCard(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Waits until the first row shows its authentication layout, which is how a pending
        // request appears on the card. Clicking earlier would hit a row without it.
        AppState.settle(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.authentication_layout).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.authentication_layout).performClick();
        // The dialog is added under its tag asynchronously, so the lookup is polled until present
        // before it is read and cast.
        AppState.settle(() -> main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.requestDialogTag) != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.requestDialogTag);
    }

    /** The server no longer knows the request: it was approved or rejected there. */
    private void assertGoneFromServer(String requestId) {
        // Queries the request with device id DEV1 and the bound account's info. The call must
        // throw, and 7000 is the error code taken to mean the request is gone.
        QuaveviaException gone = assertThrows(QuaveviaException.class,
                () -> new AuthenticationService().getRequestInfo("DEV1", requestId, bind.getAccount().getAccountInfo(), auth));
        assertEquals(7000, gone.getErrorCode());
    }

    /** Approves from the approval dialog through the PIN screen, whose own result goes back. */
    private static void approveAfterThePin(MainActivity main, android.app.Dialog approval) throws Exception {
        // The approve click starts the PIN screen. Typing the correct PIN and handing that
        // screen's result back to main is what lets the approval continue.
        approval.findViewById(R.id.btn_approve).performClick();
        Activity pinScreen = AppState.pinScreen(main, 11);
        AppState.typePin(pinScreen, "123456");
        AppState.returnResult(main, pinScreen);
    }

    @Test
    public void pushedRequestIsOpenedFromItsCardAndApprovedAfterThePin() throws Exception {
        String accountId = bind.getAccount().getAccountInfo().getId();
        String requestId = server.raiseRequest(accountId, 5);
        // Launches through the unlock step with the PIN, unlike the tests that build MainActivity
        // directly with setup.
        MainActivity main = (MainActivity) AppState.launchAndUnlock("123456");
        DialogFragment dialog = openFromCard(main);
        // The detail text comes from the request the server raised, so matching Login to Portal
        // shows the dialog loaded that request.
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.txt_detail)).getText().toString().contains("Login to Portal"));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // While a request is shown on the card, its transaction layout stays hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.transaction_layout).getVisibility());

        approveAfterThePin(main, dialog.getDialog());
        AppState.settle(() -> main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.approveSuccessTag) != null);

        assertGoneFromServer(requestId);
    }

    @Test
    public void approvalTheServerRefusesShowsTheFailure() throws Exception {
        // Built directly with setup, without the unlock step.
        String requestId = server.raiseRequest(bind.getAccount().getAccountInfo().getId(), 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment dialog = openFromCard(main);
        // Rejected elsewhere meanwhile, so the server no longer knows the request.
        new AuthenticationService().rejectRequest(android.os.Build.SERIAL, bind.getAccount().getAccountInfo(), bind.getDeviceInfo(),
                requestId, "-", "-", auth);

        // The app still holds the request, so approving goes through the PIN and only then meets
        // the server's refusal, which must bring up the failure dialog.
        approveAfterThePin(main, dialog.getDialog());
        AppState.settle(() -> main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.approveFailedTag) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.approveFailedTag) != null);
    }

    @Test
    public void pushedRequestIsRejectedFromItsDialog() throws Exception {
        String requestId = server.raiseRequest(bind.getAccount().getAccountInfo().getId(), 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rejecting involves no PIN step here: the dialog's reject button leads straight to the
        // reject-success dialog.
        openFromCard(main).getDialog().findViewById(R.id.btn_reject).performClick();
        AppState.settle(() -> main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.rejectSuccessTag) != null);

        assertGoneFromServer(requestId);
    }

    /**
     * Searches the view tree depth first for a TextView whose whole text equals the given text,
     * returning at the first match. For example, a decor view holding a layout with a TextView
     * reading the sync message yields true. A partial match or a tree with no such TextView yields
     * false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** After a sync, its message is gone from the card and the Sync button is back. */
    private static void assertSyncDone(View card) {
        // isShown is true only if the view and all its ancestors are visible, so these checks
        // apply to the card as actually displayed.
        assertTrue(card.findViewById(R.id.buttonSync).isShown());
        assertTrue(!card.findViewById(R.id.loading_message).isShown());
    }

    @Test
    public void timeCodeIsSyncedWithTheServerAndAFailureIsShown() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0);
        View decor = main.getWindow().getDecorView();

        // The first sync runs while the server is up and must report success.
        list.getChildAt(0).findViewById(R.id.buttonSync).performClick();
        AppState.settle(() -> shows(decor, main.getString(R.string.msg_success_sync_otp)));
        assertTrue(shows(decor, main.getString(R.string.msg_success_sync_otp)));
        assertSyncDone(list.getChildAt(0));

        // Stopping the server makes the second sync fail. Either way the card must return to its
        // Sync button and drop its loading message.
        server.stop();
        list.getChildAt(0).findViewById(R.id.buttonSync).performClick();
        AppState.settle(() -> shows(decor, main.getString(R.string.msg_failed_sync_otp)));
        assertTrue(shows(decor, main.getString(R.string.msg_failed_sync_otp)));
        assertSyncDone(list.getChildAt(0));
        // Started again on the same port so the @After stop finds a running server.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    /** Taps the card's QR button; the scanner screen, tested on its own, gives back the QR code. */
    private void scanFromTheCard(MainActivity main, String qr) throws Exception {
        // Camera permission is granted before the click so the card's QR button can go on to start
        // the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0);
        String accountId = bind.getAccount().getAccountInfo().getId();
        list.getChildAt(0).findViewById(R.id.buttonQr).performClick();
        // Delivers the scanner's answer for the activity main started with request code 1001. It
        // uses the extras QrScannerTest shows the scanner returns on success: result code 0, the
        // scanned text and the account id.
        shadowOf(main).receiveResult(AppState.startedFor(main, 1001), Activity.RESULT_OK, new Intent()
                .putExtra("QRResultCode", 0).putExtra("QRCode", qr).putExtra("AccountID", accountId));
    }

    @Test
    public void scannedQrApprovalIsApprovedFromTheMainScreen() throws Exception {
        // The server issues a QR approval for the bound account; its text is what the scanner
        // hands back.
        String qr = server.makeQrApproval(bind.getAccount().getAccountInfo().getId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        scanFromTheCard(main, qr);
        AppState.settle(() -> main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.requestDialogTag) != null);

        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.requestDialogTag);
        // For a scanned code, the details appear in the QR info field rather than the detail text
        // used for pushed requests.
        TextView details = dialog.getDialog().findViewById(R.id.txt_approval_qr_info);
        assertTrue(details.isShown() && details.getText().toString().contains("Login to Portal"));
        approveAfterThePin(main, dialog.getDialog());
        AppState.settle(() -> main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.approveSuccessTag) != null);

        // Approving the same QR again directly must fail with 7000, showing the first approval
        // used it up on the server.
        QuaveviaException used = assertThrows(QuaveviaException.class, () -> new com.quavevia.module.authentication.QrAuthentication()
                .approve("DEV1", "model", "-", "-", qr, bind.getAccount(), auth));
        assertEquals(7000, used.getErrorCode());
    }

    @Test
    public void scannedQrWithoutNetworkGivesASigningCodeOnTheCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String qr = server.makeQrApproval(bind.getAccount().getAccountInfo().getId());
        // Removing every network and the active network info leaves the app with no connection, so
        // the scanned code is handled offline.
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(network).clearAllNetworks();
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        scanFromTheCard(main, qr);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Offline, the card's OTP section appears instead of the approval dialog.
        AppState.settle(() -> list.getChildAt(0).findViewById(R.id.card_lay_name_otp).getVisibility() == View.VISIBLE);

        // The expected code is recomputed from the challenge the view model took from the QR, with
        // the account's OTP info and the same authentication. The card must show exactly that
        // value.
        String challenge = ((com.quavevia.module.authentication.RequestInfo) main.authenticationViewModel.getRequestLiveData().getValue()).getQrchallenge();
        assertEquals(new com.quavevia.module.otp.OtpOperation().generateSignOtp(challenge, bind.getAccount().getOtpInfo(), auth),
                ((TextView) list.getChildAt(0).findViewById(R.id.text_otp_generated)).getText().toString());
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.requestDialogTag));
    }

    @Test
    public void audioTokenRequestWaitsForTheTokenThenSignsWithItsCertificate() throws Exception {
        String accountId = bind.getAccount().getAccountInfo().getId();
        // Registers the in-memory token's certificate for the account on the server, so the
        // request can be signed with that token.
        server.registerAudioToken(accountId, iaik.pkcs.pkcs11.wrapper.InMemoryToken.getInstance().getCertificate());
        // A request raised with 7 leads, on click, to the idle dialog rather than straight to the
        // approval dialog.
        String requestId = server.raiseRequest(accountId, 7);
        MainActivity main = (MainActivity) AppState.launchAndUnlock("123456");
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.authentication_layout).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.authentication_layout).performClick();
        AppState.settle(() -> main.idleDialog.isShowing());
        assertTrue(main.idleDialog.isShowing());

        // A headset-plug broadcast with state 1 reports a plugged-in device. Idling the looper
        // delivers it, after which the app asks for the token PIN in an alert dialog.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.AlertDialog pinDialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText pin = pinDialog.findViewById(R.id.editTextInput);
        // A wrong PIN must set an error on the field and leave the dialog open. The token's user
        // PIN, typed next, goes through.
        pin.setText("1234567");
        pinDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pin.getError() != null && pinDialog.isShowing());
        pin.setText(iaik.pkcs.pkcs11.wrapper.InMemoryToken.USER_PIN);
        pinDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppState.settle(() -> main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.requestDialogTag) != null);

        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.requestDialogTag);
        // Idles again so work posted while the dialog opened has run before approving.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        approveAfterThePin(main, dialog.getDialog());
        AppState.settle(() -> main.getSupportFragmentManager().findFragmentByTag(ApprovalConstants.approveSuccessTag) != null);

        assertGoneFromServer(requestId);
    }

    @Test
    public void approvalWithoutARequestAndTheTokenSyncReportOneResultEach() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A copy-on-write list accepts adds from any thread, since the callbacks need not run on
        // the test thread.
        java.util.List<String> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        ResultCallback record = new ResultCallback() {
            public void onSuccess() {
                results.add("ok");
            }

            public void onError(Integer errorCode) {
                results.add("error " + errorCode);
            }
        };
        // Each call is awaited before the next, so results keep call order. With no request
        // loaded, both request calls must report error 20028.
        main.authenticationViewModel.authenticateRequest("", "", record);
        AppState.settle(() -> results.size() == 1);
        main.authenticationViewModel.confirmRequest("", "", record);
        AppState.settle(() -> results.size() == 2);
        // Syncing certificates with the token's user PIN must succeed.
        main.authenticationViewModel.syncCertificates(iaik.pkcs.pkcs11.wrapper.InMemoryToken.USER_PIN, record);
        AppState.settle(() -> results.size() == 3);
        // The last idle and the exact list comparison ensure no call reported a second time.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("error 20028", "error 20028", "ok"), results);
    }

    @Test
    public void pushedRequestGoesFromTheCardWhenItExpires() throws Exception {
        server.raiseRequest(bind.getAccount().getAccountInfo().getId(), 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.authentication_layout).getVisibility() == View.VISIBLE);

        // Advances the main looper's clock by 121 seconds so tasks timed for the request's expiry
        // run without real waiting.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(121, java.util.concurrent.TimeUnit.SECONDS);
        AppState.settle(() -> list.getChildAt(0).findViewById(R.id.authentication_layout).getVisibility() != View.VISIBLE);
        // Expiry must also empty the pending-request store, not just hide the card's section.
        assertEquals(0, com.calsanix.quavevia.push.PendingRequestStore.getInstance(RuntimeEnvironment.getApplication()).getPendingCount());
    }

    @Test
    public void settingsMenuItemOpensTheSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks the settings options item through the activity's shadow; the next started
        // activity must be the settings screen.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(com.calsanix.quavevia.ui.settings.SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void softCertificateRequestOpensTheApprovalPage() throws Exception {
        // A request raised with 6 ends, after approval, in a page opened with ACTION_VIEW rather
        // than a result dialog.
        String requestId = server.raiseRequest(bind.getAccount().getAccountInfo().getId(), 6);
        MainActivity main = (MainActivity) AppState.launchAndUnlock("123456");
        approveAfterThePin(main, openFromCard(main).getDialog());
        // One-slot array, because the lambda may only capture effectively final locals but has to
        // hand the found intent out.
        Intent[] page = new Intent[1];
        AppState.settle(() -> {
            // Takes one started activity per poll, ignoring any that is not ACTION_VIEW, until the
            // page intent turns up.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction()))
                page[0] = started;
            return page[0] != null;
        });
        // The page is served by the test server on the loopback address, under alice's path.
        assertTrue(page[0].getDataString().startsWith("http://127.0.0.1:" + server.getPort() + "/alice/"));

        // Opening the URL as a browser would must return exactly Approved; only then is the
        // request checked as gone.
        try (java.io.InputStream browser = new java.net.URL(page[0].getDataString()).openStream()) {
            assertEquals("Approved", new String(browser.readAllBytes()));
        }
        assertGoneFromServer(requestId);
    }
}
