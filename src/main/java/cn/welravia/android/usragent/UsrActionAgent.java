/*
 * Collects app lifecycle, page, click, input, configuration, error, crash and traffic events as
 * UsrAction records and sends them to a server as JSON. Most work is posted to one background
 * HandlerThread, so its runnables run one at a time in the order posted. addActionItem buffers
 * actions in pendingEvents and flushes them to the database past 50 items or at app end.
 * sendStoredEvents flushes, loads the stored rows, builds one report and clears the database only
 * after a successful upload. Lifecycle calls share static flags: onResume starts the app on first
 * use, onPause sets paused, and onAppEnd runs onPause if it was skipped, then sets appEnded.
 */
package cn.welravia.android.usragent;

import android.app.TabActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.welravia.android.usragent.util.LogUtil;
import cn.welravia.android.usragent.util.ServerRequest;
import cn.welravia.android.usragent.db.ActionDbHelper;
import cn.welravia.android.usragent.db.UsrAction;
import cn.welravia.android.usragent.db.UsrActionDb;
import cn.welravia.android.usragent.locate.LocationHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责数据采集、处理逻辑
 *
 */
public class UsrActionAgent {

    /** 是否开始标志 **/
    private static boolean appStarted = false;

    /** 是否结束标志 **/
    private static boolean appEnded = false;

    /**
     * Instance used for per-page enter and leave tracking, session timeout and activity history;
     * the static UsrAgentInfo methods hold per-context values such as the orientation counters.
     */
    private static UsrAgentInfo sessionTracker;

    /** 工作队列 **/
    private static Handler workHandler;

    /** 是否挂起状态 **/
    private static boolean paused = true;

    //用于累计流量使用
    public static TrafficAmount mTrafficAmount;

    /** 临时存储用户行为对象 **/
    private static List<UsrAction> pendingEvents;

    /**
     * Running total of characters sent plus a fixed 30 per upload attempt, added whether or not
     * the upload succeeded.
     */
    private static int uploadedBytes = 0;

    /**
     * Only static members are used, so instances are never created.
     */
    private UsrActionAgent() {
    }

