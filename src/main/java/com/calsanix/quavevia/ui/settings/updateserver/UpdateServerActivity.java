/*
 * Screen that fills two text fields with the current web-service and approval URLs from
 * Configuration. On save, it hands the trimmed values to ConfigurationViewModel. The activity is
 * its own ResultCallback: success closes the screen, and an error puts a message on the service
 * URL field.
 */
package com.calsanix.quavevia.ui.settings.updateserver;

import android.arch.lifecycle.Helpers;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.otp.BaseActivity;
import com.calsanix.quavevia.viewmodel.ConfigurationViewModel;
import com.quavevia.module.common.Configuration;

/**
 * Shows the web-service and approval URLs and saves them; the next server call goes to the new
 * address.
 */
public class UpdateServerActivity extends BaseActivity implements ResultCallback {
    private TextInputLayout serviceUrlWrapper;
    private TextInputLayout approvalUrlWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_server);
        titleView.setText(R.string.title_change_server);
        serviceUrlWrapper = findViewById(R.id.serviceUrlWrapper);
        approvalUrlWrapper = findViewById(R.id.approvalUrlWrapper);
        serviceUrlWrapper.getEditText().setText(Configuration.getInstance().getWebServiceUrl());
        approvalUrlWrapper.getEditText().setText(Configuration.getInstance().getApprovalUrl());
        findViewById(R.id.btn_save_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    private void save() {
        String serviceUrl = serviceUrlWrapper.getEditText().getText().toString().trim();
        String approvalUrl = approvalUrlWrapper.getEditText().getText().toString().trim();
        // Each field's error is set or cleared on every save, so an error from an earlier attempt
        // disappears once that field is filled.
        serviceUrlWrapper.setError(serviceUrl.isEmpty() ? Helpers.getErrorMessage(20029, this) : null);
        approvalUrlWrapper.setError(approvalUrl.isEmpty() ? Helpers.getErrorMessage(20030, this) : null);
        // Sends only when both values are non-empty. A field holding only spaces trims to empty
        // and blocks the save.
        if (!serviceUrl.isEmpty() && !approvalUrl.isEmpty())
            ViewModelProviders.of(this).get(ConfigurationViewModel.class).setServerUrls(serviceUrl, approvalUrl, this);
    }

    @Override
    public void onSuccess() {
        finish();
    }

    @Override
    public void onError(Integer errorCode) {
        // Every error code shows the same message, placed on the service URL field only.
        serviceUrlWrapper.setError(Helpers.getErrorMessage(20031, this));
    }
}
