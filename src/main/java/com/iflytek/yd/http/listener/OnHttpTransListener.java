package com.iflytek.yd.http.listener;

/**
 * What HttpTransferTask reports: headers and body chunks (a nonzero return stops the transfer and
 * getErrorDescription tells why), then one of onFinish, onError or onCanceled.
 */
public interface OnHttpTransListener {

	int onHeaders(long totalLength, String contentType, String url, String etag, String disposition, String location);

	int onData(byte[] buffer, int length);

	String getErrorDescription();

	void onFinish();

	void onError(int errorCode, String errorDetail);

	void onCanceled();
}
