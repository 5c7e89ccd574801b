/*
 * Stand-in for the CMCC analytics agent's MobileAgentFactory (com.iflytek.base.udata, outside
 * code not had here): one agent that keeps what it is told, logs each operation while debug
 * logging is on and answers an audit id made from the operation's code and time.
 */
package com.iflytek.base.udata.factory;

import android.content.Context;
import android.util.Log;

import com.iflytek.base.udata.interfaces.IMobileAgent;

public final class MobileAgentFactory {

	private static boolean debugLogging;
	private static IMobileAgent agent;

	public static void setDebugLogging(boolean debug) {
		debugLogging = debug;
	}

	public static synchronized IMobileAgent getMobileAgent(Context context) {
		if (agent == null) {
			agent = new IMobileAgent() {
				private String packageName, versionName, uid;
				private int versionCode;

				public void setPackageName(String name) {
					packageName = name;
				}

				public void setVersionInfo(String name, int code) {
					versionName = name;
					versionCode = code;
				}

				public void setBlcUid(String blcUid) {
					uid = blcUid;
				}

				public String listenOperation(String code, long time) {
					String auditId = code + "_" + time;
					if (debugLogging) {
						Log.d("MobileAgent", packageName + " " + versionName + "(" + versionCode + ") uid=" + uid + " audit " + auditId);
					}
					return auditId;
				}
			};
		}
		return agent;
	}
}
