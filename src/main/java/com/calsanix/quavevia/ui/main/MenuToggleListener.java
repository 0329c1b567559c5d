/*
 * Click handler for the main floating button that either asks the user to set up a PIN or toggles
 * a three-item floating action menu. Its open or closed state lives in the activity's flagT field,
 * which it reads and flips on each click. Before authentication exists, no menu is shown. Instead,
 * a dialog offers AuthStartListener to begin PIN setup or DismissDialogListener to cancel.
 */
package com.calsanix.quavevia.ui.main;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calsanix.quavevia.R;

class MenuToggleListener implements View.OnClickListener {
    final MainActivity activity;

    final TextView firstText;
    final TextView secondText;
    final TextView thirdText;

    final FloatingActionButton firstFab;
    final FloatingActionButton secondFab;
    final FloatingActionButton thirdFab;

    MenuToggleListener(MainActivity activity, TextView firstText, TextView secondText, TextView thirdText, FloatingActionButton firstFab, FloatingActionButton secondFab, FloatingActionButton thirdFab) {
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.firstFab = firstFab;
        this.secondFab = secondFab;
        this.thirdFab = thirdFab;
    }

    public void onClick(View v) {
        // This check runs before the flagT toggle, so the menu cannot open until authentication is
        // set up.
        if (!this.activity.accountsViewModel.hasAuthentication()) {
            // not set up yet: offer to start the PIN setup instead of opening the menu
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(this.activity.getString(R.string.msg_new_app));
            builder.setMessage(this.activity.getString(R.string.msg_setup_pin_new_app_description));
            builder.setPositiveButton(this.activity.getString(R.string.proceed), new AuthStartListener(this));
            builder.setNegativeButton(this.activity.getString(R.string.cancel), new DismissDialogListener(this));
            builder.show();
        } else if (this.activity.flagT) {
            this.firstText.setVisibility(View.GONE);
            this.secondText.setVisibility(View.GONE);
            this.thirdText.setVisibility(View.GONE);
            this.firstFab.hide();
            this.secondFab.hide();
            this.thirdFab.hide();
            this.activity.flagT = false;
        } else {
            // The flag is set before the buttons are shown, so both branches leave flagT matching
            // what is visible.
            this.activity.flagT = true;
            this.firstFab.show();
            this.secondFab.show();
            this.thirdFab.show();
            this.firstText.setVisibility(View.VISIBLE);
            this.secondText.setVisibility(View.VISIBLE);
            this.thirdText.setVisibility(View.VISIBLE);
        }
    }
}
