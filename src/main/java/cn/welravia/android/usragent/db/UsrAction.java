/*
 * Holds one general action: time, type string, app version and an ordered list of string
 * parameters. Setters fill these public fields, and UsrActionDb reads them directly but stores
 * only the first five parameters. toString renders the action as a single log line.
 */
package cn.welravia.android.usragent.db;

import android.content.Context;

import cn.welravia.android.usragent.UsrAgentInfo;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一般操作动作。
 * 通常每条消息参数个数量都一样。
 *
 */
public final class UsrAction {
	public long timestamp = System.currentTimeMillis();

	public String actionType = String.valueOf(-1);

	public String appVersion;

	public List<String> params = new ArrayList<String>();

    final public void setType(int actionType) {
        this.actionType = String.valueOf(actionType);
    }

    final public void setContext(Context context) {
        this.appVersion = UsrAgentInfo.getAppVersion(context);
    }

    /**
     * 参数长度达到4000字符时截断
     */
	final public void addParam(String param) {
		// A null param is added as is. A string of 4000 or more characters keeps 3980 characters
		// followed by a marker.
		if (param != null && param.length() >= 4000) {
			param = param.substring(0, 3980) + "\n ...more... \n";
		}
		this.params.add(param);
	}

	final public void addParam(long value) {
		// Stores the number, such as a click value or a byte count, as a decimal string.
		this.params.add(value + "");
	}

	@Override
	final public String toString() {
		// With type 3 and params "a" and "b", this gives "<time> v<version> type3;a;b" followed by
		// a newline, and a null version prints as "vnull".
		String format = "%s v%s type%s";
		String content = String.format(format,
		        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(this.timestamp)),
		        this.appVersion,
		        this.actionType);
		Iterator<String> it = this.params.iterator();
		while (it.hasNext()) {
			content += ";" + it.next();
		}
		content += "\n";
		return content;
	}
}
