/*
 * Asks an update server whether a newer build of the app exists and acts on the answer. The int
 * overload of checkReleaseVer sends the app key and current version through ServerRequest and
 * hands the reply to the shared updateCallBack. That listener shows a non-cancelable dialog
 * offering the download, either in-app via ApkDownloadTask or through a browser, and it can end
 * the process when the server marks the update as forced. The callback overload sends the same
 * request but only reports the parsed result to the caller. Setters for toasts, the daily
 * interval, dialog text and the exit hook only take effect if called before the reply arrives,
 * because the listener reads the fields at that point.
 */
package cn.welravia.android.usragent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.welravia.android.usragent.util.LogUtil;
import cn.welravia.android.usragent.util.ServerRequest;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User agent update helper.
 */
public class AppUpdateHelper {

    /**
     * AppUpdateHelper context.
     */
    Context context;

    /**
     * Download method, the default is downloading on application itself. The
     * other choice is downloading by browser.
     */
    int downloadMethod = DOWNLOAD_METHOD.BY_ITSELF;

    /**
     * Update interval, the default is invoked everytime when function
     * "checkReleaseVer" called, the other choice is once one day, namely will
     * check the most newest application version once on the first "checkReleaseVer"
     * invoking each physic day.
     */
    private int updateInterval = UPDATE_INTERVAL.NONE;

    /**
     * Enable toast alert when the application already newest or application
     * server version checking failed.
     */
    private boolean toastEnabled = false;

    /**
     * User decide to configure the dialog's word or not.
     */
    private Boolean dialogConfigured = false;

    /**
     * Update dialog title.
     */
    private String dialogTitle;

    /**
     * Update dialog message.
     */
    private String dialogMessage;

    /**
     * Update dialog confirm button text.
     */
    private String positiveButtonText;

    /**
     * Update dialog cancel button text.
     */
    private String negativeButtonText;

    /**
     * Which button starts the download: true is confirm, false is cancel.
     */
    Boolean downloadOnConfirm;

    /**
     * Force update or not.
     */
    boolean forceUpdate = false;

    /**
     * Optional hook run after UsrActionAgent.onAppEnd and just before System.exit(0) when the user
     * declines a forced update; if it is left null, the process simply exits.
     */
    ForceExitCallBack forceExitCallBack = null;

    /**
     * Constructor
     * 
     * @param context
     *            Context
     */
    public AppUpdateHelper(Context context) {
        // Kept for toasts, the update dialog, starting activities, ServerRequest and the
        // UsrAgentInfo lookups; the dialog is built from it only when the reply arrives.
        this.context = context;
    }

