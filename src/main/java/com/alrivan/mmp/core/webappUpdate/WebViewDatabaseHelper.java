package com.alrivan.mmp.core.webappUpdate;

import android.content.Context;
import android.webkit.WebViewDatabase;

public class WebViewDatabaseHelper {

	private static final String TAG = WebViewDatabaseHelper.class.getSimpleName();
	private static WebViewDatabaseHelper _instance = null;
	private static WebViewDatabase webViewDatabase = null;
	
	public static WebViewDatabaseHelper getInstance(Context ctx) {
		if (_instance == null) {
			_instance = new WebViewDatabaseHelper();
			webViewDatabase = WebViewDatabase.getInstance(ctx);
		}
		return _instance;
	}
	
	private WebViewDatabaseHelper() {
	}
	
	public void insertCacheItem(String url, String localPath, String lastModified, String mimeType, long contentLength) {
	}
}
