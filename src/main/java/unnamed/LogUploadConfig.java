/*
 * Carries a uid, a log limit and a log mode, which default to NORMAL and OSSP. BlcOpLogHelper
 * compares the mode with LogMode.UPLOAD to decide whether to record through MobileAgentLogger.
 */
package unnamed;

import com.iflytek.yd.business.BasicInfo;

public final class LogUploadConfig extends BasicInfo {
	
	private String uid;
	private int logLimit = LogLimit.NORMAL;
	private int logMode = LogMode.OSSP;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public int getLogLimit() {
		return logLimit;
	}
	public void setLogLimit(int logLimit) {
		this.logLimit = logLimit;
	}
	public int getLogMode() {
		return logMode;
	}
	public void setLogMode(int logMode) {
		this.logMode = logMode;
	}
	
	static class LogLimit {
		public static final int NORMAL = 0;
	}
	
	/**
	 * Any mode other than UPLOAD skips the agent recording.
	 */
	static class LogMode {
		public static final int UPLOAD = 0;		//直接上传
		public static final int OSSP = 1;		//发送ossp
	}

}
