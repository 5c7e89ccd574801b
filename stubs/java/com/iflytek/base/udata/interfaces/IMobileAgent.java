/*
 * Stand-in for the CMCC analytics agent's IMobileAgent (com.iflytek.base.udata, outside code not
 * had here): the members the app calls.
 */
package com.iflytek.base.udata.interfaces;

public interface IMobileAgent {

	void setPackageName(String packageName);

	void setVersionInfo(String versionName, int versionCode);

	void setBlcUid(String uid);

	/** Records an operation; returns its audit id. */
	String listenOperation(String code, long time);
}
