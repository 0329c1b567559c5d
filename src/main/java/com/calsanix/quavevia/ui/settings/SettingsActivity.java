/*
 * Settings screen with a PIN row, a server row, a fingerprint checkbox and the app version.
 * onCreate wires the row listeners, requests fingerprint permission and fills in the version
 * label; onResume rereads the authentication module from the application components, rebinds the
 * PIN listener and updates the label, checkbox and row visibility to match. Both methods return
 * early when the components hold no authentication module. The actual changes happen in
 * AuthenticationDeviceActivity, started with an action constant used both as the "TYPE" extra and
 * as the request code.
 */
package com.calsanix.quavevia.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.device.DeviceAuthentication;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.BaseActivity;
import com.calsanix.quavevia.component.AppComponents;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;

public class SettingsActivity extends BaseActivity
{
    private TextView pinLabel;
    private LinearLayout changePinLayout;
    private LinearLayout changeServerLayout;
    private AppComponents authManager;
    private CheckBox fingerprintCheckBox;
    private RelativeLayout fingerprintLayout;
    /**
     * Request code for the fingerprint permission; onRequestPermissionsResult only forwards to
     * super and does not read the answer.
     */
    private int permissionRequestCode = 212;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        pinLabel = findViewById(R.id.textChangePin);
        changePinLayout = findViewById(R.id.changePinLayout);
        changeServerLayout = findViewById(R.id.changeServerLayout);
        fingerprintCheckBox = findViewById(R.id.checkbox_fingerprint);
        fingerprintLayout = findViewById(R.id.fingerprintLayout);
        TextView versionTextView = findViewById(R.id.version_textview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        titleView.setText(getString(R.string.title_activity_settings));

        // The components come from the application object, which must be a QuaveviaApplication for
        // this cast to succeed.
        authManager = ((QuaveviaApplication) getApplication().getApplicationContext()).getComponents();

        // Without a device manager, the listeners and the version label are never set, and
        // onResume returns early too.
        if (authManager.getAuthenticationModule() == null) {
            return;
        }

        DeviceAuthentication authentication = authManager.getAuthenticationModule().getAuthentication();

        changePinLayout.setOnClickListener(new AuthenticationClickListener(this, authentication));
        changeServerLayout.setOnClickListener(new UpdateServerClickListener(this));

        {
            // Permission is asked for only when not yet granted, and screen setup continues
            // without waiting for the answer.
            if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(SettingsActivity.this,
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        permissionRequestCode);
            }
        }

        String versionName = "Version ";
        String defaultVersion = "Version ";

        try
        {
            android.content.pm.PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            // Both prefixes already end in a space, so the label reads "Version", two spaces, then
            // the name.
            versionName += " " + pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A failed package lookup shows "Unknown" after the same double space instead of a
            // version name.
            versionName = defaultVersion + " Unknown";
        }
        versionTextView.setText(versionName);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The up arrow acts exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setVerified(false);
        // Components are read again on each resume in case they changed while another screen was
        // open.
        authManager = ((QuaveviaApplication) getApplication().getApplicationContext()).getComponents();
        if (authManager.getAuthenticationModule() == null) {
            return;
        }

        DeviceAuthentication authentication = authManager.getAuthenticationModule().getAuthentication();
        // The PIN row acts on the authentication held now, which a set-up may have replaced.
        changePinLayout.setOnClickListener(new AuthenticationClickListener(this, authentication));
        AuthenticationType authenticationType = authManager.getAuthenticationModule().getAuthenticationType();

        // With no authentication or no stored key info the row offers setup; otherwise it offers a
        // change.
        if (authentication == null || authManager.getAuthenticationModule().getAuthentication().getKeyInfo().equals("")) {
            pinLabel.setText(getString(R.string.title_activity_setting_setup_pin));
        } else {
            pinLabel.setText(getString(R.string.title_activity_setting_change_pin));
        }

        // Fingerprint mode checks the box and hides the PIN row entirely; any other state unchecks
        // it and shows the row, which also undoes a checkbox tap whose change was not completed.
        if (authentication != null && authentication.getAuthenticationType() == AuthenticationType.FINGERPRINT) {
            fingerprintCheckBox.setChecked(true);
            changePinLayout.setVisibility(View.GONE);
        } else {
            fingerprintCheckBox.setChecked(false);
            changePinLayout.setVisibility(View.VISIBLE);
        }

        // The fingerprint row is hidden only when the device offers no fingerprint and it is not
        // already in use; INVISIBLE keeps its space, and nothing here shows it again.
        if (!authManager.getAuthenticationModule().isFingerprintAvailable(SettingsActivity.this) && authenticationType != AuthenticationType.FINGERPRINT) {
            fingerprintLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Only forwards to super; the click listeners call it through this activity.
        super.startActivityForResult(intent, requestCode);
    }

    public void onCheckboxClicked(View view)
    {
        Intent intent;
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.checkbox_fingerprint:
                // isChecked already gives the state after the tap, so checking starts the enable
                // flow and unchecking starts the disable flow.
                if (checked) {
                    intent = new Intent(SettingsActivity.this, AuthenticationDeviceActivity.class);
                    intent.putExtra("TYPE", AuthenticationDeviceActivity.ACTION_ENABLE_FINGERPRINT);
                    startActivityForResult(intent, AuthenticationDeviceActivity.ACTION_ENABLE_FINGERPRINT);
                } else {
                    intent = new Intent(SettingsActivity.this, AuthenticationDeviceActivity.class);
                    intent.putExtra("TYPE", AuthenticationDeviceActivity.ACTION_DISABLE_FINGERPRINT);
                    startActivityForResult(intent, AuthenticationDeviceActivity.ACTION_DISABLE_FINGERPRINT);
                }
                break;
        }
    }
}
