/*
 * Drives AppUpdateHelper against the report server, which HostAppTest sets up to offer version 2.0
 * with a 3000-byte archive. Each test mounts external storage, then varies the installed version,
 * the archive's signature, the storage state or the network, and checks the dialog, toasts,
 * started intents, the downloaded file and the callback's arguments. Robolectric shadows supply
 * the package manager, dialogs and toasts, and await and drain run the queued work.
 */
package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A newer version on the server shows the update dialog, whose button downloads and installs it. */
public class AppUpdateHelperTest extends HostAppTest {
    /**
     * Where the helper is expected to save the archive: the external storage root, named after the
     * package plus .apk.
     */
    private File downloaded;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloaded = new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + ".apk");
    }

    /** Signs the installed app, and the downloaded archive with the given signature. */
    private void sign(String archiveSignature) {
        // Gives the installed package a signature, then registers archive info at the download
        // path so the helper's signature comparison sees the chosen value; equal strings pass and
        // different ones fail.
        PackageInfo installed = shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(activity.getPackageName());
        installed.signatures = new Signature[] {new Signature("c0ffee")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {new Signature(archiveSignature)};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(downloaded.getAbsolutePath(), archive);
    }

    /**
     * Starts a check, waits up to 10 seconds for the update dialog, presses its positive button
     * and runs the queued download work before returning the dialog.
     */
    private AlertDialog confirmUpdate(int downloadMethod) throws Exception {
        new AppUpdateHelper(activity).checkReleaseVer(downloadMethod);
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        return dialog;
    }

    @Test
    public void confirmDownloadsTheSignedApkAndOpensTheInstaller() throws Exception {
        sign("c0ffee");
        AlertDialog dialog = confirmUpdate(AppUpdateHelper.DOWNLOAD_METHOD.BY_ITSELF);
        assertEquals(UsrAgentInfo.getAppName(activity), shadowOf(dialog).getTitle().toString());
        assertEquals("发现新版本 2.0\n修复已知问题\n", shadowOf(dialog).getMessage().toString());
        assertEquals("退出软件", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The install intent can follow further background work, so the test waits for it.
        assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloaded.getAbsolutePath(), install.getData().getPath());
        // 3000 matches the archive size HostAppTest writes, showing the whole file was saved.
        assertEquals(3000, downloaded.length());
    }

    @Test
    public void apkWithOtherSignaturesIsDeleted() throws Exception {
        // A signature that differs from the installed one leads to the error toast, a deleted file
        // and no installer intent.
        sign("badbad");
        confirmUpdate(AppUpdateHelper.DOWNLOAD_METHOD.BY_ITSELF);
        assertTrue(await(() -> "程序下载出错,更新中止...".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(downloaded.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutStorageNothingIsDownloaded() throws Exception {
        // Overrides the mounted state from mountStorage, so the helper stops before downloading
        // and shows the storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        confirmUpdate(AppUpdateHelper.DOWNLOAD_METHOD.BY_ITSELF);
        assertEquals("存储卡未插入，下载中止！", ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded.exists());
    }

    @Test
    public void browserDownloadOpensTheApkAddress() throws Exception {
        // Browser mode needs no signature or storage: the positive button opens the archive
        // address on the server in a VIEW intent.
        confirmUpdate(AppUpdateHelper.DOWNLOAD_METHOD.BY_BROWSER);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.url() + "/apk", intent.getDataString());
    }

    @Test
    public void latestVersionShowsAToastAndADailyCheckAsksOnce() throws Exception {
        // With the installed version equal to the server's 2.0 no dialog appears; the enabled
        // toast reports the latest version instead.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
            .versionName = "2.0";
        AppUpdateHelper helper = new AppUpdateHelper(activity);
        helper.setToastEnable(true);
        helper.setUpdateInterval(AppUpdateHelper.UPDATE_INTERVAL.DAY);
        helper.checkReleaseVer(AppUpdateHelper.DOWNLOAD_METHOD.BY_ITSELF);
        assertTrue(await(() -> "当前为最新版本！".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With a daily interval the second check in the same run is skipped, so the server has
        // seen only one /update request.
        helper.checkReleaseVer(AppUpdateHelper.DOWNLOAD_METHOD.BY_ITSELF);
        drain();
        assertEquals(1, server.received("/update").size());
    }

    @Test
    public void callbackGetsTheCheckResult() throws Exception {
        // Collects each callback's six arguments in call order.
        final List<List<Object>> results = new ArrayList<List<Object>>();
        AppUpdateHelper.CheckUpdateCallBack callBack = new AppUpdateHelper.CheckUpdateCallBack() {
            @Override
            public void onCallBack(Boolean validateOK, Boolean isNewest, String newestVer, String releaseLog,
                String downloadUrl, Boolean forceUpdate) {
                results.add(Arrays.<Object>asList(validateOK, isNewest, newestVer, releaseLog, downloadUrl,
                    forceUpdate));
            }
        };
        AppUpdateHelper helper = new AppUpdateHelper(activity);
        helper.checkReleaseVer(callBack);
        assertTrue(await(() -> results.size() == 1));
        // Installed version differs from 2.0: validateOK and isNewest are true, followed by the
        // version, log, archive address and force flag.
        assertEquals(Arrays.<Object>asList(true, true, "2.0", "修复已知问题", server.url() + "/apk", true),
            results.get(0));

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
            .versionName = "2.0";
        // Same version as the server: true, false and nulls for the rest.
        helper.checkReleaseVer(callBack);
        assertTrue(await(() -> results.size() == 2));
        assertEquals(Arrays.<Object>asList(true, false, null, null, null, null), results.get(1));

        // Pointing the server address at a path the server does not serve makes validateOK false.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
            .applicationInfo.metaData.putString("APP_SERVER_URL", server.url() + "/missing");
        helper.checkReleaseVer(callBack);
        assertTrue(await(() -> results.size() == 3));
        assertEquals(false, results.get(2).get(0));

        // A stopped server also gives false.
        server.stop();
        helper.checkReleaseVer(callBack);
        assertTrue(await(() -> results.size() == 4));
        assertEquals(false, results.get(3).get(0));

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(null);
        // Without an active network the callback runs during the call itself, so the count is
        // checked without awaiting.
        helper.checkReleaseVer(callBack);
        assertEquals(5, results.size());
        assertEquals(false, results.get(4).get(0));
    }
}
