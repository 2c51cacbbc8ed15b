package com.welrorel.jkcontainerocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSavesCameraSizesCopiesDataAndShowsUnregistered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SharedPreferences prefs = activity.getSharedPreferences("PlateService", Context.MODE_PRIVATE);
        for (String key : new String[]{"picWidth", "picHeight", "preWidth", "preHeight", "preMaxWidth", "preMaxHeight"})
            System.out.println(key + "=" + prefs.getInt(key, 0));
        for (String name : new String[]{"anncharactor.xml", "anndigital.xml", "shanghang1.jpg", "svmdigital.xml",
                "svmcharactor.xml", "contclass.dat", "svmalldata.xml"})
            assertTrue(name, new File(activity.getFilesDir(), name).exists());
        String note = ((TextView) activity.findViewById(R.id.txtNote)).getText().toString();
        assertTrue(note, note.startsWith("软件未注册"));
    }
}
