package com.iflytek.yd.http.interfaces;

import com.iflytek.yd.http.listener.OnHttpRequestListener;

/**
 * One POST whose whole answer body goes to its listener; id and type are the caller's.
 */
public interface HttpSimpleRequest {

	long getId();

	int getType();

	void setOnHttpRequestListener(OnHttpRequestListener listener);

	void post(String url, byte[] data);
}
