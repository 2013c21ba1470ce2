package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.welravia.android.usragent.db.UsrAction;
import cn.welravia.android.usragent.db.UsrActionDb;
import cn.welravia.android.usragent.util.LogUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

public class UsrActionAgentTest extends HostAppTest {

    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<String>();
        for (UsrAction action : new UsrActionDb(activity).loadAll()) {
            rows.add(action.actionType + action.params + " v" + action.appVersion);
        }
        return rows;
    }

    static class OtherActivity extends Activity {
    }

    @Test
    public void activityCallsStoreEachEventWithItsParams() {
        Activity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
        UsrActionAgent.onResume(activity);
        UsrActionAgent.onEvent(activity, "share", "weibo");
        UsrActionAgent.onClick(activity, "ok");
        UsrActionAgent.onInput(activity, "search", "maps");
        UsrActionAgent.onCfgChg(activity, "settings", "font", "large");
        UsrActionAgent.onError(activity, "timeout");
        drain();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        UsrActionAgent.onPause(activity);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        UsrActionAgent.onResume(other);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        UsrActionAgent.onAppEnd(other);

        List<String> rows = rows(activity);
        assertEquals("0[] v1.0", rows.get(0));
        assertEquals("3[MainActivity, share, weibo] v1.0", rows.get(1));
        assertEquals("4[MainActivity, ok, 1] v1.0", rows.get(2));
        assertEquals("5[MainActivity, search, maps] v1.0", rows.get(3));
        assertEquals("6[settings, font, large] v1.0", rows.get(4));
        assertEquals("7[MainActivity, timeout, " + LogUtil.versionInfo + "] v1.0", rows.get(5));
        assertEquals("2[MainActivity,3,5,OtherActivity,2] v1.0", rows.get(6));
        assertEquals("1[] v1.0", rows.get(7));
        assertEquals(8, rows.size());
    }

    @Test
    public void switchOffStopsCollectionAndDebugModePrintsTheLog() {
        UsrActionAgent.setUsrAgentActionSwitch(false);
        try {
            UsrActionAgent.onEvent(activity, "share", "weibo");
            drain();
            UsrActionAgent.flushEventsToDb(activity);
            assertTrue(rows(activity).isEmpty());
        } finally {
            UsrActionAgent.setUsrAgentActionSwitch(true);
        }

        UsrActionAgent.setDebugMode(true);
        try {
            UsrActionAgent.onUploadData(activity);
            drain();
            assertFalse(ShadowLog.getLogsForTag("ServiceThread").isEmpty());
        } finally {
            UsrActionAgent.setDebugMode(false);
        }
        int printed = ShadowLog.getLogs().size();
        UsrActionAgent.onUploadData(activity);
        drain();
        assertEquals(printed, ShadowLog.getLogs().size());
    }
}
