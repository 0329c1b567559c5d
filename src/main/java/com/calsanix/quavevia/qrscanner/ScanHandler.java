/*
 * Drives capture from the thread that creates it, moving between camera frame requests and decode
 * results through ScanState. restartPreview asks the camera for one frame, which is sent to the
 * decode handler as a decode message. Each decode_failed asks for another frame. decode_succeeded
 * stops the loop, unpacks the thumbnail and calls the callback, so a restart_preview message is
 * needed to scan again. quitSynchronously ends both sides.
 */
package com.calsanix.quavevia.qrscanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.camera.manager.CameraController;

import java.util.Collection;
import java.util.Map;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class ScanHandler extends Handler {

    private static final String TAG = ScanHandler.class.getSimpleName();

    private final ScanCallback callback;
    private final DecodeThread decodeThread;
    private final CameraController cameraManager;
    private ScanState state;
    

    public ScanHandler(ScanCallback callback, Collection decodeFormats,
            Map baseHints, String characterSet, CameraController cameraManager) {
    	
        this.callback = callback;
     
        // This handler becomes the target for decode results; the null callback leaves out the
        // result point hint.
        decodeThread = new DecodeThread(cameraManager, this, decodeFormats, baseHints, characterSet, null);
        decodeThread.start();
     
        // Starts as SUCCESS so the restartPreview call below passes its guard and requests the
        // first frame.
        state = ScanState.SUCCESS;

        // Start ourselves capturing previews and decoding.
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        restartPreview();
        
    }

    @Override
    public void handleMessage(Message message) {
    	
        switch (message.what) {
       
        	case R.id.restart_preview:
        		restartPreview();
        		break;

            case R.id.decode_succeeded:
            	
                state = ScanState.SUCCESS;
                Bundle bundle = message.getData();
                Bitmap barcode = null;
            
        		float scaleFactor = 1.0f;
                
        		if (bundle != null) {
        			
        			byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
        			
        			if (compressedBitmap != null) {
        				barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
        				// Mutable copy:
        				barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
        			}
        			
        			// Bundle.getFloat yields 0 when the key is absent.
        			scaleFactor = bundle.getFloat("barcode_scaled_factor");
        			
        		}
        		
        		// Hand the decoded result to the callback
        		
        		if (callback != null) {
        			callback.onDecodeSuccess((Result) message.obj, barcode, scaleFactor);   			
        		}
                
        		break;
                
            case R.id.decode_failed:
                state = ScanState.PREVIEW;
                // getHandler may block until the decode thread has created its handler.
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
                break;
                
            default:
            	break;
                
        }
        
    }

    public void quitSynchronously() {
    
    	// DONE makes any later restartPreview a no-op.
    	state = ScanState.DONE;
        cameraManager.stopPreview();

        // The quit goes through the decode queue, so messages already queued ahead of it are
        // handled first.
        Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
        quit.sendToTarget();
        
        try {
            // Wait at most half a second
            decodeThread.join(500L);
            
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queries to the decode thread from 
        // the activity after quitSynchronously() has been called.
        
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        
    }

    /**
     * Send a request to restart the preview, once the window is ready to display it again.
     */
    private void restartPreview() {
    	
        // Only a SUCCESS state leads to a frame request, so repeated restarts while already in
        // PREVIEW do not queue duplicate frames.
        if (state == ScanState.SUCCESS) {
        	
            state = ScanState.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            
            if (callback != null) {
            	callback.onPreviewRestarted();
            }
            
        }
        
    }

}
