/*
 * Walks the four outcomes of BrowserCore.onKeyDown for the back key, in priority order. An open
 * image-save popup is closed first. On the home page the method returns false so the activity
 * handles the key. A page that registered handleBackEvent through the script bridge gets
 * javascript:onBack(). Otherwise the WebView goes back in history. State carries from one step to
 * the next, so the steps must run in this order.
 */
package com.alrivan.mmp.core.webcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.alrivan.activity.HomeActivity;
import com.alrivan.mmp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserCoreBackKeyTest {
    /**
     * HOME and PAGE differ only in path, and which one is current is set by the URL passed to
     * onPageStarted.
     */
    private static final String HOME = "http://h5.webapp.example/zb/home?appid=androidapp1";
    private static final String PAGE = "http://h5.webapp.example/game/detail?id=3";

    @Test
    public void backKeyClosesPopupThenLeavesHomeThenPageOnBackThenHistory() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BrowserCore core = ((BrowserContainer) ((ViewGroup) home.findViewById(R.id.ll_root)).getChildAt(0)).getBrowserCore();
        WebViewClient client = shadowOf(core).getWebViewClient();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        client.onPageStarted(core, PAGE, null);
        // canGoBack stays true throughout, so every step that makes no goBack call shows that a
        // higher-priority rule took the key.
        shadowOf(core).setCanGoBack(true);

        // An image hit result is what makes the long click open the save popup.
        shadowOf(core).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://x/a.png"));
        shadowOf(core).getOnLongClickListener().onLongClick(core); // as the WebView provider dispatches it
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(core.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // 1. the save popup closes
        assertFalse(popup.isShowing());
        assertEquals(0, shadowOf(core).getGoBackInvocations());

        client.onPageStarted(core, HOME, null);
        assertFalse(core.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // 2. home page: left to the activity
        assertEquals(0, shadowOf(core).getGoBackInvocations());

        // handleBackEvent is registered while HOME is current and still applies once PAGE starts.
        prompt(core, "handleBackEvent");
        client.onPageStarted(core, PAGE, null);
        assertTrue(core.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // 3. the page handles it
        assertEquals("javascript:onBack()", shadowOf(core).getLastLoadedUrl());
        assertEquals(0, shadowOf(core).getGoBackInvocations());

        prompt(core, "unHandleBackEvent");
        assertTrue(core.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // 4. history
        assertEquals(1, shadowOf(core).getGoBackInvocations());
    }

    /**
     * Sends a BrowserControl action through the chrome client's prompt hook, the same path a
     * page's prompt() takes; the answer is ignored.
     */
    private static void prompt(BrowserCore core, String action) {
        shadowOf(core).getWebChromeClient().onJsPrompt(core, PAGE, "iflytek:[\"BrowserControl\",\"" + action + "\"]",
                "[]", new JsPromptResult(result -> { }));
    }
}
