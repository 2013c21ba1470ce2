package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import reportserver.ReportServer;

/** A screen session runs from the app's start or the screen turning on, to the screen turning off. */
@RunWith(RobolectricTestRunner.class)
public class MotionReportTest {
    private ReportServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void screenOffReportsTheSessionSinceTheAppStarted() throws Exception {
        server = TestHost.startServer(null, false);
        Activity activity = Robolectric.buildActivity(TestHost.MainActivity.class).setup().get();
        TestHost.setMetaData(activity, "key-1", server.url());
        UsrActionAgent.onAppStart(activity);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(TestHost.await(() -> server.received("/motion").size() == 1));

        JSONObject report = new JSONObject(server.received("/motion").get(0));
        assertEquals("key-1", report.getString("projectid"));
        assertEquals(DeviceUuid.getDeviceUuid(), report.getString("termid"));
        String start = report.getString("starttime");
        String stop = report.getString("stoptime");
        assertEquals(Integer.parseInt(start.substring(14, 16)) + 5, Integer.parseInt(stop.substring(14, 16)));
        assertEquals("0", report.getString("nettype"));
    }
}
