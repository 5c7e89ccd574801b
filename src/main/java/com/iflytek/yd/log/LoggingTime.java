/*
 * Prefixes debug messages with the current epoch milliseconds; the other levels are inherited
 * unchanged.
 */
package com.iflytek.yd.log;

import com.alrivan.util.LogUtil;

/**
 * 带时间戳的调试日志，输出走同一个日志器
 */
public class LoggingTime extends Logging {
	public static void d(String tag, String msg) {
		LogUtil.d(tag, System.currentTimeMillis() + " " + msg);
	}
}
