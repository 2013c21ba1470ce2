/*
 * Writes a device log into the file named by LOGCAT_FILE and checks which crash the library picks
 * and how it reports it. The stored last-crash time is the cut-off: the older crash before it and
 * the unrelated line must not appear, while the new crash goes out in the first /upload body.
 */
package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.welravia.android.usragent.util.LogUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The last crash in the device log is uploaded at once, as a type-8 event, when the app starts. */
public class CrashReportTest extends HostAppTest {
    private static final File LOG = new File(System.getenv("LOGCAT_FILE"));
    /**
     * Its timestamp lies before the cut-off stored in storeTheLastCrashTime, so it must be left
     * out.
     */
    private static final String OLD_CRASH = "11-30 09:00:00.000 E/AndroidRuntime( 321): FATAL EXCEPTION: main\n"
        + "11-30 09:00:00.000 E/AndroidRuntime( 321): java.lang.IllegalStateException: old crash\n"
        + "11-30 09:00:00.000 E/AndroidRuntime( 321): \tat com.example.hostapp.Old.run(Old.java:1)\n";

    @Before
    public void storeTheLastCrashTime() {
        // Only log entries later than this stored time count as a new crash.
        UsrAgentInfo.setLastExpTime(activity, "12-01 10:00:00.000");
    }

    @After
    public void deleteTheLog() {
        LOG.delete();
    }

    /**
     * Each log holds the old crash and an unrelated later line first, then the crash under test.
     */
    private static void writeLog(String crash) throws Exception {
        Files.write(LOG.toPath(), (OLD_CRASH + "12-01 10:05:00.000 I/ActivityManager( 100): Start proc\n"
            + crash).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void appCrashAfterTheStoredTimeIsUploadedOnStart() throws Exception {
        writeLog("12-01 10:05:00.000 E/AndroidRuntime( 654): FATAL EXCEPTION: main\n"
            + "12-01 10:05:00.000 E/AndroidRuntime( 654): java.lang.RuntimeException: Unable to start activity\n"
            + "12-01 10:05:00.000 E/AndroidRuntime( 654): \tat android.app.ActivityThread.main(ActivityThread.java:1)\n"
            + "12-01 10:05:00.000 E/AndroidRuntime( 654): Caused by: java.lang.NullPointerException: name\n"
            + "12-01 10:05:00.000 E/AndroidRuntime( 654): \tat com.example.hostapp.MainActivity.onCreate(Main.java:42)\n");
        UsrActionAgent.onResume(activity);
        drain();

        JSONArray events = new JSONObject(server.received("/upload").get(0)).getJSONArray("events");
        JSONObject crash = events.getJSONObject(0);
        assertEquals("8", crash.getString("type"));
        JSONArray params = crash.getJSONArray("params");
        String text = params.getJSONObject(0).getString("value");
        // Each line loses its prefix up to and including "):", so "... E/AndroidRuntime( 654):
        // FATAL EXCEPTION: main" becomes " FATAL EXCEPTION: main" with its leading space.
        assertTrue(text, text.startsWith(" FATAL EXCEPTION: main\n java.lang.RuntimeException"));
        assertTrue(text.contains("MainActivity.onCreate"));
        assertFalse(text.contains("old crash") || text.contains("Start proc"));
        // The second parameter holds the Caused by line alone, the third the library version.
        assertEquals(" Caused by: java.lang.NullPointerException: name", params.getJSONObject(1).getString("value"));
        assertEquals(LogUtil.versionInfo, params.getJSONObject(2).getString("value"));
    }

    @Test
    public void crashInsideTheLibraryIsSummedUpAsUsragent() throws Exception {
        // Frames in the library's own package make the first summary entry "usragent".
        writeLog("12-01 10:05:00.000 E/AndroidRuntime( 654): java.lang.IllegalStateException: bad state\n"
            + "12-01 10:05:00.000 E/AndroidRuntime( 654): \tat cn.welravia.android.usragent.DeviceUuid.get(D.java:9)\n");
        assertEquals("usragent", CrashLogAnalyzer.analyseException(activity)[0]);

        // With only the old crash and the unrelated line, nothing is newer than the cut-off and
        // the result is null.
        writeLog("");
        assertEquals(null, CrashLogAnalyzer.analyseException(activity));
    }
}
