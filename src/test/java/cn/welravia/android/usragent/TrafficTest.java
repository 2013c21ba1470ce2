package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** Bytes and time on each network, counted as the connection changes, are sent as type-10 events. */
@Config(shadows = TrafficTest.UidTraffic.class)
public class TrafficTest extends HostAppTest {

    /** The device's byte counters of the app's uid. */
    @Implements(TrafficStats.class)
    public static class UidTraffic {
        static long received;
        static long sent;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sent;
        }
    }

    @Test
    public void wifiTrafficUntilTheConnectionDropsIsUploadedAfterScreenOff() throws Exception {
        ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(conn).setActiveNetworkInfo(wifi);
        UidTraffic.received = 10000;
        UidTraffic.sent = 5000;
        UsrActionAgent.onAppStart(activity);

        UidTraffic.received += 3000;
        UidTraffic.sent += 1536;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        shadowOf(conn).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        drain();
        shadowOf(conn).setActiveNetworkInfo(wifi);
        UsrActionAgent.onUploadData(activity);
        drain();

        List<String> traffic = new ArrayList<String>();
        JSONArray events = new JSONObject(server.received("/upload").get(0)).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("type").equals("10")) {
                JSONArray params = events.getJSONObject(i).getJSONArray("params");
                traffic.add(params.getJSONObject(0).getString("value") + "," + params.getJSONObject(1).getString("value")
                    + "," + params.getJSONObject(2).getString("value"));
            }
        }
        assertEquals("[4,90,2, 5,90,3]", traffic.toString());
    }
}
