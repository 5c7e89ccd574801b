/*
 * Page-load callbacks that BrowserCore delivers to listeners added with addListener.
 * BrowserContainer implements them to drive its spinner, snapshot and transition animations, and
 * uses onBefortePageStarted to capture the outgoing page.
 */
package com.alrivan.mmp.core.webcore;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface BrowserCoreListener {

	public void onBefortePageStarted(WebView view, String url);

	public void onPageStarted(WebView view, String url, Bitmap favicon);

	public void onPageFinished(WebView view, String url);

	public void onProgressChanged(WebView view, int newProgress);

	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl);

	public void onLoadResource(WebView view, String url);

	public boolean onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength);
}