    /**
     * Check release version.
     * 
     * @param downloadMethod
     *            downloadMethod value, 1:downloading on application itself, 2:
     *            by browser
     */
    public void checkReleaseVer(int downloadMethod) {
        // Stored in the field because the dialog's button listeners read downloadMethod later, on
        // click; any value other than DOWNLOAD_METHOD.BY_BROWSER downloads through
        // ApkDownloadTask.
        this.downloadMethod = downloadMethod;
        // The waiting toast comes before the daily skip test, so it also appears on calls that
        // then return without contacting the server.
        if (toastEnabled) {
            Toast.makeText(context, "检测新版本,请稍候...", Toast.LENGTH_LONG).show();
        }
        // judge if we can skip this time's invoking
        if (updateInterval == UPDATE_INTERVAL.DAY) {
            // Builds an eight-digit year, month, day string; updateCallBack stores the same format
            // after a successful reply, so equal strings mean today's check already succeeded.
            String todayStr = String.format("%1$tY%1$tm%1$td", Calendar.getInstance());
            String lastUpdateDate = UsrAgentInfo.getLastUpdateDate(context);
            // equals is called on the stored value, so getLastUpdateDate must return a non-null
            // string here.
            if (lastUpdateDate.equals(todayStr)) {
                LogUtil.d("We have confirm app version yet today,so skip this time!");
                return;
            }
        }

        // 初始化发送消息实体
        JSONObject jsonPost;
        try {
            jsonPost = new JSONObject();
            // The request body is {projectid, appver}, the same two fields the callback overload
            // sends.
            jsonPost.put("projectid", UsrAgentInfo.getAppKey(context));
            jsonPost.put("appver", UsrAgentInfo.getAppVersion(context));
            ServerRequest serverRequest = new ServerRequest(context);
            // A false return is treated as failure here; otherwise the outcome is handled when
            // updateCallBack receives the reply string.
            boolean result = serverRequest.checkUpdate(jsonPost.toString(), updateCallBack);
            
            if (!result) {
                LogUtil.e("UpdateHelper", "checkUpdate NG!");
                // Failures stay silent unless toasts were enabled with setToastEnable.
                if (!toastEnabled) {
                    return;
                }
                Toast.makeText(context, "更新中止：更新出错！", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Set toast alert enable or not.
     * 
     * @param toastEnabled
     *            toastEnabled
     */
    public void setToastEnable(boolean toastEnabled) {
        this.toastEnabled = toastEnabled;
    }

    /**
     * Set the update interval, it only have two choices: NONE or DAY.
     * 
     * @param updateInterval
     *            update interval
     */
    public void setUpdateInterval(int updateInterval) {
        // Expects UPDATE_INTERVAL.NONE or DAY; any value other than DAY behaves like NONE, because
        // checkReleaseVer only tests for DAY.
        this.updateInterval = updateInterval;
    }

    /**
     * Set dialog style.
     * 
     * @param title
     *            dialog title
     * @param message
     *            dialog message
     * @param positiveButtonText
     *            dialog positive button text
     * @param negativeButtonText
     *            dialog negative button text
     * @param downloadOnConfirm
     *            confirming button action tag,true is installing,false is
     *            cancelling
     */
    public void setDialogMessageShow(String title, String message,
        String positiveButtonText, String negativeButtonText, Boolean downloadOnConfirm) {
        // Setting this flag stops updateCallBack from overwriting the title, message and button
        // texts with its defaults. downloadOnConfirm picks which button downloads: true makes the
        // positive button download and the negative one decline, while false swaps them.
        dialogConfigured = true;
        this.dialogTitle = title;
        this.dialogMessage = message;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.downloadOnConfirm = downloadOnConfirm;
    }

    public void setForceExitCallBack(final ForceExitCallBack forceExitCallBack) {
        this.forceExitCallBack = forceExitCallBack;
    }

    /**
     * Don't reveal the download dialog and the process, just return the challenge
     * result.
     * 
     * @param updateCB
     *            call back interface
     */
    public void checkReleaseVer(final CheckUpdateCallBack updateCB) {

        // Unlike the int overload, this path shows no toast or dialog, ignores the update interval
        // and never saves the last check date.
        JSONObject jsonPost;
        try {
            jsonPost = new JSONObject();
            jsonPost.put("projectid", UsrAgentInfo.getAppKey(context));
            jsonPost.put("appver", UsrAgentInfo.getAppVersion(context));
            ServerRequest serverRequest = new ServerRequest(context);

            // The reply is mapped to onCallBack(validateOK, isNewest, version, log, url,
            // forceUpdate). validateOK is false, with every other argument null, on a null reply,
            // a replycode other than "00", or a JSON error.
            boolean sent = serverRequest.checkUpdate(jsonPost.toString(), new ServerRequest.ResponseCallBack() {
                public void excute(final String resultStr) {
                    LogUtil.info("UpdateHelper", "result:" + resultStr);
                    if (resultStr == null) {
                        updateCB.onCallBack(false, null, null, null, null, null);
                        return;
                    }
                    try {
                        JSONObject resultJsonBody = new JSONObject(resultStr);
                        String replyCode = (String) resultJsonBody
                            .get("replycode");
                        if (replyCode.equals("00")) {
                            String isUpdateVer = resultJsonBody.getString("isupdate");
                            // An isupdate of "0" marks a newer version; appver, publog and apppath
                            // must then all be present, or getString throws and the caller gets
                            // the failure form.
                            if (isUpdateVer.equals("0")) {
                                String version = resultJsonBody.getString("appver");
                                String releaseLog = resultJsonBody.getString("publog");
                                String apkUrl = resultJsonBody.getString("apppath");
                                // optString with a null fallback yields null when forceupdate is
                                // absent, which leaves forceUpdate false.
                                String forceUpdateValue = resultJsonBody
                                    .optString("forceupdate", null);
                                boolean forceUpdate = false;
                                if (forceUpdateValue != null) {
                                    // Only "0" means forced; any other value, such as "1", means
                                    // optional.
                                    if (forceUpdateValue.equals("0")) {
                                        forceUpdate = true;
                                    } else {
                                        forceUpdate = false;
                                    }
                                    updateCB
                                        .onCallBack(true, true, version, releaseLog, apkUrl,
                                            forceUpdate);
                                } else {
                                    updateCB
                                        .onCallBack(true, true, version, releaseLog, apkUrl,
                                            forceUpdate);
                                }
                            } else {
                                // The app is current here: validateOK is true, the second argument
                                // is false and the rest are null.
                                updateCB.onCallBack(true, false, null, null, null, null);
                            }
                        } else {
                            updateCB.onCallBack(false, null, null, null, null, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        updateCB.onCallBack(false, null, null, null, null, null);
                    }
                }
            });
            // A request that could not be sent is reported as a failure as well, with all other
            // arguments null.
            if (!sent) {
                updateCB.onCallBack(false, null, null, null, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared listener for the int overload of checkReleaseVer. It runs when the reply arrives and
     * reads and writes this helper's fields, so dialog texts, forceUpdate and downloadMethod
     * reflect their values at that moment, not at call time.
     */
    private ServerRequest.ResponseCallBack updateCallBack = new ServerRequest.ResponseCallBack() {
        public void excute(String resultStr) {
            LogUtil.info("UpdateHelper", "result:" + resultStr);
            // A null reply is treated as a network error.
            if (resultStr == null) {
                if (!toastEnabled) {
                    return;
                }
                Toast.makeText(context, "出错了，请检查网络！", Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject resultJsonBody;
            try {
                resultJsonBody = new JSONObject(resultStr);
                String replyCode = (String) resultJsonBody.get("replycode");
                // Only replycode "00" counts as a successful check; other codes log and optionally
                // toast.
                if (replyCode.equals("00")) {
                    // save last update checking date
                    String todayStr = String.format("%1$tY%1$tm%1$td", Calendar
                        .getInstance());
                    // The date is saved before isupdate is examined. With UPDATE_INTERVAL.DAY, any
                    // successful check therefore suppresses further checks until the date changes,
                    // whether or not a newer version exists and whether or not the user accepts
                    // it.
                    UsrAgentInfo.setLastUpdateDate(context, todayStr);

                    String isUpdateVer = resultJsonBody.getString("isupdate");
                    if (isUpdateVer.equals("0")) {
                        final String version = resultJsonBody.getString("appver");
                        String releaseLog = resultJsonBody.getString("publog");
                        final String finalApkUrl = resultJsonBody.getString("apppath");

                        // Sets the forceUpdate field, which the button listeners read on click.
                        // Only "0" forces; any other value or a missing key does not, so
                        // forceupdate "1" leaves the decline button a plain dismiss.
                        String forceUpdateValue = resultJsonBody.optString("forceupdate", null);
                        if (forceUpdateValue != null) {
                            if (forceUpdateValue.equals("0")) {
                                forceUpdate = true;
                            } else {
                                forceUpdate = false;
                            }
                        } else {
                            forceUpdate = false;
                        }

                        // Without setDialogMessageShow, defaults are written into the fields: the
                        // app name as title, a message naming the new version, two fixed labels
                        // and download on the positive button. Because they go into the fields,
                        // later replies reuse them too.
                        if (!dialogConfigured) { // user don't configure the
                            // dialog word

                            // set the dialog content
                            dialogTitle = UsrAgentInfo.getAppName(context);
                            dialogMessage = "发现新版本 " + version + "\n";
                            positiveButtonText = "立即升级";
                            negativeButtonText = "下次再说";
                            downloadOnConfirm = true;
                        }

                        // Local copies keep the configured labels intact while a forced update
                        // relabels one button.
                        String positiveLabel = positiveButtonText;
                        String negativeLabel = negativeButtonText;
                        // In a forced update the button that does not download gets an exit label.
                        // Example: downloadOnConfirm true and forceupdate "0" give a positive
                        // button that downloads and a negative button that exits.
                        if (forceUpdate) {
                            if (downloadOnConfirm) {
                                negativeLabel = "退出软件";
                            } else {
                                positiveLabel = "退出软件";
                            }
                        }
                        StringBuffer sb = new StringBuffer();
                        sb.append(dialogMessage);
                        // The server's release log follows the message, each ending in a newline.
                        sb.append(releaseLog + "\n");

                        Dialog dialog = new AlertDialog.Builder(context).setTitle(
                            dialogTitle).setMessage(sb.toString()).setPositiveButton(
                            positiveLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // With downloadOnConfirm true, this positive button downloads.
                                    // Otherwise it is the decline button, which exits only for
                                    // forced updates and otherwise just lets the dialog close.
                                    if (downloadOnConfirm) {// 下载apk
                                        // A download needs mounted external storage; without it, a
                                        // toast is shown and nothing starts.
                                        if (!UsrAgentInfo.isSdCardMounted()) {
                                            Toast.makeText(context, "存储卡未插入，下载中止！",
                                                Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // BY_BROWSER hands the apk URL to whichever activity
                                        // handles ACTION_VIEW; any other method runs
                                        // ApkDownloadTask with the URL.
                                        if (downloadMethod == DOWNLOAD_METHOD.BY_BROWSER) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(finalApkUrl));
                                            context.startActivity(intent);
                                        } else {
                                            ApkDownloadTask task = new ApkDownloadTask(
                                                context);
                                            task.execute(finalApkUrl);
                                        }
                                    } else {
                                        // 取消
                                        if (forceUpdate) {
                                            // The exit order is onAppEnd, then the optional hook,
                                            // then System.exit(0), so the hook runs while the
                                            // process is still alive.
                                            UsrActionAgent.onAppEnd(context);
                                            if (forceExitCallBack != null) {
                                                forceExitCallBack.onCallBack();
                                            }
                                            System.exit(0);
                                        }
                                    }
                                }
                            }).setNegativeButton(negativeLabel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Mirror of the positive listener: this button downloads when
                                    // downloadOnConfirm is false and declines otherwise.
                                    if (!downloadOnConfirm) {
                                        if (!UsrAgentInfo.isSdCardMounted()) {
                                            Toast.makeText(context, "存储卡未插入，下载中止！",
                                                Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        if (downloadMethod == DOWNLOAD_METHOD.BY_BROWSER) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(finalApkUrl));
                                            context.startActivity(intent);
                                        } else {
                                            // 下载apk
                                            ApkDownloadTask task = new ApkDownloadTask(
                                                context);
                                            task.execute(finalApkUrl);
                                        }
                                    } else {
                                        if (forceUpdate) {
                                            UsrActionAgent.onAppEnd(context);
                                            if (forceExitCallBack != null) {
                                                forceExitCallBack.onCallBack();
                                            }
                                            System.exit(0);
                                        }
                                    }
                                }
                            }).create();
                        // Turning off outside touches and back-key cancel leaves the two buttons
                        // as the only way to close the dialog.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                        // Returning false leaves every key to the dialog's default handling, which
                        // does not close it while cancel is disabled.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                                return false;
                            }

                        });
                    } else {
                        // An isupdate other than "0" means the app is current; the check date was
                        // still saved above.
                        LogUtil.d("UpdateHelper", "###Current App is the latest!###");
                        if (toastEnabled) {
                            Toast.makeText(context, "当前为最新版本！", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    LogUtil.e("UpdateHelper", "We get return code : Communication.MSG_FAIL");
                    if (!toastEnabled) {
                        return;
                    }
                    Toast.makeText(context, "更新中止：更新出错！", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Update interval static class
     */
    public static class UPDATE_INTERVAL {
        /**
         * Values for setUpdateInterval; only DAY changes behaviour.
         */
        public static int NONE = 1;
        public static int DAY = 2;
    }

    /**
     * Download static class
     */
    public static class DOWNLOAD_METHOD {
        /**
         * Values for checkReleaseVer(int); only BY_BROWSER is tested, so any other value downloads
         * in-app.
         */
        public static int BY_ITSELF = 1;
        public static int BY_BROWSER = 2;
    }

    /**
     * Check update callback.
     */
    public interface CheckUpdateCallBack {
        /**
         * Arguments are boxed so they can be null. On failure every argument except validateOK is
         * null, and when no update exists the last four are null.
         */
        public void onCallBack(Boolean validateOK, Boolean isNewest, String newestVer,
            String releaseLog, String downloadUrl, Boolean forceUpdate);
    }

    /**
     * Hook run before the process exits on a declined forced update.
     */
    public interface ForceExitCallBack {
        public void onCallBack();
    }
}
