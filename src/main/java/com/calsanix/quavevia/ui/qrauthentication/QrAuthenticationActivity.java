/*
 * Scans a QR code with the camera and returns it to the caller when its first '|'-separated field
 * equals the account id passed in the starting intent. The camera is opened in onResume, or in
 * surfaceCreated once the surface exists, and is closed in onPause. A ScanHandler delivers decodes
 * to onDecodeSuccess, which rescans after 100 ms for non-QR codes, non-text content or a wrong
 * field count. An optional timeout posts this activity as a Runnable whose run() finishes with
 * code 20035. Outcomes go back as a "QRResultCode" extra under RESULT_OK, and finishWithResult,
 * the home item and a match all cancel the pending timeout first.
 */
package com.calsanix.quavevia.ui.qrauthentication;

import android.arch.lifecycle.Helpers;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.otp.BaseActivity;
import com.calsanix.quavevia.qrscanner.ScanCallback;
import com.calsanix.quavevia.qrscanner.ScanHandler;
import com.calsanix.quavevia.qrscanner.ViewfinderView;
import com.calsanix.quavevia.camera.manager.CameraController;
import com.calsanix.quavevia.util.DialogHelper;

import java.io.IOException;
import java.util.regex.Pattern;

public class QrAuthenticationActivity extends BaseActivity
        implements SurfaceHolder.Callback, DialogInterface.OnKeyListener, ScanCallback, Runnable
{
    /**
     * Expected first field of the scanned text; when it is null no code can match, so every
     * well-formed scan ends with 20034.
     */
    private String accountId;
    /**
     * Delay in milliseconds handed to postDelayed; -1, the default when the extra is absent,
     * disables the timer.
     */
    private int timeout;

    private CameraController cameraManager;
    private SurfaceView surfaceView;
    /**
     * True while the preview surface exists: set in surfaceCreated and cleared in
     * surfaceDestroyed, it lets onResume choose between opening the camera at once and waiting for
     * the callback.
     */
    private boolean hasSurface;

    private ScanHandler scanHandler;
    private ViewfinderView viewfinderView;
    /**
     * True only while the timeout Runnable is posted, so each cancel path removes it just once.
     */
    private boolean timerRunning;
    private Handler timeoutHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_authentication);

        titleView.setText(getString(R.string.title_activity_qr_authentication));
        timerRunning = false;

        Intent intent = getIntent();
        if(intent != null)
        {
            accountId = intent.getStringExtra("AccountID");
            timeout  = intent.getIntExtra("Timeout", -1);
        }

        // Set up camera & viewfinder.
        viewfinderView = findViewById(R.id.qr_auth_scanner_viewfinder_view);
        surfaceView = findViewById(R.id.qr_auth_scanner_cameraview);
        hasSurface = false;

        // Activity timer handler when timeout configured.
        if(timeout != -1)
        {
            timeoutHandler = new Handler();
            timerRunning = true;
            // Posts this activity itself, so with a Timeout of 30000 run() fires 30 s later and
            // finishes with 20035 unless a cancel path removes it first.
            timeoutHandler.postDelayed(this, timeout);
        }

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.close_icon));
        // CloseClickListener only calls finish(), leaving the timer and the result as they are.
        toolbar.setNavigationOnClickListener(new CloseClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qr_authentication, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if(id == R.id.action_settings)
        {
            return true;
        }
        else if (id == android.R.id.home)
        {
            // Stop timeout timer
            if(timerRunning)
            {
                // Removing the callback before finish() keeps run() from calling finishWithResult
                // on an activity that is already closing.
                if(timeoutHandler != null)
                {
                    try
                    {
                        timeoutHandler.removeCallbacks(this);
                        timerRunning = false;
                    }
                    catch (Exception e)
                    {}
                }
            }

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A fresh controller is built on each resume because onPause closes the driver; the
        // viewfinder is handed the same instance.
        cameraManager = new CameraController(getApplication());
        viewfinderView.setCameraManager(cameraManager);

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Cleared so initCamera builds a new handler for the new controller.
        scanHandler = null;

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else
        {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanHandler != null) {
            // The handler is stopped before closeDriver because it was built around this
            // cameraManager.
            scanHandler.quitSynchronously();
            scanHandler = null;
        }

        cameraManager.closeDriver();

        // The callback is removed only while still waiting for a surface; if the surface exists it
        // stays registered so surfaceDestroyed can still clear hasSurface.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Guards against opening the camera twice if the surface is reported created again.
        if (!hasSurface)
        {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {}

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Volume keys switch the torch and are consumed, so the volume does not change.
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                cameraManager.setTorch(true);
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                cameraManager.setTorch(false);
                return true;
            }

            // Camera and focus keys are swallowed so the system does not act on them.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initCamera(SurfaceHolder surfaceHolder)
    {
        if (surfaceHolder == null)
            throw new IllegalStateException("No SurfaceHolder provided");

        // An already open camera returns at once, keeping the existing preview and handler.
        if (cameraManager.isOpen()) {
            return;
        }

        try
        {
            cameraManager.openDriver(surfaceHolder);
            cameraManager.startPreview();
            if (scanHandler == null)
            {
                // Built only after the preview has started, and reused if one already exists.
                scanHandler = new ScanHandler(this, null, null, null, cameraManager);
            }
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so 250 dp becomes pixels for the screen, e.g.
            // 750 px at a density of 3.0.
            int width = (int) TypedValue.applyDimension(1,250, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(1,250, getResources().getDisplayMetrics());
            cameraManager.setFramingRect(width, height, 500);

            // Creating the handler starts the preview, which can also throw a
            // RuntimeException. A camera that cannot be used ends the scan with a failure.
        } catch (IOException ioe)
        {
            finishWithResult(20010);
        } catch (RuntimeException e) {
            finishWithResult(20010);
        }
    }

    /**
     * Asks the handler to restart the preview after the delay; while paused the handler is null
     * and nothing happens.
     */
    private void restartPreviewDelayed(long dleayMillis) {
        if (scanHandler != null) {
            scanHandler.sendEmptyMessageDelayed(R.id.restart_preview, dleayMillis);
        }
    }

    /**
     * Always reports RESULT_OK, so callers must read "QRResultCode" to tell the outcome apart.
     */
    private void finishWithResult(int result) {
        if(timerRunning)
        {
            if(timeoutHandler != null)
            {
                try
                {
                    timeoutHandler.removeCallbacks(this);
                    timerRunning = false;
                }
                catch (Exception e)
                {}
            }
        }

        Intent callbackIntent = new Intent();
        callbackIntent.putExtra("QRResultCode", result);
        setResult(RESULT_OK, callbackIntent);
        finish();
    }

    /**
     * Shows the message for 20010 as a toast and keeps scanning instead of finishing.
     */
    private void onDecodeFail()
    {
        DialogHelper.showToast(this, Helpers.getErrorMessage(20010, this), DialogHelper.DEFAULT_TYPE, -1);
        restartPreviewDelayed(100);
    }

    @Override
    public void onDecodeSuccess(Result rawResult, Bitmap barcode, float scaleFactor)
    {
        // Codes that are not QR, or a null result, are ignored silently and scanning resumes.
        if(rawResult == null || rawResult.getBarcodeFormat().toString().compareToIgnoreCase("QR_CODE") != 0)
        {
            restartPreviewDelayed(100);
            return;
        }

        // Decode raw result to text result.
        ParsedResult parsedResult = ResultParser.parseResult(rawResult);
        // ResultParser classifies content, so a QR holding a URL parses as URI rather than TEXT
        // and leads to the toast.
        if (parsedResult.getType() != ParsedResultType.TEXT)
        {
            onDecodeFail();
            return;
        }

        // Expect three '|'-separated fields, the first being the account id.
        String decodedQrTxt = parsedResult.getDisplayResult().replace("\n", "");
        // Pattern.quote is needed because '|' means alternation in a regex, and limit -1 keeps
        // trailing empties: "acc||" gives 3 fields and is accepted, while "acc|x" gives 2 and
        // "a|b|c|d" gives 4, both rescanned.
        String splitQrString[] = decodedQrTxt.split(Pattern.quote("|"), -1);
        if(splitQrString.length != 3)
        {
            restartPreviewDelayed(100);
            return;
        }

        // A well-formed code for a different account ends the activity with 20034 instead of
        // rescanning.
        if(accountId != null && accountId.equals(splitQrString[0]))
        {
            //Stop the timeout timer
            if(timerRunning)
            {
                if(timeoutHandler != null)
                {
                    try
                    {
                        timeoutHandler.removeCallbacks(this);
                        timerRunning = false;
                    }
                    catch (Exception e)
                    {}
                }
            }

            Intent callbackIntent = new Intent();
            // Code 0 marks a match; the account id and full QR text travel with it.
            callbackIntent.putExtra("QRResultCode", 0);
            callbackIntent.putExtra("AccountID", accountId);
            callbackIntent.putExtra("QRCode", parsedResult.getDisplayResult());
            setResult(RESULT_OK, callbackIntent);
            finish();
        }
        else
        {
            finishWithResult(20034);
        }
    }

    @Override
    public void onPreviewRestarted()
    {
        // Each preview restart frees the last result bitmap held by the viewfinder.
        if(viewfinderView != null)
        {
            viewfinderView.recycleResultBitmap();
        }
    }

    /**
     * Runs when the timeout expires.
     */
    @Override
    public void run()
    {
        finishWithResult(20035);
    }
}
