/*
 * Runs a looper thread that owns the DecodeHandler, and builds that handler's decode hints from
 * the constructor arguments. run() creates the handler and then opens a latch. getHandler() waits
 * on that latch, so it returns only after start() has been called and run() has got that far.
 */
package com.calsanix.quavevia.qrscanner;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import com.calsanix.quavevia.camera.manager.CameraController;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the realtime frames captured by the camera.
 */
final class DecodeThread extends Thread {


	private final CameraController cameraManager;
	private final Map hints;
    private final Handler resultHandler;
    private Handler handler;
    private final CountDownLatch handlerLatch;

    DecodeThread(CameraController cameraManager, Handler resultHandler,
            Collection decodeFormats, Map baseHints, String characterSet, ResultPointCallback resultPointCallback) {

        this.cameraManager = cameraManager;
        this.resultHandler = resultHandler;
        handlerLatch = new CountDownLatch(1);

        hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        
        // Null or empty formats fall back to QR_CODE only.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
        	
        	decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
        	decodeFormats.addAll(EnumSet.of(BarcodeFormat.QR_CODE));

        }
        
        // These two puts override any POSSIBLE_FORMATS or TRY_HARDER entry copied from baseHints.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        if (characterSet != null) {
        	hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        
        if (resultPointCallback != null) {
        	hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
        
    }

    Handler getHandler() {
    	
        try {
            // The latch is counted down after the handler field is set, so that value is visible
            // here once await returns.
            handlerLatch.await();
        } catch (InterruptedException ie) {
            // continue?
        }
        
        return handler;
        
    }

    @Override
    public void run() {
    	
        // Looper.prepare must come first because the handler binds to this thread's looper. loop()
        // then blocks until the quit message ends it.
        Looper.prepare();
        handler = new DecodeHandler(cameraManager, resultHandler, hints);
        handlerLatch.countDown();
        Looper.loop();
        
    }

}
