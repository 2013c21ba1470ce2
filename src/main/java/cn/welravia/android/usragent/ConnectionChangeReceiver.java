/*
 * Splits traffic accounting by network type when connectivity changes. On each broadcast it
 * compares the active network with OLDCONNTYPE and asks UsrActionAgent.mTrafficAmount to record
 * traffic for the link just left or to set a baseline for the one just joined. It does nothing
 * while mTrafficAmount is null.
 */
package cn.welravia.android.usragent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态监听。
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * -123 matches neither TYPE_WIFI nor TYPE_MOBILE, so from this start value the first Wi-Fi or
     * mobile event only sets a baseline.
     */
    public static int OLDCONNTYPE = -123;
    public static int DEFAULTTYPE = -123;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (UsrActionAgent.mTrafficAmount == null) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();

        if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) { // 网络可用，WIFI
            // Moving from mobile to Wi-Fi closes the mobile tally and opens a Wi-Fi one.
            if (OLDCONNTYPE == ConnectivityManager.TYPE_MOBILE) { // 上次是3G,流量记录3G
                UsrActionAgent.mTrafficAmount.record3gTraffic();
                // Record byteTotal as WiFi's baseline(切回Wifi后，更新基准值)
                UsrActionAgent.mTrafficAmount.recordWifiBaseline();
            } else if (OLDCONNTYPE != ConnectivityManager.TYPE_WIFI) { // 上次不是WIFI
                UsrActionAgent.mTrafficAmount.recordWifiBaseline();
            }
        } else if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // 网络可用，3G

            if (OLDCONNTYPE != ConnectivityManager.TYPE_MOBILE) { // 上次是非3G
                // Record byteTotal as 3G's baseline(切回3G后，更新基准值)
                UsrActionAgent.mTrafficAmount.record3gBaseline();
            }
        } else {
            // With no active network, or one of another type, only the previous Wi-Fi or mobile
            // link's traffic is recorded.
            if (OLDCONNTYPE == ConnectivityManager.TYPE_WIFI) { // 网络不可用，上次wifi,wifi流量记录
                UsrActionAgent.mTrafficAmount.recordWifiTraffic();
            } else if (OLDCONNTYPE == ConnectivityManager.TYPE_MOBILE) { // 网络不可用，上次3G,3G流量记录
                UsrActionAgent.mTrafficAmount.record3gTraffic();
            }
        }
    }
}
