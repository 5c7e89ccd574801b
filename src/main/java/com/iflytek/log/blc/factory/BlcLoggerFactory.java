package com.iflytek.log.blc.factory;

import android.content.Context;

import com.iflytek.log.blc.interfaces.IBlcLogger;

import unnamed.WebappLogHelper;

public final class BlcLoggerFactory {

	private static IBlcLogger logManager;

	/** One logger per process; the first caller's context is kept. */
	public static synchronized IBlcLogger getLogManager(Context context) {
		if (logManager == null) {
			logManager = new WebappLogHelper(context);
		}
		return logManager;
	}
}
