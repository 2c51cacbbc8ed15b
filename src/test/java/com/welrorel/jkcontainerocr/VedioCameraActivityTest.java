/*
 * Tests the live screen under Robolectric. A fake surface starts the OpenCV camera view, and a
 * drawn NV21 frame is fed to its preview callback. The result goes back to YanxiangActivity, which
 * fills its fields and stores the read with a picture file. Other tests move the recognition box
 * with the preset buttons, toggle the torch and cancel. picture draws black text on white, frame
 * turns it into NV21, and Camera2ActivityTest also uses picture.
 */
package com.welrorel.jkcontainerocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class VedioCameraActivityTest {

    @Test
    public void liveReadIsStoredWithItsPicture() throws Exception {
        YanxiangActivity yanxiang = Robolectric.buildActivity(YanxiangActivity.class).setup().get();
        yanxiang.findViewById(R.id.btnGetNumber).performClick();
        ShadowActivity.IntentForResult request = shadowOf(yanxiang).getNextStartedActivityForResult();
        // The live button uses request 100.
        assertEquals(100, request.requestCode);
        VedioCameraActivity vedio = Robolectric.buildActivity(VedioCameraActivity.class, request.intent).setup().get();
        // Returns the camera that JavaCameraView opened, so the test can drive frames and flash.
        Camera camera = startCamera(vedio);

        // The starting 500x500 box is set in view pixels and runs past the 640x480 frame's edge.
        shadowOf(camera).invokePreviewCallback(frame(200, 190, "CSQU 305438 3", "22G1"));
        // Waits up to 200 rounds of 50 ms, idling the main looper each time, until the screen
        // finishes with a read.
        for (int i = 0; i < 200 && !vedio.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(vedio).getResultCode());
        shadowOf(yanxiang).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(vedio).getResultIntent());

        // The number comes back without the spaces drawn in the frame.
        assertEquals("CSQU3054383", ((EditText) yanxiang.findViewById(R.id.edContainerNumber)).getText().toString());
        assertEquals("22G1", ((EditText) yanxiang.findViewById(R.id.edContype)).getText().toString());
        ListView list = yanxiang.findViewById(R.id.lvContainerNumber);
        assertEquals(1, list.getCount());
        Cursor row = (Cursor) list.getItemAtPosition(0);
        assertEquals("CSQU3054383", row.getString(1));
        assertEquals("22G1", row.getString(2));
        // Column 4 is the picture's file name under files/images.
        Bitmap picture = BitmapFactory.decodeFile(new File(yanxiang.getFilesDir(), "images/" + row.getString(4)).getPath());
        assertNotNull(picture);
        // The saved picture is in landscape.
        assertTrue(picture.getWidth() > picture.getHeight());
    }

    @Test
    public void presetsMoveTheFrameAndTheLightToggles() throws Exception {
        ActivityController<VedioCameraActivity> controller = Robolectric.buildActivity(VedioCameraActivity.class).setup();
        VedioCameraActivity vedio = controller.get();
        Camera camera = startCamera(vedio);
        // Half the camera view's width; the presets centre the box on it.
        int centre = vedio.findViewById(R.id.VedioActivityView).getWidth() / 2;
        RadioGroup presets = vedio.findViewById(R.id.radioGroupVedio);
        Recogframeview box = vedio.findViewById(R.id.recogRameView);

        presets.check(R.id.rbtV);
        // rbtV gives a box 100 wide, from 50 to 550 high. A view 800 px wide would put it from 350
        // to 450.
        assertEquals(Arrays.asList(centre - 50, 50, centre + 50, 550), Arrays.asList(box.l, box.t, box.r, box.b));
        presets.check(R.id.rbtHS);
        // rbtHS gives a box 400 wide, from 50 to 250 high.
        assertEquals(Arrays.asList(centre - 200, 50, centre + 200, 250), Arrays.asList(box.l, box.t, box.r, box.b));

        vedio.findViewById(R.id.toggleButtonLight).performClick();
        // Each click flips the light: torch, then off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        vedio.findViewById(R.id.toggleButtonLight).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // Runs the rest of the lifecycle so the test does not leave the activity running.
        controller.pause().stop().destroy();
    }

    @Test
    public void cancelReturnsNothingAndNothingIsStored() {
        YanxiangActivity yanxiang = Robolectric.buildActivity(YanxiangActivity.class).setup().get();
        yanxiang.findViewById(R.id.btnGetNumber).performClick();
        ShadowActivity.IntentForResult request = shadowOf(yanxiang).getNextStartedActivityForResult();
        VedioCameraActivity vedio = Robolectric.buildActivity(VedioCameraActivity.class, request.intent).setup().get();

        // Cancel finishes at once with RESULT_CANCELED and no data.
        vedio.findViewById(R.id.btnCancelRecog).performClick();
        assertTrue(vedio.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vedio).getResultCode());
        shadowOf(yanxiang).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(vedio).getResultIntent());
        // A cancelled read stores nothing.
        assertEquals(0, ((ListView) yanxiang.findViewById(R.id.lvContainerNumber)).getCount());
    }

    // The surface callbacks never fire by themselves: the camera view starts once they do.
    private static Camera startCamera(VedioCameraActivity vedio) throws Exception {
        VedioCameraView view = vedio.findViewById(R.id.VedioActivityView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every registered callback gets surfaceCreated, JavaCameraView's among them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // A size change with the view's size is what makes the view connect the camera.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        // mCamera is declared on JavaCameraView, and getDeclaredField does not see inherited
        // fields, so the lookup is done there and not on VedioCameraView.
        Field field = JavaCameraView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(view);
    }

    // A 640x480 NV21 frame of the picture below.
    private static byte[] frame(int x, int y, String... lines) {
        int[] pixels = new int[640 * 480];
        picture(x, y, lines).getPixels(pixels, 0, 640, 0, 0, 640, 480);
        // NV21 is a full-size Y plane followed by a half-size interleaved chroma plane, so 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        for (int i = 0; i < pixels.length; i++)
            nv21[i] = (byte) Color.green(pixels[i]);
        // 128 in both chroma channels means no colour.
        Arrays.fill(nv21, pixels.length, nv21.length, (byte) 128);
        return nv21;
    }

    // A 640x480 white picture with the lines drawn in black from (x, y).
    static Bitmap picture(int x, int y, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(36);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], x, y + 45 * (i + 1), paint);
        return bitmap;
    }
}
