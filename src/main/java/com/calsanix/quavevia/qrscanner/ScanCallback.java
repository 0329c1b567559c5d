/*
 * Receives decoded results with a thumbnail and scale factor, and each preview restart.
 */
package com.calsanix.quavevia.qrscanner;

import android.graphics.Bitmap;

import com.google.zxing.Result;

/**
 * Callback of the QR scanner.
 */

public interface ScanCallback {

    void onDecodeSuccess(Result rawResult, Bitmap barcode, float scaleFactor);
    
    void onPreviewRestarted();
}
