/*
 * Reads the AndroidRuntime error log through a one-shot logcat dump and picks out crash text that
 * is newer than the stored last-exception time and names this library or the host app.
 * analyseException gets the text from runLogcatCommand and keeps lines whose timestamp prefix
 * sorts after UsrAgentInfo.getLastExpTime. It strips the timestamp and tag prefix from each kept
 * line. It returns a pair of a label and the filtered text: "usragent" when the text names the
 * library package, otherwise a one-line summary from extractExceptionSummary. It returns null when
 * there is no output, no matching package, or nothing newer.
 */
package cn.welravia.android.usragent;

import android.content.Context;

import cn.welravia.android.usragent.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CrashLogAnalyzer {

    /**
     * Overwritten on each analyseException call with the calling context's package name.
     */
    private static String packageName;
    private static String packagePrefix = "cn.welravia.android.usragent";
    /**
     * -d dumps and exits, -v time adds month-day timestamps, and -s with AndroidRuntime:e keeps
     * only that tag at error level.
     */
    private static String logcatCommand = "logcat -d -v time -s AndroidRuntime:e ";
    private static String logTag = "LastException";

    static String[] analyseException(final Context context) {
        packageName = context.getPackageName();

        final String logcatOutput = runLogcatCommand(logcatCommand);
        if (null == logcatOutput) {
            return null;
        }

        String[] result = null;
        String recentLog = "";
        // Matches the prefix logcat writes in time format: month-day, hour:minute:second.millis, a
        // level letter, a slash, a tag, a parenthesised process id and a colon. It is removed so
        // only the message text is kept.
        String prefixRegex = "\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.\\d\\d\\d[:]* [A-Za-z]/[A-Za-z0-9\\.]+\\([ ]*\\d*\\):";
        Pattern pat = Pattern.compile(prefixRegex);
        Matcher mat = null;
        if (logcatOutput.contains(packageName) || logcatOutput.contains(packagePrefix)) {
            LogUtil.debug(logTag, "have mypkg exception log");

            // 去除非上次Exception之后的记录
            final String lastExpTime = UsrAgentInfo.getLastExpTime(context);
            String[] lines = logcatOutput.split("\n");
            String lineTime = "";
            for (int i = 0; i < lines.length; i++) {
                // Compares the first N characters, where N is the length of the stored time. The
                // default has 18 characters. Plain string comparison orders these correctly
                // because every field is fixed-width and zero-padded.
                lineTime = lines[i].substring(0, lastExpTime.length());
                // The timestamps have no year, so a line from month 01 counts as newer than a
                // stored time in month 12.
                if ((lineTime.compareTo(lastExpTime) > 0)
                    || (lineTime.substring(0, 2).equals("01") && lastExpTime.substring(0, 2).equals("12"))) {
                    mat = pat.matcher(lines[i]);
                    lines[i] = mat.replaceAll("");
                    lines[i] = lines[i] + "\n";
                    recentLog += lines[i];
                }
            }
            if (recentLog.equals("")) {
                LogUtil.debug(logTag, "after filter:null");
                return null;
            }
            else if (recentLog.contains(packagePrefix)) {
                LogUtil.debug(logTag, "after filter:" + recentLog);
                result = new String[] {"usragent", recentLog};
            }
            else if (recentLog.contains(packageName)) {
                LogUtil.debug(logTag, "after filter:" + recentLog);
                result = new String[] {extractExceptionSummary(recentLog), recentLog};
            }
        }
        else {
            // 没有项目包名
            LogUtil.debug(logTag, "NO contains packageName");
        }
        if (null != result) {
            LogUtil.debug(logTag, "analyseException result=<" + result[0] + ">," + result[1]);
        }
        return result;

    }

    /**
     * Picks the first "Caused by: " line. If there is none, it picks the line just before the
     * first "at " frame, and failing that the first line. The result is capped to stay within 500
     * characters.
     */
    private static String extractExceptionSummary(final String exceptionStack) {
        if (null == exceptionStack) {
            return "";
        }
        String causePrefix = "Caused by: ";
        String framePrefix = "at ";
        String[] lines = exceptionStack.split("\n");
        boolean noCause = true;
        String summary = lines[0];
        // 先找Caused by，若有多个就取第一条；
        // 没有就取第一个at之前的一条，都没有就取第一行
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().startsWith(causePrefix)) {
                summary = lines[i];
                noCause = false;
                break; // 找到最近之后就跳出循环
            }
        }
        if (noCause) {
            for (int i = 0; i < lines.length; i++) {
                // The i - 1 >= 0 test means a frame on the very first line is skipped rather than
                // giving an index of -1.
                if (lines[i].trim().startsWith(framePrefix) && i - 1 >= 0) {
                    summary = lines[i - 1];
                    break; // 找到最近之后就跳出循环
                }
            }
        }
        LogUtil.debug(summary);

        // 数据截断处理
        if (summary.length() > 500) {
            // substring(0, 499) keeps 499 characters, so any summary over 500 becomes 499 long.
            summary = summary.substring(0, 499);
        }
        return summary;
    }

    /**
     * Joins the command's output lines with "\n". It returns that text only if it contains
     * "exception" in any case; it returns null otherwise or when running the command throws.
     */
    private static String runLogcatCommand(final String logcatCommand) {
        String result = null;
        String output = "";
        try {
            // 这里-d为输出后即退出，若去掉则为实时读取，程序就不会结束
            Process process = Runtime.getRuntime().exec(logcatCommand);
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line = reader.readLine();
            while (line != null) {
                output = output + line + "\n";
                line = reader.readLine();
            }
            // 若logcat的内容中包含exception，则返回该内容
            if (output.toLowerCase().contains("exception")) {
                result = output;
            }
        }
        catch (Exception e) {
            LogUtil.error(logTag, "onError Exception");
        }
        return result;
    }
}
