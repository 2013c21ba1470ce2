/*
 * Holds process-wide switches read by the rest of the library and wraps android.util.Log. Every
 * short alias ends in one of the five tag-taking methods, each of which checks debugMode at call
 * time, so setting it to false silences all of them.
 */
package cn.welravia.android.usragent.util;

import android.util.Log;

/**
 * The library's switches and its log calls; the calls print through android.util.Log only while
 * debugMode is on.
 */
public final class LogUtil {

	/** 用户行为采集开关，默认打开 **/
	public static boolean actionSwitch = true;

	/** 是否打印日志 **/
	public static boolean debugMode = false;

	/** 本库版本，随错误和异常事件上报 **/
	public static String versionInfo = "1.0";

	/**
	 * Default tag for the overloads that take only a message.
	 */
	private static final String TAG = "usragent";

	public static void verbose(String msg) {
		verbose(TAG, msg);
	}

	public static void verbose(String tag, String msg) {
		if (debugMode) {
			Log.v(tag, msg);
		}
	}

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		if (debugMode) {
			Log.d(tag, msg);
		}
	}

	public static void info(String msg) {
		info(TAG, msg);
	}

	public static void info(String tag, String msg) {
		if (debugMode) {
			Log.i(tag, msg);
		}
	}

	public static void warn(String msg) {
		warn(TAG, msg);
	}

	public static void warn(String tag, String msg) {
		if (debugMode) {
			Log.w(tag, msg);
		}
	}

	public static void error(String msg) {
		error(TAG, msg);
	}

	public static void error(String tag, String msg) {
		if (debugMode) {
			Log.e(tag, msg);
		}
	}

	/**
	 * trace maps to verbose level, log to info, d to debug and e to error; none adds behaviour of
	 * its own.
	 */
	public static void trace(String msg) {
		verbose(TAG, msg);
	}

	public static void trace(String tag, String msg) {
		verbose(tag, msg);
	}

	public static void log(String tag, String msg) {
		info(tag, msg);
	}

	public static void d(String msg) {
		debug(TAG, msg);
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void e(String tag, String msg) {
		error(tag, msg);
	}
}
