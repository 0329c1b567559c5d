/*
 * Handles a tap on a pending transaction row by asking the adapter's host screen to open that
 * request for the row's account.
 */
package com.calsanix.quavevia.otp.list;

import android.view.View;

import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.otp.model.OtpGenerator;

class TransactionConfirmClickListener implements View.OnClickListener {
    final OtpListAdapter owner;
    final RequestInfo requestInfo;
    final OtpGenerator request;

    /**
     * All three references are kept as given; onClick reads the request id from requestInfo and
     * the account from request only when the row is tapped.
     */
    TransactionConfirmClickListener(
            final OtpListAdapter owner,
            final RequestInfo requestInfo,
            final OtpGenerator request
    ) {

        this.owner = owner;
        this.requestInfo = requestInfo;
        this.request = request;
    }

    @Override
    public void onClick(final View v) {
        // Opens the request by its id for this row's account.
        owner.mainUiHost.onAccountSelected(requestInfo.getRequestId(), request.getAccount());
    }
}
