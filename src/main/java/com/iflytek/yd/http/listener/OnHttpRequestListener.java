package com.iflytek.yd.http.listener;

import com.iflytek.yd.http.interfaces.HttpSimpleRequest;

/**
 * Outcome of an HttpSimpleRequest, called on the request's own thread.
 */
public interface OnHttpRequestListener {

	void onResult(byte[] result, HttpSimpleRequest request);

	void onError(int errorCode, String errorDetail, HttpSimpleRequest request);
}
