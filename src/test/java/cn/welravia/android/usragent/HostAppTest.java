package cn.welravia.android.usragent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import reportserver.ReportServer;

/**
 * A host app that embeds the library: its activity and manifest meta-data, pointed at the report
 * server stand-in, which offers version 2.0 as a forced update and places the loopback address in
 * Guangzhou.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTest {

    static class MainActivity extends Activity {
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ReportServer server;
    Activity activity;

    @Before
    public void startHost() throws Exception {
        File apk = folder.newFile("app.apk");
        // 3000 zero bytes are served as the update archive. AppUpdateHelperTest checks the
        // downloaded file's length against this size.
        Files.write(apk.toPath(), new byte[3000]);
        Map<String, String[]> regions = new HashMap<String, String[]>();
        // The key is an address prefix: any address starting with "127." is placed in Guangzhou.
        regions.put("127.", new String[] {"中国", "广东", "广州"});
        server = new ReportServer(0, "2.0", "修复已知问题", apk, true, regions);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        setMetaData(activity, "key-1");
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Sets the app's meta-data as the host's manifest would. */
    void setMetaData(Context context, String appKey) {
        // Replaces the whole bundle, so setting only the key still keeps the channel and the
        // server URL.
        Bundle metaData = new Bundle();
        metaData.putString("APP_KEY", appKey);
        metaData.putString("APP_CHANNEL_ID", "channel7");
        metaData.putString("APP_SERVER_URL", server.url());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .applicationInfo.metaData = metaData;
    }

    /** Runs what the agents' work threads and the main thread have queued, until all are idle. */
    static void drain() {
        // Three rounds, because work on one looper can post to another. Background results reach
        // the main thread, which can queue further background work.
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
        // 500 rounds with a 20 ms sleep make about 10 seconds. The sleep lets real threads, such
        // as AsyncTask workers and the server, make progress.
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
