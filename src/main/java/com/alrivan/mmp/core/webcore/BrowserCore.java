/*
 * A WebView subclass that fixes its own settings, forwards page events to registered listeners,
 * and gives page JavaScript a call path into native components. Script calls arrive as prompt()
 * messages that start with RPEFIX; onJsPrompt parses them and routes them through exec to the
 * ComponentsManager, and the string result becomes the prompt's return value. File uploads run in
 * two stages: pick an image, then crop it. The host activity must start both intents and pass
 * their results back to handleFileChooserActivityResult. The listener list, the pending upload
 * callbacks and the loading-error and back-handling flags are shared by the outer view and its
 * inner client classes, and onDestroy must be called before the activity ends.
 */
package com.alrivan.mmp.core.webcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alrivan.application.MMPApplication;
import com.alrivan.mmp.core.componentsManager.Components;
import com.alrivan.mmp.core.componentsManager.ComponentsManager;
import com.alrivan.mmp.core.componentsManager.ComponentsResult;
import com.alrivan.mmp.core.webappUpdate.WebAppUpdateManager;
import com.alrivan.util.CommUtil;
import com.alrivan.util.LogUtil;
import com.alrivan.util.SysConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also acts as the WebAppUpdateManager listener, so a finished network update can clear the
 * in-memory cache of pages loaded through loadUrlForAutoUpdate.
 */
public class BrowserCore extends WebView implements WebAppUpdateManager.UpdateListener {
    

    /**
     * onJsPrompt matches this prefix and then calls substring(8), which skips exactly the prefix's
     * length. Whatever follows must be a JSON array of the form [serviceName, action].
     */
    public static final String RPEFIX = "iflytek:";
    /**
     * initView appends this flag to the default user agent after one space, so pages can tell they
     * are running inside this view.
     */
    public static final String MMP_UA_FLAG = "iflytek_mmp";
    public static final String ERROR_PAGE_URL = "file:///android_asset/errorpage/error.htm";

    private static final String tag = BrowserCore.class.getSimpleName();
    /**
     * Holds listeners of any type. Those that implement BrowserCoreListener are called directly.
     * For the others, a public method with the same name and exact parameter types is looked up by
     * reflection. Because the list is a CopyOnWriteArrayList, each dispatch loop walks a snapshot,
     * and adding or removing a listener during a callback cannot throw
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Object> coreListenersObj;
    /**
     * The attrs constructor assigns this field only after initView. initView therefore works only
     * from its parameter and getContext(), never from this field.
     */
    private Context context;
    private IFlyWebViewClient webViewClient;
    private IFlyWebChromeClient chromeClient;
    /**
     * onDestroy sets this flag after it queues onAppExit(). From then on, loadJavaScript drops
     * every script it is given.
     */
    private boolean isDestroy;
    /**
     * The page switches this flag through the BrowserControl actions handleBackEvent and
     * unHandleBackEvent. While it is true, the back key runs onBack() in the page instead of
     * stepping back through history.
     */
    private boolean appHandleBackEvent;
    private ComponentsManager componentsManager;
    /**
     * Cleared by loadUrl and reload, and set by onReceivedError. It stays true until the next load
     * or reload begins.
     */
    private boolean isLoadingError;
    /**
     * Defaults to true, and only the two-argument constructor can turn it off. It controls the
     * scale reset that onFocusChanged performs below JELLY_BEAN.
     */
    private boolean isHandleFocusChange = true;
    /**
     * When this flag is true, onReceivedError calls handleLoadErrorListener instead of loading the
     * bundled error page.
     */
    private boolean mIsAppHandleLoadError = false;
    private boolean mIsHandleSslError = false;
    protected HandleLoadErrorListener handleLoadErrorListener;
    /**
     * Separate from coreListenersObj. The download listener consults it, and it gets the first
     * chance to take a download.
     */
    protected BrowserCoreListener browserCoreListener;
    protected WebViewBackListener webViewBackListener;
    protected WebChromeClientListener webChromeClientListener;
    protected WebClientListener webClientListener;
    /**
     * Pending upload callback for the pre-Android-5 file chooser. It is set when the chooser opens
     * and reset to null once an answer has been delivered, so only one request is in flight at a
     * time.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for onShowFileChooser. It follows the same life cycle as mUploadMessage,
     * but an empty result is sent as an empty array rather than null.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    /**
     * Created on the first call to loadUrlForAutoUpdate and reused after that.
     */
    private WebAppUpdateManager webAppUpdateManager;
    /**
     * Used only by the startDownload action. An ExternalDownloader is called directly, and any
     * other object must have a public startDownload(String, Bundle) method, which is found by
     * reflection.
     */
    private Object externalDownloaderObj;
    
    
    /**
     * Layout-inflation constructor. initView runs before the context field is assigned, which is
     * harmless because initView takes the context as an argument.
     */
    public BrowserCore(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        this.context = context;
    }
    
    /**
     * isHandleFocusChange is assigned before initView so that the flag is already in place when
     * focus events begin.
     */
    public BrowserCore(Context context, boolean isHandleFocusChange) {
        super(context);
        this.context = context;
        this.isHandleFocusChange = isHandleFocusChange;
        initView(context);
    }
    
    public BrowserCore(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }
    
    /**
     * The list accepts any object, and adding the same object twice makes it receive every event
     * twice.
     */
    public void addListener(Object coreListener) {
        this.coreListenersObj.add(coreListener);
    }
    
