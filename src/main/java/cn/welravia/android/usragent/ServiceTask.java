/*
 * Runs one agent job chosen by a task type string: queuing a user or custom action, flushing both
 * agents' events to the database, uploading both agents' stored events, or sending the online
 * report. The first two constructors fix the type and carry the item; the third takes the type
 * string directly, and an unknown string is only logged when run.
 */
package cn.welravia.android.usragent;

import android.content.Context;

import cn.welravia.android.usragent.util.LogUtil;
import cn.welravia.android.usragent.db.CustomerAction;
import cn.welravia.android.usragent.db.UsrAction;

final class ServiceTask implements Runnable {
	private String taskType = null;
	private Context context = null;
	private UsrAction item = null;
	private CustomerAction customItem = null;

	public ServiceTask(Context context, UsrAction item) {
		this.context = context;
		this.taskType = "TYPE_ADD_ITEM";
		this.item = item;
	}

	public ServiceTask(Context context, CustomerAction customItem) {
		this.context = context;
		this.taskType = "CUSTOMTYPE_ADD_ITEM";
		this.customItem = customItem;
	}

	public ServiceTask(Context context, String taskType) {
		this.context = context;
		this.taskType = taskType;
	}

	@Override
	public void run() {
		// Does nothing at all while the collection switch is off.
		if (!LogUtil.actionSwitch) {
			return;
		}
		LogUtil.verbose("ServiceThread", "TYPE:" + this.taskType);

		// Types are compared by string content, so the third constructor's argument must match
		// these literals exactly.
		if (taskType.equals("TYPE_ADD_ITEM")) {
			UsrActionAgent.addActionItem(context, item);
		} else if (taskType.equals("CUSTOMTYPE_ADD_ITEM")) {
			CustomActionAgent.queueEvent(context, customItem);
		} else if (taskType.equals("TYPE_SAVE_DB")) {
			LogUtil.info("TYPE_SAVE_DB start");
			// User actions are flushed before custom actions; the upload branch keeps the same
			// order.
			UsrActionAgent.flushEventsToDb(context);
			CustomActionAgent.flushToDb(context);
			LogUtil.info("TYPE_SAVE_DB ok");
		} else if (taskType.equals("TYPE_UPLOAD_DATA")) {
			UsrActionAgent.sendStoredEvents(context);
			CustomActionAgent.uploadStoredEvents(context);
		} else if (taskType.equals("TYPE_ONLINE_REPORT")) {
			OnlineReport onlineReport = new OnlineReport(context);
			onlineReport.sendOnlineReport();
		} else {
			LogUtil.error("ServiceThread", "Undefined Type:" + taskType);
		}
	}
}
