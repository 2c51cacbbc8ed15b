/*
 * Runs the photo screen end to end. It uses one fake back camera and YanxiangActivity's
 * recognise-file button, which starts Camera2Activity for request 102. A shadowed TextureView
 * returns a drawn picture from getBitmap. The first test checks that a read comes back and is
 * stored without a picture file name. The second checks that a blank picture leaves the screen
 * open with the failure toast.
 */
package com.welrorel.jkcontainerocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2ActivityTest.ShadowPreview.class)
public class Camera2ActivityTest {

    /** Plays the camera: the preview shows the picture that the test drew. */
    @Implements(TextureView.class)
    public static class ShadowPreview extends ShadowTextureView {
        /**
         * Static and shared by all tests, so each test sets it before pressing the button.
         */
        static Bitmap picture;

        @Implementation
        protected Bitmap getBitmap() {
            return picture;
        }
    }

    private YanxiangActivity yanxiang;
    private ShadowActivity.IntentForResult request;
    private Camera2Activity camera2;

    @Before
    public void openPhotoRecognition() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Marked as a back camera so that openCamera does not skip it.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Only one output size, 640x480, so openCamera picks it as the preview size.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x22, new Size(640, 480)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);

        yanxiang = Robolectric.buildActivity(YanxiangActivity.class).setup().get();
        // The photo screen is started from YanxiangActivity so that its result can be fed back
        // there.
        yanxiang.findViewById(R.id.btnRecogFile).performClick();
        request = shadowOf(yanxiang).getNextStartedActivityForResult();
        assertEquals(102, request.requestCode);
        camera2 = Robolectric.buildActivity(Camera2Activity.class, request.intent).setup().get();
        TextureView preview = camera2.findViewById(R.id.texture);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // Robolectric does not call the listener by itself; calling it here runs openCamera.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        // Runs the queued main-looper work so that onOpened and the session's onConfigured happen
        // before the tests start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoReadIsStoredWithoutPicture() {
        ShadowPreview.picture = VedioCameraActivityTest.picture(150, 140, "CSQU 305438 3", "22G1");
        camera2.findViewById(R.id.btnTakePicture).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(camera2).getResultCode());
        // Handing the result to YanxiangActivity is what stores the row that the list then shows.
        shadowOf(yanxiang).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera2).getResultIntent());
        Cursor row = (Cursor) ((ListView) yanxiang.findViewById(R.id.lvContainerNumber)).getItemAtPosition(0);
        // The spaces drawn in the picture are not in the stored number.
        assertEquals("CSQU3054383", row.getString(1));
        assertEquals("22G1", row.getString(2));
        // Column 4 holds the picture's file name, and a photo read stores none.
        assertEquals(null, row.getString(4));
    }

    @Test
    public void blankPictureReturnsNothing() {
        ShadowPreview.picture = VedioCameraActivityTest.picture(0, 0);
        camera2.findViewById(R.id.btnTakePicture).performClick();

        assertFalse(camera2.isFinishing());
        assertEquals("箱号识别失败！！！", ShadowToast.getTextOfLatestToast());
        // Nothing reached YanxiangActivity, so its list stays empty.
        assertEquals(0, ((ListView) yanxiang.findViewById(R.id.lvContainerNumber)).getCount());
    }
}
