/*
 * Exercises the imeExtendComponents bridge actions save_pic, collect_expression and
 * share_by_android, and the long-press save, against images fetched from standin.url. startHome
 * encodes a 3x3 PNG into standin.root under two names, one with and one without .png. It then
 * waits for the server's port, builds HomeActivity and registers output streams for MediaStore
 * image rows 1 to 5. outcome pumps the main looper until a toast with an expected prefix shows, so
 * each test reads the download task's result from toasts. The suffix test maps URL shapes to the
 * suffix the saved file keeps, or to a failed save.
 */
package com.alrivan.mmp.components;

import static com.alrivan.mmp.core.webcore.BrowserCoreTest.container;
import static com.alrivan.mmp.core.webcore.BrowserCoreTest.prompt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.alrivan.activity.HomeActivity;
import com.alrivan.mmp.R;
import com.alrivan.mmp.core.webcore.BrowserCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the media store decodes the saved image
public class ImeExtendComponentsTest {
    /**
     * This is the success toast's prefix; the text after it is the saved file's path.
     */
    private static final String SAVED = "图片已保存至：";
    private final String server = System.getProperty("standin.url");
    private HomeActivity home;
    private BrowserCore core;
    /**
     * These bytes are the PNG as encoded in startHome, and every saved or shared copy is compared
     * against them.
     */
    private byte[] png;

    @Before
    public void startHome() throws Exception {
        File file = new File(System.getProperty("standin.root"), "t2-pic.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the bytes.
            Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        png = Files.readAllBytes(file.toPath());
        // The same bytes are written under a name with no dot, for the cases where the URL has no
        // suffix.
        Files.write(new File(file.getParentFile(), "t2-pic").toPath(), png);
        for (int i = 0; i < 100; i++) { // the stand-in server starts as the tests do
            // The socket is closed at once, since connecting is the only check. After 100 failed
            // tries 100 ms apart, about 10 seconds, setup carries on anyway.
            try (Socket s = new Socket("127.0.0.1", new URL(server).getPort())) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        core = container(home).getBrowserCore();
        // Rows 1 to 5 get streams so that writing image data into newly inserted MediaStore rows
        // has somewhere to go.
        for (int id = 1; id <= 5; id++) { // the media store's files for the inserted images
            shadowOf(home.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id), new ByteArrayOutputStream());
        }
    }

    /** Runs the main looper until the download task has toasted its outcome. */
    private static String outcome(String... prefixes) throws InterruptedException {
        // 200 rounds 50 ms apart give the task about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = ShadowToast.getTextOfLatestToast();
            for (String prefix : prefixes) {
                if (text != null && text.startsWith(prefix)) {
                    return text;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no outcome, last toast " + ShadowToast.getTextOfLatestToast());
    }

    private String saveFromPage(String url) throws InterruptedException {
        // Resetting first keeps a toast from an earlier save from being read as this save's
        // outcome.
        ShadowToast.reset();
        prompt(core, "imeExtendComponents", "save_pic", "{\"download_res_url\":\"" + url + "\"}");
        return outcome(SAVED, "保存失败！");
    }

    @Test
    public void savesAndSharesTheImage() throws Exception {
        String url = server + "/t2-pic.png";
        // Both actions save the same way: each must write the exact bytes and end with a
        // media-scan broadcast for that file.
        for (String action : new String[] {"collect_expression", "save_pic"}) {
            ShadowToast.reset();
            assertEquals("{code:\"OK\",message:\"OK\"}",
                    prompt(core, "imeExtendComponents", action, "{\"download_res_url\":\"" + url + "\"}"));
            File saved = new File(outcome(SAVED, "保存失败！").substring(SAVED.length()));
            assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
            // The last broadcast sent must be the scan request for the file just saved.
            Intent scan = shadowOf(home.getApplication()).getBroadcastIntents().get(
                    shadowOf(home.getApplication()).getBroadcastIntents().size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(Uri.fromFile(saved), scan.getData());
        }
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        // The fourth array entry is the image URL to download and share.
        prompt(core, "imeExtendComponents", "share_by_android", "[\"标题\",\"说明\",\"\",\"" + url + "\"]");
        ShadowActivity.IntentForResult chooser = null;
        // The share downloads first, so the test polls for up to about 10 seconds while idling the
        // main looper.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(home).getNextStartedActivityForResult();
        }
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(png, Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    @Test
    public void fileSuffixIsWhatFollowsTheLastDot() throws Exception {
        String url = server + "/t2-pic.png";
        // The page's save takes everything after the URL's last dot, so the query string stays in
        // the suffix: ".png?v=1".
        assertTrue(saveFromPage(url + "?v=1").endsWith(".png?v=1"));
        // the last dot in a folder name: no suffix for the page's save; no dot at all: no save
        assertEquals("保存失败！invalid file suffix: .dir/pic", saveFromPage(server + "/t2.dir/pic"));
        // Swapping the host for localhost removes the address's dots, and dropping .png points at
        // the copy with no suffix, so the URL keeps no dot at all.
        String noDot = url.replace("127.0.0.1", "localhost").replace(".png", "");
        assertTrue(saveFromPage(noDot).startsWith("保存失败！"));
        // the long-pressed image's save takes the suffix from the path's last name, none without a dot
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each case pairs a URL with the expected toast ending. null expects a failed save, since
        // no file was written at t2.dir/pic. An empty string accepts any successful save, and
        // ".png" shows that the query is not part of the long-press suffix.
        String[][] cases = {{url + "?v=2", ".png"}, {server + "/t2.dir/pic", null}, {noDot, ""}};
        for (String[] c : cases) {
            ShadowToast.reset();
            shadowOf(core).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, c[0]));
            shadowOf(core).getOnLongClickListener().onLongClick(core);
            shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_save_pic).performClick();
            String toast = outcome(SAVED, "保存失败！");
            assertTrue(toast, c[1] == null ? toast.startsWith("保存失败！") : toast.startsWith(SAVED) && toast.endsWith(c[1]));
        }
        // a share whose download fails opens no chooser
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        // The same unwritten path makes the share's download fail, so the share toasts failure.
        prompt(core, "imeExtendComponents", "share_by_android", "[\"\",\"\",\"\",\"" + server + "/t2.dir/pic\"]");
        outcome("分享失败！");
        // The extra wait and idle give a late chooser time to start, so the null check below would
        // catch it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }
}
