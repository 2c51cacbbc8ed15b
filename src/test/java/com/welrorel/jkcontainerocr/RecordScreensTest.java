/*
 * Tests the record screens. YanxiangActivity lists the stored reads newest first, and a row opens
 * RecogResultActivity with its number and picture. RecognizedActivity shows the number and PNG
 * bytes passed in its intent. Rows go in through DBManager, and the picture into files/images,
 * before the screens are built, so the screens load them at start.
 */
package com.welrorel.jkcontainerocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest {

    @Test
    public void listShowsRowsNewestFirstAndOpensTheirDetail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnYanxiang).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(YanxiangActivity.class.getName(), started.getComponent().getClassName());

        // Written before YanxiangActivity is built, so its list loads both rows at start.
        DBManager db = new DBManager(main);
        db.add(new ContainerNumberClass("CSQU3054383", "22G1", "2026-12-01 08:00:00", "first.png"));
        db.add(new ContainerNumberClass("MSCU1234566", "45G1", "2026-12-02 09:30:00", "second.png"));
        db.closeDB();
        // Only second.png is written, and the detail screen loads it from here.
        File images = new File(main.getFilesDir(), "images");
        images.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(images, "second.png"))) {
            Bitmap.createBitmap(120, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        YanxiangActivity yanxiang = Robolectric.buildActivity(YanxiangActivity.class, started).setup().get();
        ListView list = yanxiang.findViewById(R.id.lvContainerNumber);
        assertEquals(2, list.getCount());
        // Row 0 has the later add time, so the list is ordered newest first.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("MSCU1234566", text(newest, R.id.textContainerNumber));
        assertEquals("45G1", text(newest, R.id.textContype));
        assertEquals("2026-12-02 09:30:00", text(newest, R.id.textAddtime));
        // The picture's file name is also shown as text.
        assertEquals("second.png", text(newest, R.id.textSmallpicFilename));

        // Clicking a row opens RecogResultActivity for it.
        list.performItemClick(newest, 0, list.getItemIdAtPosition(0));
        Intent detail = shadowOf(yanxiang).getNextStartedActivity();
        assertEquals(RecogResultActivity.class.getName(), detail.getComponent().getClassName());
        RecogResultActivity result = Robolectric.buildActivity(RecogResultActivity.class, detail).setup().get();
        assertEquals("MSCU1234566", text(result.getWindow().getDecorView(), R.id.txtNumberResult));
        Bitmap shown = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.imvSmallPic)).getDrawable()).getBitmap();
        // 120 is the width written above, so the file was read.
        assertEquals(120, shown.getWidth());
        result.findViewById(R.id.btnRecogResultOK).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void recognizedShowsTheNumberAndThePicture() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(90, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picture travels as PNG bytes in the intent, not as a file.
        Intent intent = new Intent().putExtra("number", "CSQU3054383").putExtra("bitmap", png.toByteArray());

        RecognizedActivity activity = Robolectric.buildActivity(RecognizedActivity.class, intent).setup().get();
        assertEquals("CSQU3054383", text(activity.getWindow().getDecorView(), R.id.txtRecogResult));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // A width of 90 shows that the bytes were decoded.
        assertEquals(90, shown.getWidth());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
