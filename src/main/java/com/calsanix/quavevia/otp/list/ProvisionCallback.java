/*
 * Handles the result of OTP provisioning started by ActivateClickListener. Both outcomes hide the
 * progress layout and show a long Snackbar on the card, with red text on error and green text on
 * success. On error the activate layout returns so the user can retry. On success the button
 * layout is shown and the row at the listener's captured position is rebound.
 */
package com.calsanix.quavevia.otp.list;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.binding.ResultCallback;

class ProvisionCallback implements ResultCallback {
    final ActivateClickListener activateListener;

    ProvisionCallback(final ActivateClickListener activateListener) {
        this.activateListener = activateListener;
    }

    @Override
    public void onError(Integer message) {
        activateListener.holder.syncOrActivateLayout.setVisibility(View.GONE);
        activateListener.holder.activateOtpLayout.setVisibility(View.VISIBLE);

        // show error message
        Snackbar snackbar = Snackbar.make(
                activateListener.holder.itemLayout,
                activateListener.holder.itemView.getResources().
                        getString(R.string.msg_failed_otp_provision),
                Snackbar.LENGTH_LONG
        );
        // snackbar_text is the Snackbar's own message view; it is looked up here only to recolour
        // the text.
        TextView snackbarTextView = (TextView)snackbar.getView().
                findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.RED);
        snackbar.show();
    }

    @Override
    public void onSuccess() {
        activateListener.holder.syncOrActivateLayout.setVisibility(View.GONE);
        // Unlike onError, activateOtpLayout stays gone as ActivateClickListener left it, and
        // buttonLayout takes its place.
        activateListener.holder.buttonLayout.setVisibility(View.VISIBLE);

        // Rebind the item to reflect the change
        activateListener.owner.notifyItemChanged(activateListener.position);

        // show success message
        Snackbar snackbar = Snackbar.make(
                activateListener.holder.itemLayout,
                activateListener.holder.itemView.getResources().
                        getString(R.string.msg_success_otp_provision),
                Snackbar.LENGTH_LONG
        );
        TextView snackbarTextView = (TextView)snackbar.getView().
                findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.GREEN);
        snackbar.show();
    }
}
