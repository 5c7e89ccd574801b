/*
 * Drives the browser core inside HomeActivity through the long-press image popup and the
 * load-error popup under Robolectric. Before each test, start() writes a PNG under the
 * standin.root directory, waits for the server at standin.url and builds the activity. longPress
 * then plants a hit-test result that points at that image, fires the core's long-click listener
 * and returns the popup the application showed last. The save test follows the click to a toast
 * that names the written file and to one MediaStore insert. The share test follows the chooser
 * result to the file's deletion, and the error test feeds onReceivedError and checks that tapping
 * the popup reloads once.
 */
package com.alrivan.mmp;

import static com.alrivan.activity.HomeActivityTest.waitFor;
import static com.alrivan.activity.HomeActivityTest.waitForServer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.alrivan.activity.HomeActivity;
import com.alrivan.mmp.core.webcore.BrowserCore;
import com.alrivan.util.SysConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering FileImageDecoder here makes every ImageDecoder in these tests go through it,
 * including the one MediaStore uses on the saved image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IFlyCoreActivityPopupTest.FileImageDecoder.class)
public class IFlyCoreActivityPopupTest {
    /** MediaStore reads the saved file through SDK 35's file-descriptor decoder, which Robolectric's
     *  legacy graphics lacks: decode that file as a stream, as its other sources are. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) {
            // The length argument is dropped: only a stream over fd and a 4096-byte buffer reach
            // the stream overload.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
        }
    }

    /**
     * These are the exact bytes the server serves, and every saved or shared copy must match them
     * byte for byte.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * The file name matches what start() writes under standin.root, so a download from this URL
     * returns PNG.
     */
    private static final String IMG = System.getProperty("standin.url") + "/t1-pic.png";
    private HomeActivity home;
    private BrowserCore core;

    @Before
    public void start() throws Exception {
        // The file is written before the activity exists, so any download the tests trigger finds
        // it.
        Files.write(Paths.get(System.getProperty("standin.root"), "t1-pic.png"), PNG);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        waitForServer();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        core = home.browserContainer.getBrowserCore();
    }

    /**
     * The type decides whether a popup appears at all. When none appears, the returned window is
     * simply the last one shown earlier.
     */
    private PopupWindow longPress(int type) {
        shadowOf(core).setHitTestResult(ShadowWebView.createHitTestResult(type, IMG));
        shadowOf(core).getOnLongClickListener().onLongClick(core); // as the WebView provider dispatches it
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void longPressSaveWritesImageUnderFilePathAndMediaStore() throws Exception {
        PopupWindow popup = longPress(WebView.HitTestResult.IMAGE_TYPE);
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_save_pic).performClick();
        assertFalse(popup.isShowing());
        // Saving finishes later, so the test polls for the toast. String.valueOf turns a missing
        // toast into "null", so the check does not throw.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存至："));
        // Everything after the prefix is the saved file's absolute path.
        String path = ShadowToast.getTextOfLatestToast().substring("图片已保存至：".length());
        assertTrue(path, path.startsWith(SysConstants.FILEPATH) && path.endsWith(".png"));
        assertArrayEquals(PNG, Files.readAllBytes(Paths.get(path)));
        // Exactly one insert: the save also registers the image with the content resolver, which
        // is why the decoder shadow is needed.
        assertEquals(1, shadowOf(home.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void longPressShareStartsChooserAndDeletesFileOnResultCancelCloses() throws Exception {
        longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE).getContentView().findViewById(R.id.tv_share_pic).performClick();
        // This is a one-element array so that the lambda can assign the chooser it finds.
        ShadowActivity.IntentForResult[] chooser = {null};
        waitFor(() -> {
            // Drains every started-for-result intent and keeps the last chooser among them. Other
            // intents are passed over.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(r.intent.getAction()) ? r : chooser[0];
            }
            return chooser[0] != null;
        });
        assertEquals(0, chooser[0].requestCode);
        Intent send = chooser[0].intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(0, send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // a new task answers at once, cancelled
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
        // Delivering a result for the chooser's request is what removes the shared copy.
        shadowOf(home).receiveResult(chooser[0].intent, Activity.RESULT_OK, null);
        assertFalse(file.exists());

        PopupWindow popup = longPress(WebView.HitTestResult.IMAGE_TYPE);
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_cancel).performClick();
        assertFalse(popup.isShowing());
        // A plain link shows no popup, so getLatestPopupWindow still returns the earlier,
        // dismissed one, which stays hidden.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE); // a plain link: no popup
        assertFalse(popup.isShowing());
    }

    @Test
    public void loadErrorShowsReloadPopupWhoseTapReloads() {
        shadowOf(core).getWebViewClient().onReceivedError(core, WebViewClient.ERROR_HOST_LOOKUP, "unreachable",
                "http://h5.webapp.example/zb/home?appid=androidapp1");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // A tap on the popup's content view both dismisses it and reloads the core exactly once.
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());
        assertEquals(1, shadowOf(core).getReloadInvocations());
    }
}
