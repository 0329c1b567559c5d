/*
 * Handles the result of an OTP sync check started by SyncClickListener. Both outcomes hide the
 * progress layout, bring back the button layout and show a long Snackbar on the card, with the
 * failure text in red or the success text in green. Unlike provisioning success, no row is
 * rebound.
 */
package com.calsanix.quavevia.otp.list;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.ResultCallback;

class SyncCallback implements ResultCallback {
    final SyncClickListener syncListener;

    SyncCallback(final SyncClickListener syncListener) {
        this.syncListener = syncListener;
    }

    @Override
    public void onError(final Integer message) {
        // Error and success restore the same layouts because SyncClickListener only hid
        // buttonLayout, so the card returns to its button state either way.
        syncListener.holder.syncOrActivateLayout.setVisibility(View.GONE);
        syncListener.holder.buttonLayout.setVisibility(View.VISIBLE);
        // show error message
        Snackbar snackbar = Snackbar.make(
                syncListener.holder.itemLayout,
                syncListener.holder.itemView.getResources().
                        getString(R.string.msg_failed_sync_otp),
                Snackbar.LENGTH_LONG
        );
        // snackbar_text is the Snackbar's message view; it is looked up only to change the text
        // colour.
        TextView snackbarTextView = (TextView)snackbar.getView().
                findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.RED);
        snackbar.show();
    }

    @Override
    public void onSuccess() {
        syncListener.holder.syncOrActivateLayout.setVisibility(View.GONE);
        syncListener.holder.buttonLayout.setVisibility(View.VISIBLE);
        // show success message
        Snackbar snackbar = Snackbar.make(
                syncListener.holder.itemLayout,
                syncListener.holder.itemView.getResources().
                        getString(R.string.msg_success_sync_otp),
                Snackbar.LENGTH_LONG
        );
        TextView snackbarTextView = (TextView)snackbar.getView().
                findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.GREEN);
        snackbar.show();
    }
}
