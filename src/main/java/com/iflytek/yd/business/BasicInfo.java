package com.iflytek.yd.business;

/**
 * Common part of a server answer: whether the server reported success, and its description.
 */
public class BasicInfo implements OperationInfo {

	private boolean successful;
	private String desc;

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
