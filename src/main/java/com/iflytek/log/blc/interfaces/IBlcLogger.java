package com.iflytek.log.blc.interfaces;

/**
 * The BLC operation logger a web page writes through (CmccDataUComponents); the set values apply
 * to the logs appended after them.
 */
public interface IBlcLogger {

	void appendOperationLog(String opCode, long timeStamp, String auditId);

	void setAppId(String appid);

	void triggerUpload();

	void setPackageName(String packageName);

	void setVersion(String versionName, String versionCode);

	void setBlcUid(String uid);

	void setChannel(String channel);
}
