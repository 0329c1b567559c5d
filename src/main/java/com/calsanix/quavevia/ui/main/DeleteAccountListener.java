package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.ra;

import com.calsanix.quavevia.R;

/**
 * Removes the account from the adapter and passes the same index to the view model, so both must
 * still refer to the same list order.
 */
class DeleteAccountListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int position;
    final String accountName;

    DeleteAccountListener(MainActivity activity, int position, String accountName) {
        this.activity = activity;
        this.position = position;
        this.accountName = accountName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.accountAdapter.removeItem(position);
        activity.accountsViewModel.setAccountIndex(position);

        ra snackbar = ra.a(activity.rootLayout,
                String.format(activity.getString(R.string.msg_success_delete_account), accountName),
                0);
        snackbar.e(Color.YELLOW);
        snackbar.i();
    }
}
