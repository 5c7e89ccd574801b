/*
 * Opens the private database webviewCache.db once, creates its cache table if needed, and inserts
 * rows that map a URL to a cached file name, last-modified string, MIME type and length.
 */
package com.alrivan.mmp.core.webappUpdate;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebViewDatabase;

public class WebViewDatabaseHelper {

	private static final String TAG = WebViewDatabaseHelper.class.getSimpleName();
	private static WebViewDatabaseHelper _instance = null;
	private static WebViewDatabase webViewDatabase = null;
	/**
	 * The WebView cache database (webviewCache.db in the app's databases folder), table cache.
	 */
	private static SQLiteDatabase cacheDatabase = null;
	
	/**
	 * Setup runs on the first call only; later calls ignore ctx and return the same instance.
	 */
	public static WebViewDatabaseHelper getInstance(Context ctx) {
		if (_instance == null) {
			_instance = new WebViewDatabaseHelper();
			webViewDatabase = WebViewDatabase.getInstance(ctx);
			cacheDatabase = ctx.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
			cacheDatabase.execSQL("CREATE TABLE IF NOT EXISTS cache (_id INTEGER PRIMARY KEY, url TEXT, filepath TEXT, "
					+ "lastmodify TEXT, mimetype TEXT, contentlength INTEGER, UNIQUE (url) ON CONFLICT REPLACE)");
		}
		return _instance;
	}
	
	private WebViewDatabaseHelper() {
	}
	
	/**
	 * Because the url column is UNIQUE ON CONFLICT REPLACE, inserting a URL again replaces its old
	 * row instead of adding a second one.
	 */
	public void insertCacheItem(String url, String localPath, String lastModified, String mimeType, long contentLength) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("filepath", localPath);
		values.put("lastmodify", lastModified);
		values.put("mimetype", mimeType);
		values.put("contentlength", contentLength);
		cacheDatabase.insert("cache", null, values);
	}
}
