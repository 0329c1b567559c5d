/*
 * Shows an incoming approval request in a title-less dialog and routes the user's answer.
 * setCallback and setViewModel must be called before the view is built. onViewCreated reads the
 * current request and account from the view model's live data and fills the header. It then fills
 * either a QR details panel or a scrolling detail panel, chosen by authentication method, and for
 * AUDIO_PASS it fills a certificate spinner from the account list. The approve and reject
 * listeners hold this dialog, so they reach its callback and view model, and each closes the
 * dialog after answering.
 */
package com.calsanix.quavevia.approval.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.viewmodel.AuthenticationViewModel;

import java.util.ArrayList;

// Dialog showing the details of an approval request
public class ApprovalRequestDialog extends DialogFragment {

    /**
     * Set through setCallback; the click listeners call it directly, so it must be set before
     * either button is pressed.
     */
    ApprovalCallback callback;
    /**
     * Source of the request, account and account list shown here; the approve listener also hands
     * it the chosen certificate for AUDIO_PASS requests.
     */
    AuthenticationViewModel viewModel;

    /**
     * Fragments are recreated through a no-argument constructor; callback and view model are plain
     * fields, so a recreated instance has neither until the setters are called again.
     */
    public ApprovalRequestDialog()
    {
    }

    public void setCallback(ApprovalCallback callback)
    {
        this.callback = callback;
    }

    public void setViewModel(AuthenticationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Closes only the underlying dialog window rather than going through the base dismissal, and
     * does nothing when no dialog has been created yet.
     */
    @Override
    public void dismiss() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run here, before the dialog's content view is set, or Android
        // throws; it removes the window title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the two-argument inflate, the layout is attached to container when container is
        // non-null, and the returned view is the one onViewCreated receives.
        return inflater.inflate(R.layout.layout_alert_approval_request, container);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reads whatever request the live data holds at this moment; it is not observed, so a
        // later change is not reflected while the dialog is open.
        RequestInfo requestInfo = (RequestInfo) viewModel.getRequestLiveData().getValue();
        Spinner certificateSpinner = (Spinner)view.findViewById(R.id.list_cert_selection_certificates);
        LinearLayout qrLayout = (LinearLayout) view.findViewById(R.id.layout_qr_info);
        ScrollView scrollViewLayout = (ScrollView) view.findViewById(R.id.scroll_layout_detail);
        // If the layout lacks either panel, the method returns before filling any text, and
        // neither button gets a listener.
        if (qrLayout == null || scrollViewLayout == null) {
            return;
        }
        RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);
        LinearLayout certLayout = (LinearLayout) view.findViewById(R.id.cert_layout);
        TextView reqUsername = (TextView) view.findViewById(R.id.title_name);// this is the account holder's name
        TextView reqType = (TextView) view.findViewById(R.id.title_type_req);// this is the request type, like Payment or login
        Button reject = (Button) view.findViewById(R.id.btn_reject);
        Button approve = (Button) view.findViewById(R.id.btn_approve);
        // The account must already be present in the live data. The name is first and last name
        // joined by one space, e.g. "A" and "B" give "A B".
        Account account = (Account) viewModel.getAccountLiveData().getValue();
        String name = account.getAccountInfo().getFirstName() + " " + account.getAccountInfo().getLastName();
        reqUsername.setText(name);

        // CR requests get the transaction label and the transaction header color. Every other
        // method, QR included, is labelled as an authentication request and keeps the layout's
        // header color.
        if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.CR) {
            reqType.setText(getString(R.string.str_trans_request));
            headerLayout.setBackgroundColor(getResources().getColor(R.color.transaction_bar));

        } else {
            reqType.setText(getString(R.string.str_auth_request));
        }

        // QR requests show only their raw details text and hide the scroll panel. Every other
        // method hides the QR panel and shows the full set of detail fields.
        if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.QR) {
            qrLayout.setVisibility(View.VISIBLE);
            scrollViewLayout.setVisibility(View.GONE);

            TextView qrInfo = (TextView) view.findViewById(R.id.txt_approval_qr_info);// this is the details of the QR request
            qrInfo.setText(requestInfo.getDetails());


        } else {
            qrLayout.setVisibility(View.GONE);

            // The detail line is set only for non-null, non-empty details; otherwise the view
            // keeps the text the layout gives it.
            if (requestInfo.getDetails() != null && requestInfo.getDetails().isEmpty() == false) {
                TextView details = (TextView) view.findViewById(R.id.txt_detail);
                details.setText("Detail :\n" + requestInfo.getDetails());
            }

            scrollViewLayout.setVisibility(View.VISIBLE);

            TextView companyName = (TextView) view.findViewById(R.id.txt_approval_company_name);// this is company name
            TextView appName = (TextView) view.findViewById(R.id.txt_approval_app_name);// this is the name of the app that initiates the request
            TextView ipAddress = (TextView) view.findViewById(R.id.txt_approval_ip_address);// this is IP address that initiates the request
            TextView locationText = (TextView) view.findViewById(R.id.txt_approval_location);// this is the location where the request is initiated
            TextView requestDate = (TextView) view.findViewById(R.id.txt_approval_requet_date);// this is the date that the request is initiated
            TextView requestTime = (TextView) view.findViewById(R.id.txt_approval_request_time);// this is the time that the request is initiated
            TextView auth_method = (TextView) view.findViewById(R.id.txt_approval_auth_method);// this is the name of the request type (authentication method of OTP or PKI)
            // Only AUDIO_PASS makes the certificate section visible and gives the spinner an
            // adapter. The approve listener checks for a selection only for this method. Methods
            // other than the three handled here leave the method label as the layout defines it.
            if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {

                auth_method.setText(getString(R.string.title_audio_token_login));
                certLayout.setVisibility(View.VISIBLE);

                // The spinner lists the view model's account list; the approve listener later
                // casts the selected entry to TokenObject.
                ArrayList tokenObjectList = (ArrayList) viewModel.getAccountListLiveData().getValue();
                CertificateAdapter adapter = new CertificateAdapter(this, getContext(), android.R.layout.simple_spinner_dropdown_item, tokenObjectList);
                certificateSpinner.setAdapter(adapter);

            } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.CR) {

                auth_method.setText(getString(R.string.title_cr_login));

            } else if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.SOFT_CERT) {

                auth_method.setText(getString(R.string.title_soft_cert_login));
            }

            companyName.setText(account.getAccountInfo().getCompanyName());
            appName.setText(requestInfo.getAppName());

            ipAddress.setText(requestInfo.getIp());

            // A location of exactly "-,-" is shown as empty. The shared RequestInfo object itself
            // is changed, so the blank value stays on it after the dialog closes.
            if (requestInfo.getLocation() != null && requestInfo.getLocation().equals("-,-")) {
                requestInfo.setLocation("");
            }
            locationText.setText(requestInfo.getLocation());
            requestDate.setText(requestInfo.getRequestDate());
            requestTime.setText(requestInfo.getRequestTime());
        }

        // user click on Approve button for confirmation
        approve.setOnClickListener(new ApproveClickListener(this, requestInfo, certificateSpinner));

        // user click on Reject button for rejection
        reject.setOnClickListener(new RejectClickListener(this, requestInfo));
    }
}
