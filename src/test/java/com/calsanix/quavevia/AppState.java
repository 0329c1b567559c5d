package com.calsanix.quavevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helper. On a device one process runs one app; Robolectric makes a new app for each test in
 * the same JVM, so the app's process-wide singletons are cleared before each test.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() throws Exception {
        clear(android.arch.lifecycle.ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        clear(com.calsanix.quavevia.binding.AccountManager.class, "instance");
        clear(com.calsanix.quavevia.push.PendingRequestStore.class, "instance");
        // As at the app's start, the accounts are loaded once for the new app.
        com.calsanix.quavevia.binding.AccountManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends the launch intent of the manifest's launcher and follows the screens that finish on
     * their way, as the start does; gives the screen that stays.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the screen of the intent and follows the screens that finish on their way. */
    public static ActivityController<? extends Activity> follow(Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = null;
        while (intent != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
            intent = screen.get().isFinishing() ? shadowOf(screen.get()).getNextStartedActivity() : null;
        }
        return screen;
    }

    /** The screen the launcher leads to, once the PIN screen it opens at the start is passed. */
    public static Activity launchAndUnlock(String pin) throws Exception {
        Activity main = launch().get();
        Activity pinScreen = pinScreen(main, 200);
        typePin(pinScreen, pin);
        returnResult(main, pinScreen);
        return main;
    }

    /** The intent of the screen that the given screen started for a result under the request code. */
    public static Intent startedFor(Activity parent, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(parent).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        return started.intent;
    }

    /** Opens the PIN screen that the given screen started under the request code. */
    public static Activity pinScreen(Activity parent, int requestCode) {
        return Robolectric.buildActivity(com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity.class,
                startedFor(parent, requestCode)).setup().get();
    }

    /** Types a PIN on the PIN screen's pad. */
    public static void typePin(Activity pinScreen, String pin) {
        android.view.ViewGroup pad = pinScreen.findViewById(R.id.pin_entry_simple);
        ((android.widget.EditText) pad.getChildAt(pad.getChildCount() - 1)).setText(pin);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the PIN screen to finish and hands its own result to the screen that started it. */
    public static void returnResult(Activity parent, Activity pinScreen) throws InterruptedException {
        settle(pinScreen::isFinishing);
        org.robolectric.shadows.ShadowActivity screen = shadowOf(pinScreen);
        shadowOf(parent).receiveResult(pinScreen.getIntent(), screen.getResultCode(), screen.getResultIntent());
    }

    /** Lets background tasks finish and their results reach the main looper. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Shows the camera of a scanner screen (its CameraController in field "cameraManager") one
     * preview frame, NV21 640 x 480, with the given text as a QR code in its middle.
     */
    public static void showToCamera(Object screen, String text) throws Exception {
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (qr.get(x, y))
                    frame[(90 + y) * 640 + 170 + x] = 0;
        Field controllerField = screen.getClass().getDeclaredField("cameraManager");
        controllerField.setAccessible(true);
        Object controller = controllerField.get(screen);
        Field cameraField = controller.getClass().getDeclaredField("camera");
        cameraField.setAccessible(true);
        org.robolectric.shadows.ShadowCamera camera = org.robolectric.shadow.api.Shadow.extract(cameraField.get(controller));
        camera.invokePreviewCallback(frame);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
