/*
 * Tracks how long each activity was shown, for reporting, and offers static helpers for telephony
 * data, manifest meta-data and the USRAGENT preferences file. onResume notes the current activity
 * and its start time; onPause turns that into an ActivityRecord. collectActivityPages turns the
 * records into comma-separated strings of at most 3900 characters, clears them, and resets
 * lastActiveTime, which isTimedOut checks. The region setters never overwrite a known value with
 * the unknown marker. httpGetJson fetches a URL and parses the whole body as one JSON object.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.welravia.android.usragent.locate.LocationHelper;
import cn.welravia.android.usragent.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class UsrAgentInfo {
    /**
     * A record's endTime starts equal to its startTime, so an unfinished record has zero duration.
     */
    private final class ActivityRecord {
        public String activityName = "";
        public long startTime = System.currentTimeMillis();
        public long endTime = startTime;
    }

    /**
     * Set when the object is built and again after each non-empty collectActivityPages call.
     */
    private long lastActiveTime = System.currentTimeMillis();
    private List<ActivityRecord> activityRecords;
    private String currentActivity = null;
    private long currentStartTime = 0;

    public UsrAgentInfo() {
        activityRecords = new ArrayList<ActivityRecord>();
    }

    /**
     * Activities are named by the simple class name of the Context passed in.
     */
    public final void onResume(Context context) {
        currentActivity = context.getClass().getSimpleName();
        currentStartTime = System.currentTimeMillis();
    }

    public final void onPause(Context context) {
        String activity = context.getClass().getSimpleName();
        // If the paused name differs from the resumed one, only a warning is logged: nothing is
        // recorded and the current activity stays as it was.
        if (currentActivity != null
            && !currentActivity.equals(activity)) {
            LogUtil.warn("ActivityHistory", "onResume:" + currentActivity + ", but onPause:" + activity);
            return;
        }
        // An onPause that comes before any onResume records nothing.
        if (currentActivity != null) {
            ActivityRecord activityInfo = new ActivityRecord();
            activityInfo.activityName = currentActivity;
            activityInfo.startTime = currentStartTime;
            activityInfo.endTime = System.currentTimeMillis();
            LogUtil.verbose("ActivityHistory",
                "ActivityInfo:  mActiviyName=" + currentActivity + ", mStartTime=" + currentStartTime
                    + ", mEndTime=" + activityInfo.endTime);
            activityRecords.add(activityInfo);

            // Here activity equals currentActivity, so only the start time restarts. A second
            // onPause without an onResume then records the time since this pause.
            currentActivity = activity;
            currentStartTime = System.currentTimeMillis();
        }
    }

    final long getLastActiveTime() {
        return lastActiveTime;
    }

    /**
     * Each record adds "name,showSeconds". Between records with different names, ",gapSeconds," is
     * inserted first. For example, A shown for 2300 ms, then B starting 4 s later and shown for 0
     * ms, gives "A,3,4,B,1". Returns null, without resetting anything, when there are no records.
     */
    final Vector<String> collectActivityPages() {
        Vector<String> activityPages = new Vector<String>();
        if ((activityRecords == null) || (activityRecords.size() == 0)) {
            return null;
        }

        final int pageCapacity = 3900;
        StringBuffer tmpPages = new StringBuffer();
        long lastEndTime = 0;
        String lastActivityName = "";
        for (ActivityRecord activityInfo : activityRecords) {
            // 位于两个show之间的时间是closetime
            if (lastEndTime != 0) {
                // The same name twice in a row ends the current page, and the next record starts a
                // new one.
                if (lastActivityName.equals(activityInfo.activityName)) {
                    if (tmpPages.length() > 0) {
                        LogUtil.verbose("ActivityHistory", "activityPage：" + tmpPages);
                        activityPages.add(trimPageString(tmpPages.toString(), pageCapacity));
                        tmpPages.delete(0, tmpPages.length());
                    }
                }
                else {
                    tmpPages.append(",");
                    // The cast applies to the millisecond difference, and the division then
                    // truncates. For example, 4999 ms gives 4. A negative gap is written as 0.
                    int closeTime = (int)(activityInfo.startTime - lastEndTime) / 1000;
                    tmpPages.append((closeTime > 0) ? closeTime : 0);
                    tmpPages.append(",");
                }
            }
            lastEndTime = activityInfo.endTime;
            lastActivityName = activityInfo.activityName;

            // 页面名称
            tmpPages.append(activityInfo.activityName);
            tmpPages.append(",");
            // 页面打开时间
            int showTime = (int)Math.ceil((double)(activityInfo.endTime - activityInfo.startTime) / 1000);
            tmpPages.append((showTime > 0) ? showTime : 1);

        }
        activityPages.add(trimPageString(tmpPages.toString(), pageCapacity));
        LogUtil.warn("ActivityHistory", "activityPage：" + tmpPages);
        lastActiveTime = System.currentTimeMillis();
        currentStartTime = System.currentTimeMillis();
        activityRecords.clear();
        return activityPages;
    }

    /**
     * 数据过长时，在3900字符内按记录边界截断
     * 
     * @param sourceString
     * @param capacity
     * @return
     */
    private static String trimPageString(String sourceString, final int capacity) {
        // Cuts the text at the capacity and drops everything after the last comma. It then removes
        // up to three trailing fields one by one, saving each shorter prefix. count holds the last
        // step whose removed field was not an integer. Example: "A,3,4,B,1,2,C" removes "C" (count
        // 0), then "2", then "1", and returns partName[1], "A,3,4,B,1", which ends on a whole
        // record.
        if (sourceString.length() <= capacity) {
            return sourceString;
        }

        String s = sourceString.substring(0, capacity);
        String type = "";
        int count = 0;
        String strSubName = s.substring(0, s.lastIndexOf(","));
        String[] partName = {"", "", ""};
        for (int j = 0; j < 3; j++) {
            int k = strSubName.lastIndexOf(",");
            if (k != -1) {
                type = strSubName.substring(k + 1);
                strSubName = strSubName.substring(0, k);
                partName[j] = strSubName;
                try {
                    Integer.parseInt(type);
                }
                catch (Exception e) {
                    count = j;
                }
            }
        }

        String strNewHead = partName[(count + 1) % 3];
        LogUtil.info(strNewHead);

        return strNewHead;
    }

    /**
     * True once more than 30000 ms have passed since the last collection, or since construction if
     * nothing has been collected yet.
     */
    final boolean isTimedOut() {
        long duration = System.currentTimeMillis() - lastActiveTime;
        if (duration > 30 * 1000) {
            return true;
        }
        return false;
    }

    /**
     * Get sim imsi
     * 
     * @param context
     * @return sim imsi
     */
    public static String getImsi(Context context) {
        // When IMSISwitch is stored as "false", "0" is returned without reading the SIM. The
        // default is "true".
        if (readPref(context, "IMSISwitch", "true").equals("false")) {
            return "0";
        }
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            if (imsi == null) {
                imsi = "0";
            }

            return imsi;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Get device id
     * 
     * @param context
     * @return device id
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            if (imei == null) {
                imei = "";
            }
            return imei;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * get telecom operator
     * 
     * @param context
     * @return 1=china_unicom, 2=china_mobile, 3=china_telecom, 4=NA
     */
    public static String getOperatorCode(Context context) {
        // "4" is returned when there is no subscriber ID, the prefix matches none of the listed
        // ones, or an exception occurs.
        String operator = "4";
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            String imsi = tm.getSubscriberId();
            if (imsi != null) {
                if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                    operator = "2";
                }
                else if (imsi.startsWith("46001")) {
                    operator = "1";
                }
                else if (imsi.startsWith("46003")) {
                    operator = "3";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return operator;
    }

    /**
     * Get application name
     * 
     * @param context
     * @return application name
     */
    public static String getAppName(Context context) {
        String result = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = context.getApplicationInfo();
            result = pm.getApplicationLabel(appInfo).toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get application version info
     * 
     * @param context
     * @return project version info
     */
    public static String getAppVersion(Context context) {
        // "1.0" is returned only when the package lookup fails; otherwise the value is whatever
        // versionName holds.
        String version = "1.0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        }
        catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static boolean isSdCardMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * commit() writes synchronously, so callers block until the preference is saved.
     */
    private static void savePref(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("USRAGENT", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString(key, value);
        settingsEditor.commit();
    }

    private static String readPref(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("USRAGENT", Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    public static void setLastUpdateDate(Context context, String date) {
        savePref(context, "LastUpdateDate", date);
    }

    public static String getLastUpdateDate(Context context) {
        return readPref(context, "LastUpdateDate", "0");
    }

    public static void setLastOnlineReportDate(Context context, String date) {
        savePref(context, "LastOnlineReportDate", date);
    }

    public static String getLastOnlineReportDate(Context context) {
        return readPref(context, "LastOnlineReportDate", "0");
    }

    public static String getCountry(Context context) {
        return readPref(context, "country", STR_UNKNOWN);
    }

    public static void setCountry(Context context, String country) {
        // Writes unless the new value is the unknown marker and a known value is already stored. A
        // known country is therefore never replaced by the unknown marker, and an unknown one is
        // always updated. The province, city and region setters below follow the same rule.
        if (!country.equals(STR_UNKNOWN) || getCountry(context).equals(STR_UNKNOWN)) {
            savePref(context, "country", country);
        }
    }

    public static String getProvince(Context context) {
        return readPref(context, "province", STR_UNKNOWN);
    }

    public static void setProvince(Context context, String province) {
        if (!province.equals(STR_UNKNOWN) || getProvince(context).equals(STR_UNKNOWN)) {
            savePref(context, "province", province);
        }
    }

    public static String getCity(Context context) {
        return readPref(context, "city", STR_UNKNOWN);
    }

    public static void setCity(Context context, String city) {
        if (!city.equals(STR_UNKNOWN) || getCity(context).equals(STR_UNKNOWN)) {
            savePref(context, "city", city);
        }
    }

    public static String getRegion(Context context) {
        return readPref(context, "region", STR_UNKNOWN);
    }

    public static void setRegion(Context context, String region) {
        if (!region.equals(STR_UNKNOWN) || getRegion(context).equals(STR_UNKNOWN)) {
            savePref(context, "region", region);
        }
    }

    public static void setImsiSwitch(Context context, Boolean active) {
        savePref(context, "IMSISwitch", active.toString());
    }

    public static String getLastExpTime(Context context) {
        // The default is all zeros, which sorts before any logcat timestamp, so before the first
        // save every line passes CrashLogAnalyzer's time filter. Its 18 characters also set how
        // much of each line that filter compares.
        return readPref(context, "LastExpTime", "00-00 00:00:00.000");
    }

    public static void setLastExpTime(Context context, String date) {
        savePref(context, "LastExpTime", date);
    }

    public static String getLandscapeValue(Context context) {
        return readPref(context, "ScreenLandscape", "0");
    }

    public static void setLandscapeValue(Context context, String value) {
        savePref(context, "ScreenLandscape", value);
    }

    public static String getPortraitValue(Context context) {
        return readPref(context, "ScreenPortrait", "0");
    }

    public static void setPortraitValue(Context context, String value) {
        savePref(context, "ScreenPortrait", value);
    }

    private static String getChannelNum(Context context) {
        // The null default lets resolveChannel tell that no channel has been stored yet.
        return readPref(context, "ChannelNum", null);
    }

    public static String getMotionStartTime(Context context) {
        return readPref(context, "MotionStarttime", "");
    }

    public static void setMotionStartTime(Context context, String date) {
        savePref(context, "MotionStarttime", date);
    }

    public static String getMotionStopTime(Context context) {
        return readPref(context, "MotionStoptime", "");
    }

    public static void setMotionStopTime(Context context, String date) {
        savePref(context, "MotionStoptime", date);
    }

    public static String getMotionNetType(Context context) {
        return readPref(context, "MotionNettype", "");
    }

    public static void setMotionNetType(Context context, String netType) {
        savePref(context, "MotionNettype", netType);
    }

    /**
     * Starts a LocationHelper only when country, province or city is still unknown. The region is
     * not checked here.
     */
    public static void requestRegionInfo(Context context) {
        boolean gotRegion = true;
        if (getCountry(context).equals(STR_UNKNOWN)
            || getProvince(context).equals(STR_UNKNOWN)
            || getCity(context).equals(STR_UNKNOWN)) {
            gotRegion = false;
        }
        if (!gotRegion) {
            // 如果未获取到地区信息，重新获取实际城市
            LocationHelper locationHelper = new LocationHelper(context, null);
            locationHelper.start();
        }
    }

    public static String getAppKey(Context context) {
        String appKey = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // String.valueOf turns a missing key into the text "null". A missing meta-data bundle
            // throws inside the try block, and "" is returned.
            appKey = String.valueOf(bundle.get("APP_KEY"));
            LogUtil.verbose("getProjectKey = " + appKey);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return appKey;
    }

    public static String getChannelId(Context context) {
        String channelid = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            channelid = String.valueOf(bundle.get("APP_CHANNEL_ID"));
            LogUtil.verbose("channelid = " + channelid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return channelid;
    }

    /**
     * The report server's address, such as "http://host:port", or "" when APP_SERVER_URL is not set.
     */
    public static String getServerUrl(Context context) {
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
            return bundle.getString("APP_SERVER_URL", "");
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * On the first call, or while the stored value is empty, APP_CHANNEL_ID is copied into
     * ChannelNum. After that the stored copy is returned, even if the manifest value changes.
     */
    public static String resolveChannel(Context context) {
        String channel = getChannelNum(context);
        if (channel == null || channel.equals(""))
        {
            String channelid = getChannelId(context);
            savePref(context, "ChannelNum", channelid);
        }

        channel = getChannelNum(context);
        LogUtil.verbose("channel = " + channel);
        return channel;
    }

    /**
     * Marker for unset region fields; it is both the read default and the value the setters refuse
     * to overwrite a known value with.
     */
    private static final String STR_UNKNOWN = "未知";
    
    /**
     * Uses 10-second connect and read timeouts and follows redirects. Body lines are joined
     * without newlines before parsing. Any failure, including a body that is not a JSON object,
     * returns null.
     */
    public static JSONObject httpGetJson(String url) {
        JSONObject jsonObject = null;
        try {
            HttpGet request = new HttpGet(url);
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            HttpClientParams.setRedirecting(params, true);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();

            BufferedReader bfrd = new BufferedReader(new InputStreamReader(entity.getContent()));
            String str = bfrd.readLine();
            StringBuffer stringBuffer = new StringBuffer();
            while (str != null) {
                stringBuffer.append(str);
                str = bfrd.readLine();
            }

            jsonObject = new JSONObject(stringBuffer.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
