/*
 * Shows the first back camera's preview on a TextureView and, when the button is pressed, reads
 * the frame on screen with CTool.RecogPicture. Either the surface listener or onResume calls
 * openCamera, which picks the largest preview size and opens the device. onOpened stores the
 * device in mCameraDevice, and startPreview binds a repeating preview request to the texture.
 * onPause closes the device and clears the field, and the next onResume opens it again.
 * recogPicture needs only the TextureView's current picture, not the device.
 */
package com.welrorel.jkcontainerocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo recognition: the back camera's preview through camera2. The button reads the preview's
 * picture with CTool.RecogPicture and returns ContNumber and ContClass to YanxiangActivity (102).
 */
public class Camera2Activity extends Activity {
    /**
     * Given the preview size's aspect ratio in openCamera.
     */
    private AutoFitTextureView mTextureView;
    /**
     * Set only in onOpened. It is null until the open finishes and again after pause, disconnect
     * or error.
     */
    private CameraDevice mCameraDevice;
    private Size mPreviewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        mTextureView = findViewById(R.id.texture);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);

        findViewById(R.id.btnTakePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recogPicture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface is not ready yet, onSurfaceTextureAvailable opens the camera once it is,
        // so this call is skipped.
        if (mTextureView.isAvailable())
            openCamera();
    }

    @Override
    protected void onPause() {
        // Closing the device also closes its preview session.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        super.onPause();
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    // 打开第一个后置摄像头，预览尺寸取其输出尺寸中最大的一个
    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing is skipped in the same way as a front camera.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK)
                    continue;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                // The largest size by area wins, and on a tie the first one is kept. For example,
                // of 640x480 (307200) and 1280x720 (921600), the second wins.
                mPreviewSize = sizes[0];
                for (Size size : sizes) {
                    if (size.getWidth() * size.getHeight() > mPreviewSize.getWidth() * mPreviewSize.getHeight())
                        mPreviewSize = size;
                }
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                // A null handler delivers mStateCallback on this thread's looper, which is the
                // main one.
                manager.openCamera(cameraId, mStateCallback, null);
                // The loop stops at the first back camera. If there is none, nothing opens and the
                // preview stays empty.
                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
        }
    };

    private void startPreview() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // Makes the texture's buffers the chosen preview size rather than the view's size.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface surface = new Surface(texture);
        try {
            // Final because onConfigured builds the request from it later.
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // The session's only output is the preview surface, and its callbacks come on the main
            // looper.
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // The repeating request keeps frames coming until the device is closed, so
                        // no capture listener is needed.
                        session.setRepeatingRequest(builder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // 识别预览中的画面：成功则返回箱号和箱型，失败则提示并继续预览
    private void recogPicture() {
        // The picture is the view's current content at the view's size, not at the camera's full
        // resolution.
        Bitmap bmp = mTextureView.getBitmap();
        // ARGB_8888 takes four bytes a pixel, so 640x480 gives 1228800 bytes. copyPixelsToBuffer
        // writes them in the bitmap's own byte order.
        ByteBuffer rgba = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(rgba);

        // Laid out as YanxiangActivity's request 101: no box, out slots at -1.
        int[] iPos = new int[10];
        iPos[0] = 0;
        iPos[1] = 0;
        iPos[2] = 0;
        iPos[3] = 0;
        for (int i = 4; i < iPos.length; i++)
            iPos[i] = -1;
        CTool ctool = new CTool();
        // The app's files dir is passed as the data folder, and iPos comes back changed.
        String strRet = ctool.RecogPicture(this, getFilesDir().toString(), rgba.array(), bmp.getWidth(), bmp.getHeight(), iPos);

        // Only 1 in slot 4 counts as a read. The -1 it was set to, or any other value, leads to
        // the toast.
        if (iPos[4] == 1) {
            try {
                // If the answer does not parse or lacks a key, the exception is dropped: there is
                // no result and no toast, and the screen stays open.
                JSONObject jsonObject = new JSONObject(strRet);
                Intent data = new Intent();
                data.putExtra("ContNumber", jsonObject.getString("ContNumber"));
                // The answer's ContType is sent under the key ContClass.
                data.putExtra("ContClass", jsonObject.getString("ContType"));
                // The result is set before finish so that the caller receives it.
                setResult(RESULT_OK, data);
                finish();
            } catch (JSONException e) {
            }
        } else
            Toast.makeText(this, "箱号识别失败！！！", Toast.LENGTH_LONG).show();
    }
}
