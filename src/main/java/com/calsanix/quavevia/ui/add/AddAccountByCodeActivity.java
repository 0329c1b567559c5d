/*
 * Collects a username and activation code and, once device authentication returns with RESULT_OK,
 * provisions the account through ProvisioningViewModel. Provisioning needs a push token. It is
 * taken first from the view model's device info, then from the stored registration ID, then from a
 * fresh Firebase instance ID fetched by callServerApi. A loading dialog covers the lookup and is
 * passed to the provisioning callback; if no token can be had, a failure dialog replaces it.
 * Button clicks are handled by a listener built with this activity.
 */
package com.calsanix.quavevia.ui.add;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.arch.lifecycle.Helpers;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.widget.Button;

import com.quavevia.module.device.DeviceInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.BaseActivity;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.util.ApprovalConstants;
import com.calsanix.quavevia.data.ActivityObserver;
import com.calsanix.quavevia.viewmodel.ProvisioningViewModel;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AddAccountByCodeActivity extends BaseActivity {

    private TextInputLayout activationCodeLayout, usernameLayout;
    private Button addButton = null;
    private ProvisioningViewModel viewModel;
    /**
     * Source of the stored registration ID, used when the view model has none.
     */
    private ActivityObserver secureStore;

    // Blocks until the instance id token has been delivered.
    private String callServerApi() throws Exception {

        // Permits start at 0, so the wait below ends when a listener releases one. The listeners
        // run on a background executor, since this thread is the one that waits.
        final Semaphore s = new Semaphore(0);
        // Starts empty, so a failure listener, which only releases the permit, leaves a value that
        // the check below rejects.
        final AtomicReference returnedToken = new AtomicReference();
        returnedToken.set("");
        try{
            // getInstanceId returns at once; the token arrives later through one of the two
            // listeners.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(final InstanceIdResult instanceIdResult) {

                            final String newToken = instanceIdResult.getToken();
                            returnedToken.set(newToken);
                            s.release();

                        }
                    })
                    .addOnFailureListener(AsyncTask.THREAD_POOL_EXECUTOR, e -> s.release());
        }catch(Exception e){
            e.printStackTrace();
            // Rethrown so the caller's catch shows the failure dialog.
            throw e;
        }

        // A failed or missing token ends in the caller's 6002 failure dialog.
        if (!s.tryAcquire(ApprovalConstants.TOKEN_WAIT_SECONDS, TimeUnit.SECONDS) || ((String) returnedToken.get()).isEmpty())
            throw new Exception("No push token");
        // Reached only after a permit was acquired and the token is non-empty.
        return (String)returnedToken.get();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Close the activity
        onBackPressed();
        // Returning true tells the framework the up navigation was handled.
        return true;
    }

    /**
     * Checks the username before the activation code and stops at the first empty field, so only
     * one error is set per call.
     */
    public Boolean validateInputs() {
        if (usernameLayout.getEditText().getText().toString().isEmpty()) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getResources().getString(R.string.ERR_INVALID_USERNAME));
            return false;
        } else if (activationCodeLayout.getEditText().getText().toString().isEmpty()) {
            activationCodeLayout.setErrorEnabled(true);
            activationCodeLayout.setError(getResources().getString(R.string.ERR_INVALID_ACTIVATION_CODE));
            return false;
        }
        usernameLayout.setErrorEnabled(false);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Provisioning starts only for REQUEST_AUTH_DEVICE with RESULT_OK; other results are ignored.
        if (requestCode == AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE) {
            if (resultCode == Activity.RESULT_OK) {
                final WeakReference<Activity> activityWeakReference = new WeakReference<>(this);
                if (activityWeakReference.get() != null) {
                    final FragmentManager manager = ((AddAccountByCodeActivity)
                            activityWeakReference.get()).getSupportFragmentManager();
                    // The dialog is shown before the token lookup, which may block while
                    // callServerApi waits.
                    final StatusDialogFragment loadingDialog = StatusDialogFragment
                            .newInstanceWithTitle(getString(R.string.msg_processing), getString(R.string.msg_process_provisioning));
                    loadingDialog.show(manager, ApprovalConstants.loadingDialogTag);

                    String newDeviceToken = "";

                    // A null or empty registration ID in the device info falls through to the
                    // stored one.
                    DeviceInfo deviceInfo = viewModel.getDeviceInfoLiveData().getValue();
                    if(deviceInfo != null && deviceInfo.getRegistrationId() != null && !deviceInfo.getRegistrationId().isEmpty()) {
                        newDeviceToken = viewModel.getDeviceInfoLiveData().getValue().getRegistrationId();
                    }else {
                        try{
                            // callServerApi blocks this thread for up to TOKEN_WAIT_SECONDS while
                            // the token is fetched.
                            if (secureStore.getRegistrationId().isEmpty()) {
                                newDeviceToken = callServerApi();
                            } else {
                                newDeviceToken = secureStore.getRegistrationId();
                            }
                        }catch(Exception e){
                            // Any exception from the lookup dismisses the loading dialog and
                            // returns here without provisioning.
                            loadingDialog.dismiss();
                            final StatusDialogFragment failedDialog = StatusDialogFragment
                                    .newFailureInstance(Helpers.getErrorMessage(6002,this));
                            failedDialog.show(manager, ApprovalConstants.provisioningFailedTag);

                            return;
                        }
                    }

                    // Field values are read now, not when they were validated. The callback
                    // receives the loading dialog and the fragment manager.
                    viewModel.provisionDevice(usernameLayout.getEditText().getText().toString(),
                            activationCodeLayout.getEditText().getText().toString(),newDeviceToken,
                            new AddAccountByCodeProvisionCallback(this,loadingDialog, manager));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account_code);
        usernameLayout = (TextInputLayout) findViewById(R.id.usernameWrapper);
        activationCodeLayout = (TextInputLayout) findViewById(R.id.activationCodeWrapper);
        addButton = (Button) findViewById(R.id.btn_add_code);
        // ViewModelProviders ties the view model to this activity, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(ProvisioningViewModel.class);
        secureStore = new ActivityObserver(getApplicationContext());

        addButton.setOnClickListener(new AddAccountByCodeClickListener(this));

        // titleView is inherited from BaseActivity.
        titleView.setText(getString(R.string.title_sms_add));

        // Shows the up arrow; pressing it reaches onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


    }

    @Override
    public void onResume() {

        super.onResume();

    }

}
