/*
 * Shows a short status popup after an account or approval action. An integer type stored in the
 * fragment arguments chooses the icon, title and description, or a progress spinner for type 7.
 * The factory methods build those arguments. show adds the fragment through its own transaction
 * and arranges a dismissal three seconds later, unless the tag is the loading tag. isResumed
 * follows this instance's lifecycle, so show does nothing once the instance has paused or saved
 * its state, until it resumes.
 */
package com.calsanix.quavevia.approval.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.util.ApprovalConstants;

import java.util.Timer;

public class StatusDialogFragment extends DialogFragment {
    /**
     * Starts true so that a new instance can be shown. onPause and onSaveInstanceState clear it,
     * and onResume sets it again.
     */
    private Boolean isResumed = true;
    private String logTag = "StatusDialogFragment";

    /**
     * A recreated fragment is built through this constructor; the framework restores the
     * setArguments bundle, so all display data lives there.
     */
    public StatusDialogFragment() {
    }

    /**
     * Type 7 puts the popup in progress mode: the spinner is shown, the status icon is hidden, and
     * the given title and description are kept, because case 7 sets no text.
     */
    public static StatusDialogFragment newInstanceWithTitle(String title, String description) {
        StatusDialogFragment fragment = new StatusDialogFragment();

        Bundle args = new Bundle();
        args.putString("description", description);
        args.putString("title", title);
        args.putInt("type", 7);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Type 2 replaces both title and description with success strings, so no description needs to
     * be passed.
     */
    public static StatusDialogFragment newSuccessInstance() {
        return newInstance(null, 2);
    }

    /**
     * Type 1 sets a failure title and icon but keeps the passed description.
     */
    public static StatusDialogFragment newFailureInstance(String description) {
        return newInstance(description, 1);
    }

    /**
     * No title is stored, so the title reads as empty. A status that matches no case in
     * onViewCreated leaves the icon and texts as the layout and arguments give them.
     */
    public static StatusDialogFragment newInstance(String description, int status) {
        StatusDialogFragment fragment = new StatusDialogFragment();

        Bundle args = new Bundle();
        args.putString("description", description);
        args.putInt("type", status);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Bypasses the base dismissal and only closes the window; does nothing when no dialog exists
     * yet.
     */
    @Override
    public void dismiss() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Builds and commits the add transaction itself instead of calling the base show.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (!isResumed) {
            return;
        }
        // A new Timer is made on each call; the scheduled task cancels it after it fires, and the
        // catch below cancels it when the commit fails.
        Timer timer = new Timer();

        try {
            // schedule a dismiss after 3 seconds, except for the progress dialog
            if (!tag.contentEquals(ApprovalConstants.loadingDialogTag)) {
                timer.schedule(new DismissTimerTask(this, timer), 3000);
            }

            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();

        } catch (IllegalStateException e) {
            Log.d(logTag, "Exception", e);
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            timer.cancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A non-cancelable popup is not closed by back press or an outside touch, only by the
        // timer task or a dismiss call.
        setCancelable(false);
        return inflater.inflate(R.layout.layout_alert_approval_status, container);
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only marks the instance as not resumed, so later show calls return early until onResume
        // runs.
        isResumed = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Missing keys read as empty strings. Empty values are skipped below, so the layout's own
        // texts remain.
        String desc = getArguments().getString("description", "");
        String title = getArguments().getString("title", "");

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The factories always store a type. An absent one would read as 0 and match no case.
        int status = getArguments().getInt("type");
        ImageView statusImage = (ImageView) view.findViewById(R.id.status_img);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView desc_text = (TextView) view.findViewById(R.id.description_text);
        if (!desc.isEmpty())
            desc_text.setText(desc);
        if (!title.isEmpty())
            titleText.setText(title);


        // Types 1 to 6 set a title and icon, and these titles override any title argument. Types
        // 2, 4 and 5 also set a fixed description. Types 1, 3 and 6 keep the description from the
        // arguments.
        switch (status) {
            case 1: {
                titleText.setText(getResources().getString(R.string.msg_add_account_failed));
                statusImage.setBackgroundResource(R.drawable.failed_status_icon);
                break;
            }

            case 2: {
                titleText.setText(getResources().getString(R.string.msg_add_account_success));
                desc_text.setText(getResources().getString(R.string.msg_add_account_success_description));
                statusImage.setBackgroundResource(R.drawable.success_status_icon);
                break;
            }

            case 3: {
                titleText.setText(getResources().getString(R.string.msg_request_reject_failed));
                statusImage.setBackgroundResource(R.drawable.failed_status_icon);
                break;
            }

            case 4: {
                titleText.setText(getResources().getString(R.string.msg_request_rejected));
                desc_text.setText(getResources().getString(R.string.msg_request_rejected_desc));
                statusImage.setBackgroundResource(R.drawable.reject_success_icon);
                break;
            }

            case 5:
                titleText.setText(getResources().getString(R.string.msg_request_approved));
                desc_text.setText(getResources().getString(R.string.msg_request_approved_desc));
                statusImage.setBackgroundResource(R.drawable.success_status_icon);
                break;

            case 6:
                titleText.setText(getResources().getString(R.string.msg_request_approve_failed));
                statusImage.setBackgroundResource(R.drawable.failed_status_icon);
                break;

            case 7:
                progressBar.setVisibility(View.VISIBLE);
                statusImage.setVisibility(View.GONE);
                break;
        }
    }

}
