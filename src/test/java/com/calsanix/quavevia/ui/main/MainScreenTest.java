/*
 * Tests MainActivity's account list, card actions, push handling, add menu and idle timers against
 * one offline account, ACC1, that anOfflineAccount builds before each test. That setup resets
 * AppState, installs a PIN authentication of 123456 with full tries, derives the account's OtpInfo
 * from an offline activation issued for serial 5, and adds it to AccountManager. Pushes go through
 * push(), which fills the data map of a message and hands it to FirebaseMessagingService.deliver.
 * Several tests push once while the screen is shown and again after it is stopped. Expected codes
 * are recomputed with OtpOperation from the same OtpInfo and auth the module holds.
 */
package com.calsanix.quavevia.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calsanix.quavevia.AppState;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.component.AuthenticationModule;
import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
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

import standin.server.OfflineActivation;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One instance serves the module, the OTP derivation and every expected-code computation, so
     * the screen and the test use the same PIN and keys.
     */
    private final PinAuthentication auth = new PinAuthentication();
    private Account account;
    /**
     * The results of addAccount are not checked; tests wait on the list or on
     * AccountManager.getAccount instead.
     */
    private static final ResultCallback IGNORED = new ResultCallback() {
        public void onSuccess() {
        }

        public void onError(Integer errorCode) {
        }
    };

    @Before
    public void anOfflineAccount() throws Exception {
        AppState.reset();
        Application app = RuntimeEnvironment.getApplication();
        auth.setPin("123456");
        // Tries left is set to the limit, so any count read in a test starts full.
        auth.setTryLeft(auth.getTryLimit());
        ((QuaveviaApplication) app).getComponents().setAuthenticationModule(new AuthenticationModule(auth));
        OfflineActivation.Issued issued = OfflineActivation.issue(5L, "1234");
        // The offline code and its PIN derive the OTP locally with this auth; no server is started
        // in this class.
        OtpInfo otp = new OtpService().getOfflineOtp(issued.code, issued.pin, auth);
        account = new Account(new AccountInfo("ACC1", "token", "token", "", "offline", "", true), otp);
        // ACC1 is also the accountid every push() sends and the id getAccount looks up, so the
        // three must agree.
        account.getAccountInfo().setId("ACC1");
        AccountManager.getInstance(app).addAccount(account, auth, IGNORED);
    }

    @Test
    public void accountCardShowsItsTimeCodeOnTap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Cards are bound asynchronously, so the test waits until the list has laid out at least
        // one child.
        AppState.settle(() -> list.getChildCount() > 0);
        View card = list.getChildAt(0);
        // The full-name field of this account shows "token" followed by a space.
        assertEquals("token ", ((TextView) card.findViewById(R.id.textFullName)).getText().toString());

        String shown;
        String expected;
        // The tap and the reference code are computed at slightly different moments, so the pair
        // is retried until both fall on the same code.
        do {
            card.findViewById(R.id.buttonTime).performClick();
            shown = ((TextView) card.findViewById(R.id.text_otp_generated)).getText().toString();
            expected = new OtpOperation().generateTOtp(account.getOtpInfo(), auth);
        } while (!shown.equals(expected));
        // Codes for this account are six digits long.
        assertEquals(6, shown.length());
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_lay_name_otp).getVisibility());

        // A second tap on the same button sends the card back to its idle layout.
        card.findViewById(R.id.buttonTime).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_lay_name_idle).getVisibility());
    }

    /** Pushes a server message about the account through the messaging stand-in. */
    private static void push(String message, String sessionCode) throws Exception {
        // Type "1" is what the other tests send when they do not care about the type.
        push(message, sessionCode, "1");
    }

    /** The same, with the given type, or none when it is null. */
    private static void push(String message, String sessionCode, String type) throws Exception {
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("message", message);
        data.put("accountid", "ACC1");
        if (type != null)
            data.put("type", type);
        data.put("sessioncode", sessionCode);
        // The data map carries the message, the fixed account ACC1, the optional type and the
        // session code, and the sender given is "server".
        com.google.firebase.messaging.FirebaseMessagingService.deliver(RuntimeEnvironment.getApplication(), "server", data);
    }

    /** Checks the add button asks to set up a PIN instead of opening its menu. */
    private static void assertAddAsksForAPin(MainActivity main) {
        main.findViewById(R.id.provisioning_actions).performClick();
        // The add click opens a dialog instead of the menu, so the latest dialog is the one to
        // inspect.
        android.app.Dialog askForPin = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_new_app),
                ((TextView) askForPin.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    private static com.quavevia.module.device.DeviceAuthentication current() {
        return ((QuaveviaApplication) RuntimeEnvironment.getApplication()).getComponents().getAuthenticationModule().getAuthentication();
    }

    @Test
    public void afterARestartTheLauncherAsksForThePinBeforeTheCodes() throws Exception {
        // Running the application's onCreate again after the reset plays out a cold start.
        AppState.reset();
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity main = (MainActivity) AppState.launch().get();
        // The PIN screen is expected to have been started with request code 200, which the end of
        // the test checks is not used again.
        android.app.Activity pinScreen = AppState.pinScreen(main, 200);
        int tries = current().getRemainingTry();
        AppState.typePin(pinScreen, "000000");
        // The warning is the message for error 20003 formatted with the tries left after this
        // wrong entry, one less than before.
        assertEquals(String.format(android.arch.lifecycle.Helpers.getErrorMessage(20003, pinScreen), tries - 1),
                ((TextView) pinScreen.findViewById(R.id.warning)).getText().toString());
        AppState.typePin(pinScreen, "123456");
        // Hands the PIN screen's result back to the main screen, as the platform would when it
        // finishes.
        AppState.returnResult(main, pinScreen);

        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0);
        View card = list.getChildAt(0);
        // Computed before the tap, so the assertion accepts either this code or the one after it
        // if the time step rolls over in between.
        String before = new OtpOperation().generateTOtp(account.getOtpInfo(), auth);
        card.findViewById(R.id.buttonTime).performClick();
        String shown = ((TextView) card.findViewById(R.id.text_otp_generated)).getText().toString();
        assertTrue(shown.equals(before) || shown.equals(new OtpOperation().generateTOtp(account.getOtpInfo(), auth)));

        // Asked once: neither this screen again nor a second one, as after adding an account.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every activity the second screen started, and none may carry request code 200.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started; (started = org.robolectric.Shadows.shadowOf(second).getNextStartedActivityForResult()) != null; )
            assertTrue(started.requestCode != 200);
    }

    /** The main screen of a first install: no accounts, and the add button asks to set up a PIN. */
    private static void assertFresh(MainActivity main) {
        // Idling lets the list and label updates posted by the screen apply before they are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblinfo).getVisibility());
        assertEquals(main.getString(R.string.msg_no_account), ((TextView) main.findViewById(R.id.lblinfo)).getText().toString());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildCount());
        assertAddAsksForAPin(main);
    }

    @Test
    public void resetPushedInFrontOrWhileClosedLeavesTheAppAsNew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppState.launchAndUnlock("123456");
        // Cleared so that the next started activity read below is the one the reset push caused.
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        push("Hello dave, your device is reset #2004", "R2");
        org.robolectric.android.controller.ActivityController<? extends android.app.Activity> restarted =
                AppState.follow(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
        assertFresh((MainActivity) restarted.get());

        ((QuaveviaApplication) app).getComponents().setAuthenticationModule(new AuthenticationModule(auth));
        AccountManager.getInstance(app).addAccount(account, auth, IGNORED);
        // Stopping the screen moves the second push into the case where no screen is in front.
        restarted.pause().stop();
        push("Hello dave, your device is reset #2004", "R2");
        // A screen launched after the reset must again look like a first install.
        assertFresh((MainActivity) AppState.launch().get());
    }

    @Test
    public void infoLabelShowsUntilTheFirstAccountIsAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Deleting the config file before the reset makes the launch look like a first install.
        app.deleteFile(com.calsanix.quavevia.util.ApprovalConstants.configFileName);
        AppState.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblinfo).getVisibility());

        AccountManager.getInstance(app).addAccount(account, auth, IGNORED);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lblinfo).getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1600dp")
    public void cardBackToIdleStopsItsCountdownWhileAnotherShowsItsCode() throws Exception {
        OfflineActivation.Issued issued = OfflineActivation.issue(6L, "5678");
        Account second = new Account(new AccountInfo("ACC2", "second", "second", "", "offline", "", true),
                new OtpService().getOfflineOtp(issued.code, issued.pin, auth));
        second.getAccountInfo().setId("ACC2");
        AccountManager.getInstance(RuntimeEnvironment.getApplication()).addAccount(second, auth, IGNORED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 1);

        // Opens card 0's code, then card 1's, then taps card 0 again to send it back to idle.
        list.getChildAt(0).findViewById(R.id.buttonTime).performClick();
        list.getChildAt(1).findViewById(R.id.buttonTime).performClick();
        list.getChildAt(0).findViewById(R.id.buttonTime).performClick();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.card_lay_name_idle).getVisibility());
        // Messages with what 0 on each card's handler are taken as its pending countdown: card 0
        // must have none left, while card 1 still has one.
        assertEquals(false, main.accounts.get(0).getHandler().hasMessages(0));
        assertEquals(true, main.accounts.get(1).getHandler().hasMessages(0));
    }

    @Test
    public void cardsReusedWhileScrollingShowOnlyTheirOwnAccount() throws Exception {
        // Adds ACC2 to ACC6, five online accounts reusing ACC1's OtpInfo, so the list is long
        // enough for views to be recycled.
        for (int i = 2; i <= 6; i++) {
            Account online = new Account(new AccountInfo("ACC" + i, "user" + i, "user" + i, "", "online", "", false), account.getOtpInfo());
            online.getAccountInfo().setId("ACC" + i);
            AccountManager.getInstance(RuntimeEnvironment.getApplication()).addAccount(online, auth, IGNORED);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request goes to ACC1, the account every push() names, and should open the
        // authentication layout on the first card only.
        push("Hello token, login request", "S1");
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.authentication_layout).getVisibility() == View.VISIBLE);

        // Twenty scrolls of 300 px move 6000 px, enough for recycled cards to be rebound to other
        // accounts.
        for (int step = 0; step < 20; step++) {
            list.scrollBy(0, 300);
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                // Position 0 is the card holding the request, so only the other cards are checked
                // for its layout leaking in.
                if (list.getChildAdapterPosition(card) > 0) {
                    assertEquals(View.VISIBLE, card.findViewById(R.id.buttonSync).getVisibility());
                    assertEquals(View.VISIBLE, card.findViewById(R.id.buttonQr).getVisibility());
                    assertEquals(View.GONE, card.findViewById(R.id.authentication_layout).getVisibility());
                }
            }
        }
    }

    @Test
    public void challengeResponseCodeNeedsTheFullChallenge() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0);
        View card = list.getChildAt(0);
        card.findViewById(R.id.buttonCr).performClick();
        android.widget.EditText challenge = card.findViewById(R.id.edit_challenge);

        // Five digits are refused with the invalid-challenge error on the field; six digits are
        // accepted below.
        challenge.setText("12345");
        card.findViewById(R.id.button_generate).performClick();
        assertEquals(main.getString(R.string.ERR_INVALID_CHALLENGE_CODE), challenge.getError().toString());

        String shown;
        String expected;
        do {
            // The challenge mode is reopened on each retry before the six-digit challenge is
            // generated again.
            card.findViewById(R.id.buttonCr).performClick();
            challenge.setText("123456");
            card.findViewById(R.id.button_generate).performClick();
            shown = ((TextView) card.findViewById(R.id.text_otp_generated)).getText().toString();
            expected = new OtpOperation().generateCrOtp("123456", account.getOtpInfo(), auth);
        } while (!shown.equals(expected));
    }

    @Test
    public void addMenuOpensItsButtonsOnlyWithAPin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.provisioning_actions).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.label_code_add).getVisibility());
        main.findViewById(R.id.provisioning_actions).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.label_code_add).getVisibility());

        ((QuaveviaApplication) RuntimeEnvironment.getApplication()).getComponents().setAuthenticationModule(new AuthenticationModule(null));
        assertAddAsksForAPin(main);
    }

    @Test
    public void accountRemovedByPushGoesInTheForegroundAndWhileClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        push("Hello token, account removed #2005", "R1");
        // Removal happens off the calling thread, so the test waits until AccountManager no longer
        // returns ACC1.
        AppState.settle(() -> AccountManager.getInstance(app).getAccount("ACC1") == null);
        assertEquals(null, AccountManager.getInstance(app).getAccount("ACC1"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, shown.get().findViewById(R.id.lblinfo).getVisibility());
        // With its only account removed, the list is hidden and the info label shows.
        assertEquals(View.GONE, shown.get().findViewById(R.id.recycler_view).getVisibility());

        AccountManager.getInstance(app).addAccount(account, auth, IGNORED);
        shown.pause().stop();
        push("Hello token, account removed #2005", "R1");
        // A screen opened after the push while closed must still carry out the removal.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppState.settle(() -> AccountManager.getInstance(app).getAccount("ACC1") == null);
        assertEquals(null, AccountManager.getInstance(app).getAccount("ACC1"));
    }

    @Test
    public void signingCodeIsMadeOverTheTypedData() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0);
        View card = list.getChildAt(0);
        String shown;
        String expected;
        do {
            card.findViewById(R.id.buttonSign).performClick();
            ((android.widget.EditText) card.findViewById(R.id.edit_challenge)).setText("4711000123");
            card.findViewById(R.id.button_generate).performClick();
            shown = ((TextView) card.findViewById(R.id.text_otp_generated)).getText().toString();
            expected = new OtpOperation().generateSignOtp("4711000123", account.getOtpInfo(), auth);
        } while (!shown.equals(expected));
    }

    @Test
    public void swipedAccountIsDeletedOnlyAfterItsConfirmation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0);

        // The swipe handler is called directly for a left swipe on the card at position 0, which
        // opens the confirmation dialog.
        main.onItemSwiped(list.getChildViewHolder(list.getChildAt(0)), android.support.v7.widget.helper.ItemTouchHelper.LEFT, 0);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The negative button keeps the same account object in AccountManager.
        assertEquals(account, AccountManager.getInstance(app).getAccount("ACC1"));

        main.onItemSwiped(list.getChildViewHolder(list.getChildAt(0)), android.support.v7.widget.helper.ItemTouchHelper.LEFT, 0);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the positive button removes the account, and the removal is awaited.
        AppState.settle(() -> AccountManager.getInstance(app).getAccount("ACC1") == null);
        assertEquals(null, AccountManager.getInstance(app).getAccount("ACC1"));
    }

    @Test
    public void pushedRequestWithoutANumericTypeIsRejected() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A null type omits the key, and "login" is not numeric, so neither push may leave a
        // pending request.
        for (String type : new String[]{null, "login"})
            push("Hello token, login request", "S1", type);
        assertEquals(0, com.calsanix.quavevia.push.PendingRequestStore.getInstance(RuntimeEnvironment.getApplication()).getPendingCount());
    }

    @Test
    public void activationCodeFromAPushIsShownInTheForeground() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // For this message the session code 735291 is what the dialog shows as the activation
        // code.
        push("Hello token, your activation code #2003", "735291");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Activation Code: 735291", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    /** The timer of the given field on the screen: checks its one task is due in the given minutes. */
    private static java.util.TimerTask dueIn(MainActivity main, String timerField, long minutes) throws Exception {
        // Reads the Timer stored in the named MainActivity field through reflection.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(timerField);
        field.setAccessible(true);
        // The JDK Timer keeps its tasks in a private queue object that itself holds a private
        // array named queue.
        java.lang.reflect.Field queueField = java.util.Timer.class.getDeclaredField("queue");
        queueField.setAccessible(true);
        Object queue = queueField.get(field.get(main));
        java.lang.reflect.Field tasksField = queue.getClass().getDeclaredField("queue");
        tasksField.setAccessible(true);
        // That array is a heap that starts at index 1, so slot 1 holds the task due soonest.
        java.util.TimerTask task = ((java.util.TimerTask[]) tasksField.get(queue))[1];
        java.lang.reflect.Field atField = java.util.TimerTask.class.getDeclaredField("nextExecutionTime");
        atField.setAccessible(true);
        long delay = (long) atField.get(task) - System.currentTimeMillis();
        // The delay must fall just under the full period. For 4 minutes it must lie above 230000
        // ms and at most 240000 ms, which leaves 10 s for the time spent since scheduling.
        assertTrue(delay > minutes * 60000 - 10000 && delay <= minutes * 60000);
        return task;
    }

    @Test
    public void idleDialogComesAfterFourMinutesAndTheScreenClosesAfterFive() throws Exception {
        // A main screen left behind, as after adding an account, runs no idle timer.
        org.robolectric.android.controller.ActivityController<MainActivity> behind = Robolectric.buildActivity(MainActivity.class).setup();
        // Both timer fields must be null on a screen that was set up and then paused and stopped.
        behind.pause().stop();
        for (String timer : new String[]{"sessionTimer", "idleTimer"}) {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(timer);
            field.setAccessible(true);
            assertEquals(null, field.get(behind.get()));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The session task is run on the test thread instead of waiting four minutes. Idling lets
        // the dialog it posts appear.
        dueIn(main, "sessionTimer", 4).run();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog idle = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(idle.isShowing());
        assertEquals(main.getString(R.string.title_idle_app),
                ((TextView) idle.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // Confirming the idle dialog must re-arm the session timer for another four minutes and
        // leave the idle timer due at five.
        idle.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        dueIn(main, "sessionTimer", 4);
        dueIn(main, "idleTimer", 5).run();
        assertTrue(main.isFinishing());
        // When the five-minute task runs, the screen closes and starts the splash screen.
        assertEquals(com.calsanix.quavevia.ui.splash.SplashActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activateButtonOfACardWithoutOtpReportsTheRefusal() throws Exception {
        // With no OtpInfo, the card is expected to show the activate layout instead of the code
        // buttons.
        account.setOtpInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppState.settle(() -> list.getChildCount() > 0);
        View card = list.getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_lay_activate_otp).getVisibility());

        card.findViewById(R.id.activate_otp_button).performClick();
        // After the click, the test waits until the activate layout is shown again, then reads the
        // failure message from the snackbar.
        AppState.settle(() -> card.findViewById(R.id.card_lay_activate_otp).getVisibility() == View.VISIBLE);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.msg_failed_otp_provision),
                ((TextView) main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }
}
