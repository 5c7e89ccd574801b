/*
 * Stacks a BrowserCore web view, a hidden cover layer and a centered spinner in one FrameLayout,
 * and listens to the core's page events. The spinner appears when an http page starts loading and
 * is not in the history, or when a retry is under way. It is hidden when a page finishes or fails.
 * onBefortePageStarted snapshots the current page into the cover's background. When a finished
 * load moves between two urls without "http", out/in animations and an optional page flip play
 * over the new page. urlTrackMap decides whether that move counts as forward or back. NativeUI,
 * registered with the core, handles named actions: toggling the spinner, retrying and copying
 * text.
 */
package com.alrivan.mmp.core.webcore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alrivan.mmp.core.componentsManager.Components;
import com.alrivan.mmp.core.componentsManager.ComponentsResult;
import com.alrivan.mmp.core.webcore.animation.PageWidget;
import com.alrivan.mmp.core.webcore.animation.WebPageAnimationComponents;
import com.alrivan.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class BrowserContainer extends FrameLayout implements BrowserCoreListener {

	private final static String TAG = BrowserContainer.class.getSimpleName();

	/**
	 * Added after browserCore, so it draws on top of it. Holds the snapshot bitmap as its
	 * background and the PageWidget while a flip runs. It is GONE except during a transition.
	 */
	private FrameLayout coverLayout;
	private WebPageAnimationComponents webPageAnimation;

	private PageWidget mPageWidget;

	private ProgressDialog progressDialog;

	/**
	 * Url of the last finished page, set at the end of onPageFinished; null until the first page
	 * finishes.
	 */
	private String currentUrl;
	private Context context;
	private BrowserCore browserCore;
	private ProgressBar progressBar;
	/**
	 * Set by setIsRetrying or the NativeUI "retry" action. It makes the next onPageStarted show
	 * the spinner even for a url already in history, and is then cleared.
	 */
	private boolean isRetring;

	/**
	 * When false, onPageFinished leaves the spinner visible.
	 */
	private boolean canProgressBarDissmiss = true;

	private WebPageAnimationListener animListener;

	/**
	 * Keys are two urls joined as from+to; false marks the pair as a backward move. Example: going
	 * a.html to b.html stores "b.htmla.html"=false, so a later b.html to a.html plays the back
	 * animations.
	 */
	private ConcurrentHashMap<String, Boolean> urlTrackMap;

	public BrowserContainer(Context context) {
		super(context);
		init(context, true);
	}

	public BrowserContainer(Context context, boolean isHandleFocusChange) {
		super(context);
		init(context, isHandleFocusChange);
	}

	/**
	 * Children are added core, cover, spinner, so each later one draws above the earlier ones. The
	 * weight of 1 only applies when the parent is a LinearLayout.
	 */
	public void init(Context context, boolean isHandleFocusChange) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		this.setLayoutParams(params);
		this.context = context;
		this.browserCore = new BrowserCore(context, isHandleFocusChange);
		browserCore.addListener(this);
		this.coverLayout = new FrameLayout(context);
		this.addView(browserCore);
		this.addView(coverLayout);
		coverLayout.setVisibility(View.GONE);
		webPageAnimation = new WebPageAnimationComponents();
		// The same object's animation arrays and flip settings are read in onPageFinished and by
		// the animation listener.
		browserCore.registerComponents("WebPageAnimation", webPageAnimation);
		this.urlTrackMap = new ConcurrentHashMap<String, Boolean>();
		this.animListener = new WebPageAnimationListener();
		this.mPageWidget = new PageWidget(context);
		browserCore.registerComponents("NativeUI", new NativeUI());

		// The spinner stays GONE until showProgressDialog.
		this.progressBar = new ProgressBar(context);
		LayoutParams progressBarParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		progressBar.setLayoutParams(progressBarParam);
		progressBar.setVisibility(View.GONE);
		this.addView(progressBar);
	}

	public void setWebViewBackgroundColor(int color) {
		browserCore.setBackgroundColor(color);
	}

	public void setProgressBarDrawable(Drawable drawable) {
		progressBar.setIndeterminateDrawable(drawable);
	}

	public void setWebViewLayoutParams(int width, int height) {
		browserCore.setLayoutParams(new LayoutParams(width, height));
	}

	public void addBrowscoreListener(BrowserCoreListener listen) {
		this.browserCore.addListener(listen);
	}

	public void removeBrowscoreListener(BrowserCoreListener listen) {
		this.browserCore.removeListener(listen);
	}

	public void setExternalDownloader(ExternalDownloader downloader) {
		browserCore.setExternalDownloader(downloader);
	}

	public void loadUrl(String url) {
		browserCore.loadUrl(url);
	}

	public void onDestroy() {
		this.dismissProgressDialog();
		browserCore.onDestroy();
	}

	public BrowserCore getBrowserCore() {
		return browserCore;
	}

	/**
	 * Destroying the old cache makes getDrawingCache build a fresh bitmap of the page as it looks
	 * now. If that returns null, the cover keeps whatever background it had.
	 */
	private void copyView() {
		if (!browserCore.isDrawingCacheEnabled()) {
			browserCore.setDrawingCacheEnabled(true);
		}
		browserCore.destroyDrawingCache();
		Bitmap bmp = browserCore.getDrawingCache();

		if (bmp == null) {
			LogUtil.w(TAG, "getDrawingCache is null");
		} else {
			coverLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
			if (LogUtil.isDebugLogging()) {
				LogUtil.i(TAG, "copyView to coverLayout, current url is " + currentUrl);
			}
		}
	}

	/**
	 * Matches by identity, and only among direct children.
	 */
	private boolean isChildViewExist(ViewGroup parentView, View childView) {
		boolean isExist = false;
		int childCount = parentView.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View cView = parentView.getChildAt(i);
			if (cView == childView) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * True when url exactly equals any back-forward entry, the current one included.
	 */
	private boolean isHistoryUrl(String url) {
		boolean isHistory = false;
		WebBackForwardList webList = browserCore.copyBackForwardList();
		int count = webList.getSize();
		for (int i = 0; i < count; ++i) {
			WebHistoryItem webItem = webList.getItemAtIndex(i);
			if (webItem.getUrl().equals(url)) {
				isHistory = true;
				break;
			}
		}
		return isHistory;
	}

	/**
	 * Flips the BitmapDrawable background that copyView set; a load that took no snapshot (a
	 * reload, a native loadUrl) leaves none, and then there is nothing to flip.
	 */
	private void startFlipAnimation(boolean isLeftToRightFlip, int duration) {
		if (!(coverLayout.getBackground() instanceof BitmapDrawable)) {
			return;
		}
		// The widget is sized to the container and added only once. removeAllViews in the listener
		// takes it out again, so it is re-added on the next flip.
		coverLayout.setVisibility(View.VISIBLE);
		mPageWidget.setScreen(getWidth(), getHeight());
		if (isChildViewExist(coverLayout, mPageWidget) == false) {
			coverLayout.addView(mPageWidget);
		}
		BitmapDrawable bitmapDrawable = (BitmapDrawable) coverLayout
				.getBackground();
		// Passes a copy of the snapshot bitmap to the widget.
		mPageWidget.startAnimationForOnce(isLeftToRightFlip,
				Bitmap.createBitmap(bitmapDrawable.getBitmap()), null, duration);
		// Replacing the bitmap background makes later calls return early until copyView takes a
		// new snapshot.
		coverLayout.setBackgroundColor(Color.TRANSPARENT);

		// An alpha of 1 to 1 changes nothing visible; it acts as a timer. When it ends, the
		// listener hides and clears the cover. Example: a duration of 600 clears it after 300 ms.
		AlphaAnimation alpha = new AlphaAnimation(1f, 1f);
		alpha.setDuration(duration / 2);
		coverLayout.startAnimation(alpha);
		alpha.setAnimationListener(animListener);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (LogUtil.isDebugLogging()) {
			LogUtil.i(TAG, "onPageStarted, new url is " + url + " ,current url is " + currentUrl +
					" ,webview url is " + browserCore.getUrl() + ", isRetrying is " + isRetring);
		}
		// Example: going back to a page already in the list shows no spinner unless a retry was
		// requested.
		if (url != null && url.contains("http")
				&& (!isHistoryUrl(url) || isRetring)) {
			showProgressDialog();
		}
		// Reset here so a retry affects only one page start.
		isRetring = false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (LogUtil.isDebugLogging()) {
			LogUtil.i(TAG, "onPageFinished, nurl is " + url + " ,current url is " + currentUrl +
					" ,webview url is " + browserCore.getUrl() +
					", canProgressBarDissmiss is " + canProgressBarDissmiss);
		}
		// Animates only when both the previous and the new url lack "http". The first finished
		// page never animates, because currentUrl is still null.
		boolean isStartAnimation = false;
		if (currentUrl != null && !currentUrl.equals("") &&
				!currentUrl.contains("http") && !url.contains("http")) {
			isStartAnimation = true;
		}

		if (isStartAnimation) {
			Animation outAnimation, inAnimation;

			// The forward key is old+new and the reverse key is new+old.
			String urlTrack = currentUrl + url;
			String reverseUrlTrack = url + currentUrl;
			// A pair stored as false is a backward move: it uses index 1 animations and flips in
			// the opposite direction.
			if (urlTrackMap.get(urlTrack) != null && !urlTrackMap.get(urlTrack)) {
				// 回退动画
				outAnimation = webPageAnimation.commonOutAnimations[1];
				inAnimation = webPageAnimation.commonInAnimations[1];
				if (webPageAnimation.flipPageDuration != -1) {
					startFlipAnimation(!webPageAnimation.flipPageDirection,
							webPageAnimation.flipPageDuration);
				}
			} else {
				// Any other pair is treated as forward. Its reverse pair is recorded, only if
				// absent, so that returning along it later is recognised as back.
				outAnimation = webPageAnimation.commonOutAnimations[0];
				inAnimation = webPageAnimation.commonInAnimations[0];
				if (webPageAnimation.flipPageDuration != -1) {
					startFlipAnimation(webPageAnimation.flipPageDirection,
							webPageAnimation.flipPageDuration);
				}
				if (urlTrackMap.get(reverseUrlTrack) == null) {
					LogUtil.i(TAG, "reverseUrlTrack is null, so add in map");
					urlTrackMap.put(reverseUrlTrack, false);
				}
			}

			// A null animation skips that half; the cover is shown only when there is an out
			// animation.
			if (outAnimation != null) {
				coverLayout.setVisibility(View.VISIBLE);
				coverLayout.startAnimation(outAnimation);
				outAnimation.setAnimationListener(animListener);
			}
			if (inAnimation != null) {
				browserCore.startAnimation(inAnimation);
				inAnimation.setAnimationListener(animListener);
			}
		}
		// When dismissal is disabled, the spinner stays up until something else dismisses it.
		if (canProgressBarDissmiss) {
			dismissProgressDialog();
		}
		// Updated last, so the checks above compare the old url against the new one.
		currentUrl = url;
	}

	@Override
	public void onBefortePageStarted(WebView view, String url) {
		// Captures the outgoing page so the cover can show it during the transition.
		copyView();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (LogUtil.isDebugLogging()) {
			LogUtil.i(TAG, "onProgressChanged, newProgress is " + newProgress);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage("loading... " + newProgress + "%");
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {

	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		this.dismissProgressDialog();
	}

	@Override
	public boolean onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		if (LogUtil.isDebugLogging()) {
			LogUtil.i(TAG, "onDownloadStart, url is " + url);
		}
		return false;
	}

	/**
	 * Despite the name, this shows the inline spinner. context must be an Activity for the cast.
	 * Nothing is shown while the activity is finishing.
	 */
	public void showProgressDialog() {
		if (((Activity) context).isFinishing()) {
			if (LogUtil.isDebugLogging()) {
				LogUtil.w(TAG, "activity isFinishing now, can't show progressDialog");
			}
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void dismissProgressDialog() {
		progressBar.setVisibility(View.GONE);
	}

	public boolean isLoadingError() {
		return browserCore.isLoadingError();
	}

	public ProgressBar getProgressBar(){
		return progressBar;
	}
	
	/**
	 * Above HONEYCOMB it uses android.content.ClipboardManager. At HONEYCOMB or below it uses the
	 * older android.text one.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyData(String data) {
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			android.content.ClipboardManager c = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			c.setText(data);
		} else {
			android.text.ClipboardManager c = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			c.setText(data);
		}
	}

	public void setIsRetrying(boolean isRetrying) {
		this.isRetring = isRetrying;
	}

	public void setCanProgressBarDismiss(boolean can) {
		this.canProgressBarDissmiss = can;
	}

	public void setIsHandleSslError(boolean isHandle) {
		browserCore.setIsHandleSslError(isHandle);
	}

	/**
	 * Unknown actions get a default result; any exception is logged and returns ("Error", "").
	 */
	public class NativeUI implements Components {

		@Override
		public void init(Context context, Object bindData) {

		}

		@Override
		public void onDestroy() {

		}

		@Override
		public ComponentsResult exec(String aciton, String args) {
			if (LogUtil.isDebugLogging()) {
				LogUtil.i(TAG, "exec start, aciton is " + aciton + " ,args is " + args);	
			}
			try {
				if ("showProgressDialog".equals(aciton)) {
					showProgressDialog();
					return new ComponentsResult();
				} else if ("dismissProgressDialog".equals(aciton)) {
					dismissProgressDialog();
					return new ComponentsResult();
				} else if ("retry".equals(aciton)) {
					// The flag makes the next onPageStarted show the spinner even though the
					// reloaded url is in history.
					browserCore.reload();
					isRetring = true;
					return new ComponentsResult();
				} else if ("copyData".equals(aciton)) {
					// args must be a JSON array whose first element is the text, e.g. ["hello"].
					// Success falls through to the default result.
					JSONArray arr = new JSONArray(args);
					String data = arr.getString(0);
					copyData(data);
				}
			} catch (Exception ep) {
				LogUtil.e(aciton, "exec error", ep);
				return new ComponentsResult("Error", "");
			}
			return new ComponentsResult();
		}
	}

	/**
	 * One instance serves every animation and tells them apart by identity against the
	 * webPageAnimation arrays.
	 */
	private class WebPageAnimationListener implements AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// While flipPageDuration is not -1, every ending animation takes this branch,
			// including in animations and the alpha timer. So onInAnimationEnd is never sent in
			// flip mode.
			if (animation == webPageAnimation.commonOutAnimations[0] ||
					animation == webPageAnimation.commonOutAnimations[1] ||
					webPageAnimation.flipPageDuration != -1) {
				LogUtil.i(TAG, "OutAnimationEnd End");
				coverLayout.setVisibility(View.GONE);
				coverLayout.clearAnimation();
				// Removes the PageWidget, so the next flip adds it back.
				coverLayout.removeAllViews();
				browserCore.loadJavaScript("onOutAnimationEnd()");
			} else if (animation == webPageAnimation.commonInAnimations[0] ||
					animation == webPageAnimation.commonInAnimations[1]) {
				LogUtil.i(TAG, "InAnimationEnd End");
				browserCore.loadJavaScript("onInAnimationEnd()");
			}
		}

	}
}
