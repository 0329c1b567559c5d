/*
 * Carries out a confirmed account deletion. It removes the row at the captured position from the
 * adapter, passes the same position to the accounts view model, and then shows a Snackbar built
 * from the delete-success message and the account name. The position is fixed when the dialog is
 * built, so it must still point at that row when Delete is tapped.
 */
package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;

import com.calsanix.quavevia.R;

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

        Snackbar snackbar = Snackbar.make(activity.rootLayout,
                String.format(activity.getString(R.string.msg_success_delete_account), accountName),
                0);
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }
}
