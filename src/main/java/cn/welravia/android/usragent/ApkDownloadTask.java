/*
 * Downloads an APK over HTTP into external storage under a name built from the host package, shows
 * progress in a horizontal dialog, checks the file, then opens the system installer. The
 * constructor builds and shows the dialog right away, so it must run on the UI thread; execute
 * then takes the URL as its first argument. doInBackground calls downloadFile, which streams the
 * body, publishes (percent, size) pairs and keeps the file only if hasInstalledSignature accepts
 * it. onPostExecute dismisses the dialog and then either starts an install intent for the same
 * path or shows an error toast. Cancelling the dialog cancels the task.
 */
package cn.welravia.android.usragent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import cn.welravia.android.usragent.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

final class ApkDownloadTask extends AsyncTask<String, Long, Boolean> {
    private Context context;
    private String apkFileName;
    private ProgressDialog progressDialog;

    public ApkDownloadTask(Context context) {
        this.context = context;
        // The file name is the host package name plus ".apk". downloadFile and onPostExecute both
        // build the same path from this field.
        this.apkFileName = this.context.getPackageName() + ".apk";

        this.progressDialog = new ProgressDialog(context, 0);
        this.progressDialog.setTitle("正在下载");
        this.progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling with the back key calls cancel(true). The download loop stops at its next
        // isCancelled check, and onCancelled dismisses the dialog.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ApkDownloadTask.this.cancel(true);
            }
        });
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMax(100);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMessage("文件大小:确认中...");
        this.progressDialog.show();
        // This runs after show(). If the reflective call fails, the dialog keeps its default
        // number text.
        setDialogNumberFormat(this.progressDialog, "文件已下载0KB");
    }

    /**
     * Looks up setProgressNumberFormat by reflection. If the method is missing or the call throws,
     * the exception is only logged.
     */
    private static void setDialogNumberFormat(ProgressDialog progressDialog, String formatStr) {
        try {
            Method m = progressDialog.getClass().getMethod("setProgressNumberFormat", String.class);

            m.invoke(progressDialog, formatStr);
        }
        catch (Exception e) {
            LogUtil.error("UpdateHelper", "setProgressNumberFormat ng");
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Returns false on a non-2xx status or an unusable length, before any file is created. For
     * example, 404 / 100 = 4, so a 404 is rejected.
     */
    private boolean downloadFile(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(16 * 1000);
            connection.connect();
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            long size = connection.getContentLength();
            // getContentLength gives -1 when the length is unknown, so downloads without a length
            // header are refused. The size is also needed as a divisor below.
            if (size < 1L) {
                return false;
            }

            // A first value of 0 tells onProgressUpdate to show the total size instead of
            // advancing the bar.
            publishProgress(0L, size);

            long time = System.currentTimeMillis();
            long percent = 0L;
            long count = 0L;

            // Any earlier file with this name is overwritten.
            File file = new File(Environment.getExternalStorageDirectory(), apkFileName);

            OutputStream output = new FileOutputStream(file);
            byte[] data = new byte[1024];
            InputStream input = connection.getInputStream();
            while (!isCancelled()) {
                int len = input.read(data);
                if (len == -1)
                    break;
                output.write(data, 0, len);
                count += len;

                // 进度每次最多前进一个百分点
                if (count * 100 / size != percent) {
                    // The percent goes up by only one per chunk, even when the true value jumps
                    // further. For example, with size 51200 the first 1024-byte chunk gives 2, but
                    // percent becomes 1.
                    percent += 1L;
                    publishProgress(percent, size);
                }
            }
            output.flush();
            output.close();

            // The check runs after the stream is closed, so the package manager reads the complete
            // archive. On a mismatch the file is deleted.
            if (!hasInstalledSignature(file)) {
                LogUtil.error("UpdateHelper", "downFile: apk signature mismatch");
                file.delete();
                return false;
            }
            return true;
        }
        catch (Exception e) {
            LogUtil.error("UpdateHelper", "downFile:" + e.toString());
        }
        return false;
    }

    /**
     * True only when the archive parses, has the host package name, and has exactly the same set
     * of signatures as the installed app. Using sets means order and duplicates don't matter. Null
     * or empty signature arrays on either side give false.
     */
    private boolean hasInstalledSignature(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        }
        catch (Exception e) {
            LogUtil.error("UpdateHelper", "checkSignature:" + e.toString());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.progressDialog.dismiss();
        if (result) {
            LogUtil.verbose("updateApp Start!");
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This is the same path that downloadFile wrote to.
            install.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), this.apkFileName)),
                "application/vnd.android.package-archive");
            context.startActivity(install);
        }
        else {
            Toast.makeText(context, "程序下载出错,更新中止...", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first argument is read, and it is used as the URL.
        boolean result = downloadFile(params[0]);
        LogUtil.verbose("UpdateHelper", "downFile result:" + result);
        return result;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // A 0 first value comes from the size report in downloadFile. For example, 2097152 bytes
        // is shown as 2048KB.
        if (values[0] == 0L) {
            this.progressDialog.setMessage(String.format("文件大小:%dKB", values[1] / 1024));
        }
        else {
            // The downloaded size is estimated from the percent. For example, 25 percent of
            // 2097152 bytes gives 25*2097152/102400 = 512KB.
            setDialogNumberFormat(this.progressDialog, String.format("文件已下载%dKB", values[0] * values[1] / (100 * 1024)));

            this.progressDialog.setProgress(values[0].intValue());
        }
    }
}
