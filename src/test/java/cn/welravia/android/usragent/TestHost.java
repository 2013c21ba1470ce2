package cn.welravia.android.usragent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

import reportserver.ReportServer;

/**
 * What a host app gives the library in the tests: its manifest meta-data, an activity, and time
 * for the library's threads to finish their work.
 */
final class TestHost {

    static class MainActivity extends Activity {
    }

    /** The report server stand-in, version 2.0 on offer, the loopback address in Guangzhou. */
    static ReportServer startServer(File apk, boolean forced) throws IOException {
        Map<String, String[]> regions = new HashMap<String, String[]>();
        regions.put("127.", new String[] {"中国", "广东", "广州"});
        return new ReportServer(0, "2.0", "修复已知问题", apk, forced, regions);
    }

    /** Sets the app's meta-data as the host's manifest would. */
    static void setMetaData(Context context, String appKey, String serverUrl) {
        Bundle metaData = new Bundle();
        metaData.putString("APP_KEY", appKey);
        metaData.putString("APP_CHANNEL_ID", "channel7");
        if (serverUrl != null) {
            metaData.putString("APP_SERVER_URL", serverUrl);
        }
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .applicationInfo.metaData = metaData;
    }

    /** Runs what the agents' work threads and the main thread have queued, until all are idle. */
    static void drain() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main thread until the condition holds, or 10 seconds have passed. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            drain();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