    /**
     * Removes only the first matching entry, so a listener added twice needs two calls to remove
     * it fully.
     */
    public void removeListener(Object coreListener) {
        this.coreListenersObj.remove(coreListener);
    }
    
    /**
     * No type check is made here. startDownload decides later whether to call the object directly
     * or by reflection.
     */
    public void setExternalDownloader(Object downloader){
    	this.externalDownloaderObj = downloader;
    }
    
    /**
     * This listener only decides downloads. Page events go to the objects added with addListener.
     */
    public void setBrowserCoreListenerListener(BrowserCoreListener browserCoreListener) {
        this.browserCoreListener = browserCoreListener;
    }

    /**
     * 初始化view的一些固定设置
     */

    private void initView(Context context) {
        // Fills the parent in both directions with weight 1, so inside a LinearLayout the view
        // takes all the space left over.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, 1.0F));
        // An initial scale of 100 means 100 percent, so pages are not shown zoomed out on their
        // first load.
        setInitialScale(100);
        this.requestFocusFromTouch();
        this.setVerticalScrollbarOverlay(true);
        this.setHorizontalScrollbarOverlay(true);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        WebSettings settings = getSettings();
        // Enabling JavaScript is wrapped so that a Throwable from the settings object does not
        // stop the rest of the setup.
        try {
            // 默认打开js
            settings.setJavaScriptEnabled(true);
        } catch (Throwable e) {
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The SDK level comes from getAndroidSDKVersion, which parses the version string. Storage,
        // geolocation and app-cache settings are applied only at ECLAIR_MR1 or later.
        if (getAndroidSDKVersion() >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // A single private "database" directory serves both the Web SQL databases and the
            // geolocation permission store.
            String databasePath = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
            settings.setDatabasePath(databasePath);
            settings.setGeolocationEnabled(true);
            settings.setGeolocationDatabasePath(databasePath);

            // 8 * 1024 * 1024 = 8388608 bytes, an 8 MB starting cap. onReachedMaxAppCacheSize
            // raises it later when a page asks for more space.
            settings.setAppCacheMaxSize(8 * 1024 * 1024);
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
            String appCaceDir = getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
            settings.setAppCachePath(appCaceDir);
        }

        if (getAndroidSDKVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Class clazz = settings.getClass();
                // Called through reflection so that this code also builds against SDKs that lack
                // the method. Any lookup or invoke failure is only logged, and the WebView default
                // stays in place.
                Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs",
                        boolean.class);
                if (method != null) {
                    method.invoke(settings, false);
                }
            } catch (Exception e) {
                LogUtil.w(tag, "reflect setAllowUniversalAccessFromFileURLs fail", e);
            }
        }

        // Both clients are inner classes that share this view's listener list and flags, and each
        // instance gets its own pair.
        webViewClient = new IFlyWebViewClient();
        chromeClient = new IFlyWebChromeClient();
        setWebViewClient(webViewClient);
        setWebChromeClient(chromeClient);

        // 注册js默认方法的组件
        componentsManager = new ComponentsManager(getContext(), this);
        // The listener list is created here, inside initView. Every dispatch loop still checks it
        // for null before iterating.
        this.coreListenersObj = new CopyOnWriteArrayList<Object>();

        // Registers the built-in service. A prompt naming "BrowserControl" reaches
        // BrowserControlComponents.exec by way of onJsPrompt, exec and the ComponentsManager.
        this.registerComponents("BrowserControl", new BrowserControlComponents());

