package com.calsanix.quavevia.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.data.ActivityObserver;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;

/**
 * The launcher: applies a reset the server pushed while the app was closed, reloads the components
 * and the accounts from the accounts file, and sends the user on to the main screen, which runs
 * the PIN gate.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityObserver settings = new ActivityObserver(this);
        if (settings.isResetRequired())
            settings.clearData();
        try {
            ((QuaveviaApplication) getApplication()).reinitComponents();
        } catch (QuaveviaException e) {
            Logger.log(Logger.ERROR, SplashActivity.class, "Unable to load components: " + e.getMessage());
        }
        AccountManager.getInstance(this).loadAccounts();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
