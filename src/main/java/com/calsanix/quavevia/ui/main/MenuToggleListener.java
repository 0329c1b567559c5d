package com.calsanix.quavevia.ui.main;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calsanix.quavevia.R;

/**
 * Main floating button handler: before setup it offers PIN setup, afterwards it toggles three
 * labelled buttons.
 */
class MenuToggleListener implements View.OnClickListener {
    final MainActivity activity;

    final TextView firstText;
    final TextView secondText;
    final TextView thirdText;

    final FloatingActionButton firstFab;
    final FloatingActionButton secondFab;
    final FloatingActionButton thirdFab;

    MenuToggleListener(MainActivity paramMainActivity, TextView paramTextView1, TextView paramTextView2, TextView paramTextView3, FloatingActionButton paramFloatingActionButton1, FloatingActionButton paramFloatingActionButton2, FloatingActionButton paramFloatingActionButton3) {
        this.activity = paramMainActivity;
        this.firstText = paramTextView1;
        this.secondText = paramTextView2;
        this.thirdText = paramTextView3;
        this.firstFab = paramFloatingActionButton1;
        this.secondFab = paramFloatingActionButton2;
        this.thirdFab = paramFloatingActionButton3;
    }

    public void onClick(View paramView) {
        // Until setup is done the menu never opens; the dialog replaces the toggle.
        if (!this.activity.accountsViewModel.hasAuthentication()) {
            // not set up yet: offer to start the PIN setup instead of opening the menu
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.activity);
            localBuilder.setTitle(this.activity.getString(R.string.msg_new_app));
            localBuilder.setMessage(this.activity.getString(R.string.msg_setup_pin_new_app_description));
            localBuilder.setPositiveButton(this.activity.getString(R.string.proceed), new AuthStartListener(this));
            localBuilder.setNegativeButton(this.activity.getString(R.string.cancel), new DismissDialogListener(this));
            localBuilder.show();
        } else if (this.activity.flagT) {
            this.firstText.setVisibility(View.GONE);
            this.secondText.setVisibility(View.GONE);
            this.thirdText.setVisibility(View.GONE);
            this.firstFab.hide();
            this.secondFab.hide();
            this.thirdFab.hide();
            // Flag is cleared only after hiding, and set before showing below, so every path
            // leaves it consistent.
            this.activity.flagT = false;
        } else {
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
