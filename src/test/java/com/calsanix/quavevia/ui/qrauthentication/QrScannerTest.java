/*
 * Checks that the QR scanner screen returns a scanned code only to the account it was opened for.
 * Each scan opens the screen with an account id and starts its camera surface by hand. It then
 * shows the camera the text through AppState and waits for the screen to finish with a result.
 */
package com.calsanix.quavevia.ui.qrauthentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;

import com.calsanix.quavevia.AppState;
import com.calsanix.quavevia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {

    @Before
    public void aCamera() throws Exception {
        AppState.reset();
        // Granted before each test so the scanner can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
    }

    /** Opens the scanner for an account and shows its camera a QR code with the given text. */
    private static QrAuthenticationActivity scan(String accountId, String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrAuthenticationActivity.class).putExtra("AccountID", accountId);
        QrAuthenticationActivity activity = Robolectric.buildActivity(QrAuthenticationActivity.class, intent).setup().get();
        // The surface callback is called by hand so the camera starts within the test.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.qr_auth_scanner_cameraview)).getHolder());
        AppState.showToCamera(activity, text);
        AppState.settle(activity::isFinishing);
        return activity;
    }

    @Test
    public void scannedApprovalCodeGoesBackForItsAccountOnly() throws Exception {
        QrAuthenticationActivity mine = scan("ACC1", "ACC1|sealed|signature");
        assertTrue(mine.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        Intent result = shadowOf(mine).getResultIntent();
        // A default of 1 means a missing extra cannot pass as 0.
        assertEquals(0, result.getIntExtra("QRResultCode", 1));
        assertEquals("ACC1|sealed|signature", result.getStringExtra("QRCode"));
        assertEquals("ACC1", result.getStringExtra("AccountID"));

        QrAuthenticationActivity other = scan("ACC2", "ACC1|sealed|signature");
        // The same text scanned for ACC2 comes back with code 20034 instead of 0.
        assertEquals(20034, shadowOf(other).getResultIntent().getIntExtra("QRResultCode", 1));
    }
}