        // android 3.x 上开启硬件加速
        if (android.os.Build.VERSION.RELEASE.startsWith("3.")) {
            // On 3.x releases the flag value is read by reflection. If that fails, the
            // compile-time constant is used instead. Both paths cast the constructor's context to
            // Activity, so on these releases the context must be an Activity.
            try {
                Field field = WindowManager.LayoutParams.class.getDeclaredField("FLAG_HARDWARE_ACCELERATED");
                field.setAccessible(true);
                int value = field.getInt(null);
                ((Activity) context).getWindow().setFlags(value, value);
            } catch (Exception e) {
                LogUtil.w(tag, "reflect FLAG_HARDWARE_ACCELERATED fail, so set default value");
                ((Activity) context).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        // Every download the page starts goes through IFlyWebViewDownLoadListener.onDownloadStart.
        this.setDownloadListener(new IFlyWebViewDownLoadListener());

        // Appends a space and MMP_UA_FLAG to the default user agent. Each instance does this once,
        // during construction.
        settings.setUserAgentString(getSettings().getUserAgentString() + " " + MMP_UA_FLAG);

        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "browserCore ua is " + settings.getUserAgentString());
        }
    }

    /**
     * Clearing isLoadingError before the load keeps a failure from the previous page from being
     * reported for the new one.
     */
    @Override
    public void loadUrl(String url) {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "loadUrl :" + url);
        }
        isLoadingError = false;
        super.loadUrl(url);
    }

    @Override
    public void reload() {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "reload, url is " + getUrl());
        }

        isLoadingError = false;
        super.reload();
    }

    /***
     * 
     * @param netBaseUrl 云平台头部地址
     * @param localBaseUrl 本地头部地址域名
     * @param relativeUrl  url的相对路径
     */
    public void loadUrlForAutoUpdate(String netBaseUrl, String localBaseUrl, String relativeUrl) {
        if (webAppUpdateManager == null) {
            webAppUpdateManager = new WebAppUpdateManager(context, this);
        }
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        String url = webAppUpdateManager.getFullURL(netBaseUrl, localBaseUrl, relativeUrl);
        loadUrl(url);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webAppUpdateManager.startUpdateCheck();
            }
        }, 1000 * 10);
    }

    /**
     * load一段js脚本
     * 
     * @param javascriptCode
     */
    public void loadJavaScript(final String javascriptCode) {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "loadJavaScript:" + javascriptCode + " ,current thread is "
                    + Thread.currentThread().getName());
        }
        if (isDestroy) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.w(tag, "webview is destroyed, so not loadJavaScript");
            }
        } else {
            // The script runs only when the context is an Activity. Otherwise it is logged and
            // discarded.
            if (context != null && context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
    	            @Override
                    public void run() {
    	                try {
                            // Calling BrowserCore.super.loadUrl skips the override. Running a
                            // script therefore neither clears isLoadingError nor logs as a page
                            // load.
                            BrowserCore.super.loadUrl("javascript:" + javascriptCode);
                        } catch (Throwable e) {
                            LogUtil.w(tag, "loadUrl error", e);
                        }
                    }
                });
            } else {
                LogUtil.w(tag, "context is null or is not activity context");
            }
        }
    }

    /**
     * Names passed here are the serviceName values that pages put first in their prompt JSON
     * array.
     */
    public void registerComponents(String serviceName, Components components) {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "registerComponents, serviceName is: " + serviceName);
        }
        componentsManager.addComponents(serviceName, components);
    }

    public void unRegisterComponents(String serviceName) {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "unRegisterComponents, serviceName is: " + serviceName);
        }
        componentsManager.removeComponents(serviceName);
    }

    /**
     * onJsPrompt calls this, and the returned string becomes the value of the page's prompt()
     * call. A missing manager yields "".
     */
    public String exec(String serviceName, String action, String args) {
        if (componentsManager == null)
            return "";
        return componentsManager.exec(serviceName, action, args);
    }

    /**
     * 在activity调用finish()或onDestory()的地方，先调用此方法，以释放内存
     * 
     */
    public void onDestroy() {
        componentsManager.onDestroy();
        this.loadJavaScript("onAppExit()");
        isDestroy = true;
    }

    /**
     * Every history move, including goBack and the page's goBackOrForward action, first notifies
     * each listener through onBefortePageStarted and then moves.
     */
    @Override
    public void goBackOrForward(int steps) {
        if (coreListenersObj != null) {
            Iterator<Object> iterator = coreListenersObj.iterator();
            while (iterator.hasNext()) {
                Object coreListenerObj = iterator.next();
                // The target history entry is not looked up, so listeners always receive an empty
                // string as the URL here.
                String historyUrl = "";
                if (coreListenerObj instanceof BrowserCoreListener) {
                    BrowserCoreListener coreListener = (BrowserCoreListener) coreListenerObj;
                    coreListener.onBefortePageStarted(this, historyUrl);
                } else {
                    try {
                        Class[] argsType = new Class[2];
                        argsType[0] = WebView.class;
                        argsType[1] = String.class;
                        // getMethod only finds a public method with exactly (WebView, String). A
                        // listener without one raises an exception, which is logged, and the loop
                        // goes on to the remaining listeners.
                        Method method = coreListenerObj.getClass().getMethod("onBefortePageStarted",
                                argsType);
                        Object[] args = new Object[2];
                        args[0] = this;
                        args[1] = historyUrl;
                        if (LogUtil.isDebugLogging()) {
                            LogUtil.i(tag, "reflect onBefortePageStarted, args[0] is " + args[0]);
                        }
                        method.invoke(coreListenerObj, args);
                    } catch (Exception e) {
                        LogUtil.e(tag, "reflect onBefortePageStarted", e);
                    }
                }
            }
        }
        super.goBackOrForward(steps);
    }

    /** Back also goes through goBackOrForward, so the listeners snapshot the page being left. */
    @Override
    public void goBack() {
        // A step of -1 walks back one history entry and notifies the listeners in the same way as
        // any other history move.
        goBackOrForward(-1);
    }

    /**
     * 设置应用执行后退键时，是否监听，
     * 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "onKeyDown begin, keyCode is " + keyCode);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && Settings.isListenBackKeyEvent()) {
            boolean consumed = handleKeyBackEvent();
            return consumed ? true : super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks in priority order: close a popup, then let the home page pass the key on, then let
     * the page handle it, then go back in history. If none of these applies, the key is reported
     * as not consumed. The application context must be an MMPApplication for the home-page check.
     */
    private boolean handleKeyBackEvent() {
        boolean consumed = false;
        if (webViewBackListener != null && webViewBackListener.dismissPopupWindow()) {
            consumed = true;
        } else if (((MMPApplication) (context.getApplicationContext())).isHomePage()) {
            consumed = false;
        } else if (appHandleBackEvent) {
            this.loadJavaScript("onBack()");
            consumed = true;
        } else if (this.canGoBack()) {
            this.goBack();
            consumed = true;
        }
        return consumed;
    }

    public static interface WebViewBackListener {
        boolean dismissPopupWindow();
    }

    public void setWebViewBackListener(WebViewBackListener listener) {
        webViewBackListener = listener;
    }

    /**
     * Below JELLY_BEAN, when focus is gained and the flag is on, the private default scale is
     * forced to 1 by reflection. The field is looked up on WebView first and, if it is absent, on
     * the object held in mZoomManager. The superclass handler runs in every case.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "onFocusChanged begin, focused is " + focused
                    + " ,isHandleFocusChange is " + isHandleFocusChange);
        }
        if (getAndroidSDKVersion() < android.os.Build.VERSION_CODES.JELLY_BEAN && isHandleFocusChange && focused) {
            try {
                Field field = WebView.class.getDeclaredField("mDefaultScale");
                field.setAccessible(true);
                field.setFloat(this, 1f);
            } catch (SecurityException e) {
                LogUtil.w(tag, "onFocusChanged error", e);
            } catch (IllegalArgumentException e) {
                LogUtil.w(tag, "onFocusChanged error", e);
            } catch (IllegalAccessException e) {
                LogUtil.w(tag, "onFocusChanged error", e);
            } catch (NoSuchFieldException e) {
                // A missing field on WebView itself sends the lookup to the zoom manager object.
                // Failures in that second attempt are only logged.
                try {
                    Field ZoomManagerField = WebView.class.getDeclaredField("mZoomManager");
                    ZoomManagerField.setAccessible(true);
                    Object zoomManager = ZoomManagerField.get(this);
                    Class zoomManagerClass = ZoomManagerField.getType();
                    Field field = zoomManagerClass.getDeclaredField("mDefaultScale");
                    field.setAccessible(true);
                    field.setFloat(zoomManager, 1f);
                } catch (Exception e1) {
                    LogUtil.w(tag, "onFocusChanged error", e1);
                }
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Stores the callback and passes request code 2 to choosePic, which either hands the code to
     * the host's openFileChooser or, on an early failure, passes it straight to
     * handleFileChooserActivityResult.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        choosePic(2);
    }

    /**
     * Same as openFileChooserImpl but for the array callback, with request code 3.
     */
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;
        choosePic(3);
    }

    /**
     * The host must start both intents for a result and pass every result back to
     * handleFileChooserActivityResult. If it does not, the pending upload callback is never
     * answered.
     */
    public static interface WebChromeClientListener {
        public void openFileChooser(Intent intent, int requestCode);

        public void cropPic(Intent intent, int requestCode);
    }

    public void setWebChromeClientListener(WebChromeClientListener webChromeClientListener) {
        this.webChromeClientListener = webChromeClientListener;
    }

    /**
     * Handles both stages. A successful pick with a data URI starts the crop and leaves the
     * callback pending. A pick with no URI answers at once with null or an empty array. A crop
     * with RESULT_OK saves CROPIMAGEFILEPATH to MediaStore and delivers the new URI. Request codes
     * that match none of the four constants are ignored.
     */
    public void handleFileChooserActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri uploadPicUri = null;
        Uri selectImageUri = null;
        try {
            // Returns early when no old-style callback is waiting, which covers a stray or
            // repeated result.
            if (requestCode == SysConstants.CHOOSEPICCODE) {
                if (null == mUploadMessage)
                    return;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    selectImageUri = intent.getData();
                }

                if (selectImageUri != null) {
                    getCropImg(selectImageUri, SysConstants.CROPIMAGECODE);
                } else {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
            } else if (requestCode == SysConstants.CHOOSEPICCODE_FOR_ANDROID_5) {
                if (null == mUploadMessageForAndroid5)
                    return;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    selectImageUri = intent.getData();
                }
                if (selectImageUri != null) {
                    getCropImg(selectImageUri, SysConstants.CROPIMAGECODE_FOR_ANDROID_5);
                } else {
                    // The array callback signals "nothing chosen" with an empty array rather than
                    // null.
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
                    mUploadMessageForAndroid5 = null;
                }
            } else if (requestCode == SysConstants.CROPIMAGECODE) {// 裁剪
                // Any other result code leaves uploadPicUri null, so a cancelled crop delivers
                // null.
                if (resultCode == Activity.RESULT_OK) {
                    // The crop wrote its output to CROPIMAGEFILEPATH because of the "output" extra
                    // set in getCropImg. That file is copied into the media store and the returned
                    // string is parsed as the URI to upload. Any exception here is handled by the
                    // catch below.
                    uploadPicUri = Uri.parse(MediaStore.Images.Media.insertImage(
                            context.getContentResolver(), SysConstants.CROPIMAGEFILEPATH, null, null));
                }
                mUploadMessage.onReceiveValue(uploadPicUri);
                mUploadMessage = null;
            } else if (requestCode == SysConstants.CROPIMAGECODE_FOR_ANDROID_5) {
                if (resultCode == Activity.RESULT_OK) {
                    uploadPicUri = Uri.parse(MediaStore.Images.Media.insertImage(
                            context.getContentResolver(), SysConstants.CROPIMAGEFILEPATH, null, null));
                }
                // Example: a cancelled crop leaves uploadPicUri null, so the array callback
                // receives an empty array and not an array holding null.
                if (uploadPicUri != null) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[] { uploadPicUri });
                } else {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
                }
                mUploadMessageForAndroid5 = null;
            }
        } catch (Throwable e) {
            LogUtil.w(tag, "handleFileChooserActivityResult error", e);
            if ((requestCode == SysConstants.CHOOSEPICCODE || requestCode == SysConstants.CROPIMAGECODE) && mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            } else if ((requestCode == SysConstants.CHOOSEPICCODE_FOR_ANDROID_5 || requestCode == SysConstants.CROPIMAGECODE_FOR_ANDROID_5) && mUploadMessageForAndroid5 != null) {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
                mUploadMessageForAndroid5 = null;
            }
        }
    }

    /**
     * 从相册里获取图片
     * 
     */
    private void choosePic(int requesCode) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The toast asks the user to reinsert the SD card. The call right after it delivers
            // the empty result to the page.
            Toast.makeText(context, "sd卡不可用，请重新安装sd卡", Toast.LENGTH_SHORT).show();
            handleFileChooserActivityResult(requesCode, Activity.RESULT_CANCELED, null);
            return;
        }
        if (!CommUtil.checkFile(SysConstants.CAMERAFILEPATH)) {
            Toast.makeText(context, "选择图片上传出错", Toast.LENGTH_SHORT).show();
            handleFileChooserActivityResult(requesCode, Activity.RESULT_CANCELED, null);
            return;
        }
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");

        if (webChromeClientListener != null) {
            webChromeClientListener.openFileChooser(i, requesCode);
        }
    }

    /***
     * 裁剪图片
     * */
    private void getCropImg(Uri imageUri, int requesCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("output", Uri.fromFile(new File(SysConstants.CROPIMAGEFILEPATH)));
        intent.putExtra("return-data", false);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        if (webChromeClientListener != null) {
            webChromeClientListener.cropPic(intent, requesCode);
        }
    }

    private class IFlyWebChromeClient extends WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooserImpl(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooserImpl(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                String capture) {
            openFileChooserImpl(uploadMsg);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg,
                WebChromeClient.FileChooserParams fileChooserParams) {
            openFileChooserImplForAndroid5(uploadMsg);
            // Returning true tells the WebView that the callback has been taken over and will be
            // answered later.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "onProgressChanged, newProgress is " + newProgress + " ,url is "
                        + view.getUrl());
            }
            // WebView reports progress from 0 to 100, while the Activity window's progress bar
            // runs from 0 to 10000. Multiplying by 100 maps one to the other, so 50 becomes 5000.
            if (context != null && context instanceof Activity) {
                ((Activity) context).setProgress(newProgress * 100);
            }
            super.onProgressChanged(view, newProgress);
            if (coreListenersObj != null) {
                Iterator<Object> iterator = coreListenersObj.iterator();
                while (iterator.hasNext()) {
                    Object coreListenerObj = iterator.next();
                    if (coreListenerObj instanceof BrowserCoreListener) {
                        BrowserCoreListener coreListener = (BrowserCoreListener) coreListenerObj;
                        coreListener.onProgressChanged(view, newProgress);
                    } else {
                        try {
                            Class[] argsType = new Class[2];
                            argsType[0] = WebView.class;
                            argsType[1] = int.class;
                            Method method = coreListenerObj.getClass().getMethod(
                                    "onProgressChanged", argsType);
                            Object[] args = new Object[2];
                            args[0] = view;
                            // The int is boxed for invoke. getMethod was given int.class, so only
                            // a primitive int parameter matches.
                            args[1] = Integer.valueOf(newProgress);
                            if (LogUtil.isDebugLogging()) {
                                LogUtil.i(tag, "reflect onProgressChanged, args[0] is " + args[0]);
                            }
                            method.invoke(coreListenerObj, args);
                        } catch (Exception e) {
                            LogUtil.e(tag, "reflect onProgressChanged", e);
                        }
                    }
                }
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "onJsAlert, url is " + url + " ,message is " + message);
            }
            if (getWindowToken() == null || !getWindowToken().isBinderAlive()) {
                LogUtil.w(tag, "onJsAlert begin, but windowToken is not valid, so return");
                return false;
            }
            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
            try {
                JSONArray jsonArray = new JSONArray(message);
                String title = jsonArray.getString(0);
                String content = jsonArray.getString(1);

                dlg.setTitle(title);
                dlg.setMessage(content);

            } catch (JSONException e) {
                LogUtil.w(tag, "onJsAlert error, so show a default dialog");

                dlg.setMessage(message);
                dlg.setTitle("Alert");
            }

            // The dialog cannot be cancelled, so only the OK button calls result.confirm(), and
            // the page's alert() stays blocked until the user presses it.
            dlg.setCancelable(false);
            dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });

            dlg.create();
            dlg.show();
            return true;
        }

        /**
         * 处理webview发送过来的请求
         * 
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "web request begin, message is " + message + " , defaultValue is "
                        + defaultValue);
            }
            if (message != null && message.startsWith(RPEFIX)) {
                try {
                    JSONArray jsonArray = new JSONArray(message.substring(8));
                    String serviceName = jsonArray.getString(0);
                    String action = jsonArray.getString(1);
                    String args = defaultValue;
                    String resultStr = exec(serviceName, action, args);

                    if (LogUtil.isDebugLogging()) {
                        LogUtil.i(tag, "web request end, result is " + resultStr);
                    }
                    result.confirm(resultStr);
                } catch (JSONException e) {
                    LogUtil.e(tag, "onJsPrompt error", e);
                    result.cancel();
                }
                // Every prefixed message returns true, including failed ones, so no prompt dialog
                // is ever shown for a bridge call.
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            if (getAndroidSDKVersion() >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                // Every origin is granted geolocation, and false for retain means the grant is not
                // stored for later requests.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            if (getAndroidSDKVersion() >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                // Grants twice the space asked for: a request for 4 MB raises the quota to 8 MB.
                quotaUpdater.updateQuota(spaceNeeded * 2);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            if (getAndroidSDKVersion() >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                // Sets the quota to double the database's estimated size, so an estimate of 2 MB
                // allows 4 MB.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }
        }
    }

    private class IFlyWebViewClient extends WebViewClient {
        /**
         * Written in onPageStarted and read in onPageFinished to log how long each page took to
         * load.
         */
        private long pageStartTime;

        /**
         * Null or empty URLs, and tel: links while number parsing is off, are swallowed. Otherwise
         * the listeners are told the target URL. Web and file schemes load in this view, and any
         * other scheme, such as mailto:, goes to an ACTION_VIEW intent. Returning true in every
         * case means the WebView never loads the link on its own.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "shouldOverrideUrlLoading url is " + url);
            }
            if (url == null || "".equals(url)) {
                LogUtil.i(tag, "shouldOverrideUrlLoading url is null");
                return true;
            }
            if (url != null && "tel:".equals(url.substring(0, 4))
                    && !com.alrivan.mmp.core.webcore.Settings.isParseTelNumber()) {
                LogUtil.w(tag, "current settings is not support parse tel number");
                return true;
            }

            if (coreListenersObj != null) {
                Iterator<Object> iterator = coreListenersObj.iterator();
                while (iterator.hasNext()) {
                    Object coreListenerObj = iterator.next();
                    if (coreListenerObj instanceof BrowserCoreListener) {
                        BrowserCoreListener coreListener = (BrowserCoreListener) coreListenerObj;
                        coreListener.onBefortePageStarted(view, url);
                    } else {
                        try {
                            Class[] argsType = new Class[2];
                            argsType[0] = WebView.class;
                            argsType[1] = String.class;
                            Method method = coreListenerObj.getClass().getMethod(
                                    "onBefortePageStarted", argsType);
                            Object[] args = new Object[2];
                            args[0] = view;
                            args[1] = url;
                            if (LogUtil.isDebugLogging()) {
                                LogUtil.i(tag, "reflect onBefortePageStarted, args[0] is " + args[0]);
                            }
                            method.invoke(coreListenerObj, args);
                        } catch (Exception e) {
                            LogUtil.e(tag, "reflect onBefortePageStarted error", e);
                        }
                    }
                }
            }
            // startsWith("http") already matches https. view is this BrowserCore, so view.loadUrl
            // runs the override and clears isLoadingError.
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("file")
                    || url.startsWith("about")) {
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    // If no activity can handle the scheme, the exception is logged and the link
                    // does nothing.
                    context.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.w(tag, "startActivity error, uriString = " + url, e);
                }
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "onLoadResource url is " + url);
            }
            super.onLoadResource(view, url);
            if (coreListenersObj != null) {
                Iterator<Object> iterator = coreListenersObj.iterator();
                while (iterator.hasNext()) {
                    Object coreListenerObj = iterator.next();
                    if (coreListenerObj instanceof BrowserCoreListener) {
                        BrowserCoreListener coreListener = (BrowserCoreListener) coreListenerObj;
                        coreListener.onLoadResource(view, url);
                    } else {
                        try {
                            Class[] argsType = new Class[2];
                            argsType[0] = WebView.class;
                            argsType[1] = String.class;
                            Method method = coreListenerObj.getClass().getMethod("onLoadResource",
                                    argsType);
                            Object[] args = new Object[2];
                            args[0] = view;
                            args[1] = url;
                            if (LogUtil.isDebugLogging()) {
                                LogUtil.i(tag, "reflect onLoadResource, args[0] is " + args[0]);
                            }
                            method.invoke(coreListenerObj, args);
                        } catch (Exception e) {
                            LogUtil.e(tag, "reflect onLoadResource error", e);
                        }
                    }
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "onPageStarted url is " + url + " ,old url is " + getUrl());
            }
            if (webClientListener != null) {
                // The home-page listener is told about every URL as it starts loading, before the
                // start time is recorded and before the other listeners hear of it.
                webClientListener.isHomePage(url);
            }
            pageStartTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);

            if (coreListenersObj != null) {
                Iterator<Object> iterator = coreListenersObj.iterator();
                while (iterator.hasNext()) {
                    Object coreListenerObj = iterator.next();
                    if (coreListenerObj instanceof BrowserCoreListener) {
                        BrowserCoreListener coreListener = (BrowserCoreListener) coreListenerObj;
                        coreListener.onPageStarted(view, url, favicon);
                    } else {
                        try {
                            Class[] argsType = new Class[3];
                            argsType[0] = WebView.class;
                            argsType[1] = String.class;
                            argsType[2] = Bitmap.class;
                            Method method = coreListenerObj.getClass().getMethod("onPageStarted",
                                    argsType);
                            Object[] args = new Object[3];
                            args[0] = view;
                            args[1] = url;
                            args[2] = favicon;
                            if (LogUtil.isDebugLogging()) {
                                LogUtil.i(tag, "reflect onPageStarted, args[0] is " + args[0]);
                            }
                            method.invoke(coreListenerObj, args);
                        } catch (Exception e) {
                            LogUtil.e(tag, "reflect onPageStarted error", e);
                        }
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Elapsed milliseconds since the last onPageStarted on this client, used only for the
            // debug log.
            long durationTime = System.currentTimeMillis() - pageStartTime;
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "onPageFinished, " + url + " load time is: " + durationTime);
            }
            super.onPageFinished(view, url);

            if (coreListenersObj != null) {
                Iterator<Object> iterator = coreListenersObj.iterator();
                while (iterator.hasNext()) {
                    Object coreListenerObj = iterator.next();
                    if (coreListenerObj instanceof BrowserCoreListener) {
                        BrowserCoreListener coreListener = (BrowserCoreListener) coreListenerObj;
                        coreListener.onPageFinished(view, url);
                    } else {
                        try {
                            Class[] argsType = new Class[2];
                            argsType[0] = WebView.class;
                            argsType[1] = String.class;
                            Method method = coreListenerObj.getClass().getMethod("onPageFinished",
                                    argsType);
                            Object[] args = new Object[2];
                            args[0] = view;
                            args[1] = url;
                            if (LogUtil.isDebugLogging()) {
                                LogUtil.i(tag, "reflect onPageFinished, args[0] is " + args[0]);
                            }
                            method.invoke(coreListenerObj, args);
                        } catch (Exception e) {
                            LogUtil.e(tag, "reflect onPageFinished error", e);
                        }
                    }
                }
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // The flag is set and loading stopped before the failure is handled, so isLoadingError
            // reports the failure from here until the next load.
            isLoadingError = true;
            stopLoading();
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (LogUtil.isDebugLogging()) {
                LogUtil.w(tag, "onReceivedError, errorCode is " + errorCode + " ,description is: "
                        + description + " ,failingUrl is " + failingUrl);
            }

            if (mIsAppHandleLoadError) {
                if (handleLoadErrorListener != null) {
                    handleLoadErrorListener.handleLoadError();
                }
            } else {
                // The bundled error page is read line by line. readLine drops line breaks and none
                // are added back, so the lines are joined directly. The page is loaded with
                // failingUrl as both the base URL and the history URL, which keeps its relative
                // links and its history entry tied to the failed address.
                InputStream in;
                try {
                    in = context.getResources().getAssets().open("errorpage/error.htm");
                    InputStreamReader inputStreamReader = new InputStreamReader(in);
                    BufferedReader bufReader = new BufferedReader(inputStreamReader);
                    StringBuffer sBuffer = new StringBuffer();
                    String line = null;
                    while ((line = bufReader.readLine()) != null) {
                        sBuffer.append(line);
                    }
                    bufReader.close();

                    loadDataWithBaseURL(failingUrl, sBuffer.toString(), "text/html", "utf-8",
                            failingUrl);
                } catch (IOException e) {
                    LogUtil.w(tag, "read errorpage faile", e);
                }
            }

            // Listeners are notified after either branch, whether the app handled the error or the
            // error page was shown.
            if (coreListenersObj != null) {
                Iterator<Object> iterator = coreListenersObj.iterator();
                while (iterator.hasNext()) {
                    Object coreListenerObj = iterator.next();
                    if (coreListenerObj instanceof BrowserCoreListener) {
                        BrowserCoreListener coreListener = (BrowserCoreListener) coreListenerObj;
                        coreListener.onReceivedError(view, errorCode, description, failingUrl);
                    } else {
                        try {
                            Class[] argsType = new Class[4];
                            argsType[0] = WebView.class;
                            argsType[1] = int.class;
                            argsType[2] = String.class;
                            argsType[3] = String.class;
                            Method method = coreListenerObj.getClass().getMethod("onReceivedError",
                                    argsType);
                            Object[] args = new Object[4];
                            args[0] = view;
                            // errorCode is boxed to match the int.class parameter used in the
                            // reflective lookup.
                            args[1] = errorCode;
                            args[2] = description;
                            args[3] = failingUrl;
                            if (LogUtil.isDebugLogging()) {
                                LogUtil.i(tag, "reflect onReceivedError, args[0] is " + args[0]);
                            }
                            method.invoke(coreListenerObj, args);
                        } catch (Exception e) {
                            LogUtil.e(tag, "reflect onReceivedError error", e);
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误时始终取消加载
            handler.cancel();
        }
    }

    /**
     * Called from onPageStarted with the URL that is starting, so the host can track whether the
     * home page is showing.
     */
    public static interface WebClientListener {
        void isHomePage(String url);
    }

    public void setWebClientListener(WebClientListener listener) {
        webClientListener = listener;
    }

    /**
     * The browserCoreListener gets the first chance, and returning true means it took the
     * download. Otherwise, including when no listener is set, the URL goes to an ACTION_VIEW
     * intent, and a missing handler is only logged.
     */
    public class IFlyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                String mimetype, long contentLength) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "onDownloadStart url is " + url + " ,mimetype is " + mimetype
                        + " ,contentLength is " + contentLength);
            }
            if (browserCoreListener == null
                    || !browserCoreListener.onDownloadStart(url, userAgent, contentDisposition,
                            mimetype, contentLength)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.w(tag, "startActivity error", e);
                }
            }
        }

    }

    /**
     * Native side of the built-in "BrowserControl" service. Each action name maps to one view
     * operation. Actions that set no explicit result, and unknown actions, return a default
     * ComponentsResult.
     */
    public class BrowserControlComponents implements Components {

        @Override
        public void init(Context context, Object webView) {
        }

        @Override
        public ComponentsResult exec(String action, String args) {
            if (LogUtil.isDebugLogging()) {
                LogUtil.i(tag, "exec start, aciton is " + action + " ,args is " + args);
            }
            ComponentsResult result = new ComponentsResult();
            if ("goBackOrForward".equals(action)) {
                JSONArray jsonArray;
                try {
                    // args must be a JSON array whose first element is a number. For example,
                    // "[-2]" goes back two entries through the listener-notifying goBackOrForward.
                    // Missing or non-numeric input returns "JSON error".
                    jsonArray = new JSONArray(args);
                    int steps = jsonArray.getInt(0);
                    BrowserCore.this.goBackOrForward(steps);
                } catch (JSONException e) {
                    LogUtil.e(tag, "exec error", e);
                    result = new ComponentsResult("JSON error", "");
                }
            } else if ("zoomIn".equals(action)) {
                // Zoom and paging actions return "OK" together with the WebView's boolean for
                // whether the view actually changed.
                boolean success = BrowserCore.this.zoomIn();
                result = new ComponentsResult("OK", success);
            } else if ("zoomOut".equals(action)) {
                boolean success = BrowserCore.this.zoomOut();
                result = new ComponentsResult("OK", success);
            } else if ("pageUp".equals(action)) {
                // pageUp(true) and pageDown(true) jump to the top and the bottom of the page
                // rather than moving one page.
                boolean success = BrowserCore.this.pageUp(true);
                result = new ComponentsResult("OK", success);
            } else if ("pageDown".equals(action)) {
                boolean success = BrowserCore.this.pageDown(true);
                result = new ComponentsResult("OK", success);
            } else if ("exitApp".equals(action)) {
                // Kills the current process, so the page never receives a result for this call.
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if ("handleBackEvent".equals(action)) {
                appHandleBackEvent = true;
            } else if ("unHandleBackEvent".equals(action)) {
                appHandleBackEvent = false;
            } else if ("startDownload".equals(action)) {
                JSONArray jsonArray;
                try {
                    // args must be [url, title, desc]. Title and desc travel to the downloader in
                    // a Bundle under those keys.
                    jsonArray = new JSONArray(args);
                    String url = jsonArray.getString(0);
                    String title = jsonArray.getString(1);
                    String desc = jsonArray.getString(2);

                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putString("desc", desc);
                    if (externalDownloaderObj instanceof ExternalDownloader){
                    	((ExternalDownloader)externalDownloaderObj).startDownload(url, bundle);
                    } else {
                    	try {
                            Class[] argsType = new Class[2];
                            argsType[0] = String.class;
                            argsType[1] = Bundle.class;
                            // If externalDownloaderObj is null or has no matching public method,
                            // the exception is caught and logged here, and the action still
                            // returns the default result.
                            Method method = externalDownloaderObj.getClass().getMethod("startDownload", argsType);
                            Object[] methodArgs = new Object[2];
                            methodArgs[0] = url;
                            methodArgs[1] = bundle;

                            LogUtil.i(tag, "reflect startDownload, methodArgs[0] is " + methodArgs[0]);
                            method.invoke(externalDownloaderObj, methodArgs);
                        } catch (Exception e) {
                            LogUtil.e(tag, "reflect startDownload error", e);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = new ComponentsResult("JSON error", "");
                }
            } else if("reload".equals(action)) {
            	// Goes through the reload override, so isLoadingError is cleared as well.
            	BrowserCore.this.reload();
            }
            return result;
        }

        @Override
        public void onDestroy() {
        }

    }

    private String jsonCharFilter(String sourceStr) {
        LogUtil.i(tag, "jsonCharFilter begin, sourceStr is " + sourceStr);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sourceStr.length(); i++) {
            char c = sourceStr.charAt(i);
            switch (c) {
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '/':
                sb.append("\\/");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\'':
                sb.append("\\'");
                break;
            case '"':
                sb.append("\\\"");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        String resultStr = sb.toString();
        LogUtil.i(tag, "jsonCharFilter end, resultStr is " + resultStr);
        return resultStr;
    }

    @Override
    public void onUpdateStart(int updateType) {

    }

    @Override
    public void onUpdateProgress(int downloadProgressInPercent) {

    }

    /**
     * Only network updates that brought new files clear the cache. clearCache(false) empties the
     * memory cache but keeps disk files, so later loads under LOAD_CACHE_ELSE_NETWORK see the
     * updated files.
     */
    @Override
    public void onUpdateFinish(int updateType, boolean hasNewFileUpdate) {
        if (updateType == WebAppUpdateManager.NETWORK_UPDATE) {
            if (hasNewFileUpdate) {
                if (LogUtil.isDebugLogging()) {
                    LogUtil.i(tag, "onUpdateFinish, has file update from network, so clear the ram cache");
                }
                this.clearCache(false);
            }
        }

    }

    /**
     * True from a reported load error until the next loadUrl or reload. Scripts run through
     * loadJavaScript leave it unchanged.
     */
    public boolean isLoadingError() {
        return isLoadingError;
    }

    /**
     * Parses Build.VERSION.SDK and falls back to 3 if the string is not a number. It runs on every
     * check, including each focus change and each geolocation prompt.
     */
    public static int getAndroidSDKVersion() {
        int version = 3;
        try {
            version = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (LogUtil.isDebugLogging()) {
            LogUtil.d(tag, "getAndroidSDKVersion()|" + "version=" + version);
        }
        return version;
    }

    /**
     * Sets whether onReceivedError delegates to handleLoadErrorListener or shows the bundled error
     * page.
     */
    public void setIsAppHandleLoadError(boolean isAppHandleLoadError) {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "setIsAppHandleLoadError is " + isAppHandleLoadError);
        }
        mIsAppHandleLoadError = isAppHandleLoadError;
    }

    public void setIsHandleSslError(boolean isHandleSslError) {
        if (LogUtil.isDebugLogging()) {
            LogUtil.i(tag, "setIsHandleSslError is " + isHandleSslError);
        }
        mIsHandleSslError = isHandleSslError;
    }

    /**
     * Consulted only while mIsAppHandleLoadError is true. In that mode, if no listener is set, an
     * error just stops loading and notifies the listeners.
     */
    public void setHandleLoadErrorListener(HandleLoadErrorListener handleLoadErrorListener) {
        this.handleLoadErrorListener = handleLoadErrorListener;
    }

    /**
     * Called once for each reported load error, after loading has been stopped.
     */
    public interface HandleLoadErrorListener {
        public void handleLoadError();
    }
}
