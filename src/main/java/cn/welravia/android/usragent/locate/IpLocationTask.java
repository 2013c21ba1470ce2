/*
 * Asks the report server's /iplocate address for the caller's region and turns the JSON reply into
 * AddressInfo; no reply gives null and so onFail.
 */
package cn.welravia.android.usragent.locate;

import android.content.Context;

import cn.welravia.android.usragent.UsrAgentInfo;

import org.json.JSONObject;

/**
 * IP定位：由服务器按请求方的IP地址给出国家、省份、城市
 */
final class IpLocationTask extends LocateTask {

	IpLocationTask(Context context) {
		super(context);
	}

	@Override
	protected AddressInfo doInBackground(String... params) {
		JSONObject json = UsrAgentInfo.httpGetJson(UsrAgentInfo.getServerUrl(context) + "/iplocate");
		if (json == null) {
			return null;
		}
		// A missing key yields null, which AddressInfo stores as unknown.
		return new AddressInfo(json.optString("country", null), json.optString("province", null),
			json.optString("city", null));
	}
}
