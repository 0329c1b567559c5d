/*
 * Decodes camera preview frames on the decode thread's looper. A decode message carries luminance
 * bytes in obj, width in arg1 and height in arg2. The frame is rotated a quarter turn, cropped to
 * the controller's framing rectangle in preview coordinates, and handed to one shared
 * MultiFormatReader. A hit returns to resultHandler as decode_succeeded with a JPEG thumbnail and
 * a scale factor; a miss returns as decode_failed. A quit message stops all handling and ends the
 * looper.
 */
package com.calsanix.quavevia.qrscanner;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.camera.manager.CameraController;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Handler running on the DecodeThread that decodes preview frames.
 */
final class DecodeHandler extends Handler {

    private final MultiFormatReader multiFormatReader;
    private final CameraController cameraManager;
    private final Handler resultHandler;
    private boolean running = true;

    DecodeHandler(CameraController cameraManager, Handler resultHandler, Map hints) {
    	
    	multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.cameraManager = cameraManager;
        this.resultHandler = resultHandler;
        
    }

    @Override
    public void handleMessage(Message message) {
    	
        // Set false by the quit case, so any frames still queued after that are dropped without a
        // reply.
        if (!running) {
            return;
        }
        
        switch (message.what) {
            
        	case R.id.decode:
            
        		PlanarYUVLuminanceSource sourceData = null;
        		byte[] data = (byte[]) message.obj;
        		
        		int width = message.arg1;
        		int height = message.arg2;
        		
        		// Only the first width*height bytes are written, one per luminance pixel; any
        		// extra bytes in the input stay zero here.
        		byte[] rotatedData = new byte[data.length];
        		
        		// Rotating source data by 90 degrees:
        		
        		for (int y = 0; y < height; y++) {
        			for (int x = 0; x < width; x++) {
        				// Pixel (x, y) moves to row x, column height-1-y of a frame that is height
        				// pixels wide. With width 4 and height 3, (0,0) lands at index 2 and (1,2)
        				// lands at index 3.
        				rotatedData[x * height + height - y - 1] = data[x + y * width];
        			}
        		}
        		
        		// Width and height swap to match the rotated layout, and the original width is
        		// recovered from arg1.
        		width = height;
        		height = message.arg1;
    
        		data = rotatedData;
        		
        		if (cameraManager != null) {
        			
        			Rect imageBounds = cameraManager.getFramingRectInPreview();
                    
        			if (imageBounds != null) {
        				// Cropping the source data:
        				sourceData = new PlanarYUVLuminanceSource(data, width, height, imageBounds.left, imageBounds.top, imageBounds.width(), imageBounds.height(), false);
        			}
    
        		} else {     		
                   // Without a controller, no reply is sent at all. A missing framing rectangle is
                   // different: it leaves sourceData null and ends in decode_failed.
                   return;                   
        		}
        		
        		Result rawResult = null;
        		
        		if (sourceData != null) {
        			
        			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(sourceData));
        			
        			try {
        				rawResult = multiFormatReader.decodeWithState(bitmap);
        			} catch (NotFoundException re) {
        				// Just nothing...
        			} finally {
        				// Reset runs whether or not a code was found, so no decoder state carries
        				// into the next frame.
        				multiFormatReader.reset();
        			}
        			
        		}
        		
        		if (rawResult != null) {
        			
        			if (resultHandler == null) {
        				return;
        			}
        			
        			Message message2 = Message.obtain(resultHandler, R.id.decode_succeeded, rawResult);
        					
        			Bundle bundle = new Bundle();
        		    int[] pixels = sourceData.renderThumbnail();
        		    
        		    int source = sourceData.getThumbnailWidth();
        		    Bitmap bitmap = Bitmap.createBitmap(pixels, 0, source, source, sourceData.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        		    
        		    ByteArrayOutputStream out = new ByteArrayOutputStream();
        		    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);

        		    bundle.putByteArray("barcode_bitmap", out.toByteArray());
        		    // Thumbnail width over crop width; a crop 400 wide with a thumbnail 200 wide
        		    // gives 0.5.
        		    bundle.putFloat("barcode_scaled_factor", (float) source / sourceData.getWidth());
        		    
        		    message2.setData(bundle);
        			message2.sendToTarget();   			
        		} else {        			
        			if (resultHandler != null) {
        				Message message2 = Message.obtain(resultHandler, R.id.decode_failed);
        				message2.sendToTarget();
        			}
        		}
        		
        		break;
        		
        	case R.id.quit:
        		running = false;
        		Looper.myLooper().quit();
        		
        		break;
        		
            default:
            	break;
        	
        }
        
    }

}
