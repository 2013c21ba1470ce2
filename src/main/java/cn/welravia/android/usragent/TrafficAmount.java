/*
 * Measures this app's network traffic and connected time per network kind by sampling TrafficStats
 * counters for its uid. reset zeroes the totals and takes a baseline on the active Wi-Fi or mobile
 * network; save takes a final sample, rounds the totals to seconds and kilobytes, posts one
 * UsrActionAgent traffic event per nonzero direction, then zeroes the totals. Totals, baselines
 * and start times are static and shared while the uid belongs to an instance, so reset and save go
 * through UsrActionAgent.mTrafficAmount, which must be set first.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import cn.welravia.android.usragent.util.LogUtil;

public final class TrafficAmount {

	private Context appContext = null;
	/**
	 * Uid whose counters are read; taken from the application info in the constructor.
	 */
	private int uid = -1;
	private String logTag = "Traffic";
	/**
	 * Milliseconds accumulated since the last reset or save, counted only across samples in which
	 * bytes moved.
	 */
	private static long mobileDurationMs = 0;
	private static long wifiDurationMs = 0;
	/**
	 * Bytes accumulated since the last reset or save, indexed by the TrafficType constants.
	 */
	private static long[] trafficBytes = new long[6];

	private static long mobileStartMs = 0;
	private static long wifiStartMs = 0;
	/**
	 * Last counter readings per TrafficType index, the baseline for the next sample; zero means no
	 * baseline yet.
	 */
	private static long[] lastCounters = new long[6];

	public TrafficAmount(Context context) {
		this.appContext = context;

		this.uid = this.appContext.getApplicationInfo().uid;

	}

	/**
	 * Only the totals are cleared; baselines and start times stay, and with no active network no
	 * new baseline is taken.
	 */
	static void reset(Context context) {

		mobileDurationMs = 0;
		wifiDurationMs = 0;
		for (int i = 0; i < trafficBytes.length; i++) {
			trafficBytes[i] = 0;
		}
		/* 判断网络 */
		ConnectivityManager connManger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取当前激活的网络连接信息
		NetworkInfo network = connManger.getActiveNetworkInfo();
		if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
			/* 初始化wifi time 和data baseline */
			UsrActionAgent.mTrafficAmount.recordWifiBaseline();

		} else if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) {
			UsrActionAgent.mTrafficAmount.record3gBaseline();

		}

	}

	final void save(Context context) {

		ConnectivityManager connManger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo network = connManger.getActiveNetworkInfo();
		// Only the network kind active right now is sampled before the totals are posted.
		if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
			UsrActionAgent.mTrafficAmount.recordWifiTraffic();
		} else if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) {
			UsrActionAgent.mTrafficAmount.record3gTraffic();
		}
		long mobileDuration = roundToUnit(mobileDurationMs, 1000);
		long wifiDuration = roundToUnit(wifiDurationMs, 1000);
		long mobileUpload = roundToUnit(trafficBytes[TrafficType.MOBILE_UPLOAD], 1024);
		long mobileDownload = roundToUnit(trafficBytes[TrafficType.MOBILE_DOWNLOAD], 1024);
		long wifiUpload = roundToUnit(trafficBytes[TrafficType.WIFI_UPLOAD], 1024);
		long wifiDownload = roundToUnit(trafficBytes[TrafficType.WIFI_DOWNLOAD], 1024);



		// Events are posted only when both the duration and that direction's bytes are above zero;
		// rounding never suppresses an event because roundToUnit returns at least 1.
		if (mobileDurationMs > 0) {

			if (trafficBytes[TrafficType.MOBILE_UPLOAD] > 0) {
				UsrActionAgent.postTrafficEvent(context, TrafficType.MOBILE_UPLOAD, mobileDuration, mobileUpload);
			}
			if (trafficBytes[TrafficType.MOBILE_DOWNLOAD] > 0) {
				UsrActionAgent.postTrafficEvent(context, TrafficType.MOBILE_DOWNLOAD, mobileDuration, mobileDownload);
			}
		}
		if (wifiDurationMs > 0) {
			if (trafficBytes[TrafficType.WIFI_UPLOAD] > 0) {
				UsrActionAgent.postTrafficEvent(context, TrafficType.WIFI_UPLOAD, wifiDuration, wifiUpload);
			}
			if (trafficBytes[TrafficType.WIFI_DOWNLOAD] > 0) {
				UsrActionAgent.postTrafficEvent(context, TrafficType.WIFI_DOWNLOAD, wifiDuration, wifiDownload);
			}
		}

		// Totals are zeroed whether or not anything was posted.
		mobileDurationMs = 0;
		wifiDurationMs = 0;
		for (int i = 0; i < trafficBytes.length; i++) {
			trafficBytes[i] = 0;
		}

	}

	final void recordWifiBaseline() {
		long rxBytes = TrafficStats.getUidRxBytes(this.uid);
		long txBytes = TrafficStats.getUidTxBytes(this.uid);
		long now = System.currentTimeMillis();

		// A negative counter reading returns before any field changes, leaving the old baseline in
		// place.
		if (rxBytes < 0 || txBytes < 0) {
			return;
		}

		wifiStartMs = now;
		lastCounters[TrafficType.WIFI_DOWNLOAD] = rxBytes;
		lastCounters[TrafficType.WIFI_UPLOAD] = txBytes;

		// Marks ConnectionChangeReceiver.OLDCONNTYPE as Wi-Fi; recordWifiTraffic sets it back to
		// DEFAULTTYPE.
		ConnectionChangeReceiver.OLDCONNTYPE = ConnectivityManager.TYPE_WIFI;
	}

	final void recordWifiTraffic() {

		long rxBytes = TrafficStats.getUidRxBytes(this.uid);
		long txBytes = TrafficStats.getUidTxBytes(this.uid);
		long now = System.currentTimeMillis();
		long diff = 0;
		boolean hasCurrent = false;
		long interval = 0;
		String sInfo = "this time：";

		if (rxBytes < 0 || txBytes < 0) {
			return;
		}

		// A zero baseline skips the delta, and only positive deltas count, so a counter that went
		// down adds nothing.
		if (lastCounters[TrafficType.WIFI_DOWNLOAD] != 0) {
			diff = rxBytes - lastCounters[TrafficType.WIFI_DOWNLOAD];
			if (diff > 0) {
				trafficBytes[TrafficType.WIFI_DOWNLOAD] += diff;
				hasCurrent = true;
				sInfo += ("WIFI_download traffic=" + diff + "B; ");
			}
		}

		if (lastCounters[TrafficType.WIFI_UPLOAD] != 0) {
			diff = txBytes - lastCounters[TrafficType.WIFI_UPLOAD];
			if (diff > 0) {
				trafficBytes[TrafficType.WIFI_UPLOAD] += diff;
				hasCurrent = true;
				sInfo += ("WIFI_upload traffic=" + diff + "B; ");
			}
		}

		// Time is added only when bytes moved: with wifiStartMs 10000, now 40000 and 2048 new
		// bytes, 30000 ms is added; with no new bytes the interval is dropped, since the start
		// still moves to now below.
		if (hasCurrent && wifiStartMs != 0) {

			interval = now - wifiStartMs;

			if (interval > 0) {
				wifiDurationMs += interval;
			}
			sInfo += ("during=" + interval / 1000 + "s; ");
		}

		LogUtil.info(logTag, sInfo);
		// The current readings become the next baseline even when nothing was added.
		wifiStartMs = now;
		lastCounters[TrafficType.WIFI_DOWNLOAD] = rxBytes;
		lastCounters[TrafficType.WIFI_UPLOAD] = txBytes;
		ConnectionChangeReceiver.OLDCONNTYPE = ConnectionChangeReceiver.DEFAULTTYPE;
	}

	final void record3gBaseline() {

		long rxBytes = TrafficStats.getUidRxBytes(this.uid);
		long txBytes = TrafficStats.getUidTxBytes(this.uid);
		long now = System.currentTimeMillis();

		if (rxBytes < 0 || txBytes < 0) {
			return;
		}

		mobileStartMs = now;
		lastCounters[TrafficType.MOBILE_DOWNLOAD] = rxBytes;
		lastCounters[TrafficType.MOBILE_UPLOAD] = txBytes;

		ConnectionChangeReceiver.OLDCONNTYPE = ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Mirrors recordWifiTraffic using the mobile indexes and mobileStartMs.
	 */
	final void record3gTraffic() {

		long rxBytes = TrafficStats.getUidRxBytes(this.uid);
		long txBytes = TrafficStats.getUidTxBytes(this.uid);
		long now = System.currentTimeMillis();
		long diff = 0;
		boolean hasCurrent = false;
		long interval = 0;
		String sInfo = "this time：";

		if (rxBytes < 0 || txBytes < 0) {
			return;
		}

		if (lastCounters[TrafficType.MOBILE_DOWNLOAD] != 0) {
			diff = rxBytes - lastCounters[TrafficType.MOBILE_DOWNLOAD];
			if (diff > 0) {
				trafficBytes[TrafficType.MOBILE_DOWNLOAD] += diff;
				hasCurrent = true;
				sInfo += ("3G_download traffic=" + diff + "B; ");
			}
		}

		if (lastCounters[TrafficType.MOBILE_UPLOAD] != 0) {
			diff = txBytes - lastCounters[TrafficType.MOBILE_UPLOAD];
			if (diff > 0) {
				trafficBytes[TrafficType.MOBILE_UPLOAD] += diff;
				hasCurrent = true;
				sInfo += ("3G_upload traffic=" + diff + "B; ");
			}
		}

		if (hasCurrent && mobileStartMs != 0) {
			interval = now - mobileStartMs;
			if (interval > 0) {
				mobileDurationMs += interval;
			}
			sInfo += ("during=" + interval / 1000 + "s; ");
		}

		LogUtil.info(logTag, sInfo);
		mobileStartMs = now;
		lastCounters[TrafficType.MOBILE_DOWNLOAD] = rxBytes;
		lastCounters[TrafficType.MOBILE_UPLOAD] = txBytes;
		ConnectionChangeReceiver.OLDCONNTYPE = ConnectionChangeReceiver.DEFAULTTYPE;
	}

	/**
	 * Divides and rounds half up, with a floor of 1: 2500 ms by 1000 is 2 remainder 500, giving 3;
	 * 1536 bytes by 1024 gives 2; 300 bytes gives 0 and is raised to 1.
	 */
	private static long roundToUnit(long input, long unit) {
		long output = input / unit;

		if (input % unit >= unit / 2) {
			output++;
		}

		if (output == 0) {
			output = 1;
		}

		return output;
	}

}
