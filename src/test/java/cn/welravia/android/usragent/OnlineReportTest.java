/*
 * Triggers the daily online report through onResume and reads the JSON the server received at
 * /online. One test checks identity, channel, region, version, subscriber and screen fields and
 * that a second resume sends nothing; the other turns the IMSI switch off and checks the device
 * token.
 */
package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** onResume sends the device report to /online once a day, after looking the region up. */
public class OnlineReportTest extends HostAppTest {

    private JSONObject sendOnlineReport() throws Exception {
        UsrActionAgent.onResume(activity);
        // Today as four-digit year, month and day without separators; the stored report date
        // matching it shows the report went out.
        final String today = String.format("%1$tY%1$tm%1$td", Calendar.getInstance());
        assertTrue(await(() -> UsrAgentInfo.getLastOnlineReportDate(activity).equals(today)));
        return new JSONObject(server.received("/online").get(0));
    }

    @Test
    public void firstResumeOfTheDayReportsTheDeviceAndItsRegion() throws Exception {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Sent back unchanged as imsi while the switch is on.
        shadowOf(tm).setSubscriberId("460030912345678");
        JSONObject report = sendOnlineReport();
        assertEquals("key-1", report.getString("projectid"));
        assertEquals(DeviceUuid.getDeviceUuid(), report.getString("termid"));
        assertEquals("channel7", report.getString("channel"));
        assertEquals("中国", report.getString("country"));
        assertEquals("广东", report.getString("province"));
        assertEquals("广州", report.getString("city"));
        assertEquals("1.0", report.getString("appver"));
        assertEquals("460030912345678", report.getString("imsi"));
        assertEquals("3", report.getString("merchant"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, report.getInt("screenx"));

        // Same day, so the stored date suppresses a second /online request.
        UsrActionAgent.onResume(activity);
        drain();
        assertEquals(1, server.received("/online").size());
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %032X pads back to 32 upper-case hex digits.
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void reportCarriesTheDeviceTokenAndNoImsiWhenSwitchedOff() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460030912345678");
        // With the switch off the report carries "0" in place of the subscriber id.
        UsrActionAgent.setIMSISwitch(activity, false);
        JSONObject report = sendOnlineReport();
        assertEquals("0", report.getString("imsi"));
        // Expected token: MD5 of the device id plus "-1", with "key1" appended, hashed again.
        assertEquals(md5(md5("860000000000001-1") + "key1"), report.getString("devicetoken"));
    }
}
