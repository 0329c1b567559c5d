/*
 * Provisions an account offline from an activation code and a PIN. The add button runs
 * validateInputs and, when both fields are filled, starts authentication; an OK result for
 * REQUEST_AUTH_DEVICE then opens the account name dialog. That dialog's confirm listener reads the
 * code, the PIN and the name and calls the view model's provisionDeviceAsync. For that reason the
 * fields and the view model are package-visible.
 */
package com.calsanix.quavevia.ui.add;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.BaseActivity;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.text.TextWatcherFactory;
import com.calsanix.quavevia.viewmodel.ProvisioningViewModel;

public class AddAccountOfflineActivity extends     BaseActivity {

    /**
     * Read by AddAccountOfflineConfirmListener, which trims the PIN before provisioning.
     */
    TextInputLayout pinWrapper;

    /**
     * Read by AddAccountOfflineConfirmListener, which removes every dash from the code before
     * provisioning.
     */
    TextInputLayout codeWrapper;

    /**
     * Obtained in onCreate from ViewModelProviders; the confirm listener calls
     * provisionDeviceAsync on it.
     */
    ProvisioningViewModel viewModel;

    private Button addButton = null;

    /**
     * Builds the non-cancelable name dialog from the same layout as the SMS code dialog. The
     * LengthFilter limits the name to 50 characters, and the counter only displays that limit.
     * Confirm rebuilds the dialog on empty input, and cancel only closes it.
     */
    final void showNameDialog() {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        final String positiveBtnTxt = getResources().getString(R.string.action_add);
        final AddAccountOfflineConfirmListener pbtn = new AddAccountOfflineConfirmListener(this, fragmentManager);

        final String negativeBtnTxt = getResources().getString(R.string.cancel);
        final AddAccountOfflineCancelListener nbtn = new AddAccountOfflineCancelListener(this);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_alert_sms, null, false);
        final TextView title = (TextView) dialogView.findViewById(R.id.lbltitle);
        final TextView msg = (TextView) dialogView.findViewById(R.id.lblmessage);
        final TextInputLayout textInputLayout = (TextInputLayout)dialogView.findViewById(R.id.textInputLayout);
        textInputLayout.setHint(getResources().getString(R.string.msg_setup_name_account));

        final EditText input = (EditText) dialogView.findViewById(R.id.editTextInput);
        textInputLayout.setCounterMaxLength(50);
        textInputLayout.setCounterEnabled(true);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.msg_setup_name_account);

        title.setText(getResources().getString(R.string.title_input_new_offline_account));
        msg.setText(getResources().getString(R.string.msg_setup_offline_account));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(positiveBtnTxt, pbtn)
                .setNegativeButton(negativeBtnTxt, nbtn)
                .setCancelable(false)
                .create();
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The PIN is checked only when the code is filled, and when the code is empty the PIN's error
     * state is left untouched. Example: both fields empty gives the code error and false; a filled
     * code with an empty PIN gives the PIN error and false.
     */
    public Boolean validateInputs() {
        Boolean value = true;
        if (codeWrapper.getEditText().getText().toString().isEmpty()) {
            codeWrapper.setErrorEnabled(true);
            codeWrapper.setError(getResources().getString(R.string.ERR_INVALID_ACTIVATION_CODE));
            value = false;
        } else {
            codeWrapper.setErrorEnabled(false);
            if (pinWrapper.getEditText().getText().toString().isEmpty()) {
                pinWrapper.setErrorEnabled(true);
                pinWrapper.setError(getResources().getString(R.string.ERR_INVALID_ACTIVATION_PIN));
                value = false;
            } else {
                pinWrapper.setErrorEnabled(false);
            }
        }

        return value;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_AUTH_DEVICE opens the name dialog; provisioning starts
        // from that dialog, not from here.
        if (requestCode == AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE) {
            if (resultCode == RESULT_OK) {
                showNameDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account_offline);
        codeWrapper = (TextInputLayout) findViewById(R.id.activationCodeOfflineWrapper);
        pinWrapper = (TextInputLayout) findViewById(R.id.activationPinOfflineWrapper);
        addButton = (Button) findViewById(R.id.btn_add_code);

        this.viewModel = ViewModelProviders.of(this).get(ProvisioningViewModel.class);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        titleView.setText(getString(R.string.title_offline_add));
        addButton.setOnClickListener(new AddAccountOfflineClickListener(this));
        // Both fields show their characters unmasked, since no transformation method is applied.
        codeWrapper.getEditText().setTransformationMethod(null);
        pinWrapper.getEditText().setTransformationMethod(null);
        codeWrapper.getEditText().addTextChangedListener(TextWatcherFactory.create(codeWrapper.getEditText()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
