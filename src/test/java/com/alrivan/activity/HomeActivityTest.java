package com.alrivan.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alrivan.application.MMPApplication;
import com.alrivan.mmp.R;
import com.alrivan.mmp.core.webcore.BrowserContainer;
import com.alrivan.mmp.core.webcore.BrowserCore;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The page the app starts on and the one the home tab loads; the last test shows that changing
     * its scheme, host, query or fragment makes it a non-home page.
     */
    static final String HOME = "http://h5.webapp.example/zb/home?appid=androidapp1";
    /**
     * Indexed in step with TABS, TEXTS, ICONS and SELECTED: entry i is the page that tab i loads,
     * with HOME third.
     */
    static final String[] TAB_URLS = {"http://h5.webapp.example/game/biaoqing?appid=androidapp1",
            "http://h5.webapp.example/game/doutu?appid=androidapp1", HOME,
            "http://h5.webapp.example/game/test?appid=androidapp1"};
    static final int[] TABS = {R.id.ll_video, R.id.ll_dt, R.id.ll_home, R.id.ll_test};
    static final int[] TEXTS = {R.id.tv_video, R.id.tv_dt, R.id.tv_home, R.id.tv_test};
    static final int[] ICONS = {R.id.iv_video, R.id.iv_dt, R.id.iv_home, R.id.iv_test};
    /**
     * Drawable resources of the highlighted icons, checked through the id each background drawable
     * was created from.
     */
    static final int[] SELECTED = {R.mipmap.icon_expression_select, R.mipmap.icon_dt_select,
            R.mipmap.icon_home_select, R.mipmap.icon_test_select};
    /**
     * The download URL written into version.json; after the update dialog's yes, the app loads it
     * and stores it on MMPApplication.
     */
    static final String UPDATE_URL = System.getProperty("standin.url") + "/update.html";

    /** A HomeActivity whose finish() throws, so the double back press never reaches System.exit. */
    public static class NoExitHome extends HomeActivity {
        @Override
        public void finish() {
            // The exception stops the exit path at finish and gives the test a marker to catch.
            throw new IllegalStateException("finish");
        }
    }

    /**
     * Takes the BrowserCore from the first child of ll_root, which must be a BrowserContainer.
     */
    static BrowserCore core(Activity home) {
        return ((BrowserContainer) ((ViewGroup) home.findViewById(R.id.ll_root)).getChildAt(0)).getBrowserCore();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so that
     * posted results run; the final assertTrue fails the test if the condition never held.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the stand-in server (started by Maven as Robolectric boots) takes connections. */
    public static void waitForServer() throws Exception {
        // Tries a TCP connection up to 100 times, 100 ms apart (about 10 s); if none succeeds it
        // returns quietly and the later steps fail instead.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", new URL(UPDATE_URL).getPort())) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    static void writeVersion(int id) throws Exception {
        // Writes a record with the given id and UPDATE_URL as its download URL, then waits for the
        // server so the app's check can reach it.
        Files.write(Paths.get(System.getProperty("standin.root"), "version.json"), ("{\"id\":" + id
                + ",\"download_url\":\"" + UPDATE_URL + "\",\"description\":\"new version\"}").getBytes("UTF-8"));
        waitForServer();
    }

    @After
    public void restoreVersion() throws Exception {
        // Copies the default version file back so each test starts from it.
        Files.copy(Paths.get("stubs/server/www/version.json"),
                Paths.get(System.getProperty("standin.root"), "version.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void startLoadsHomeRunsSplashAndAsksStoragePermission() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(HOME, shadowOf(core(home)).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Request code 7 is what the result call near the end passes back.
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);
        Intent splash = null;
        // Drains every started intent and keeps the last explicit one; implicit intents have no
        // component.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            splash = i.getComponent() != null ? i : splash;
        }
        assertEquals(WelcomeActivity.class.getName(), splash.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, splash).setup().get();
        TextView skip = welcome.findViewById(R.id.tv_skip);
        // The splash counts down once per second of looper time: 3, 2, 1, and on the third tick it
        // finishes.
        assertEquals("跳过(3)", skip.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过(2)", skip.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过(1)", skip.getText().toString());
        assertFalse(welcome.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(welcome.isFinishing());
        // A second splash from the same intent checks that tapping skip finishes it at once,
        // without waiting for the countdown.
        WelcomeActivity tapped = Robolectric.buildActivity(WelcomeActivity.class, splash).setup().get();
        tapped.findViewById(R.id.tv_skip).performClick();
        assertTrue(tapped.isFinishing());

        // Answering with a denial produces the warning toast checked next.
        home.onRequestPermissionsResult(7, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("读取SD卡权限被禁用，上传与保存分享图片等功能无法正常使用", ShadowToast.getTextOfLatestToast());
    }

    /** ConnectionMgr.Connect asks for a mobile data feature that the platform knows (legacy API, target below 23). */
    @Test
    public void connectAsksForKnownFeature() {
        // A target below 23 puts ConnectionMgr on the older connectivity path that this test
        // covers.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 22;
        new com.alrivan.util.ConnectionMgr(RuntimeEnvironment.getApplication()).Connect();
        // ConnectivityManager logs a "Can't satisfy" message when asked for a feature it does not
        // know; any such log fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConnectivityManager")) {
            assertFalse(item.msg, item.msg.startsWith("Can't satisfy"));
        }
    }

    @Test
    public void updateCheckAtStartShowsDialogWhoseYesLoadsDownloadUrl() throws Exception {
        // Written before the activity starts, so the start-up check sees id 2.
        writeVersion(2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With a network present, the browser keeps the default cache mode.
        assertEquals(WebSettings.LOAD_DEFAULT, core(home).getSettings().getCacheMode());
        // The dialog can only appear after the server answers, so it is polled for.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message is the description field of version.json.
        assertEquals("new version", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the yes click posted before the URL checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(UPDATE_URL, shadowOf(core(home)).getLastLoadedUrl());
        assertEquals(UPDATE_URL, ((MMPApplication) home.getApplication()).getUpdateUrl());
    }

    @Test
    public void networkDownAtStartReadsCacheAndAsksForNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A disconnected Wi-Fi network set as the active one makes the app see no connection at
        // start.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Offline, the browser prefers cached pages and a toast asks for a connection.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, core(home).getSettings().getCacheMode());
        assertEquals("请连接网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsPageStartsKeyboardAndAbout() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BrowserCore core = core(home);
        int blue = home.getColor(R.color.blue_bottom_tab);
        // Each tab loads its URL, turns its text blue and shows its selected icon; (i + 3) % 4 is
        // the previous tab (i=0 gives 3), which must have lost its highlight.
        for (int i = 0; i < TABS.length; i++) {
            home.findViewById(TABS[i]).performClick();
            assertEquals(TAB_URLS[i], shadowOf(core).getLastLoadedUrl());
            assertEquals(blue, ((TextView) home.findViewById(TEXTS[i])).getCurrentTextColor());
            assertEquals(SELECTED[i], shadowOf(home.findViewById(ICONS[i]).getBackground()).getCreatedFromResId());
            assertNotEquals(blue, ((TextView) home.findViewById(TEXTS[(i + 3) % 4])).getCurrentTextColor());
        }
        // The app's own WebViewClient is called directly to stand for page loads, with no network
        // involved.
        WebViewClient client = shadowOf(core).getWebViewClient();
        View bar = home.findViewById(R.id.ll_bottom);
        View back = home.findViewById(R.id.ll_title_back);
        MMPApplication app = (MMPApplication) home.getApplication();
        // A page outside the tab set hides the bottom bar, shows the back button and clears the
        // home-page flag.
        client.onPageStarted(core, "http://h5.webapp.example/game/detail?id=3", null);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertFalse(app.isHomePage());
        // The shadow is told the browser has history, so the back button's click is expected to
        // call goBack once.
        shadowOf(core).setCanGoBack(true);
        back.performClick();
        assertEquals(1, shadowOf(core).getGoBackInvocations());
        // Back on HOME, the bar returns, the back button becomes INVISIBLE (keeping its space) and
        // the home flag is set.
        client.onPageStarted(core, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertTrue(app.isHomePage());

        View root = home.findViewById(R.id.rl_root);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // pending layout passes done
        // The real root size is read after layout so it can be halved and then restored.
        int width = root.getWidth(), height = root.getHeight();
        // Halving the height plays the keyboard opening, which should hide the bar.
        root.layout(0, 0, width, height / 2); // keyboard opens
        shadowOf(getMainLooper()).runOneTask(); // only the resize message: a later layout pass restores the size
        assertEquals(View.GONE, bar.getVisibility());
        // Restoring the full height plays the keyboard closing; idle runs the resize handling and
        // the bar shows again.
        root.layout(0, 0, width, height); // keyboard closes
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Both the mine entry and the about entry open AboutActivity.
        for (int id : new int[] {R.id.ll_mine, R.id.ll_about}) {
            home.findViewById(id).performClick();
            assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backPressTwiceWithinTwoSecondsExits() throws InterruptedException {
        // NoExitHome turns the exit into a catchable exception.
        HomeActivity home = Robolectric.buildActivity(NoExitHome.class).setup().get();
        home.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the app reads the wall clock
        home.onBackPressed(); // over 2 s later: a first press again
        // The late press counts as a new first press and shows the toast again, hence two toasts.
        assertEquals(2, ShadowToast.shownToastCount());
        try {
            home.onBackPressed(); // within 2 s: finish, then System.exit (not reached here)
            fail("second press within 2 s must finish");
        } catch (IllegalStateException e) {
            assertEquals("finish", e.getMessage());
        }
        // The exiting press adds no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void homeUrlSetAndTabHighlightPerUrl() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BrowserCore core = core(home);
        WebViewClient client = shadowOf(core).getWebViewClient();
        View bar = home.findViewById(R.id.ll_bottom);
        MMPApplication app = (MMPApplication) home.getApplication();
        int blue = home.getColor(R.color.blue_bottom_tab), gray = home.getColor(R.color.gray_bottom_tab);
        // Every tab URL counts as a home page: the bar is visible, the home flag is set, and only
        // the matching tab is blue; the mine text stays gray because no URL selects it.
        for (int i = 0; i < TAB_URLS.length; i++) {
            client.onPageStarted(core, TAB_URLS[i], null);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertTrue(app.isHomePage());
            for (int j = 0; j < TEXTS.length; j++) {
                assertEquals(i == j ? blue : gray, ((TextView) home.findViewById(TEXTS[j])).getCurrentTextColor());
            }
            assertEquals(SELECTED[i], shadowOf(home.findViewById(ICONS[i]).getBackground()).getCreatedFromResId());
            assertEquals(gray, ((TextView) home.findViewById(R.id.tv_mine)).getCurrentTextColor());
        }
        // Each variant differs from HOME in one part (appid, scheme, fragment, missing query,
        // host), and each must be treated as a non-home page.
        for (String other : new String[] {HOME.replace("androidapp1", "androidapp2"), HOME.replace("http:", "https:"),
                HOME + "#top", "http://h5.webapp.example/zb/home", "http://h5.app.example/zb/home?appid=androidapp1"}) {
            client.onPageStarted(core, other, null);
            assertEquals(other, View.GONE, bar.getVisibility());
            assertEquals(View.VISIBLE, home.findViewById(R.id.ll_title_back).getVisibility());
            assertFalse(app.isHomePage());
            // A non-home page leaves the last highlight in place: tv_test stays blue from the
            // final tab URL of the loop above.
            assertEquals(blue, ((TextView) home.findViewById(R.id.tv_test)).getCurrentTextColor());
        }
    }
}
