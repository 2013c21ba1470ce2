package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.welravia.android.usragent.db.UsrAction;
import cn.welravia.android.usragent.db.UsrActionDb;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** After 30 s without a report, onPause saves the queued events, and on Wi-Fi uploads them. */
public class SessionTest extends HostAppTest {

    @Before
    public void idleAfterAnEvent() {
        UsrActionAgent.onResume(activity);
        UsrActionAgent.onEvent(activity, "share", "weibo");
        drain();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
    }

    @Test
    public void pauseAfterIdleSavesTheQueueToTheDatabase() {
        UsrActionAgent.onPause(activity);
        drain();
        List<UsrAction> rows = new UsrActionDb(activity).loadAll();
        assertEquals("3", rows.get(rows.size() - 1).actionType);
        assertTrue(server.received("/upload").isEmpty());
    }

    @Test
    public void pauseAfterIdleOnWifiUploads() throws Exception {
        ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(conn).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        UsrActionAgent.onPause(activity);
        drain();
        JSONArray events = new JSONObject(server.received("/upload").get(0)).getJSONArray("events");
        assertEquals("3", events.getJSONObject(events.length() - 2).getString("type"));
        assertTrue(new UsrActionDb(activity).loadAll().isEmpty());
    }
}
