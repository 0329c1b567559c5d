/*
 * Binds one card per OtpGenerator in a RecyclerView. Each card shows the holder's name and
 * company, any pending approval requests with countdown bars, buttons whose visibility depends on
 * OTP setup and offline status, and the generated code. Every button gets a fresh listener that
 * holds this adapter and the item. The three show methods generate a code through OtpOperation,
 * passing the device serial when one is stored. Each then calls refresh on the item, switches the
 * card to the code layout through updateViewState, and starts the countdown with scheduleTick.
 * scheduleTick posts an OtpCountdownRunnable on the item's own Handler.
 */
package com.calsanix.quavevia.otp.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.otp.OtpOperation;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.model.OtpGenerator;
import com.calsanix.quavevia.ui.main.AccountListener;
import com.calsanix.quavevia.viewmodel.OtpViewModel;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OtpListAdapter extends RecyclerView.Adapter {
    /**
     * Same list object the caller passed in, so removeItem and replaceItem also change the
     * caller's list.
     */
    List<OtpGenerator> items;
    private Context context;
    /**
     * Read once in the constructor. When it is null, the generation overloads that take no serial
     * are used.
     */
    private String deviceSerial;
    /**
     * scheduleTick replaces it on each call, so it holds the runnable for whichever item was
     * scheduled last.
     */
    Runnable tickRunnable;
    OtpViewModel otpViewModel;
    OtpSelectListener listener;
    AccountListener mainUiHost;
    DeviceAuthentication deviceAuthentication;
    private OtpOperation otpOperation;
    /**
     * In updateViewState, 1 shows the code layout, 3 the idle name layout and 2 the challenge
     * input. In onBindViewHolder, an active item in state 3, 1 or 2 runs showTOtp, showCrOtp or
     * showSignOtp respectively.
     */
    static int STATE_ACTIVE = 2;
    static int STATE_EXPIRED = 3;
    private static int STATE_LOADING = 1;

    /**
     * Holders are reused between items, so the card is first reset to its idle layout with all
     * request layouts hidden before this item's data is applied.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final RequestViewHolder viewHolder = (RequestViewHolder)holder;

        OtpGenerator otpItem = this.items.get(position);

        viewHolder.company.setText(otpItem.getAccount().getAccountInfo().getCompanyName());
        viewHolder.otpGenerated.setText(otpItem.getResponse());

        viewHolder.idleNameLayout.setVisibility(View.VISIBLE);
        viewHolder.otpNameLayout.setVisibility(View.GONE);
        viewHolder.challengeLayout.setVisibility(View.GONE);
        viewHolder.authenticationLayout.setVisibility(View.GONE);
        viewHolder.transactionLayout.setVisibility(View.GONE);


        String name = otpItem.getAccount().getAccountInfo().getFirstName() + " " + this.items.get(position).getAccount().getAccountInfo().getLastName();
        viewHolder.fullName.setText(name);
        viewHolder.otpLabel.setText(name);
        viewHolder.inputLabel.setText(name);

        // Any pending request makes the request area visible and stretches the line view.
        if (!otpItem.getItems().isEmpty() || otpItem.getItems().size() != 0) {
            viewHolder.requestLayout.setVisibility(View.VISIBLE);
            float scale = viewHolder.itemView.getResources().getDisplayMetrics().density;
            int dpAsPixels;
            ViewGroup.LayoutParams layoutParams = viewHolder.lineView.getLayoutParams();
            // 210 dp is converted to pixels and rounded by adding 0.5 and truncating; e.g. at
            // density 2.0, 210 * 2.0 + 0.5 = 420.5 gives 420 px.
            dpAsPixels = (int)(210.0F * scale + 0.5F);
            layoutParams.height = dpAsPixels;
            viewHolder.lineView.requestLayout();

            // Each request starts a timer that is handed to setTimer. When several requests share
            // a type, the later one sets that layout's bar and click listener last.
            for (RequestInfo requestInfo : (List<RequestInfo>) otpItem.getItems()) {
                long currentTime = new Date().getTime();
                long requestLifetime = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.MINUTES);
                // Request time is parsed from text and compared with the clock in epoch
                // milliseconds. A request made 30 s ago has 120000 - 30000 = 90000 ms left, and
                // the value goes negative once the request has expired. Text that is not a number
                // throws NumberFormatException.
                long remainingTime = Long.valueOf(requestInfo.getRequestTime()) + requestLifetime - currentTime;

                if (requestInfo.getType().intValue() == 1) {// If is auth request
                    // The bar's maximum is the full lifetime of 120000 ms.
                    viewHolder.authenticationBar.setMax((int)requestLifetime);
                    otpItem.setTimer((new ProgressCountDownTimer(this, remainingTime, 2000L, requestLifetime, viewHolder, otpItem, requestInfo)).start());
                    viewHolder.authenticationLayout.setVisibility(View.VISIBLE);
                    viewHolder.authenticationLayout.setOnClickListener(new ConfirmClickListener(this, requestInfo, otpItem));
                } else {// If not auth request, then it's trans request
                    viewHolder.transactionBar.setMax((int)requestLifetime);
                    otpItem.setTimer((new TransactionProgressTimer(this, remainingTime, 2000L, requestLifetime, viewHolder, otpItem, requestInfo)).start());
                    viewHolder.transactionLayout.setVisibility(View.VISIBLE);
                    viewHolder.transactionLayout.setOnClickListener(new TransactionConfirmClickListener(this, requestInfo, otpItem));
                }
            }
        } else {
            viewHolder.requestLayout.setVisibility(View.GONE);
        }

        // Accounts without OTP info show the activate button; the OTP buttons are made INVISIBLE,
        // so they keep their space in the layout.
        if (otpItem.getAccount().getOtpInfo() == null) {
            viewHolder.activateOtpLayout.setVisibility(View.VISIBLE);
            viewHolder.buttonLayout.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.activateOtpLayout.setVisibility(View.GONE);
            viewHolder.buttonLayout.setVisibility(View.VISIBLE);
        }

        // Offline accounts hide the sync and QR buttons and use a separate sign button background.
        // Online ones restore the background the holder keeps in signBackground.
        if (otpItem.getAccount().getAccountInfo().isOffline()) {
            viewHolder.syncButton.setVisibility(View.INVISIBLE);
            viewHolder.qrButton.setVisibility(View.INVISIBLE);
            viewHolder.signButton.setBackgroundResource(R.drawable.background_sign_button);
        } else {
            viewHolder.syncButton.setVisibility(View.VISIBLE);
            viewHolder.qrButton.setVisibility(View.VISIBLE);
            viewHolder.signButton.setBackground(viewHolder.signBackground);
        }

        // New listeners on each bind replace those left from the item that was bound to this
        // holder before.
        viewHolder.activateOtpButton.setOnClickListener(new ActivateClickListener(this, viewHolder, otpItem, position));
        viewHolder.timeButton.setOnClickListener(new AuthClickListener(this, otpItem, viewHolder));
        viewHolder.crButton.setOnClickListener(new ChallengeInputListener(this, otpItem, viewHolder, position));
        viewHolder.signButton.setOnClickListener(new SigningInputListener(this, otpItem, viewHolder));
        viewHolder.syncButton.setOnClickListener(new SyncClickListener(this, viewHolder, otpItem));
        viewHolder.qrButton.setOnClickListener(new ApproveClickListener(this, otpItem));

        // Exceptions from the show methods are printed and swallowed, leaving the card in whatever
        // layout it had reached. Active items regenerate their code on every bind.
        try {
            if (otpItem.isActive()) {
                if (otpItem.getState() == STATE_EXPIRED) {

                    showTOtp(viewHolder, otpItem);

                } else if (otpItem.getState() == STATE_LOADING) {

                    showCrOtp(viewHolder, otpItem);

                } else if (otpItem.getState() == STATE_ACTIVE) {

                    showSignOtp(viewHolder, otpItem);

                }
            } else {
                otpItem.getSynced().booleanValue();
                // Inactive items return to the idle name layout with both flags cleared.
                updateViewState(STATE_EXPIRED, viewHolder, otpItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_otpitem, parent, false);
        return new RequestViewHolder(view);
    }

    public OtpListAdapter(List items, OtpOperation otpOperation, DeviceAuthentication deviceAuthentication, OtpViewModel otpViewModel, OtpSelectListener listener, AccountListener mainUiHost, Context context) {
        this.items = items;
        this.otpOperation = otpOperation;
        this.deviceAuthentication = deviceAuthentication;
        this.otpViewModel = otpViewModel;
        this.listener = listener;
        this.mainUiHost = mainUiHost;
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE. A missing value leaves deviceSerial null.
        this.deviceSerial = this.context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", 0)
                .getString("BUILDSERIAL_UNIQUE_ID", null);
    }


    /**
     * Switches the card among its three layouts and sets the item's synced and ready flags. State
     * 1 shows the code with synced false and ready true. State 3 shows the idle name, clears
     * pending ticks if the item was ready, and clears both flags. State 2 shows the challenge
     * input with synced true and ready false. Any other value changes nothing.
     */
    final void updateViewState(int state, final RequestViewHolder viewHolder, final OtpGenerator otpItem) {


        if (state == STATE_LOADING) {
            // Displaying OTP layout
            viewHolder.otpNameLayout.setVisibility(View.VISIBLE);
            viewHolder.idleNameLayout.setVisibility(View.INVISIBLE);
            viewHolder.challengeLayout.setVisibility(View.INVISIBLE);
            otpItem.setSynced(false);
            otpItem.setReady(true);

        } else if (state == STATE_EXPIRED) {
            // Displaying initial layout
            if (otpItem.getHandler() != null && otpItem.getReady()) {
                Handler handler = otpItem.getHandler();
                // Each item has its own handler, which holds only that item's countdown ticks.
                handler.removeCallbacksAndMessages(null);
            }

            viewHolder.otpNameLayout.setVisibility(View.INVISIBLE);
            viewHolder.idleNameLayout.setVisibility(View.VISIBLE);
            viewHolder.challengeLayout.setVisibility(View.INVISIBLE);
            otpItem.setSynced(false);
            otpItem.setReady(false);

        } else if (state == STATE_ACTIVE) {
            // Displaying challenge input layout
            viewHolder.otpNameLayout.setVisibility(View.INVISIBLE);
            viewHolder.idleNameLayout.setVisibility(View.INVISIBLE);
            viewHolder.challengeLayout.setVisibility(View.VISIBLE);
            otpItem.setSynced(true);
            otpItem.setReady(false);
        }
    }

    /**
     * Replaces tickRunnable with a new countdown, and any tick still pending for the item. The
     * item's handler must be non-null or this throws.
     */
    final void scheduleTick(final long timeToWait, final RequestViewHolder viewHolder, final OtpGenerator otpItem, final DeviceAuthentication deviceAuthentication) {
        tickRunnable = new OtpCountdownRunnable(this, otpItem,
                viewHolder, deviceAuthentication);
        otpItem.getHandler().removeCallbacksAndMessages(null);
        otpItem.getHandler().postDelayed(tickRunnable, timeToWait);
    }

    /**
     * Generates a challenge-response code from the item's stored challenge. On failure it sets an
     * error on the challenge field and returns before refresh or any layout change, so the card
     * and flags stay as they were.
     */
    void showCrOtp(final RequestViewHolder viewHolder, final OtpGenerator otpItem) throws Exception {

        String otpResponse = null;

        // Both the serial and no-serial calls turn any exception into the same field error.
        if (deviceSerial == null) { // No serial
            try {
                otpResponse = otpOperation.generateCrOtp(otpItem.getChallenge(), otpItem.getAccount().getOtpInfo(), deviceAuthentication);
            } catch (Exception e) {
                viewHolder.challengeEdit.setError("Invalid challenge"); // Show error
                return;
            }

        } else { // Have serial
            try {
                otpResponse = otpOperation.generateCrOtp(otpItem.getChallenge(), deviceSerial, otpItem.getAccount().getOtpInfo(), deviceAuthentication);
            } catch (Exception e) {
                viewHolder.challengeEdit.setError("Invalid challenge");
                return;
            }
        }

        // refresh gets 1 here, 2 in showSignOtp and 3 in showTOtp, and runs before the new code is
        // shown.
        otpItem.refresh(1);
        viewHolder.otpGenerated.setText(otpResponse);
        updateViewState(STATE_LOADING, viewHolder, otpItem);
        // The first countdown tick comes 50 ms later on the item's handler, which must not be
        // null.
        scheduleTick(50L, viewHolder, otpItem, deviceAuthentication);
        viewHolder.countdown.setReverse(true);
        viewHolder.countdown.setColor(Color.parseColor("#516073"));
    }

    /**
     * Follows the same flow as showCrOtp, using the signing call and the error text "Invalid
     * data". The countdown color depends on getExpired, which is read after refresh(2).
     */
    final void showSignOtp(final RequestViewHolder viewHolder, final OtpGenerator otpItem) throws Exception {
        String otpResponse = null;

        if (deviceSerial == null) { // No serial
            try {
                otpResponse = otpOperation.generateSignOtp(otpItem.getChallenge(), otpItem.getAccount().getOtpInfo(), deviceAuthentication);
            } catch (Exception e) {
                viewHolder.challengeEdit.setError("Invalid data");
                return;

            }
        } else { // Have Serial
            try {
                otpResponse = otpOperation.generateSignOtp(otpItem.getChallenge(), deviceSerial, otpItem.getAccount().getOtpInfo(), deviceAuthentication);

            } catch (Exception e) {
                viewHolder.challengeEdit.setError("Invalid data");
                return;
            }
        }
        otpItem.refresh(2);
        viewHolder.otpGenerated.setText(otpResponse);
        updateViewState(STATE_LOADING, viewHolder, otpItem);
        scheduleTick(50L, viewHolder, otpItem, deviceAuthentication);

        if (otpItem.getExpired()) {
            viewHolder.countdown.setReverse(true);
            viewHolder.countdown.setColor(Color.parseColor("#71D287"));
        } else {
            viewHolder.countdown.setReverse(true);
            viewHolder.countdown.setColor(Color.parseColor("#6C6CFA"));
        }
    }

    /**
     * Makes a time-based code without a challenge. Unlike the other two, refresh runs before
     * generation, and a generation failure propagates to the caller instead of marking a field.
     */
    final void showTOtp(final RequestViewHolder viewHolder, final OtpGenerator otpItem) throws Exception {
        otpItem.refresh(3);
        String otpResponse = null;

        if (deviceSerial == null) { // No serial
            otpResponse = otpOperation.generateTOtp(otpItem.getAccount().getOtpInfo(), deviceAuthentication);
        } else { // Have serial
            otpResponse = otpOperation.generateTOtp(deviceSerial, otpItem.getAccount().getOtpInfo(), deviceAuthentication);
        }
        viewHolder.otpGenerated.setText(otpResponse);
        updateViewState(STATE_LOADING, viewHolder, otpItem);
        scheduleTick(50L, viewHolder, otpItem, deviceAuthentication);
        viewHolder.countdown.setReverse(true);
        viewHolder.countdown.setColor(Color.parseColor("#DB6666")); // set red
    }


    // Remove a RecyclerView item containing a specified Data object
    public void removeItem(int position) {
        // position must be inside the list or remove throws IndexOutOfBoundsException.
        // notifyItemRemoved updates only that row rather than the whole list.
        this.items.remove(position);
        notifyItemRemoved(position);
    }

    // Replace a RecyclerView item containing a specified Data object
    public void replaceItem(int position, OtpGenerator item) {
        // Flags the item expired and ready and calls refresh(2) before storing it. set replaces an
        // existing entry, so position must already be in the list.
        item.setExpired(true);
        item.setReady(true);
        item.refresh(2);
        this.items.set(position, item);
        notifyItemChanged(position);
    }

    public int getItemCount() {
        return this.items.size();
    }
}
