/*
 * Logging facade over android.util.Log: d, i, w and saveCustomLog do nothing unless the static
 * debug switch is on, while e logs unconditionally. The switch is one process-wide static, so
 * setting it affects every caller, subclasses included.
 */
package com.alrivan.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 日志工具：android.util.Log 之上加调试开关，com.iflytek.yd.log.Logging 与 LoggingTime 复用本类
 */
public class LogUtil {
	/**
	 * saveCustomLog 写入的日志目录
	 */
	public static final String LOG_PATH = SysConstants.ROOTPATH + "log";
	private static boolean debugLogging = false;

	public static boolean isDebugLogging() {
		return debugLogging;
	}

	public static void setDebugLogging(boolean isDebug) {
		debugLogging = isDebug;
	}

	public static void d(String tag, String msg) {
		if (debugLogging) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (debugLogging) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (debugLogging) Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (debugLogging) Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	/**
	 * 调试日志打开时，把一行文本追加到日志目录下的 name 文件
	 */
	public static void saveCustomLog(String name, String text) {
		if (!debugLogging) return;
		File file = new File(LOG_PATH, name);
		file.getParentFile().mkdirs();
		try {
			// Append mode means each call adds one line after whatever the file already holds; the
			// file is created if missing.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(text + "\n");
			writer.close();
		} catch (Exception ex) {
			// The failure is reported with Log.e directly and swallowed, so a write error does not
			// reach the caller.
			Log.e("LogUtil", "saveCustomLog error, file is " + file, ex);
		}
	}
}
