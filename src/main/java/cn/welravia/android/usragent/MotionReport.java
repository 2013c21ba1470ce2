/*
 * Records screen-on sessions as motion reports. start persists a start time and registers a screen
 * receiver; on screen-off the receiver persists the stop time and network type, posts the report
 * and saves TrafficAmount's counted traffic, and on screen-on it closes the traffic period and
 * opens a new session. All state is static and shared through UsrAgentInfo's stored values and
 * UsrActionAgent.mTrafficAmount, and the null check on the receiver field keeps at most one
 * receiver registered between start and stop.
 */
package cn.welravia.android.usragent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.welravia.android.usragent.util.LogUtil;
import cn.welravia.android.usragent.util.ServerRequest;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

final class MotionReport {
	/**
	 * Non-null exactly while the screen receiver is registered; start checks it to avoid a second
	 * registration and stop clears it after unregistering.
	 */
	private static BroadcastReceiver screenReceiver = null;
	public static String lastEventTime;

	static void start(Context context) {
		LogUtil.info("registerReceiver", "MotionReport start.");
		// Sends the values left in storage by the previous session before the start time is
		// overwritten below, so this call must stay ahead of setMotionStartTime.
		sendReport(context);

		// TrafficAmount.reset calls methods on UsrActionAgent.mTrafficAmount, so the instance must
		// exist before reset runs.
		if (UsrActionAgent.mTrafficAmount == null) {
			UsrActionAgent.mTrafficAmount = new TrafficAmount(context);
		}
		TrafficAmount.reset(context);

		lastEventTime = formatTime(System.currentTimeMillis());
		UsrAgentInfo.setMotionStartTime(context, lastEventTime);
		IntentFilter screenEventFilter = new IntentFilter();
		screenEventFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenEventFilter.addAction(Intent.ACTION_SCREEN_ON);
		LogUtil.info("registerReceiver", "mScrnEventReceiver=" + screenReceiver);
		// A second start while registered skips registration, but the report, the traffic reset
		// and the new start time above still happen.
		if (screenReceiver == null) {
			screenReceiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					LogUtil.debug("MotionReport", "Motion receive Action = " + action);

					if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						LogUtil.verbose("MotionReport", "ScreenEvent ACTION_SCREEN_OFF");
						// Stop time and network type are stored before sendReport, so the report
						// covers the session from the last start or screen-on until now.
						UsrAgentInfo.setMotionStopTime(context, formatTime(System.currentTimeMillis()));
						UsrAgentInfo.setMotionNetType(context, networkType(context));

						sendReport(context);
						// Without a traffic instance the screen-off handling ends here, after the
						// report, and reset is skipped because it would dereference the missing
						// instance.
						if (UsrActionAgent.mTrafficAmount == null) {
							return;
						}
						UsrActionAgent.mTrafficAmount.save(context);
						TrafficAmount.reset(context);
					} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
						LogUtil.verbose("MotionReport", "ScreenEvent ACTION_SCREEN_ON");
						// Saving first posts the traffic counted while the screen was off, then
						// reset takes a fresh baseline for the new session.
						if (UsrActionAgent.mTrafficAmount != null) {
							UsrActionAgent.mTrafficAmount.save(context);
						}
						if (UsrActionAgent.mTrafficAmount == null) {
							UsrActionAgent.mTrafficAmount = new TrafficAmount(context);
						}
						TrafficAmount.reset(context);

						MotionReport.lastEventTime = formatTime(System.currentTimeMillis());
						UsrAgentInfo.setMotionStartTime(context, lastEventTime);
					}
				}
			};
			LogUtil.info("registerReceiver", "registerReceiver:  context=" + context);

			context.registerReceiver(screenReceiver, screenEventFilter);
		}	
	}

	/**
	 * Stores the stop time and network type but sends nothing; the next start reads these values
	 * through sendReport and posts them.
	 */
	static void stop(Context context) {
		LogUtil.info("registerReceiver", "MotionReport stop    ");
		UsrAgentInfo.setMotionStopTime(context, formatTime(System.currentTimeMillis()));
		UsrAgentInfo.setMotionNetType(context, networkType(context));

		if (UsrActionAgent.mTrafficAmount != null) {
			UsrActionAgent.mTrafficAmount.save(context);
		}

		if (screenReceiver != null) {
			LogUtil.info("registerReceiver", "unregisterReceiver:  context=" + context);
			context.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}

		LogUtil.info("append3: MotionReport stop ok");
	}

	/**
	 * Formats in the device's default time zone as yyyy-MM-dd HH:mm:ss; a time of 0 gives "-".
	 */
	private static String formatTime(long time) {
		if (time != 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(new java.sql.Timestamp(time));
		} else {

			return "-";
		}
	}

	private static String networkType(Context context) {
		// "2" is returned for Wi-Fi, for no available network and for an unconnected mobile
		// network; only a connected mobile network changes it.
		String netType = "2";
		int type;
		ConnectivityManager connManger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo network = connManger.getActiveNetworkInfo();
		if (network != null && network.isAvailable()) {
			type = network.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				if (network.isConnected()) {
					netType = "2";
				}

			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				if (network.isConnected()) {
					TelephonyManager phonemanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// GPRS, EDGE, CDMA and any type not listed map to "0"; UMTS, EVDO_0, EVDO_A
					// and HSDPA map to "1".
					switch (phonemanager.getNetworkType()) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
						netType = "0";
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						netType = "1";
						break;
					default:
						netType = "0";
					}

				}
			}
		}
		return netType;

	}

	/**
	 * Reads the persisted start time, stop time and network type and posts them with the app key
	 * and device id; every failure is logged or printed and none is thrown to the caller.
	 */
	private static void sendReport(Context context) {
		LogUtil.info("motionreport  sendreport!");
		try {
			String projectId = UsrAgentInfo.getAppKey(context);

			// The constructed instance is discarded; the device id comes from the static getter.
			new DeviceUuid(context);
			String deviceId = DeviceUuid.getDeviceUuid();		

			String starttime = UsrAgentInfo.getMotionStartTime(context);
			String stoptime = UsrAgentInfo.getMotionStopTime(context);
			String nettype = UsrAgentInfo.getMotionNetType(context);
			if (projectId == null || projectId.equals("")) {
				Log.e("MotionReport", "发送启动报告失败! 请检查manifest文件的projectId配置!");
				LogUtil.error("MotionReport", "发送启动报告失败! 请检查manifest文件的projectId配置!");
				return;
			}

			// Any empty stored value skips the send, for example a stop time that has not been
			// stored yet.
			if (starttime.equals("") || stoptime.equals("") || nettype.equals("")) {
				LogUtil.warn("Motionreport sendReport NG");
				return;
			}

			// 拼装发送的json
			JSONObject json = new JSONObject();
			json.put("projectid", projectId);
			json.put("termid", deviceId);
			json.put("starttime", starttime);
			json.put("stoptime", stoptime);
			json.put("nettype", nettype);

			ServerRequest request = new ServerRequest(context);
			LogUtil.debug("MotionReport", "MotionReport = " + json.toString());
			// A false return is only logged; nothing is retried and the stored values remain for
			// the next send.
			boolean result = request.postMotionRequest(json.toString(), reportCallback);
			if (!result) {
				LogUtil.error("MotionReport", "motionReport NG!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* handle response result. */
	private static ServerRequest.ResponseCallBack reportCallback = new ServerRequest.ResponseCallBack() {
		// Only a replycode of "00" counts as success; a null result is ignored, and other codes or
		// unparsable replies are just logged, with no stored state changed.
		@Override
		public void excute(String result) {
			LogUtil.verbose("MotionReport", "result:" + result);

			if (result == null) {
				return;
			}

			try {
				JSONObject jsonRlt = new JSONObject(result);
				String replyCode = jsonRlt.getString("replycode");
				if (!replyCode.equals("00")) {
					LogUtil.error("MotionReport", "send motion report : Communication.MSG_FAIL");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

}
