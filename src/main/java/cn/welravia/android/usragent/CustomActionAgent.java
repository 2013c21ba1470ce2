/*
 * Collects custom events reported by the app and uploads them in batches. sendCustomReport builds
 * a CustomerAction and posts a ServiceTask to a background HandlerThread. queueEvent keeps events
 * in a static list, which flushToDb moves into CustomerActionDb once it holds more than 500.
 * uploadStoredEvents flushes the list, reads every stored event, sends them as one JSON body and
 * clears the table only when the send succeeds. The static initializer runs the constructor, so
 * loading the class starts the thread.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.welravia.android.usragent.util.LogUtil;
import cn.welravia.android.usragent.util.ServerRequest;
import cn.welravia.android.usragent.db.ActionDbHelper;
import cn.welravia.android.usragent.db.CustomerAction;
import cn.welravia.android.usragent.db.CustomerActionDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User agent monitoring on the custom action
 */

public class CustomActionAgent {

    private static List<CustomerAction> eventQueue; // 事件队列

    private static Handler handler;// 后台任务执行器

    static {
        // Class loading builds one instance only to set up the static queue and handler; any
        // further construction replaces both, dropping queued events.
        new CustomActionAgent();
    }

    public CustomActionAgent() {
        eventQueue = new ArrayList<CustomerAction>();
        // create a new thread to handle the asynchronous task
        HandlerThread thread = new HandlerThread("CustomActionAgent");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Get the event information, put into the queue.
     * 
     * @param context
     *        The context of Activity
     *        事件数量超过500时，把队列中的信息存到数据库中
     */
    static void queueEvent(Context context, CustomerAction event) {
        eventQueue.add(event);
        // The flush happens when the 501st event is added, and it empties the list.
        if (eventQueue.size() > 500) {
            LogUtil.info("CustomActionAgent", "项目数量超过预设,写入数据库");
            flushToDb(context);// 写入数据库
        }

    }

    /**
     * send event to queue
     * 
     * @param context
     *        The context of Activity
     * @param eventId
     *        String
     * @param attributes
     *        Map
     */
    public static void sendCustomReport(Context context, String eventId, Map attributes) {
        // Reports are dropped entirely while LogUtil.actionSwitch is off.
        if (!LogUtil.actionSwitch) {
            return;
        }

        String logMsg = "sendCustomReport,eventid=" + eventId;

        CustomerAction event = new CustomerAction();
        event.setActionType(eventId);
        event.loadAppVersion(context);

        int count = 0;
        for (Object k : attributes.keySet()) {
            String key = (String) k;
            Object value = attributes.get(key);

            // A null value is stored as null; any other value is stored as its toString.
            event.putParam(key, value == null ? null : value.toString());

            logMsg += " :: " + key + "=" + value + "; ";
            count++;
            // Example: count reaches 15 right after the fifteenth attribute, so at most 15
            // attributes are copied, and the map's iteration order decides which ones.
            if (count > 14) {
                break;
            }

        }
        LogUtil.trace(logMsg);
        Runnable task = new ServiceTask(context, event);
        // The event continues on the CustomActionAgent thread through ServiceTask.
        handler.post(task);
    }

    /**
     * Store the queue data to local database
     * 
     * @param context
     *        The context of Activity
     */
    static void flushToDb(Context context) {
        LogUtil.info("CustomActionAgent", "Custom saveToDB:");
        CustomerActionDb customerActionDb = new CustomerActionDb(context);
        customerActionDb.insertAll(eventQueue); // 写入数据库
        eventQueue.clear();
    }

    /**
     * Batch upload custom report data onto server
     * 
     * @param context
     *        The context of Activity
     * @return Boolean
     */
    static boolean uploadStoredEvents(final Context context) {
        // Flushing first makes events still held in memory part of this upload.
        flushToDb(context); // 先将队列中的消息存到数据库中
        CustomerActionDb customerActionDb = new CustomerActionDb(context);
        String postData = buildPostData(context, customerActionDb.loadAll());

        if (postData == null) {
            LogUtil.info("CustomActionAgent", "数据库为空,无需发送");
            // An empty table counts as success, and no request is made.
            return true;
        }

        // 同步区域信息
        UsrAgentInfo.requestRegionInfo(context);

        ServerRequest serverRequest = new ServerRequest(context);
        boolean result = serverRequest.sendCustomEvents(postData);

        LogUtil.trace("CustomActionAgent", "自定义事件，postdata:" + postData);
        LogUtil.trace("CustomActionAgent", "自定义事件，result:" + result);

        // The table is cleared only on success; on failure the stored events remain for a later
        // call.
        if (result) {
            LogUtil.trace("CustomActionAgent", "clearDB");
            new CustomerActionDb(context).clearAll();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Arrange the request message.
     * 
     * @param context
     *        The context of Activity
     * @param customerEventList
     *        List<CustomerAction>
     * @return jsRoot.toString()
     */
    private static String buildPostData(Context context, List<CustomerAction> customerEventList) {
        // Returns null for an empty list, which uploadStoredEvents treats as nothing to send.
        if (customerEventList.size() == 0) {
            return null;
        }
        ActionDbHelper.DeviceInfo deviceInfo = ActionDbHelper.collectDeviceInfo(context);
        JSONObject jsRoot = new JSONObject();
        JSONObject jsInfo, jsPara;
        JSONArray jsArr = null;
        try {
            // Body shape: {projectid, termid, events:[{type, time, appver, params:[{id,
            // value}]}]}, with one params entry per stored key.
            jsRoot.put("projectid", UsrAgentInfo.getAppKey(context));
            jsRoot.put("termid", deviceInfo.deviceId);
            jsArr = new JSONArray();
            for (CustomerAction ca : customerEventList) {
                jsInfo = new JSONObject();
                jsInfo.put("type", ca.getActionType() + "");
                jsInfo.put("time", ActionDbHelper.formatTime(ca.getTimestamp()));
                jsInfo.put("appver", ca.getAppVersion());
                JSONArray paramsArray = new JSONArray();
                Map params = ca.getParams();
                Set keys = params.keySet();
                for (Object k : keys) {
                    String key = (String) k;
                    jsPara = new JSONObject();
                    jsPara.put("id", key);
                    jsPara.put("value", params.get(key).toString());
                    paramsArray.put(jsPara);
                }
                jsInfo.put("params", paramsArray);
                jsArr.put(jsInfo);
            }
            jsRoot.put("events", jsArr);

        } catch (JSONException e) {
            // A JSON error drops the whole body and returns null, which the caller handles the
            // same way as an empty table.
            e.printStackTrace();
            return null;
        }
        return jsRoot.toString();
    }
}
