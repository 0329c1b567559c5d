package com.calsanix.quavevia.qrscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.calsanix.quavevia.R;
import com.calsanix.quavevia.camera.manager.CameraController;

import java.util.ArrayList;

/**
 * This view is overlaid on top of the camera preview. It darkens the area outside the
 * viewfinder rectangle and draws its border and corner marks.
 */
public final class ViewfinderView extends View {

    /**
     * Reused for every draw call; color and alpha are reset before each group of shapes.
     */
    private final Paint paint;
    private Bitmap resultBitmap;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new ArrayList<>(5);
    }
    
    private CameraController cameraManager;

    public void recycleResultBitmap() {

        // The field is cleared before recycle() so it never refers to a recycled bitmap, and
        // invalidate() then redraws the overlay.
        Bitmap bitmap = this.resultBitmap;
        this.resultBitmap = null;
        
        if (bitmap != null) {
        	bitmap.recycle();	
        }
        
        invalidate();
    }
    
    private static final int CORNER_RECT_LENGTH = 15;
    private static final int OPAQUE = 0xFF;

    @Override
    public void onDraw(Canvas canvas) {
       
    	if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }
        
    	Rect frame = cameraManager.getFramingRect();
        Rect previewFrame = cameraManager.getFramingRectInPreview();
        // Nothing is drawn until the controller reports both rects.
        if (frame == null || previewFrame == null) {
            return;
        } 
        
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        
        // Draw the exterior (i.e. outside the framing rect) darkened

        
        int frameTop = frame.top;
        int frameBottom = frame.bottom;
        
        /** Blocking everything outside of the square frame **/
        
        paint.setColor(getResources().getColor(R.color.background_view));
        // 0xFF - 55 = 200 of 255, so the darkened mask stays slightly see-through over the
        // preview.
        paint.setAlpha(OPAQUE - 55);
        
        // The mask leaves a 50 px margin around the frame; the +1 starts the lower and right bands
        // just past frame.bottom and frame.right. Example: frame.top 300 ends the top band at y
        // 250.
        canvas.drawRect(0.0f, 0.0f, (float) (width + 50), frameTop - 50, paint);
        canvas.drawRect(0.0f, (float) (frameTop - 50), (float) (frame.left - 50), (float) (frame.bottom + 50 + 1), paint);
        
        canvas.drawRect((float) (frame.right + 50 + 1), (float) (frameTop - 50), width, (float) (frame.bottom + 50 + 1), paint);
        canvas.drawRect(0.0f, (float) (frameBottom + 50 + 1), width, height, paint);
        
        paint.setColor(0xFF555555);
        
        // Grey bands 15 px thick sit just outside the 50 px margin; the side bands also span the
        // top and bottom bands so the corners are closed.
        int totalLength = CORNER_RECT_LENGTH;
        
        canvas.drawRect((float)(frame.left - 50), (float)(frameTop - 50 - totalLength), (float)(frame.right + 50 + 1), (float)(frameTop - 50), paint);
        canvas.drawRect((float)(frame.left - 50), (float)(frameBottom + 50 + 1), (float)(frame.right + 50 + 1), (float) (frameBottom + 50 + 1 + totalLength), paint);
        
        canvas.drawRect((float)(frame.left - 50 - totalLength), (float)(frameTop - 50 - totalLength), (float)(frame.left - 50), (float)(frameBottom + 50 + 1 + totalLength), paint);
        canvas.drawRect((float)(frame.right + 50 + 1), (float)(frameTop - 50 - totalLength), (float)(frame.right + 50 + 1 + totalLength), (float)(frameBottom + 50 + 1 + totalLength), paint);
        
        // Translucent red marks (alpha 0x40), 10 px thick, hug the frame edges and each cover a
        // quarter of its width. Example: width 400 gives 100 px marks.
        paint.setColor(0x40FF0000);
        
        canvas.drawRect(frame.left, frameTop - 10, frame.left + frame.width() / 4, frameTop, paint);
        canvas.drawRect(frame.left + frame.width() * 3 / 4, frameTop - 10, frame.right, frameTop, paint);
        canvas.drawRect(frame.left, frameBottom + 1, frame.left + frame.width() / 4, frameBottom + 1 + 10, paint);
        canvas.drawRect(frame.left + frame.width() * 3 / 4, frameBottom + 1, frame.right, frameBottom + 1 + 10, paint);
        // Vertical marks reach 10 px past the corners so they meet the horizontal ones.
        canvas.drawRect(frame.left - 10, frameTop - 10, frame.left, frameTop + frame.width() / 4 + 10, paint);
        canvas.drawRect(frame.left - 10, frameTop + frame.height() * 3 / 4 - 10, frame.left, frameBottom + 1 + 10, paint);
        canvas.drawRect(frame.right, frameTop - 10, frame.right + 10, frameTop + frame.width() / 4 + 10, paint);
        canvas.drawRect(frame.right, frameTop + frame.width() * 3 / 4 - 10, frame.right + 10, frameBottom + 1 + 10, paint);
        
        // Request another update at the animation interval, but don't repaint the entire viewfinder mask.
        postInvalidateDelayed(80L, frame.left - 6, frame.top - 6,
                frame.right + 6, frame.bottom + 6);
        
    }


	/**
	 * Until this is called, onDraw draws nothing.
	 */
	public void setCameraManager(CameraController cameraManager) {
		
		this.cameraManager = cameraManager;
		
	}

}
