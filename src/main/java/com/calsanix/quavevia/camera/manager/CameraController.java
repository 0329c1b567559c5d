package com.calsanix.quavevia.camera.manager;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Drives the camera for the QR scanners: opens it on a surface, runs the preview, hands single
 * preview frames to a handler, and keeps the framing rectangle the viewfinder draws.
 */
public final class CameraController {
    private final Context context;
    private Camera camera;
    private boolean previewing;
    private Rect framingRect;
    private Rect framingRectInPreview;

    public CameraController(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null)
                throw new IOException("No camera");
        }
        camera.setPreviewDisplay(holder);
        camera.setDisplayOrientation(90);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as message {@code what}: the YUV bytes, with
     * the preview width and height as arg1 and arg2.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    Camera.Size size = frameCamera.getParameters().getPreviewSize();
                    if (handler != null)
                        handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * Sets the framing rectangle on the screen: centred across, {@code top} pixels from the top,
     * or centred down where the screen is too short for that.
     */
    public synchronized void setFramingRect(int width, int height, int top) {
        Point screen = getScreenResolution();
        width = Math.min(width, screen.x);
        height = Math.min(height, screen.y);
        int left = (screen.x - width) / 2;
        if (top + height > screen.y)
            top = (screen.y - height) / 2;
        framingRect = new Rect(left, top, left + width, top + height);
        framingRectInPreview = null;
    }

    public synchronized Rect getFramingRect() {
        return framingRect;
    }

    /**
     * The framing rectangle in the coordinates of a preview frame turned upright (the decoder
     * turns each frame by 90 degrees), or null before the camera and the rectangle are set.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null && framingRect != null && camera != null) {
            Camera.Size preview = camera.getParameters().getPreviewSize();
            Point screen = getScreenResolution();
            // Upright, the frame is preview.height wide and preview.width high.
            Rect rect = new Rect(framingRect);
            rect.left = rect.left * preview.height / screen.x;
            rect.right = rect.right * preview.height / screen.x;
            rect.top = rect.top * preview.width / screen.y;
            rect.bottom = rect.bottom * preview.width / screen.y;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    private Point getScreenResolution() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
