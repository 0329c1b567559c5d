/*
 * Runs the main account screen: it lists accounts as OTP generators, deletes one on a left swipe,
 * starts QR authentication and audio PIN login, and answers pending approval requests. Approving
 * first passes device authentication (request code 11) and then calls authenticateRequest, while
 * rejecting calls confirmRequest directly; both send stored coordinates only when fine-location
 * permission is granted. Helper callback and listener classes reach into package-private fields
 * such as accountAdapter, accountsViewModel and approved. Two timers, restarted on every touch,
 * drive an idle dialog, and four receivers live between onResume and onPause.
 */
package com.calsanix.quavevia.ui.main;

import android.Manifest;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.arch.lifecycle.Helpers;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.otp.OtpOperation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.BaseActivity;
import com.calsanix.quavevia.approval.dialog.ApprovalCallback;
import com.calsanix.quavevia.approval.dialog.ApprovalRequestDialog;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.otp.list.OtpListAdapter;
import com.calsanix.quavevia.otp.list.OtpSelectListener;
import com.calsanix.quavevia.otp.list.RequestViewHolder;
import com.calsanix.quavevia.data.ActivityObserver;
import com.calsanix.quavevia.otp.model.OtpGenerator;
import com.calsanix.quavevia.push.QuaveviaFirebaseMessageService;
import com.calsanix.quavevia.ui.add.AddAccountByCodeActivity;
import com.calsanix.quavevia.ui.add.AddAccountByQrActivity;
import com.calsanix.quavevia.ui.add.AddAccountOfflineActivity;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.qrauthentication.QrAuthenticationActivity;
import com.calsanix.quavevia.ui.settings.SettingsActivity;
import com.calsanix.quavevia.util.ApprovalConstants;
import com.calsanix.quavevia.util.DialogHelper;
import com.calsanix.quavevia.viewmodel.AccountsViewModel;
import com.calsanix.quavevia.viewmodel.AuthenticationViewModel;
import com.calsanix.quavevia.viewmodel.OtpViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity
        implements ApprovalCallback, OtpSelectListener, SwipeListener, AccountListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    AccountsViewModel accountsViewModel;
    ActivityObserver settingsStore;
    private HeadsetPlugReceiver headsetReceiver;
    android.support.v7.app.AlertDialog idleDialog;
    RelativeLayout rootLayout;
    TextView infoLabel;
    RecyclerView accountList;

    OtpListAdapter accountAdapter;
    /**
     * Read by adapter position in onItemSwiped and searched by account id after a QR scan, so its
     * order has to match the rows the adapter shows.
     */
    List<OtpGenerator> accounts;
    AuthenticationViewModel authenticationViewModel;
    Boolean flagT = false;
    Boolean flagU = false;
    /**
     * Remembered by startQrAuthentication so the scan can be started again from
     * onRequestPermissionsResult once the camera request (code 3) is granted.
     */
    private OtpGenerator selectedAccountItem;
    /**
     * Cleared when device authentication for an approval returns OK, and set back to true by
     * ApproveRequestCallback on success or error.
     */
    Boolean approved = false;
    /**
     * Both timers are null whenever nothing is scheduled; startIdleTimer only creates a timer that
     * is null, so cancelIdleTimers must run first to restart a countdown.
     */
    private Timer sessionTimer;
    private Timer idleTimer;
    private GoogleApiClient googleApiClient;
    private Location lastLocation;
    /**
     * Coordinates kept as text and filled by onConnected; empty strings stand for no known
     * location.
     */
    private String latitude="";
    private String longitude="";
    String tag = "MainActivity";



    /**
     * Builds the views, view models, observers, buttons, dialogs and receivers in one pass;
     * notificationReceiver and headsetReceiver are created here because onResume, which runs after
     * this, registers them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        infoLabel = (TextView) findViewById(R.id.lblinfo);

        // One OtpOperation is shared by the account observer and the pending-request observer.
        OtpOperation operation = new OtpOperation();

        accountList = (RecyclerView) findViewById(R.id.recycler_view);

        OtpViewModel otpViewModel = ViewModelProviders.of(this).get(OtpViewModel.class);
        accountsViewModel = ViewModelProviders.of(this).get(AccountsViewModel.class);
        authenticationViewModel = ViewModelProviders.of(this).get(AuthenticationViewModel.class);

        // Connecting is asynchronous; the last known location is read later, in onConnected.
        googleApiClient = new GoogleApiClient.Builder(MainActivity.this)
                .addConnectionCallbacks(MainActivity.this)
                .addOnConnectionFailedListener(MainActivity.this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        // Picks the empty-state label or the list depending on whether the view model returns an
        // accounts object at all.
        if (accountsViewModel.getAccounts() == null) {
            infoLabel.setVisibility(View.VISIBLE);
            accountList.setVisibility(View.GONE);
        } else {
            infoLabel.setVisibility(View.GONE);
            accountList.setVisibility(View.VISIBLE);
        }
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        accountList.setItemAnimator(new DefaultItemAnimator());
        // Starts empty on every creation of the activity, before any observer is attached.
        accounts = new ArrayList<>();

        // The device-auth, account and pending-request observers all hold this activity; the last
        // two also share operation, otpViewModel and layoutManager, which is why layoutManager is
        // built here and never set on the list directly.
        accountsViewModel.getAuthentication().observe(MainActivity.this, new DeviceAuthObserver(this));
        accountsViewModel.getAccounts().observe(MainActivity.this, new OtpAccountObserver(this, operation, otpViewModel, layoutManager));
        authenticationViewModel.getPendingRequests().observe(MainActivity.this, new OtpRequestObserver(this, operation, otpViewModel, layoutManager));

        // No drag directions and only LEFT for swipes, so a left swipe is the only gesture that
        // reaches onItemSwiped through SwipeCallback.
        ItemTouchHelper ith = new ItemTouchHelper(new SwipeCallback(0, ItemTouchHelper.LEFT, this));
        ith.attachToRecyclerView(accountList);

        // Permissions are asked for as soon as the screen is created, before any feature needs
        // them.
        requestPermissions();

        final FloatingActionButton actionAdd = (FloatingActionButton) findViewById(R.id.action_qr_add);
        actionAdd.setOnClickListener(new AddByQrClickListener(this));

        final FloatingActionButton actionCode = (FloatingActionButton) findViewById(R.id.action_code_add);
        actionCode.setOnClickListener(new AddByCodeClickListener(this));

        final FloatingActionButton actionOffline = (FloatingActionButton) findViewById(R.id.action_offline_add);
        actionOffline.setOnClickListener(new AddOfflineClickListener(this));

        // The three add buttons and their labels start hidden; MenuToggleListener receives all six
        // views so the main action button can show or hide them together.
        actionCode.hide();
        actionAdd.hide();
        actionOffline.hide();

        TextView labelCodeAdd = (TextView) findViewById(R.id.label_code_add);
        TextView labelQrAdd = (TextView) findViewById(R.id.label_qr_add);
        TextView labelOfflineAdd = (TextView) findViewById(R.id.label_offline_add);

        labelQrAdd.setVisibility(View.GONE);
        labelCodeAdd.setVisibility(View.GONE);
        labelOfflineAdd.setVisibility(View.GONE);

        FloatingActionButton actionMenu = (FloatingActionButton) findViewById(R.id.provisioning_actions);
        final MenuToggleListener provClickListener = new MenuToggleListener(this, labelQrAdd, labelCodeAdd, labelOfflineAdd, actionCode, actionAdd, actionOffline);
        actionMenu.setOnClickListener(provClickListener);

        headsetReceiver = new HeadsetPlugReceiver(this, null);

        // A reusable dialog with a single cancel button, handled by CancelClickListener; its title
        // and message are set at the end of onCreate.
        final android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setPositiveButton(getString(R.string.cancel), new CancelClickListener(this));
        idleDialog = alertBuilder.create();

        notificationReceiver = new TokenBroadcastReceiver(this);

        // Stored account ids are handed to the view model one at a time and then cleared from the
        // store, so each id is handed over once.
        ActivityObserver activityObserver = new ActivityObserver(getApplicationContext());
        settingsStore = activityObserver;
        if (activityObserver.getAccountIds() != null) {
            for (String id : activityObserver.getAccountIds()) {
                accountsViewModel.setAccountId(id);
            }
            activityObserver.clearAccountIds();
        }

        idleDialog.setTitle(getString(R.string.title_token_not_found));
        idleDialog.setMessage(getString(R.string.msg_token_not_found));
    }

    // Prompts for the PIN of an audio token login.
    void showAudioPinDialog() {
        // Runs the permission checks again first, since RECORD_AUDIO is among those
        // requestPermissions covers.
        requestPermissions();
        String proceedLabel = getResources().getString(R.string.proceed);
        AudioPinClickListener proceedListener = new AudioPinClickListener(this);
        String cancelLabel = getResources().getString(R.string.cancel);
        DismissClickListener cancelListener = new DismissClickListener(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_alert_sms, null, false);
        TextView titleLabel = (TextView) view.findViewById(R.id.lbltitle);
        TextView messageLabel = (TextView) view.findViewById(R.id.lblmessage);
        ((TextInputLayout) view.findViewById(R.id.textInputLayout))
                .setHint(getResources().getString(R.string.msg_input_pin_audio));
        EditText pinInput = (EditText) view.findViewById(R.id.editTextInput);
        pinInput.setInputType(InputType.TYPE_CLASS_TEXT);
        pinInput.setHint(R.string.msg_input_pin_audio);
        titleLabel.setText(getResources().getString(R.string.title_audio_token_login));
        messageLabel.setText(getResources().getString(R.string.msg_enter_audio_token_pin));
        // setCancelable(false) leaves Proceed and Cancel as the only ways to close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setPositiveButton(proceedLabel, proceedListener)
                .setNegativeButton(cancelLabel, cancelListener).setCancelable(false).create();
        // Proceed is taken over once shown, so a rejected PIN keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(button -> proceedListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE)));
        // Opens the soft keyboard together with the dialog so the PIN can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Without camera permission it asks for it under code 3 and stops; the grant then returns here
     * with selectedAccountItem. With permission it passes the account id and a 120000 ms
     * (two-minute) timeout to the scanner, whose answer arrives in onActivityResult under code
     * 1001.
     */
    private void startQrAuthentication(OtpGenerator item) {
        selectedAccountItem = item;

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, 3);
        } else {
            Intent intent = new Intent(this, QrAuthenticationActivity.class);
            intent.putExtra("AccountID", item.getAccount().getAccountInfo().getAccountId());
            intent.putExtra("Timeout", 120000);
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Called by RequestIdReceiver; shows the received code in a one-button dialog that
     * ActivationCodeDismissListener closes.
     */
    void showActivationCode(String returnCode) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = alertBuilder.create();

        dialog.setTitle("Activation Code");
        dialog.setMessage("Activation Code: " + returnCode);
        dialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "OK", new ActivationCodeDismissListener(this));
        dialog.show();
    }

    /**
     * Each check is independent and uses its own request code: 4 for the storage, location and
     * phone group, then 5, 1, 7 and 2. When write storage is missing, read storage, location and
     * phone state can therefore be requested twice in one call. onRequestPermissionsResult acts on
     * none of the codes 4, 5, 7 and 2.
     */
    final void requestPermissions() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE};
            ActivityCompat.requestPermissions(this, permissions, 4);
        }

        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, 5);
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE};
            ActivityCompat.requestPermissions(this, permissions, 7);
        }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, permissions, 2);
        }
    }

    /**
     * The dialog gets this activity as its ApprovalCallback, so its buttons lead to onApprove and
     * onReject.
     */
    final void showAuthenticationDialog() {
        ApprovalRequestDialog dialog = new ApprovalRequestDialog();
        dialog.setViewModel(authenticationViewModel);
        dialog.setCallback(this);

        dialog.show(getSupportFragmentManager(), ApprovalConstants.requestDialogTag);
    }

    /**
     * Only RequestViewHolder rows ask for confirmation. Name and index come from
     * getAdapterPosition rather than the position argument and are looked up in accounts. The
     * dialog cannot be dismissed, so it ends either in DeleteAccountListener or in
     * CancelDeleteListener, which puts the row back.
     */
    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof RequestViewHolder) {
            String name = accounts.get(viewHolder.getAdapterPosition()).getAccount().getAccountInfo().getFirstName()
                            + " " +accounts.get(viewHolder.getAdapterPosition()).getAccount().getAccountInfo().getLastName();
            int index = viewHolder.getAdapterPosition();
            final android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            alertBuilder.setTitle(getString(R.string.title_delete_account));
            alertBuilder.setMessage(getString(R.string.msg_confirmation_delete_account));
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(getString(R.string.delete), new DeleteAccountListener(this, index, name));
            alertBuilder.setNegativeButton(getString(R.string.cancel), new CancelDeleteListener(this, index));
            alertBuilder.show();
        }
    }

    @Override
    public void onOtpSelected(OtpGenerator generator) {
        startQrAuthentication(generator);
    }

    /**
     * Shows a processing dialog before the call; AudioAuthCallback receives that dialog and the
     * anchorId so it can close the dialog and carry on when the answer arrives.
     */
    @Override
    public void onAccountSelected(String anchorId, Account account) {
        FragmentManager manager = getSupportFragmentManager();
        StatusDialogFragment statusDialogFragment = StatusDialogFragment
                .newInstanceWithTitle(
                        getString(R.string.msg_processing),
                        getString(R.string.msg_process_get_request_desc)
                );
        statusDialogFragment.show(manager, ApprovalConstants.loadingDialogTag);

        authenticationViewModel.requestAuthentication(
                anchorId,
                account.getAccountInfo(),
                new AudioAuthCallback(MainActivity.this, statusDialogFragment, anchorId)
        );
    }

    /**
     * Approval needs device authentication first; the outcome returns to onActivityResult under
     * code 11, which then sends the approval.
     */
    @Override
    public void onApprove() {
        Intent intent = new Intent(this, AuthenticationDeviceActivity.class);
        startActivityForResult(intent, 11);
    }

    @Override
    public void onReject() {
        // The current request is read now and handed to RejectRequestCallback, which later uses
        // this request's id even if the live data has moved on.
        final  RequestInfo requestInfo = (RequestInfo) authenticationViewModel.getRequestLiveData().getValue();

        FragmentManager manager = getSupportFragmentManager();
        final StatusDialogFragment statusDialogFragment = StatusDialogFragment
                .newInstanceWithTitle(
                        getString(R.string.msg_rejecting_request),
                        getString(R.string.msg_process_request_desc)
                );
        statusDialogFragment.show(manager, ApprovalConstants.loadingDialogTag);
        String longitudeControl = "";
        String latitudeControl = "";

        // The location is only sent when its permission is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            longitudeControl = longitude;
            latitudeControl = latitude;
        }

        authenticationViewModel.confirmRequest(
                longitudeControl,
                latitudeControl,
                new RejectRequestCallback(MainActivity.this, statusDialogFragment, requestInfo)
        );
    }

    /**
     * All three receivers are registered with LocalBroadcastManager in onResume and unregistered
     * in onPause; notificationReceiver is assigned in onCreate.
     */
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver actionReceiver = new RequestIdReceiver(this);
    private BroadcastReceiver removeUserReceiver = new RemoveUserReceiver(this);

    /**
     * Schedules two one-shot timers that share one dialog, which cannot be cancelled and whose
     * only button goes to LogoutClickListener. IdleTimerTask fires after 4 minutes and
     * ExitTimerTask after 5 minutes. The message is formatted with 60, and Timer tasks run on the
     * timer's own background thread.
     */
    protected void startIdleTimer(Context context) {

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setPositiveButton(getString(R.string.imhere), new LogoutClickListener(this));
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.title_idle_app));
        dialog.setMessage(String.format(getString(R.string.msg_idle_app), 60));
        if (idleTimer == null) {
            idleTimer = new Timer();
            idleTimer.schedule(new ExitTimerTask(this, dialog),
                    TimeUnit.MINUTES.toMillis(5));
        }

        if (sessionTimer == null) {
            sessionTimer = new Timer();
            sessionTimer.schedule(new IdleTimerTask(this, dialog),
                    TimeUnit.MINUTES.toMillis(4));
        }
    }

    /**
     * Every touch cancels and reschedules both timers. A touch at minute 3 therefore pushes the
     * idle dialog to minute 7 and the exit task to minute 8.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        cancelIdleTimers();
        startIdleTimer(this);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Started by LaunchAuthenticationTask; the request code comes from
     * AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE.
     */
    protected void startDeviceAuthentication() {
        Intent intent = new Intent(this, AuthenticationDeviceActivity.class);
        startActivityForResult(intent, AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE);
    }

    /**
     * Timer.cancel drops any task still scheduled; setting the fields to null is what allows
     * startIdleTimer to create new timers.
     */
    protected void cancelIdleTimers() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }

        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Device authentication for a pending approval has finished; only RESULT_OK goes on to
            // send the approval.
            case 11:
                if (resultCode == RESULT_OK) {
                    // approved stays false while the approval call runs, until
                    // ApproveRequestCallback sets it again.
                    approved = false;
                    final RequestInfo requestInfo = (RequestInfo) authenticationViewModel.getRequestLiveData().getValue();

                    FragmentManager manager = getSupportFragmentManager();
                    final StatusDialogFragment statusDialogFragment = StatusDialogFragment
                            .newInstanceWithTitle(
                                    getString(R.string.msg_approving_request),
                                    getString(R.string.msg_process_request_desc)
                            );
                    statusDialogFragment.show(manager, ApprovalConstants.loadingDialogTag);
                    String longitudeControl = "";
                    String latitudeControl = "";

                    // As in onReject, coordinates are sent only with fine-location permission;
                    // otherwise empty strings go out.
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        longitudeControl = longitude;
                        latitudeControl = latitude;
                    }

                    authenticationViewModel.authenticateRequest(
                            longitudeControl,
                            latitudeControl,
                            new ApproveRequestCallback(MainActivity.this, statusDialogFragment, requestInfo)
                    );
                }
                break;
            // QR scan result. QRResultCode defaults to 1 when the extra is missing, so only an
            // explicit 0 counts as a successful scan.
            case 1001:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        int qrResultCode = data.getIntExtra("QRResultCode", 1);

                        if (qrResultCode == 0) {
                            final String qrCode = data.getStringExtra("QRCode");
                            final String accountID = data.getStringExtra("AccountID");

                            Account account = null;
                            OtpGenerator otpGenerator = null;

                            int position = 0;
                            int index = 0;
                            // Linear search by account id. The loop does not stop at a match, so
                            // with duplicate ids the last matching generator and its index are
                            // used.
                            for (OtpGenerator generator : accounts) {
                                String idAccount = generator.getAccount().getAccountInfo().getAccountId();

                                if (idAccount.equals(accountID)) {
                                    account = generator.getAccount();
                                    position = index;
                                    otpGenerator = generator;
                                }
                                index++;
                            }

                            // A scanned account id with no match in accounts ends here with a
                            // toast and no request.
                            if (account == null) {
                                DialogHelper.showToast(this, "Invalid account",
                                        DialogHelper.DEFAULT_TYPE, -1);
                                return;
                            }

                            // The generator and its list position go to QrAuthenticationCallback
                            // so it can replace that row.
                            authenticationViewModel.requestQrAuthentication(qrCode, account.getAccountInfo(),
                                    new QrAuthenticationCallback(this, otpGenerator, position)
                            );
                        } else {
                            String message = "";
                            // 20034 and 20035 each get their own message; any other non-zero
                            // result code is reported with the message for 20010.
                            if (qrResultCode == 20034) {
                                message = Helpers.getErrorMessage(20034, this);
                            } else if (qrResultCode == 20035) {
                                message = Helpers.getErrorMessage(20035, this);
                            } else {
                                message = Helpers.getErrorMessage(20010, this);
                            }

                            DialogHelper.showToast(this, message,
                                    DialogHelper.DEFAULT_TYPE, -1);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Runs once the location client connects. Without fine-location permission both strings are
     * emptied. With it, the last known fix is stored as decimal text, so a latitude of 48.5
     * becomes "48.5"; a null fix keeps the earlier values.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            latitude = "";
            longitude = "";
        }else{
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if(lastLocation != null){
                latitude = String.valueOf(lastLocation.getLatitude());
                longitude = String.valueOf(lastLocation.getLongitude());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors onResume: setVerified(false) pairs with setVerified(true), and every receiver
     * registered there is unregistered here.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(headsetReceiver);
        setVerified(false);
        // The idle timers stop while another screen is in front; onResume restarts them.
        cancelIdleTimers();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeUserReceiver);
    }

    /**
     * Only codes 3, 6, 8 and 9 lead to an action, and each acts only when the first result is a
     * grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera permission was granted during a QR scan attempt, so the scan restarts
                    // for the account remembered before the request.
                    startQrAuthentication(selectedAccountItem);
                }
                break;

            case 6:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this, AddAccountByQrActivity.class));
                }
                break;

            case 8:
            case 9:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 8 opens add-by-code and code 9 opens offline add.
                    startActivity(new Intent(this, requestCode == 8 ? AddAccountByCodeActivity.class : AddAccountOfflineActivity.class));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Restarts the idle countdown. It registers the headset receiver with the system and the three
     * push-related receivers with LocalBroadcastManager, matching the unregister calls in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        setVerified(true);

        cancelIdleTimers();
        startIdleTimer(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(QuaveviaFirebaseMessageService.ACTION_NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(QuaveviaFirebaseMessageService.CHANGE_DEFAULT_PHONE_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(removeUserReceiver, new IntentFilter(QuaveviaFirebaseMessageService.REMOVE_USER_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }
}
