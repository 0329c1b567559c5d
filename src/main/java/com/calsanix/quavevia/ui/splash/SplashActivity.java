package com.calsanix.quavevia.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calsanix.quavevia.ui.main.MainActivity;

/**
 * The launcher: sends the user on to the main screen, which runs the PIN gate.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
