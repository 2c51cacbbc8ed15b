/*
 * Tests MainActivity under Robolectric. It checks what startup leaves behind: camera sizes in
 * PlateService, data files in the files dir and the unregistered note. It also checks the exit and
 * live-read buttons and both ways of registering. Online registration goes through the JVM's HTTP
 * proxy properties, either to the local RegServer, which refuses, or to a closed port.
 * awaitRegisterAnswer waits until the answer is handled. File registration goes through the
 * ACTION_GET_CONTENT result.
 */
package com.welrorel.jkcontainerocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import stub.RegServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String UNREGISTERED = "软件未注册";

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startSavesCameraSizesCopiesDataAndShowsUnregistered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SharedPreferences prefs = activity.getSharedPreferences("PlateService", Context.MODE_PRIVATE);
        // All six sizes must be written at startup; 0 would mean a size is missing.
        assertEquals(2048, prefs.getInt("picWidth", 0));
        assertEquals(1536, prefs.getInt("picHeight", 0));
        assertEquals(640, prefs.getInt("preWidth", 0));
        assertEquals(480, prefs.getInt("preHeight", 0));
        assertEquals(640, prefs.getInt("preMaxWidth", 0));
        assertEquals(480, prefs.getInt("preMaxHeight", 0));
        // Each data file is checked by name, so a missing file is reported by name.
        for (String name : new String[]{"anncharactor.xml", "anndigital.xml", "shanghang1.jpg", "svmdigital.xml",
                "svmcharactor.xml", "contclass.dat", "svmalldata.xml"})
            assertTrue(name, new File(activity.getFilesDir(), name).exists());
        assertTrue(note(activity).startsWith(UNREGISTERED));
    }

    @Test
    public void exitAndVedioButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnStartVedio).performClick();
        assertEquals(VedioCameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlineRegistrationShowsTheRefusalAndSavesNothing() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = RegServer.start(0);
        // The app's URL stays the same; the proxy sends its request to the stub.
        useProxy(server.getAddress().getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.btnRegister).performClick();
            awaitRegisterAnswer();

            // The refusal echoes the register id the app posted, which is worked out here the same
            // way.
            String registerId = new CTool().GetDeviceRegisterid(activity);
            assertTrue(note(activity).startsWith("结果：注册失败\n申请号：" + registerId + "\n"));
            // An empty register info means the refusal saved nothing.
            assertEquals("", new CTool().GetRegisterinfo(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlineRegistrationWithNoServerKeepsTheNote() throws Exception {
        int closedPort;
        // Binding and closing at once gives a port with no listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useProxy(closedPort);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnRegister).performClick();
        awaitRegisterAnswer();

        // A failed connection leaves the note as it was.
        assertTrue(note(activity).startsWith(UNREGISTERED));
    }

    @Test
    public void fileRegistrationSavesTheChosenFileAndTheCheckStaysInForce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView txtNote = activity.findViewById(R.id.txtNote);
        activity.findViewById(R.id.btnRegisterFile).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());

        // Cleared so the cancel below can be seen to leave the note alone.
        txtNote.setText("");
        // A cancelled pick saves nothing and writes no note.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", new CTool().GetRegisterinfo(activity));
        assertEquals("", note(activity));

        File file = new File(activity.getCacheDir(), "reginfo.txt");
        Files.write(file.toPath(), "注册信息 0123".getBytes(StandardCharsets.UTF_8));
        // The chosen file's text is saved exactly as it is, yet the note still says unregistered:
        // saving it does not register the app.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("注册信息 0123", new CTool().GetRegisterinfo(activity));
        assertTrue(note(activity).startsWith(UNREGISTERED));
    }

    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    // MyHandler logs the answer's length once it has handled it.
    private static void awaitRegisterAnswer() throws InterruptedException {
        // Up to 200 rounds of 50 ms, 10 s in all. Each round idles the main looper so the
        // handler's message can run.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("mylog").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one log entry means the answer was handled once.
        assertEquals(1, ShadowLog.getLogsForTag("mylog").size());
    }

    private static String note(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtNote)).getText().toString();
    }
}
