/*
 * Exercises BrowserCore's native bridge and chrome client under Robolectric. Pages call native
 * components with a prompt whose message names a service and an action and whose default value
 * carries JSON arguments; the answer comes back as the prompt result. The tests cover the image
 * upload chain of pick and crop activities, BrowserControl and NativeUI actions, alert dialogs,
 * download requests and focus. The static container and prompt helpers are shared with other test
 * classes.
 */
package com.alrivan.mmp.core.webcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.alrivan.activity.HomeActivity;
import com.alrivan.mmp.R;
import com.alrivan.util.SysConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserCoreTest {
    private HomeActivity home;
    private BrowserContainer container;
    private BrowserCore core;

    @Before
    public void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        container = container(home);
        // Once the core is found, activity-for-result starts left over from setup are drained, so
        // pickAndCrop sees only the starts a test triggers.
        core = container.getBrowserCore();
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
    }

    /** The browser that HomeActivity shows. */
    public static BrowserContainer container(Activity home) {
        // The browser container is taken as the first child of the ll_root layout; the cast fails
        // if that layout changes.
        return (BrowserContainer) ((ViewGroup) home.findViewById(R.id.ll_root)).getChildAt(0);
    }

    /** What the page's prompt("iflytek:[service, action]", args) gets back. */
    public static String prompt(BrowserCore core, String service, String action, String args) {
        // The one-element array lets the lambda store the answer, and the tests read it straight
        // after onJsPrompt returns, which relies on the listener having run by then.
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(core).getWebChromeClient().onJsPrompt(core, core.getUrl(),
                "iflytek:[\"" + service + "\",\"" + action + "\"]", args, result);
        return answer[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileUploadPicksCropsAndHandsUriToPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int id = 1; id <= 3; id++) { // the media store's files for the inserted images
            shadowOf(home.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id), new ByteArrayOutputStream());
        }
        WebChromeClient chrome = shadowOf(core).getWebChromeClient();
        final Object[] got = new Object[2];
        // openFileChooser is not part of WebChromeClient's public API, so it is looked up and
        // called by reflection.
        Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
        open.setAccessible(true);
        open.invoke(chrome, (ValueCallback<Uri>) u -> got[0] = u, "image/*");
        // The single-Uri chooser uses request code 2 for the pick and 4 for the crop; the array
        // chooser below uses 3 and 5.
        pickAndCrop(2, 4);
        assertTrue(got[0].toString(), got[0].toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        // Passing null file chooser params still starts the same pick-then-crop chain.
        chrome.onShowFileChooser(core, u -> got[1] = u, null);
        pickAndCrop(3, 5);
        assertEquals(1, ((Uri[]) got[1]).length);
        assertTrue(((Uri[]) got[1])[0].toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        chrome.onShowFileChooser(core, u -> got[1] = u, null);
        // A pick result with code 3 starts a crop, and the cancelled crop with code 5 answers the
        // page with an empty array rather than no call.
        core.handleFileChooserActivityResult(3, Activity.RESULT_OK, picked);
        core.handleFileChooserActivityResult(5, Activity.RESULT_CANCELED, null); // cancelled
        assertEquals(0, ((Uri[]) got[1]).length);
        // With the crop output file deleted, a later OK crop result finds no picture, so the
        // single-Uri callback receives null.
        new File(SysConstants.CROPIMAGEFILEPATH).delete();
        open.invoke(chrome, (ValueCallback<Uri>) u -> got[0] = u, "image/*");
        core.handleFileChooserActivityResult(2, Activity.RESULT_OK, picked);
        core.handleFileChooserActivityResult(4, Activity.RESULT_OK, null); // no crop file
        assertNull(got[0]);
    }

    private void pickAndCrop(int pickCode, int cropCode) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(pickCode, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // receiveResult routes the pick result through the activity back to the core, which starts
        // the crop with the picked URI as its data.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(cropCode, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        // the crop app writes the picture where it was told to
        try (FileOutputStream out = new FileOutputStream(((Uri) crop.intent.getParcelableExtra("output")).getPath())) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // After an OK crop the core hands the page a media store content URI, which is why output
        // streams were registered for the inserted images.
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void scriptBridgeAnswersComponentResultAndAlertShowsDialog() {
        // Answers are JSON-like text with unquoted keys, and code OK means the component ran.
        assertEquals("{code:\"OK\",message:\"OK\"}", prompt(core, "NativeUI", "showProgressDialog", "[]"));
        assertEquals(View.VISIBLE, container.getProgressBar().getVisibility());
        // An unknown service class is reported in the answer instead of being thrown.
        assertEquals("{code:\"Class not found\",message:\"Class not found\"}",
                prompt(core, "com.alrivan.mmp.components.NoSuchComponents", "any", "[]"));
        final boolean[] confirmed = new boolean[1];
        // The alert message is a JSON array of title and body; returning true means the core shows
        // its own dialog and confirms the JsResult from the positive button.
        assertTrue(shadowOf(core).getWebChromeClient().onJsAlert(core, core.getUrl(), "[\"标题\",\"正文\"]",
                new JsResult(r -> confirmed[0] = true)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("标题", shadowOf(dialog).getTitle());
        assertEquals("正文", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's result is delivered through the main looper, so the looper is drained before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        assertFalse(core.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void promptWithoutBridgeOrWithBadJsonIsAnswered() {
        JsPromptResult result = new JsPromptResult(r -> { });
        WebChromeClient chrome = shadowOf(core).getWebChromeClient();
        // A prompt without the bridge prefix returns false, leaving WebView's default prompt
        // handling, while a bridge prompt whose array has no action is consumed and cancelled.
        assertFalse(chrome.onJsPrompt(core, core.getUrl(), "名字？", "", result));
        assertTrue(chrome.onJsPrompt(core, core.getUrl(), "iflytek:[\"NativeUI\"]", "[]", result));
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void focusChangeReachesTheView() {
        final boolean[] focused = new boolean[1];
        core.setOnFocusChangeListener((v, hasFocus) -> focused[0] = hasFocus);
        // onFocusChanged is called directly to check that the core's override still passes the
        // change to the registered listener.
        core.onFocusChanged(true, View.FOCUS_DOWN, null);
        assertTrue(focused[0]);
    }

    @Test
    public void startDownloadIsEnqueuedWithDownloadManager() {
        // The arguments are URL, title and description, in that order, and each ends up on the
        // download request.
        prompt(core, "BrowserControl", "startDownload", "[\"http://127.0.0.1/offline-pack.zip\",\"离线包\",\"离线阅读\"]");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("http://127.0.0.1/offline-pack.zip 离线包 离线阅读",
                request.getUri() + " " + request.getTitle() + " " + request.getDescription());
    }

    @Test
    public void browserControlAndNativeUiActions() {
        // Two history entries give goBackOrForward(-1) a page to return to.
        shadowOf(core).pushEntryToHistory("http://127.0.0.1/a.html");
        shadowOf(core).pushEntryToHistory("http://127.0.0.1/b.html");
        prompt(core, "BrowserControl", "goBackOrForward", "[-1]");
        assertEquals("http://127.0.0.1/a.html", core.getUrl());
        for (String action : new String[] {"zoomIn", "zoomOut", "pageUp", "pageDown"}) {
            // Each of these actions answers with code OK and a message of false.
            assertEquals("{code:\"OK\",message:false}", prompt(core, "BrowserControl", action, "[]"));
        }
        // handleBackEvent / unHandleBackEvent: BrowserCoreBackKeyTest
        // startDownload: startDownloadIsEnqueuedWithDownloadManager
        prompt(core, "BrowserControl", "reload", "[]");
        assertEquals(1, shadowOf(core).getReloadInvocations());
        // NativeUI
        prompt(core, "NativeUI", "showProgressDialog", "[]");
        // dismissProgressDialog hides the progress bar with GONE, not INVISIBLE.
        prompt(core, "NativeUI", "dismissProgressDialog", "[]");
        assertEquals(View.GONE, container.getProgressBar().getVisibility());
        // retry reloads as well, so the reload count reaches 2.
        prompt(core, "NativeUI", "retry", "[]");
        assertEquals(2, shadowOf(core).getReloadInvocations());
        // Starting a page shows the progress bar again.
        shadowOf(core).getWebViewClient().onPageStarted(core, "http://127.0.0.1/a.html", null);
        assertEquals(View.VISIBLE, container.getProgressBar().getVisibility());
        prompt(core, "NativeUI", "copyData", "[\"复制的字\"]");
        assertEquals("复制的字", ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // onDestroy tells the page the app is exiting by loading javascript:onAppExit().
        container.onDestroy();
        assertEquals("javascript:onAppExit()", shadowOf(core).getLastLoadedUrl());
    }
}
