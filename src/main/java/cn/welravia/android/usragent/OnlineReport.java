/*
 * Sends a device online report at most once per calendar day. sendOnlineReport gathers app,
 * device, location and screen fields into JSON and posts them, and the response callback records
 * today's date only when the server replies "00". The static started flag blocks a second send
 * while one is in flight; it is set before the request and cleared on every failure path and at
 * the end of the callback.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.util.Log;

import cn.welravia.android.usragent.util.DeviceTokenGenerator;
import cn.welravia.android.usragent.util.LogUtil;
import cn.welravia.android.usragent.util.ServerRequest;

import java.util.Calendar;

import org.json.JSONObject;

final class OnlineReport {

	private Context context;
	/**
	 * Shared by all instances, so it also blocks sends from other OnlineReport objects until the
	 * current one finishes.
	 */
	public static boolean started = false;

	public OnlineReport(Context context) {
		this.context = context;
	}

	/**
	 * Today is formatted as eight digits, year then month then day, and compared with the stored
	 * date of the last successful report.
	 */
	static boolean hasReportedToday(Context context) {
		String lastReportDate = UsrAgentInfo.getLastOnlineReportDate(context);
		String today = String.format("%1$tY%1$tm%1$td", Calendar.getInstance());
		if (today.equals(lastReportDate)) {
			LogUtil.warn("###We have send OnlineReport yet today!    mStartReport=" + started);
			return true;
		} else {
			return false;
		}
	}

	final void sendOnlineReport() {
		if (hasReportedToday(context) || started) {
			LogUtil.debug("OnlineReport", "Needn't send online report!");
			return;
		}
		// Set before any work so a concurrent call returns early; each later failure branch resets
		// it.
		OnlineReport.started = true;
		LogUtil.debug("OnlineReport", "Start send online report!");

		try {
			String projectId = UsrAgentInfo.getAppKey(context);

			new DeviceUuid(context);
			String device = DeviceUuid.getDeviceUuid();
			String imsi = UsrAgentInfo.getImsi(context);
			String country = UsrAgentInfo.getCountry(context);
			String province = UsrAgentInfo.getProvince(context);
			String city = UsrAgentInfo.getCity(context);
			String region = UsrAgentInfo.getRegion(context);
			String channelId = UsrAgentInfo.resolveChannel(context);

			String appver = UsrAgentInfo.getAppVersion(context);
			String phonemodel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
			// Ampersands in the manufacturer and model become underscores.
			phonemodel = phonemodel.replace("&", "_");
			String merchant = UsrAgentInfo.getOperatorCode(context);
			String screenx = Integer.toString(context.getResources().getDisplayMetrics().widthPixels);
			String screeny = Integer.toString(context.getResources().getDisplayMetrics().heightPixels);
			String deviceToken = DeviceTokenGenerator.generateDeviceToken(context);
			
			
			
			// A missing project id or channel aborts before the request, clearing started so a
			// later call can try again.
			if (projectId == null || projectId.equals("") || channelId == null || channelId.equals("")) {
				OnlineReport.started = false;
				Log.e("OnlineReport", "发送在线报告失败! 请检查manifest文件的projectId和channelId配置!");
				LogUtil.error("OnlineReport", "发送在线报告失败! 请检查manifest文件的projectId和channelId配置!");
				return;
			}

			// 拼装发送的json
			JSONObject json = new JSONObject();
			json.put("projectid", projectId);
			json.put("termid", device);
			json.put("imsi", imsi);
			json.put("country", country);
			json.put("province", province);
			json.put("city", city);
			json.put("district", region);

			json.put("channel", channelId);
			// 操作系统类型，Android（0）
			json.put("ostype", "0");
			// 操作系统版本
			json.put("osinfo", "" + android.os.Build.VERSION.SDK_INT);
			json.put("appver", appver);
			json.put("phonemodel", phonemodel);
			json.put("merchant", merchant);
			json.put("screenx", screenx);
			json.put("screeny", screeny);
			// The device token is left out of the JSON when the generator returns null.
			if (deviceToken != null) {
				json.put("devicetoken", deviceToken);
			}		

			ServerRequest request = new ServerRequest(context);
			
			// On a true return started stays set until the callback runs.
			boolean result = request.postRequest(json.toString(), reportCallback);
			if (!result) {
				OnlineReport.started = false;
				LogUtil.error("OnlineReport", "send onLineReport NG!");
				return;
			}
		} catch (Exception e) {
			OnlineReport.started = false;

			e.printStackTrace();
		}
	}

	/* handle response result. */
	private ServerRequest.ResponseCallBack reportCallback = new ServerRequest.ResponseCallBack() {
		// Because the date is stored only on "00", a failed or unparsable reply lets a later call
		// on the same day send again.
		@Override
		public void excute(String result) {
			
			LogUtil.verbose("OnlineReport", "result:" + result);
			if (result == null) {
				OnlineReport.started = false;
				return;
			}
			try {				
				JSONObject jsonRlt = new JSONObject(result);
				String replyCode = jsonRlt.getString("replycode");				
				if (replyCode.equals("00")) {
			
					String today = String.format("%1$tY%1$tm%1$td", Calendar.getInstance());
					UsrAgentInfo.setLastOnlineReportDate(context, today);	
					
				} else {
					LogUtil.error("OnlineReport", "send online report return code : Communication.MSG_FAIL");
				}
			} catch (Exception e) {
				e.printStackTrace();
			
			}
			OnlineReport.started = false;
		}
	};

}
