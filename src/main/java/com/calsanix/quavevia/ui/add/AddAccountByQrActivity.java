/*
 * Scans a QR code from the camera preview and provisions an account from it. onResume builds a new
 * CameraController and opens the camera either at once or from surfaceCreated. A decoded text of
 * the form Quavevia|payload stops the preview and opens an SMS code dialog, whose confirm listener
 * stores the typed value in accountName and starts authentication. When authentication returns OK,
 * onActivityResult shows a progress dialog, picks a registration ID and calls updateDevice with
 * the scanned text, accountName and that ID. onPause tears down the scan handler and the camera
 * driver, so every resume starts with fresh camera objects.
 */
package com.calsanix.quavevia.ui.add;

import android.app.AlertDialog;
import android.arch.lifecycle.Helpers;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

import com.google.firebase.iid.FirebaseInstanceId;
import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.BaseActivity;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.approval.dialog.StatusDialogFragment;
import com.calsanix.quavevia.camera.manager.CameraController;
import com.calsanix.quavevia.data.ActivityObserver;
import com.calsanix.quavevia.qrscanner.ScanCallback;
import com.calsanix.quavevia.qrscanner.ScanHandler;
import com.calsanix.quavevia.qrscanner.ViewfinderView;
import com.calsanix.quavevia.util.ApprovalConstants;
import com.calsanix.quavevia.util.DialogHelper;
import com.calsanix.quavevia.viewmodel.ProvisioningViewModel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class AddAccountByQrActivity extends BaseActivity implements
        SurfaceHolder.Callback, DialogInterface.OnKeyListener, ScanCallback,  AdapterView.OnItemSelectedListener {
    /**
     * Package-visible because QrCancelListener and QrDismissListener restart its preview. It is
     * replaced in each onResume, so those listeners read it at click time.
     */
    CameraController cameraManager;
    /**
     * Supplies the stored registration ID that onActivityResult uses when the view model holds
     * none.
     */
    private ActivityObserver settingsStore;
    private ViewfinderView viewfinderView;
    private Boolean viewsHidden = false;
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to open the camera
     * directly when the surface already exists, and onPause uses it to decide whether the surface
     * callback still needs removing.
     */
    private boolean surfaceReady;
    private SurfaceView surfaceView;
    private ProvisioningViewModel viewModel;
    /**
     * Created in initCamera once the preview is running, and cleared in onPause and onResume;
     * while it is null, restartPreviewDelayed posts nothing.
     */
    private ScanHandler captureHandler;
    /**
     * Display text of the last accepted QR code; updateDevice receives it once authentication
     * succeeds.
     */
    private String scannedContent;
    /**
     * Set by AddAccountByQrConfirmListener from the SMS code dialog's input and sent as
     * updateDevice's second argument.
     */
    String accountName;

    /**
     * Builds the non-cancelable SMS code dialog shown after a valid scan. Because the back key
     * does not close it, it ends only through its buttons: confirm rebuilds it on empty input or
     * starts authentication, and cancel resumes scanning.
     */
    final void showSmsCodeDialog() {

        final String positiveBtnTxt = getResources().getString(R.string.action_add);
        final AddAccountByQrConfirmListener pbtn = new AddAccountByQrConfirmListener(this);

        final String negativeBtnTxt = getResources().getString(R.string.cancel);
        final QrCancelListener nbtn = new QrCancelListener(this);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_alert_sms, null, false);
        final TextView title = (TextView) dialogView.findViewById(R.id.lbltitle);
        final TextView msg = (TextView) dialogView.findViewById(R.id.lblmessage);

        final TextInputLayout textInputLayout = (TextInputLayout) dialogView.findViewById(R.id.textInputLayout);

        textInputLayout.setHint(getResources().getString(R.string.title_sms_code));

        final EditText input = (EditText) dialogView.findViewById(R.id.editTextInput);
        // The counter only displays the count against 6; the LengthFilter below is what stops
        // input at 6 characters, so both numbers must change together.
        textInputLayout.setCounterMaxLength(6);
        textInputLayout.setCounterEnabled(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        title.setText(getResources().getString(R.string.title_sms_code));
        msg.setText(getResources().getString(R.string.sms_code));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(positiveBtnTxt, pbtn)
                .setNegativeButton(negativeBtnTxt, nbtn)
                .setCancelable(false)
                .create();
        // Opens the soft keyboard together with the dialog so the code can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    /**
     * Initialize the scanner, including activating the camera if the holder is ready.
     *
     * @param holder a SurfaceHolder that is ready for use
     */
    private void initCamera(SurfaceHolder holder) {
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            // Camera is already initialized
            return;
        }
        // The preview must be running before the ScanHandler is built on this camera manager. If
        // openDriver or startPreview throws, the handler is never created and scanning stays idle
        // until the next resume.
        try {
            cameraManager.openDriver(holder);
            cameraManager.startPreview();

            if (captureHandler == null) {
                captureHandler = new ScanHandler(this, null, null, null, cameraManager);
            }
            // Both sides are 250 dp converted to pixels, so the framing rect is square; on a
            // screen with density 3.0 each side is 750 px.
            int perSize1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0F,
                    getResources().getDisplayMetrics());
            int perSize2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0F,
                    getResources().getDisplayMetrics());
            cameraManager.setFramingRect(perSize2, perSize1, 500);
        } catch (IOException | RuntimeException ioe) {
            // camera could not be started; scanning stays inactive
        }
    }

    /**
     * Requests a push token and blocks until it arrives.
     */
    private String fetchPushToken() throws Exception {
        // The semaphore starts with no permits, so tryAcquire waits until a listener releases one.
        // The token starts as an empty string, so the failure listener, which releases without
        // storing anything, still leads to the exception below.
        Semaphore semaphore = new Semaphore(0);
        AtomicReference<String> tokenRef = new AtomicReference<>();
        tokenRef.set("");
        try {
            // Listeners run on AsyncTask.THREAD_POOL_EXECUTOR rather than the main thread.
            // onActivityResult calls this method on the main thread and then blocks it, so
            // main-thread listeners could not run until the wait timed out.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new AddAccountByQrTokenListener(this, tokenRef, semaphore))
                    .addOnFailureListener(AsyncTask.THREAD_POOL_EXECUTOR, e -> semaphore.release());
        } catch (Exception e) {
            // Errors raised while starting the request are rethrown, so onActivityResult shows its
            // failure dialog for them as well.
            e.printStackTrace();
            throw e;
        }
        // Blocks the calling thread until a listener, run on a background executor, calls
        // release(); a failed or missing token ends in the caller's 6002 failure dialog.
        if (!semaphore.tryAcquire(ApprovalConstants.TOKEN_WAIT_SECONDS, TimeUnit.SECONDS) || tokenRef.get().isEmpty())
            throw new Exception("No push token");
        return tokenRef.get();
    }

    /**
     * Posts a restart_preview message to the scan handler after delayMS milliseconds. It does
     * nothing when no handler exists, for example when the camera failed to open or the activity
     * is paused.
     */
    public void restartPreviewDelayed(long delayMS) {
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    /**
     * Only a QR_CODE result that comes with a bitmap is considered, and the format name is
     * compared case-insensitively. Every rejected scan restarts the preview after 100 ms, so
     * scanning continues until a valid code is read.
     */
    @Override
    public void onDecodeSuccess(Result result, Bitmap barcode, float scaleFactor) {
        if (barcode != null && result != null && result.getBarcodeFormat().toString().compareToIgnoreCase("QR_CODE") == 0) {
            ParsedResult tokenWrapper = ResultParser.parseResult(result);
            // Parsed types other than plain text, such as a URI, are rejected with the message for
            // code 20010.
            if (tokenWrapper.getType() != ParsedResultType.TEXT){
                DialogHelper.showToast(this, Helpers.getErrorMessage(20010, this), DialogHelper.TYPE_ERROR, -1);
                restartPreviewDelayed(100);
                return;
            }

            // Newlines are removed before splitting, so a payload broken across lines still yields
            // two parts.
            String codeVal = tokenWrapper.getDisplayResult().replace("\n", "");
            String[] info;

            //parse and verification to make sure it's of the format <prefix>|<payload>
            info = codeVal.split(Pattern.quote("|"), -1);
            // Pattern.quote is needed because a bare | is regex alternation and would split
            // between every character. With limit -1, trailing empty parts are kept:
            // "Quavevia|abc" and "quavevia|" both give two parts and pass, while "Quavevia|a|b"
            // gives three and fails.
            if (info.length != 2 || info[0].compareToIgnoreCase("Quavevia") != 0) {
                DialogHelper.showToast(this, Helpers.getErrorMessage(20010, this), DialogHelper.TYPE_ERROR, -1);
                restartPreviewDelayed(100);
                return;
            }

            String code = tokenWrapper.getDisplayResult();
            // The preview stops so no further decode arrives while the dialog is open;
            // QrCancelListener restarts it.
            cameraManager.stopPreview();
            scannedContent = code;
            //ask for the SMS code
            showSmsCodeDialog();
        } else {
            restartPreviewDelayed(100);
        }
    }

    /**
     * Frees the viewfinder's bitmap of the previous result once the preview runs again.
     */
    @Override
    public void onPreviewRestarted() {
        if (viewfinderView != null) {
            viewfinderView.recycleResultBitmap();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Only an OK result for REQUEST_AUTH_DEVICE continues provisioning; any other request code or
     * result leaves the scan screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AuthenticationDeviceActivity.REQUEST_AUTH_DEVICE) {
            if (resultCode == RESULT_OK) {

                WeakReference<AddAccountByQrActivity> weakActivity = new WeakReference<>(this);
                if(weakActivity.get() == null){
                    //skip since activity is already destroyed and nothing to show
                    return;
                }

                //show process dialog
                final FragmentManager fragmentManager = weakActivity.get().getSupportFragmentManager();
                // Shown before the registration lookup. From here on, every path dismisses it,
                // either in the catch block below or in the provision callback for both outcomes.
                final StatusDialogFragment progressDialog = StatusDialogFragment.newInstanceWithTitle(getString(R.string.msg_processing), getString(R.string.msg_process_provisioning));
                progressDialog.show(fragmentManager, ApprovalConstants.loadingDialogTag);

                //use the registration ID known to the device if there is one,
                //otherwise use the stored one or get it from firebase
                String registration = "";
                if(viewModel.getDeviceInfoLiveData().getValue() != null
                        && viewModel.getDeviceInfoLiveData().getValue().getRegistrationId() != null
                        && !viewModel.getDeviceInfoLiveData().getValue().getRegistrationId().isEmpty()){
                    registration = viewModel.getDeviceInfoLiveData().getValue().getRegistrationId();
                } else {
                    try {
                        if (settingsStore.getRegistrationId().isEmpty()) {
                            // This call can hold the main thread for up to TOKEN_WAIT_SECONDS
                            // while the token request runs.
                            registration = fetchPushToken();
                        } else {
                            registration = settingsStore.getRegistrationId();
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        StatusDialogFragment.newFailureInstance(Helpers.getErrorMessage(6002, this)).show(fragmentManager, ApprovalConstants.provisioningFailedTag);
                        return;
                    }
                }

                // The callback dismisses the progress dialog and shows the result; on success it
                // later sends the activity to the main screen.
                viewModel.updateDevice(scannedContent, accountName, registration, new AddAccountByQrProvisionCallback(this, progressDialog, fragmentManager));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account_qr);

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        surfaceView = (SurfaceView) findViewById(R.id.cameraview);
        settingsStore = new ActivityObserver(getApplicationContext());

        // The camera is not opened here; that waits for onResume and, when the surface is not
        // ready yet, for surfaceCreated.
        surfaceReady = false;

        // The description field is made read-only: it is disabled and gets no cursor, no key
        // listener and a transparent background.
        EditText simpleEditText = (EditText) findViewById(R.id.editTextDescription);
        simpleEditText.setEnabled(false);
        simpleEditText.setCursorVisible(false);
        simpleEditText.setKeyListener(null);
        simpleEditText.setBackgroundColor(Color.TRANSPARENT);

        QrDismissListener txtClick = new QrDismissListener(this);

        EditText addType = (EditText) findViewById(R.id.editTextDescription);
        addType.setEnabled(false);
        addType.setKeyListener(null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.viewModel = ViewModelProviders.of(this).get(ProvisioningViewModel.class);
        titleView.setText(getString(R.string.title_qr_add));
    }

    /**
     * Back or menu on a dialog that uses this listener closes it and resumes scanning, as
     * QrCancelListener does. Other keys return false so default handling applies.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            cameraManager.startPreview();
            restartPreviewDelayed(100);
            dialog.dismiss();
            return true;
        }

        return false;
    }

    /**
     * The camera and focus keys are consumed without any action. Volume up and down switch the
     * torch on and off instead of changing the volume, and all other keys go to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.setTorch(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.setTorch(false);
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The scan handler quits first so that no decode messages reach the camera after closeDriver.
     * The surface callback is removed only when the surface never became ready.
     */
    @Override
    public void onPause() {
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        if (viewsHidden) {
            viewfinderView.setVisibility(View.INVISIBLE);
            surfaceView.setVisibility(View.INVISIBLE);
        }
        cameraManager.closeDriver();
        if (!surfaceReady) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // the camera manager is recreated on every resume
        cameraManager = new CameraController(this);
        viewfinderView.setCameraManager(cameraManager);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Cleared so that initCamera builds a fresh ScanHandler bound to the new camera manager.
        captureHandler = null;
        if (surfaceReady) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice for the same surface.
        if (!surfaceReady) {
            surfaceReady = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume installs the callback and waits for a new surface.
        surfaceReady = false;
    }

}
