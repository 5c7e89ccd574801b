package com.iflytek.yd.http.interfaces;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * What a request needs from its caller: the context, and the proxy and its credentials (null when
 * there is none).
 */
public interface HttpContext {

	Context getContext();

	HttpHost getHttpHost();

	UsernamePasswordCredentials getUserPasswordCred();
}
