/*
 * Starts the app, moves the Robolectric clock five minutes ahead and sends a screen-off broadcast,
 * then checks the single /motion report's key, device id, times and network type.
 */
package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** A screen session runs from the app's start or the screen turning on, to the screen turning off. */
public class MotionReportTest extends HostAppTest {

    @Test
    public void screenOffReportsTheSessionSinceTheAppStarted() throws Exception {
        UsrActionAgent.onAppStart(activity);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(await(() -> server.received("/motion").size() == 1));

        JSONObject report = new JSONObject(server.received("/motion").get(0));
        assertEquals("key-1", report.getString("projectid"));
        assertEquals(DeviceUuid.getDeviceUuid(), report.getString("termid"));
        String start = report.getString("starttime");
        String stop = report.getString("stoptime");
        // Compares the two characters at positions 14 and 15 of each time string; the stop value
        // must be five larger.
        assertEquals(Integer.parseInt(start.substring(14, 16)) + 5, Integer.parseInt(stop.substring(14, 16)));
        assertEquals("0", report.getString("nettype"));
    }
}
