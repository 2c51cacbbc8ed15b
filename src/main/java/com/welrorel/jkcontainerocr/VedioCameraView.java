/*
 * Extends OpenCV's JavaCameraView. closeCamera stops it through disconnectCamera, and the torch
 * methods change the flash mode on the camera it holds in mCamera.
 */
package com.welrorel.jkcontainerocr;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.android.JavaCameraView;

/**
 * The live screen's camera view: OpenCV's JavaCameraView, with the torch and a way to stop the
 * frames once a number is read.
 */
public class VedioCameraView extends JavaCameraView {

    public VedioCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The app asks for no runtime permission; it relies on the install-time camera grant.
        setCameraPermissionGranted();
    }

    /**
     * Stops the frame thread and releases the camera.
     */
    public void closeCamera() {
        disconnectCamera();
    }

    public void turnLightOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnLightOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        // Before the camera connects, or after it closes, mCamera is null and the call does
        // nothing; the mode is not kept for later.
        if (mCamera == null)
            return;
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(mode);
        // Read, change, write back: the new parameters replace the camera's whole set.
        mCamera.setParameters(params);
    }
}
