/*
 * Keeps a bundled or locally stored web app in step with the server's copy by comparing
 * last-modified times saved in SharedPreferences. getFullURL must run first: it stores the base
 * URLs and home path, and if the local manifest is newer it copies the local files into the cache
 * directory and registers each one in webviewCache.db. startUpdateCheck then loads the server's
 * manifest.html in this WebView, and its script hands the manifest JSON back through
 * setManifestInfo. If the server time is newer, each listed file is loaded in turn, and
 * onPageFinished moves to the next one. UpdateListener hears the start, progress and finish of
 * each run.
 */
package com.alrivan.mmp.core.webappUpdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alrivan.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAppUpdateManager extends WebView {
	
	private static final String tag = WebAppUpdateManager.class.getSimpleName();
	
	private static final String SHARED_PREFS_FILE_NAME = "webAppUpdate";
	/**
	 * This one name is used in three places: as the JSON field in the server manifest, as the
	 * marker searched for in the local manifest's lines, and as the suffix of the preferences key.
	 */
	private static String LAST_FILE_MODIFIED_TIME = "lastFileModifiedTime";
	public static final int LOCAL_UPDATE = 0;
	public static final int NETWORK_UPDATE = 1;
	private static String MANIFEST_FILE_NAME = "manifest.html";
	public static String LOCAL_PREX = "file://";
	public static String ASSET_SCHEMA = "file:///android_asset/";
	public static String DATA_SCHEMA = "file:///data/data/";
	
	/**
	 * Shared by the local and network paths: judgeIsUpdateFromLocal sets its time,
	 * updateFromNetwork replaces it, and updateComplete saves that time.
	 */
	private WebAppUpdateManifestInfo updateManifestInfo;
	private Context context;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String netBaseUrl;
	private String localBaseUrl;
	private String relativeHomeUrl;
	private UpdateListener updateListener;
	/**
	 * Position in updateManifestInfo.fileList of the file now loading; updateNext advances it each
	 * time a non-manifest page finishes.
	 */
	private int updatedFilesIndex;
	private long updateBeginTime;
	
	public WebAppUpdateManager(Context context, UpdateListener listener)
	{
		super(context);
		initView(context);
		this.context = context;
		this.updateListener = listener;
		sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		updateManifestInfo = new WebAppUpdateManifestInfo();
		addJavascriptInterface(this, "WebAppUpdate");	
	}
	
	/**
	 * Stores the bases that every later call depends on, and may run a local update synchronously
	 * before returning; the URL it returns is always the network one, netBaseUrl + relativeUrl.
	 */
	public String getFullURL(String netBaseUrl, String localBaseUrl, String relativeUrl)
	{
		this.netBaseUrl = netBaseUrl;
		this.localBaseUrl = localBaseUrl;
		this.relativeHomeUrl = relativeUrl;
		if (judgeIsUpdateFromLocal()) {
			updateFromLocal();
		}
		return netBaseUrl + relativeUrl;
	}

	/**
	 * Loads the manifest page next to the home page, for example "app/index.html" gives netBaseUrl
	 * + "app/manifest.html"; the rest happens when that page calls setManifestInfo.
	 */
	public void startUpdateCheck() {
		LogUtil.i(tag, "startUpdateCheck begin");
		if (relativeHomeUrl != null && !relativeHomeUrl.equals("")) {
			String manifesRelativeUrl = getManifestRelativeUrl(relativeHomeUrl);
			loadUrl(netBaseUrl + manifesRelativeUrl);
		} else {
			LogUtil.e(tag, "relativeHomeUrl is null, startUpdate fail. You should call method getFullURL first");
		}
	}
	 
	/**
	 * 清单页面的脚本在 JavaBridge 线程调用；WebView 和 Toast 只能在主线程用，所以转到主线程处理
	 */
	@JavascriptInterface
	public void setManifestInfo(final String jobjStr) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onManifestInfo(jobjStr);
			}
		});
	}

	/**
	 * Updates only when the server's time is strictly later than the stored one; a parse error or
	 * a missing field ends the run as not updated.
	 */
	private void onManifestInfo(String jobjStr) {
		try {
			LogUtil.i(tag, "setManifestInfo begin, jobjStr is "+jobjStr);
			updateBegin(NETWORK_UPDATE);
			JSONObject jsonObject = new JSONObject(jobjStr);
			Date dateFromNetManifestFile = new Date(jsonObject.getString(LAST_FILE_MODIFIED_TIME));
			// With nothing stored yet, this early default means any valid later server time counts
			// as newer.
			Date dateFromLocalSharePresFile = new Date(sharedPreferences.getString(getKey(), "Thu, 1 Jan 1970 00:00:01 GMT"));
			if (dateFromNetManifestFile.after(dateFromLocalSharePresFile)) {
				updateFromNetwork(jsonObject);
			} else {
				updateComplete(NETWORK_UPDATE, false);
			}
		} catch (Exception e) {
			LogUtil.e(tag, "setManifestInfo error", e);
			updateComplete(NETWORK_UPDATE, false);
		}
	}


	private void initView(Context context) {
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		setWebViewClient(new IFlyWebViewClient());
	}
	
	/**
	 * Keeps everything up to the last '/' and appends manifest.html, so "app/sub/index.html"
	 * becomes "app/sub/manifest.html"; the path must contain a '/'.
	 */
	private String getManifestRelativeUrl(String relativeHomeUrl)
	{
		return relativeHomeUrl.subSequence(0, relativeHomeUrl.lastIndexOf("/")) + "/" + MANIFEST_FILE_NAME;
	}
	
	/**
	 * Returns the part before the first '/', so "app/sub/index.html" gives "app".
	 */
	private String getRelativeHomeDir(String relativeHomeUrl)
	{
		return relativeHomeUrl.subSequence(0, relativeHomeUrl.indexOf("/")).toString();
	}
	
	/**
	 * One stored time per local base and top directory, for example localBaseUrl +
	 * "app_lastFileModifiedTime".
	 */
	private String getKey()
	{
		return localBaseUrl+getRelativeHomeDir(relativeHomeUrl)+"_"+LAST_FILE_MODIFIED_TIME;
	}
	
	/**
	 * Runs only after judgeIsUpdateFromLocal has put the local manifest time into
	 * updateManifestInfo, which updateComplete then saves if the copy succeeded.
	 */
	private void updateFromLocal() {
		updateBegin(LOCAL_UPDATE);
		String relativeSrcPath = getRelativeHomeDir(relativeHomeUrl);
		boolean rst = copyFilesToWebviewCache(relativeSrcPath);
		if(rst) {
			if(localBaseUrl.startsWith(DATA_SCHEMA)) {
				// When the source lives under the app's data directory, the copied source
				// directory is removed after a successful copy.
				deleteAll(localBaseUrl.split(LOCAL_PREX)[1] + relativeSrcPath);
			}
		}
		updateComplete(LOCAL_UPDATE, rst);
	}
	
	/**
	 * Deletes children depth-first before the directory itself, because File.delete does not
	 * remove a directory that still holds entries.
	 */
	private void deleteAll(String path) {
		File f = new File(path);
		if(f.exists()) {
			if(f.isDirectory()) {
				File[] files = f.listFiles();
				for(File file : files) {
					if(file.isDirectory()) {
						deleteAll(file.getPath());
					} else {
						file.delete();
					}
				}
			}
			f.delete();
		}
	}
	
	/**
	 * Walks an asset folder or a filesystem folder, writes each file into cacheDir/webviewCache,
	 * and adds a cache row keyed by the file's network URL.
	 */
	private boolean copyFilesToWebviewCache(String relativeSrcPath) {
		try {
			String strDir = context.getCacheDir()+"/webviewCache";
			File cacheDir = new File(strDir);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			String[] fileNames; 
			if(localBaseUrl.startsWith(ASSET_SCHEMA)) {
				fileNames = context.getResources().getAssets().list(relativeSrcPath);
			} else {
				File srcfileTemp = new File(localBaseUrl.split(LOCAL_PREX)[1] + relativeSrcPath);
				if(srcfileTemp.isDirectory()) {
					fileNames = srcfileTemp.list();
				} else {
					fileNames = new String[] {srcfileTemp.getPath()};
				}
				
			}
			for (int i = 0; i < fileNames.length; i++) {
				String fileName = fileNames[i];
				// Names that contain a dot are copied as files, and the rest are descended into as
				// subdirectories.
				if (fileName.contains(".")) {
					InputStream myInput;
					OutputStream myOutput;
					String filePath = relativeSrcPath + "/" + fileName;
					if(localBaseUrl.startsWith(ASSET_SCHEMA)) {
						myInput = context.getAssets().open(filePath);
					} else {
						myInput = new FileInputStream(localBaseUrl.split(LOCAL_PREX)[1] + filePath);
					}
					String url = netBaseUrl + filePath;
					// The cache file is named with the URL's hashCode as eight lowercase hex
					// digits, so hashCode 255 gives "000000ff" and -1 gives "ffffffff".
					int hashCode = url.hashCode();
					StringBuffer ret = new StringBuffer(8);
					appendAsHex(hashCode, ret);
					String localPath = ret.toString();
					File outFile = new File(cacheDir, localPath);
					if (outFile.exists()) {
						outFile.delete();
					} 
					myOutput = new FileOutputStream(outFile);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					// This is the local manifest time set by judgeIsUpdateFromLocal, so every row
					// of one copy carries the same value.
					String lastModified = updateManifestInfo.lastFileModifiedTime;
					String mimeType = "";
					// Picked by file suffix; any other suffix leaves the MIME type empty.
					if (filePath.endsWith("html") || filePath.endsWith("htm")) {
						mimeType = "text/html";
					} else if (filePath.endsWith("js")) {
						mimeType = "application/x-javascript"; 
					} else if (filePath.endsWith("css")) {
						mimeType = "text/css";
					} else if (filePath.endsWith("png")) {
						mimeType = "image/png";
					} else if (filePath.endsWith("jpg")) {
						mimeType = "image/jpeg";
					} else if (filePath.endsWith("gif")) {
						mimeType = "image/gif";
					}
					long contentLength = outFile.length();
					
					myInput.close();
					myOutput.flush();
					myOutput.close();
					WebViewDatabaseHelper.getInstance(context).insertCacheItem(url, localPath, lastModified, mimeType, contentLength);
				} else {
					copyFilesToWebviewCache(relativeSrcPath  + "/" + fileName);
				}
			}
			return true;
		} catch (Exception e) {
			LogUtil.e(tag, "copyFiles error", e);
		}
		return false;
	}
	
	private void appendAsHex(int hashCode, StringBuffer ret) {
		ret.append(String.format("%08x", hashCode));
	}

	/**
	 * Reads the local manifest line by line as text, not as JSON, and returns true only if its
	 * time is strictly later than the stored one; any read or parse error yields false.
	 */
	private boolean judgeIsUpdateFromLocal() {
		boolean result = false;
		try {
			String timeFromLocalManifestFile = "";
			String manifesPath = getManifestRelativeUrl(relativeHomeUrl);
			InputStream inputStream;
			if(localBaseUrl.startsWith(ASSET_SCHEMA)) {
				inputStream = context.getAssets().open(manifesPath);
			} else {
				inputStream = new FileInputStream(localBaseUrl.split(LOCAL_PREX)[1]+manifesPath);
			}
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader bufferreader = new BufferedReader(inputreader);
			String line = null;
			while ((line = bufferreader.readLine()) != null) {
				if (line.contains(LAST_FILE_MODIFIED_TIME)) {
					// Accepts both "key:'value'" and "key: 'value'", taking the text after the
					// first match and dropping every single quote.
					if (line.indexOf(":'") != -1) {
						timeFromLocalManifestFile = line.split(":'")[1]
								.replaceAll("'", "");
						break;
					} else if (line.indexOf(": '") != -1) {
						timeFromLocalManifestFile = line.split(": '")[1]
								.replaceAll("'", "");
						break;
					}
				}
			}
			inputStream.close();
			int length = timeFromLocalManifestFile.length();
			// A line such as "lastFileModifiedTime:'X'," leaves "X," after the quotes go, so a
			// trailing comma is removed to leave "X".
			if (timeFromLocalManifestFile.lastIndexOf(",") == length - 1) {
				timeFromLocalManifestFile = timeFromLocalManifestFile
						.substring(0, length - 1);
			}
			String timeFromShareFiles = sharedPreferences.getString(getKey(),
					"Thu, 1 Jan 1970 00:00:01 GMT");
			Date dateTimeFromLocalManifest = new Date(
					timeFromLocalManifestFile);
			Date dateTimeFromShareFiles = new Date(timeFromShareFiles);
			if (dateTimeFromLocalManifest.after(dateTimeFromShareFiles)) {
				result = true;
				updateManifestInfo.lastFileModifiedTime = timeFromLocalManifestFile;
			}
		} catch (Exception e) {
			LogUtil.e(tag, "judgeIsUpdateFromLocal error", e);
		}
		LogUtil.i(tag, "judgeIsUpdateFromLocal end, rusult is " + result);
		return result;
	}

	/**
	 * A missing field makes getString, getInt or getJSONArray throw, which ends the run as not
	 * updated.
	 */
	private void updateFromNetwork(JSONObject jsonObject) {
		try {
			LogUtil.i(tag, "updateFromNetwork begin");
			if (jsonObject != null) {
				updateManifestInfo = new WebAppUpdateManifestInfo();
				updateManifestInfo.lastFileModifiedTime = jsonObject.getString(LAST_FILE_MODIFIED_TIME);
				updateManifestInfo.updateFrequency = jsonObject.getInt("updateFrequency");
				JSONArray fileList = jsonObject.getJSONArray("fileList");
				if (fileList != null && fileList.length() > 0) {
					for (int i=0; i<fileList.length(); i++) {
						String url = (String) fileList.get(i);
						updateManifestInfo.fileList.add(url);
					}
				}
				JSONObject versionControl = jsonObject.getJSONObject("versionControl");
				updateManifestInfo.versionControl.nativeClientVersionFrom = versionControl.getInt("nativeClientVersionFrom");
				updateManifestInfo.versionControl.nativeClientVersionTo = versionControl.getInt("nativeClientVersionTo");
				updateManifestInfo.versionControl.updateType = versionControl.getInt("updateType");
			}
			// Files are fetched one at a time; the next load starts only from onPageFinished by
			// way of updateNext.
			updatedFilesIndex = 0;
			updateFile(updatedFilesIndex);
		}catch (Exception e) {
			LogUtil.e(tag, "updateFromNetwork error", e);
			updateComplete(NETWORK_UPDATE, false);
		}
	}
	
	/**
	 * Reports integer percent after each finished file, so three files give 33, 66 and 100, and
	 * the run completes as updated when the last one finishes.
	 */
	private void updateNext() {
		updatedFilesIndex ++;
		int fileCount = updateManifestInfo.fileList.size();
		updateProgress(updatedFilesIndex * 100 / fileCount);
		if (updatedFilesIndex == fileCount) {
			updateComplete(NETWORK_UPDATE, true);
		} else {
			updateFile(updatedFilesIndex);
		}
	}
	
	private void updateFile(int index) {
		int fileCount = updateManifestInfo.fileList.size();
		LogUtil.i(tag, "updateFile, index is " + index +" ,fileList size is "+fileCount);
		// Starts a load only while the index is inside the file list.
		if (fileCount > 0 && updatedFilesIndex < fileCount) {
			String fileRelativeUrl = updateManifestInfo.fileList.get(index);
			String netFullUrl = netBaseUrl + fileRelativeUrl;
			loadUrl(netFullUrl);
			LogUtil.i(tag, "updateFile start, url is "+fileRelativeUrl);
		}
	}
	
	private void updateBegin(int updateType) {
		LogUtil.i(tag, "updateBegin, updateType : "+updateType);
		updateListener.onUpdateStart(updateType);
		updateBeginTime = System.currentTimeMillis();
	}
	
	private void updateProgress(int progress) {
		LogUtil.i(tag, "updateProgress, progress : "+progress);
		updateListener.onUpdateProgress(progress);
	}
	
	/**
	 * Saves the manifest time only when the run updated something, so the next comparison uses the
	 * new time.
	 */
	private void updateComplete(int updateType, boolean hasNewFileUpdate) {
		LogUtil.i(tag, "updateComplete, updateType : "+updateType
				+" ,hasNewFileUpdate : "+hasNewFileUpdate
				+" ,duration time : "+(System.currentTimeMillis()-updateBeginTime));
		if (hasNewFileUpdate) {
			editor.putString(getKey(), updateManifestInfo.lastFileModifiedTime);
			editor.commit();
		}
		updateListener.onUpdateFinish(updateType, hasNewFileUpdate);
		Toast.makeText(context, "UpdateComplete",
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Drives the network file sequence: every finished page except manifest.html counts as one
	 * fetched file.
	 */
	private class IFlyWebViewClient extends WebViewClient {
	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtil.i(tag, "onPageStarted, url is " + url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			 LogUtil.i(tag, "onLoadResource, url is " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.i(tag, "onPageFinished, url is " + url + " ,updatedFilesIndex is "+updatedFilesIndex);
			if (!url.endsWith(MANIFEST_FILE_NAME)) {
				updateNext();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtil.i(tag, "onReceivedError, errorCode is "+errorCode
					+" ,description is: "+description+" ,failingUrl is "+failingUrl);
		}
	
	}
	
	
	/**
	 * updateType is LOCAL_UPDATE or NETWORK_UPDATE; progress is a whole percent from updateNext.
	 */
	public interface UpdateListener {
		
		public void onUpdateStart(int updateType);
		public void onUpdateProgress (int progress);
		public void onUpdateFinish (int updateType, boolean hasNewFileUpdate);
	}


	
}
