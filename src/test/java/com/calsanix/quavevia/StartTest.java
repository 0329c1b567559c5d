/*
 * Checks the first launch: the splash screen starts the main screen and finishes. The main screen,
 * built from the intent the splash started, shows its provisioning actions when no accounts exist.
 */
package com.calsanix.quavevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainScreenWithItsEmptyAccountList() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Visible provisioning actions are what an empty account list shows here.
        assertEquals(View.VISIBLE, main.findViewById(R.id.provisioning_actions).getVisibility());
    }
}
