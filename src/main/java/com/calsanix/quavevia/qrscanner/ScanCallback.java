package com.calsanix.quavevia.qrscanner;

import android.graphics.Bitmap;

import b.b.a.l;

/**
 * Callback of the QR scanner.
 */

public interface ScanCallback {

    /**
     * Called on ScanHandler's thread; barcode is null when no image was sent.
     */
    void onDecodeSuccess(l rawResult, Bitmap barcode, float scaleFactor);
    
    void onPreviewRestarted();
}
