/*
 * Static, process-wide switches. The logging flag reads and writes LogUtil's debug setting
 * directly. The back-key and tel-number flags are plain static fields, defaulting to true and
 * false.
 */
package com.alrivan.mmp.core.webcore;

import com.alrivan.util.LogUtil;

public class Settings {

	private static boolean listenBackKeyEvent = true;
	private static boolean isParseTelNumber = false;

	public static boolean isLogEnabled() {
		return LogUtil.isDebugLogging();
	}

	public static void setLogEnabled(boolean isLogEnable) {
		LogUtil.setDebugLogging(isLogEnable);
	}

	public static boolean isListenBackKeyEvent() {
		return listenBackKeyEvent;
	}

	public static void setListenBackKeyEvent(boolean isListen) {
		listenBackKeyEvent = isListen;
	}

	public static boolean isParseTelNumber() {
		return isParseTelNumber;
	}

	public static void setParseTelNumber(boolean isParse) {
		isParseTelNumber = isParse;
	}
}