    /**
     * 初始化
     */
    static {

        // The buffer exists before any lifecycle or event call can add to it.
        pendingEvents = new ArrayList<UsrAction>();
        sessionTracker = new UsrAgentInfo();

        // One worker thread and its looper back workHandler, so every posted ServiceTask runs
        // sequentially in posting order.
        HandlerThread handlerThread = new HandlerThread("UsrActionAgent");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * 程序启动调用该方法，放到主类的oncreate方法
     *
     * @param context android  context
     */
    public static void onAppStart(Context context) {

        /** 日志开关关闭时，直接退出 **/
        if (!LogUtil.actionSwitch) {
            // With the switch off nothing is recorded and appStarted stays false, so a later call
            // can still start once the switch is on.
            return;
        }

        // Guards the start event, the crash upload and MotionReport.start so they happen once per
        // process.
        if (appStarted)
            return;

        // The traffic counter is created before the first event is posted.
        mTrafficAmount = new TrafficAmount(context);
        //记录系统事件，并立即发往服务器
        UsrAction usrAction = new UsrAction();
        // Type 0 is the start event; it is posted to the worker right away instead of being
        // buffered.
        usrAction.setType(0);
        usrAction.setContext(context);
        Runnable sendDataRunnable = new ServiceTask(context, usrAction);
        workHandler.post(sendDataRunnable);
        //能获到上一次的异常，先上传
        String[] lastExceptionMsg = CrashLogAnalyzer.analyseException(context);
        LogUtil.verbose("UsrActionAgent", "lastExceptionMsg" + lastExceptionMsg);
        if (lastExceptionMsg != null) {
            UsrAction exceptionAction = new UsrAction();
            exceptionAction.setType(8);
            exceptionAction.setContext(context);
            // Parameter order sets the report ids: id 0 is lastExceptionMsg[1], id 1 is
            // lastExceptionMsg[0], id 2 is the version info.
            exceptionAction.addParam(lastExceptionMsg[1]);
            exceptionAction.addParam(lastExceptionMsg[0]);
            exceptionAction.addParam(LogUtil.versionInfo);
            Runnable exceptionUploadRunnable = new ServiceTask(context, exceptionAction);
            workHandler.post(exceptionUploadRunnable);
        }

        //存储当前异常的时间
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        String currentExceptionTime = sdf.format(new java.util.Date());
        // Saved on every start, independent of whether a crash was found above.
        UsrAgentInfo.setLastExpTime(context, currentExceptionTime);
        //初始化运动参数属性
        MotionReport.start(context.getApplicationContext());
        // Set only after every step above has run, so if one of them throws, the next onResume
        // retries the whole start.
        appStarted = true;
    }

    /**
     * 程序退出
     * @param context android  context
     */
    public static void onAppEnd(Context context) {

        /** 日志开关关闭时，直接退出 **/
        if (!LogUtil.actionSwitch) {
            return;
        }

        //此标识用来保证当onAppEnd和onPause同时调用的时候，在onPause方法里做的用户行为上报操作已经做过了
        //如果已经做了，则不再进行后续重复操作
        if (appEnded) {
            // Once appEnded is set, onAppEnd and onPause both return at once for the rest of the
            // process.
            return;
        }

        //用于当调用了onAppEnd，但没有调用onPause的时候，补充onPause里面的操作
        if (!paused) {
            // Runs the page-leave and timeout logic when the last activity was never paused, so
            // its page is in the history saved next.
            onPause(context);
        }
        //记录系统事件，并存入临时列表
        LogUtil.info("UsrActionAgent", "onAppEnd " + context.getClass().getSimpleName());

        //转换页面访问历史
        saveActivityHistory(context);
        UsrAction usrAction = new UsrAction();
        usrAction.setType(1);
        usrAction.setContext(context);
        addActionItem(context, usrAction);
        //停止记录运动参数
        MotionReport.stop(context.getApplicationContext());
        // Runs synchronously on the calling thread, so buffered events reach the database before
        // onAppEnd returns.
        flushEventsToDb(context);
        CustomActionAgent.flushToDb(context);

        // Set last, so the early-return guard only applies after the flush has finished.
        appEnded = true;
        LogUtil.info("UsrActionAgent", "onAppEnd over. ");
    }

    /**
     * onResume调用
     * @param context activity context
     */
    public static void onResume(Context context) {

        /** 日志开关关闭时，直接退出 **/
        if (!LogUtil.actionSwitch) {
            return;
        }

        //此标识用来保证当在调用了onPause后，调用了onResume的时候，再能正常工作
        paused = false;
        LogUtil.info("UsrActionAgent", "onResume " + context.getClass().getSimpleName());

        // For a TabActivity, start, page tracking, orientation counting and the online report are
        // all skipped.
        if (context instanceof TabActivity) {
            LogUtil.warn("UsrActionAgent", "onPause/onResume should not used in tabactivity!!!");

            return;
        }

        //尚未启动时先执行启动逻辑
        if (!appStarted) { onAppStart(context); }

        //记录页面进入
        sessionTracker.onResume(context);

        //判断横竖屏
        onOrientationChange(context);

        sendOnLineReport(context);
    }

    /** 同步发送 在线 业务类型 **/
    public static void sendOnLineReport(Context context) {

        /** 日志开关关闭时，直接退出 **/
        if (!LogUtil.actionSwitch) {
            return;
        }

        //统计在线网络访问状态，每天一次
        LogUtil.verbose("UsrActionAgent", "usragent toSendOnLineReport start here");
        // At most one online report per day; LocationHelper notifies the handler, which then sends
        // the report.
        if (!OnlineReport.hasReportedToday(context)) {
            //记录系统事件，并立即发往服务器
            LogUtil.verbose("UsrActionAgent", "usragent toSendOnLineReport start here-> updateAddressInfo");

            // new Handler() binds to the calling thread's looper, so this method must be called
            // from a thread that has one, such as the main thread.
            OnlineReportHandler handler = new OnlineReportHandler(context);
            LogUtil.debug("Setting", "UpdateAddressInfo");
            LocationHelper lh = new LocationHelper(context, handler);
            lh.start();
        } else {
            LogUtil.verbose("UsrActionAgent", "usragent toSendOnLineReport start here -> sndReportTodayYet");
        }
    }

    /**
     * 上传在线Handler
     *
     *
     */
    static final class OnlineReportHandler extends Handler {

        /**
         * Kept so the report task can be built when the message arrives, possibly after the call
         * that created the handler has returned.
         */
        private Context hostContext;

        public OnlineReportHandler(Context context) {
            hostContext = context;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.verbose("UsrActionAgent", "toSenOnlineHandler  handleMessage:: " + msg.what);

            /**
             * 记录系统事件，并立即发往服务器
             */
            LogUtil.verbose("UsrActionAgent", "usragent SendOnLineReport!");
            // Runs directly on the handler's thread rather than through workHandler; msg.what is
            // only logged, so every message sends a report.
            ServiceTask sendDataRunnable = new ServiceTask(hostContext, "TYPE_ONLINE_REPORT");
            sendDataRunnable.run();
        }
    }

    /**
     * onPause调用
     * @param context
     */
    public static void onPause(Context context) {

        /** 日志开关关闭时，直接退出 **/
        if (!LogUtil.actionSwitch) {
            return;
        }

        //此标识用来保证当onAppEnd和onPause同时调用的时候，在onPause方法里做的用户行为上报操作已经做过了
        //如果已经做了，则不再进行后续重复操作
        if (appEnded) {
            return;
        }

        //标记为挂起状态
        paused = true;

        LogUtil.info("UsrActionAgent", "onPause " + context.getClass().getSimpleName());
        if (context instanceof TabActivity) {
            LogUtil.warn("UsrActionAgent", "onPause/onResume should not used in tabactivity!!!");

            return;
        }

        //记录页面离开
        sessionTracker.onPause(context);

        if (sessionTracker.isTimedOut()) {//Session超时时保存用户状态
            LogUtil.info("UsrActionAgent", "监测Session超时,所有内存数据写入数据库");
            // Saving is posted before the upload, so on the single worker thread the upload starts
            // only after the save task has finished.
            Runnable sendDataRunnable = new ServiceTask(context, "TYPE_SAVE_DB");
            workHandler.post(sendDataRunnable);//不论网络状况,都存入数据库,类型: TYPE_SAVE_DB

            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo may return null on devices without Wi-Fi, which the null test below
            // covers.
            NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   //获取WIFI网络状态

            if ((wifi != null) && (wifi.getState() == NetworkInfo.State.CONNECTED)) {//如果WIFI已连接,则立即上传之前存库的所有数据,类型: TYPE_UPLOAD_DATA
                Runnable uploadDataRunnable = new ServiceTask(context, "TYPE_UPLOAD_DATA");
                workHandler.post(uploadDataRunnable);//上传数据
            }
        }
    }

    //自定义事件
    public static void onEvent(Context context, String tag) {
        // Uses an empty string as the content.
        onEvent(context, tag, "");
    }

    /**
     * No actionSwitch check here; params are activity simple name, tag, content as ids 0 to 2.
     */
    public static void onEvent(Context context, String tag, String activationContent) {
        UsrAction usrAction = new UsrAction();
        usrAction.setType(3);
        usrAction.setContext(context);

        String activityName = context.getClass().getSimpleName();

        usrAction.addParam(activityName);
        usrAction.addParam(tag);
        usrAction.addParam(activationContent);
        workHandler.post(new ServiceTask(context, usrAction));
    }

    //点击事件
    public static void onClick(Context context, String tag) {
        // Defaults the click value to 1.
        onClick(context, tag, 1);
    }

    public static void onClick(Context context, String tag, int value) {
        UsrAction usrAction = new UsrAction();
        usrAction.setType(4);
        usrAction.setContext(context);

        String activityName = context.getClass().getSimpleName();

        usrAction.addParam(activityName);
        usrAction.addParam(tag);
        // The int overload of addParam is used for the click count.
        usrAction.addParam(value);
        workHandler.post(new ServiceTask(context, usrAction));
    }

    //输入事件
    public static void onInput(Context context, String tag, String inputContent) {
        UsrAction usrAction = new UsrAction();
        usrAction.setType(5);
        usrAction.setContext(context);

        String activityName = context.getClass().getSimpleName();

        usrAction.addParam(activityName);
        usrAction.addParam(tag);
        usrAction.addParam(inputContent);
        workHandler.post(new ServiceTask(context, usrAction));
    }

    //配置变更事件
    public static void onCfgChg(Context context, String tag, String key, String value) {
        UsrAction usrAction = new UsrAction();
        usrAction.setType(6);
        usrAction.setContext(context);
        // Type 6 carries no activity name: tag, key and value become ids 0, 1 and 2.
        usrAction.addParam(tag);
        usrAction.addParam(key);
        usrAction.addParam(value);
        workHandler.post(new ServiceTask(context, usrAction));
    }

    public static void onError(Context context, String content) {
        LogUtil.debug("onError = " + content);
        UsrAction usrAction = new UsrAction();
        usrAction.setType(7);
        usrAction.setContext(context);

        String activityName = context.getClass().getSimpleName();

        usrAction.addParam(activityName);
        usrAction.addParam(content);
        // Appends the version info as id 2 after activity name and error text.
        usrAction.addParam(LogUtil.versionInfo);
        workHandler.post(new ServiceTask(context, usrAction));
    }

    public static void onOrientationChange(Context context) {

        // Counters are stored as strings that must parse as ints; a stored "4" becomes "5".
        // Orientations other than landscape and portrait are not counted.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UsrAgentInfo.setLandscapeValue(context,
                Integer.toString(Integer.parseInt(UsrAgentInfo.getLandscapeValue(context)) + 1));
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            UsrAgentInfo.setPortraitValue(context,
                Integer.toString(Integer.parseInt(UsrAgentInfo.getPortraitValue(context)) + 1));
        }
    }

    /** 手机流量分析 **/
    static void postTrafficEvent(Context context, int type, long connTime, long amount) {
        UsrAction usrAction = new UsrAction();
        usrAction.setType(10);
        usrAction.setContext(context);
        // Params are the caller's traffic type, connection time and amount, as ids 0 to 2.
        usrAction.addParam(type);
        usrAction.addParam(connTime);
        usrAction.addParam(amount);
        workHandler.post(new ServiceTask(context, usrAction));
    }

    /**
     * 发送当前用户采集的所有信息到服务器
     * @param context android context
     */
    public static void onUploadData(Context context) {
        // Goes through the worker queue, so it runs after any event tasks already posted.
        Runnable uploadDataRunnable = new ServiceTask(context, "TYPE_UPLOAD_DATA");
        workHandler.post(uploadDataRunnable);//上传数据
    }

    /**
     * 是否打印报错信息
     * @param enabled true 报错
     */
    public static void setDebugMode(boolean enabled) {
        LogUtil.debugMode = enabled;
    }

    /**
     * 用于关闭 用户行为采集开关
     * @param enabled false 关闭
     */
    public static void setUsrAgentActionSwitch(boolean enabled) {
        LogUtil.actionSwitch = enabled;
    }

    /**
     * 设置是否报IMSI 上报
     * @param context
     * @param enabled
     */
    public static void setIMSISwitch(Context context, Boolean enabled) {
        // The flag is stored per context through UsrAgentInfo.
        UsrAgentInfo.setImsiSwitch(context, enabled);
    }

    /**
     * 存入页面访问历史
     *
     * @param context android context
     */
    private static void saveActivityHistory(Context context) {
        // A null history adds nothing; otherwise each page becomes one type 2 action.
        Vector<String> activityHistory = sessionTracker.collectActivityPages();

        if (activityHistory != null) {
            Iterator<String> iterator = activityHistory.iterator();
            while (iterator.hasNext()) {
                String page = iterator.next();

                UsrAction usrAction = new UsrAction();
                usrAction.setType(2);
                usrAction.setContext(context);
                // Every page entry gets the same timestamp, the tracker's last active time,
                // replacing the time set at creation.
                usrAction.timestamp = sessionTracker.getLastActiveTime();

                usrAction.addParam(page);

                addActionItem(context, usrAction);
            }
        }

        LogUtil.verbose(" saveActivityHistory ok");
    }

    /**
     * 存入数据库
     *
     * @param context android context
     */
    static void flushEventsToDb(Context context) {

        LogUtil.verbose("UsrActionAgent", "saveToDB:-- ");
        UsrActionDb db = new UsrActionDb(context);
        // The buffer is cleared only after insertAll returns, so nothing is dropped before it is
        // stored.
        db.insertAll(pendingEvents);
        pendingEvents.clear();
    }

    /**
     * 用户行为添加到缓存中
     *
     * @param context	android context
     * @param usrAction 用户行为对象
     */
    static void addActionItem(Context context, UsrAction usrAction) {

        // actionType is a String. Crash actions flush the buffer first, so older events stay
        // stored, and are then sent alone at once.
        if (usrAction.actionType.equals(String.valueOf(8))) {
            flushEventsToDb(context);
            List<UsrAction> dataList = new ArrayList<UsrAction>();
            dataList.add(usrAction);
            String payload = buildReportJson(context, dataList);
            boolean result = uploadPayload(context, payload);
            if (result) {//直接发送到服务器
                LogUtil.info("UsrActionAgent", "addUsrActionItem发送成功!");
                return;
            } else {//发送失败的数据则存入临时列表
                LogUtil.error("UsrActionAgent", "addUsrActionItem发送失败!");
            }
        }

        LogUtil.verbose("addUsrActionItem  usrAction=" + usrAction.toString());

        pendingEvents.add(usrAction);

        //判断如果项目数量过多时存入数据库
        if (pendingEvents.size() > 50) {
            LogUtil.info("UsrActionAgent", "项目数量超过预设,写入数据库");
            flushEventsToDb(context);
        }
    }

    static boolean sendStoredEvents(Context context) {
        // Buffered events are written first so the load below covers both memory and database.
        flushEventsToDb(context);

        UsrActionDb db = new UsrActionDb(context);
        List<UsrAction> dataList = db.loadAll();

        String payload = buildReportJson(context, dataList);

        // A null payload means either no stored rows or a JSON failure; both return true without
        // clearing the database.
        if (payload != null) {
            boolean result = uploadPayload(context, payload);

            if (result) {
                LogUtil.info("UsrActionAgent", "clearDB");
                new UsrActionDb(context).clearAll();

                return true;
            } else {
                // On failure the stored rows stay in the database for the next attempt.
                return false;
            }
        } else {
            LogUtil.info("UsrActionAgent", "数据库为空,无需发送");
            return true;
        }
    }

    private static boolean uploadPayload(Context context, String payload) {
        // Region information is requested before every upload.
        UsrAgentInfo.requestRegionInfo(context);

        ServerRequest req = new ServerRequest(context);
        boolean result = req.upload(payload);
        LogUtil.info("UsrActionAgent", "系统事件，uploaddata:" + payload);
        LogUtil.info("UsrActionAgent", "系统事件，result:" + result);
        // The orientation counters were sent in this payload, so they reset only after a
        // successful upload.
        if (result) {
            //清空已发送的屏幕数据
            UsrAgentInfo.setLandscapeValue(context, "0");
            UsrAgentInfo.setPortraitValue(context, "0");
        }

        // For example a 200-character payload adds 230 to the total.
        uploadedBytes += payload.length();
        //额外计入固定长度
        uploadedBytes += (10 + 20);

        return result;
    }

    private static String buildReportJson(Context context, List<UsrAction> dataList) {

        // An empty list yields no report at all, not even the screen event.
        if (dataList.size() == 0) {
            return null;
        }

        ActionDbHelper.DeviceInfo deviceInfo = ActionDbHelper.collectDeviceInfo(context);
        JSONObject jsonReport = new JSONObject();

        try {
            jsonReport.put("projectid", UsrAgentInfo.getAppKey(context));
            jsonReport.put("termid", deviceInfo.deviceId);
            JSONArray jsonEvents = new JSONArray();

            for (UsrAction item : dataList) {
                JSONObject jsonEvent = new JSONObject();

                // The type, formatted time and app version come from each stored action.
                jsonEvent.put("type", item.actionType + "");
                jsonEvent.put("time", ActionDbHelper.formatTime(item.timestamp));
                jsonEvent.put("appver", item.appVersion);

                // Ids are sequential indexes as strings; params a, b give ids "0" and "1".
                int paramIndex = 0;
                JSONArray jsonParams = new JSONArray();
                for (String content : item.params) {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("id", paramIndex + "");
                    jsonParam.put("value", content);
                    jsonParams.put(jsonParam);
                    paramIndex++;
                }
                jsonEvent.put("params", jsonParams);

                jsonEvents.put(jsonEvent);
            }
            //屏幕属性事件
            JSONObject screenJsonEvent = new JSONObject();
            screenJsonEvent.put("type", "9");
            screenJsonEvent.put("time", ActionDbHelper.formatTime(System.currentTimeMillis()));
            screenJsonEvent.put("appver", UsrAgentInfo.getAppVersion(context));
            JSONArray screenParams = new JSONArray();
            JSONObject landscapeParam = new JSONObject();
            landscapeParam.put("id", "0");
            landscapeParam.put("value", UsrAgentInfo.getLandscapeValue(context));
            screenParams.put(landscapeParam);
            JSONObject portraitParam = new JSONObject();
            portraitParam.put("id", "1");
            portraitParam.put("value", UsrAgentInfo.getPortraitValue(context));
            screenParams.put(portraitParam);
            screenJsonEvent.put("params", screenParams);
            jsonEvents.put(screenJsonEvent);

            jsonReport.put("events", jsonEvents);

        } catch (JSONException e) {
            e.printStackTrace();

            // Any JSON error drops the whole report and is seen by callers as nothing to send.
            return null;
        }

        return jsonReport.toString();
    }
}
