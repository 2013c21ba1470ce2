/*
 * Holds one custom action: a timestamp that defaults to creation time, an action type that
 * defaults to "-1", an app version, and a map of named parameters whose size can differ from one
 * action to the next. CustomerActionDb writes each map entry into a name/value column pair and
 * rebuilds the map when loading.
 */
package cn.welravia.android.usragent.db;

import android.content.Context;

import cn.welravia.android.usragent.UsrAgentInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义客户动作不一定每条消息参数个数量都一样。
 *
 */
public final class CustomerAction {
	private long timestamp = System.currentTimeMillis();

	private String actionType = String.valueOf(-1);

	private String appVersion;

	private Map<String, String> params = new HashMap<String, String>();

	final public long getTimestamp() {
		return timestamp;
	}

	final public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	final public String getActionType() {
		return actionType;
	}

	final public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	final public String getAppVersion() {
		return this.appVersion;
	}

	final public void loadAppVersion(Context context) {
		this.appVersion = UsrAgentInfo.getAppVersion(context);
	}

	final public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	final public void putParam(String pid, String value) {
		// A null name or value is dropped without notice, and a repeated name overwrites the
		// earlier value.
		if (pid == null || value == null) {
			return;
		}
		// A name of 50 or more characters is cut to its first 48, and a value of 3900 or more
		// characters is cut to 3899 characters plus a "more" marker.
		if (pid.length() >= 50) {
			pid = pid.substring(0, 48);
		}
		if (value != null && value.length() >= 3900) {
			value = value.substring(0, 3899) + "\n ......more...... \n";
		}
		params.put(pid, value);
	}


	
	/**
	 * Returns the field itself, so changes the caller makes show up in this action.
	 */
	final public Map<String, String> getParams() {
		return params;
	}
}
