/*
 * Holds the views of one OTP list card. Each view is looked up by id once, when the holder is
 * built, so the adapter and listeners can fill and toggle views without repeating the lookup. The
 * card has separate layouts for the idle name, the OTP name, a pending request, challenge input,
 * sync or activate progress, and buttons. Listeners switch between these layouts with
 * setVisibility.
 */
package com.calsanix.quavevia.otp.list;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.ui.main.CountdownIndicator;

public class RequestViewHolder extends RecyclerView.ViewHolder {
    TextView fullName;
    TextView company;
    TextView otpGenerated;
    TextView otpLabel;
    TextView inputLabel;
    /**
     * The activate and sync listeners set this text before each call, so it always matches the
     * operation in progress.
     */
    TextView loadingMessage;
    LinearLayout authenticationLayout;
    LinearLayout transactionLayout;
    /**
     * ProgressCountDownTimer sets this bar's progress in milliseconds elapsed.
     */
    ProgressBar authenticationBar;
    /**
     * ProgressCountDownTimer reads only this bar's context, to reach PendingRequestStore.
     */
    ProgressBar transactionBar;
    /**
     * Public, unlike the other fields, so code outside this package can reach the card's
     * foreground.
     */
    public RelativeLayout foreground;
    LinearLayout idleNameLayout;
    LinearLayout otpNameLayout;
    LinearLayout requestLayout;
    /**
     * Every Snackbar for this card is anchored here.
     */
    FrameLayout itemLayout;
    LinearLayout challengeLayout;
    /**
     * Shown while activate or sync is running, in place of activateOtpLayout or buttonLayout.
     */
    LinearLayout syncOrActivateLayout;
    LinearLayout buttonLayout;
    LinearLayout activateOtpLayout;
    /**
     * Shared by challenge-response and signing input. Each mode's listener resets the hint, the
     * length filter, the generate button colour and the button's click listener.
     */
    EditText challengeEdit;
    Button timeButton;
    Button crButton;
    Button qrButton;
    Button signButton;
    /** The sign button's own background, which an offline account's card replaces. */
    Drawable signBackground;
    Button syncButton;
    Button activateOtpButton;
    /**
     * OtpCountdownRunnable sets this indicator's phase to the fraction of the window that remains.
     */
    CountdownIndicator countdown;
    View lineView;
    /**
     * Its click listener is replaced each time an input mode is chosen, so the mode opened last
     * decides what a click submits.
     */
    Button generateButton;

    public RequestViewHolder(final View view) {

        super(view);
        fullName = (TextView) view.findViewById(R.id.textFullName);
        company = (TextView) view.findViewById(R.id.textCompany);
        otpGenerated = (TextView) view.findViewById(R.id.text_otp_generated);
        otpLabel = (TextView) view.findViewById(R.id.textFullName_otp);
        inputLabel = (TextView) view.findViewById(R.id.textFullName_input);
        loadingMessage = (TextView) view.findViewById(R.id.loading_message);
        authenticationLayout = (LinearLayout) view.findViewById(R.id.authentication_layout);
        transactionLayout = (LinearLayout) view.findViewById(R.id.transaction_layout);
        authenticationBar = (ProgressBar) view.findViewById(R.id.authenticationBar);
        transactionBar = (ProgressBar) view.findViewById(R.id.transactionBar);
        final RelativeLayout deleteView = (RelativeLayout) view.findViewById(R.id.view_background);
        foreground = (RelativeLayout) view.findViewById(R.id.view_foreground);
        idleNameLayout = (LinearLayout) view.findViewById(R.id.card_lay_name_idle);
        otpNameLayout = (LinearLayout) view.findViewById(R.id.card_lay_name_otp);
        requestLayout = (LinearLayout) view.findViewById(R.id.card_lay_req);
        itemLayout = (FrameLayout) view.findViewById(R.id.layout_item);
        challengeLayout = (LinearLayout) view.findViewById(R.id.card_lay_input_challenge);
        syncOrActivateLayout = (LinearLayout) view.findViewById(R.id.card_lay_sync_or_activate);
        buttonLayout = (LinearLayout) view.findViewById(R.id.card_lay_button);
        activateOtpLayout = (LinearLayout) view.findViewById(R.id.card_lay_activate_otp);
        challengeEdit = (EditText) view.findViewById(R.id.edit_challenge);
        timeButton = (Button) view.findViewById(R.id.buttonTime);
        crButton = (Button) view.findViewById(R.id.buttonCr);
        qrButton = (Button) view.findViewById(R.id.buttonQr);
        signButton = (Button) view.findViewById(R.id.buttonSign);
        signBackground = signButton.getBackground();
        syncButton = (Button) view.findViewById(R.id.buttonSync);
        activateOtpButton = (Button) view.findViewById(R.id.activate_otp_button);
        countdown = (CountdownIndicator) view.findViewById(R.id.countdown_circular);
        lineView = view.findViewById(R.id.lineView);
        generateButton = (Button) view.findViewById(R.id.button_generate);
    }
}
