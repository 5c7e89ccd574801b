package com.iflytek.yd.http.factory;

import com.iflytek.yd.http.interfaces.HttpContext;
import com.iflytek.yd.http.interfaces.HttpSimpleRequest;
import com.iflytek.yd.http.listener.OnHttpRequestListener;
import com.iflytek.yd.http.listener.OnHttpTransListener;

import java.io.ByteArrayOutputStream;

import unnamed.HttpTransferTask;

public final class HttpRequestFactory {

	/**
	 * A request that runs one HttpTransferTask POST through the context's proxy; gzip asks the
	 * server for a gzip answer.
	 */
	public static HttpSimpleRequest newSimpleRequestInstance(long id, int type, boolean gzip, HttpContext httpContext) {
		return new SimpleRequest(id, type, gzip, httpContext);
	}

	/**
	 * Gathers the body and hands it to the listener when the transfer ends.
	 */
	private static final class SimpleRequest implements HttpSimpleRequest, OnHttpTransListener {

		private final long id;
		private final int type;
		private final boolean gzip;
		private final HttpContext httpContext;
		private OnHttpRequestListener listener;
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		SimpleRequest(long id, int type, boolean gzip, HttpContext httpContext) {
			this.id = id;
			this.type = type;
			this.gzip = gzip;
			this.httpContext = httpContext;
		}

		public long getId() {
			return id;
		}

		public int getType() {
			return type;
		}

		public void setOnHttpRequestListener(OnHttpRequestListener listener) {
			this.listener = listener;
		}

		public void post(String url, byte[] data) {
			HttpTransferTask task = new HttpTransferTask(this);
			task.setProxy(httpContext.getHttpHost());
			task.setCredentials(httpContext.getUserPasswordCred());
			task.startPost(url, data, gzip);
		}

		public int onHeaders(long totalLength, String contentType, String url, String etag, String disposition, String location) {
			body.reset();
			return 0;
		}

		public int onData(byte[] buffer, int length) {
			body.write(buffer, 0, length);
			return 0;
		}

		// onHeaders and onData never stop the transfer, so there is no description to give.
		public String getErrorDescription() {
			return null;
		}

		public void onFinish() {
			if (listener != null) {
				listener.onResult(body.toByteArray(), this);
			}
		}

		public void onError(int errorCode, String errorDetail) {
			if (listener != null) {
				listener.onError(errorCode, errorDetail, this);
			}
		}

		public void onCanceled() {
			onError(-1, "canceled");
		}
	}
}
