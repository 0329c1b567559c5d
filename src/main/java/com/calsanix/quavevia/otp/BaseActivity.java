/*
 * Base for screens that share a toolbar. setContentView installs the layout's toolbar as the
 * action bar with its built-in title hidden, and onResume and onPause switch the application's
 * debug mode on and off. A static verified flag is shared by every instance.
 */
package com.calsanix.quavevia.otp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.main.MainActivity;

public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected TextView titleView;
    /**
     * Static, so one value is shared by all activities of this type and kept across screens until
     * setVerified runs again; it stays null until then.
     */
    protected static Boolean verified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Any layout passed here must contain toolbar and toolbar_title. Subclasses can use toolbar
     * and titleView only after calling this method.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.titleView = (TextView) this.findViewById(R.id.toolbar_title);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public void startAuthentication(Context context) {
        Intent intent = new Intent(context, AuthenticationDeviceActivity.class);
        // REQUEST_AUTH_DEVICE is the request code onActivityResult must match to read the authentication outcome.
        startActivityForResult(intent, AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE);
    }

    public void setVerified(Boolean verified) {
        BaseActivity.verified = verified;
    }

    /**
     * finish runs after the new activity starts, so pressing Back from MainActivity does not
     * return here.
     */
    public void goToMain(Context context) {
        this.startActivity(new Intent(context, MainActivity.class));
        this.finish();
    }

    public Boolean getVerified() {
        return verified;
    }

    @Override
    public void onPause() {
        super.onPause();
        QuaveviaApplication.disableDebug();
    }

    /**
     * Debug is enabled only while an activity of this type is in the foreground, between onResume
     * and the next onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        QuaveviaApplication.enableDebug();
    }

}
