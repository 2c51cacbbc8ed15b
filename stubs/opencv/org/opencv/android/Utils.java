/*
 * Stand-in for OpenCV's org.opencv.android.Utils: OpenCV's Android build does matToBitmap
 * natively, and Debian's desktop library lacks that native. Only the call that the app
 * (VedioCameraActivity.RecogFinish) and JavaCameraView (each frame) make: an RGBA Mat into an
 * ARGB_8888 bitmap of the same size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.Mat;

public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        // Copies the bytes as they are, with no checks. OpenCV's matToBitmap also converts 1- and
        // 3-channel Mats and throws when the sizes differ.
        byte[] rgba = new byte[(int) (mat.total() * mat.channels())];
        mat.get(0, 0, rgba);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
    }
}
