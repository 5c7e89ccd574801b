/*
 * Checks the web app auto-update path end to end under Robolectric. loadUrlForAutoUpdate first
 * copies the packaged asset files into the WebView cache database and cache folder. A delayed task
 * then loads the network manifest in the WebAppUpdateManager, whose script bridge receives the
 * manifest JSON. A newer lastFileModifiedTime makes the manager load each listed file in turn,
 * driven by onPageFinished, then clear the core's cache, show a toast and store the time in shared
 * preferences under the local root. The second test shows that a failed local copy stores no time.
 */
package com.alrivan.mmp.core.webappUpdate;

import static com.alrivan.mmp.core.webcore.BrowserCoreTest.container;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.alrivan.activity.HomeActivity;
import com.alrivan.mmp.core.webcore.BrowserCore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebAppUpdateManagerTest {

    @Test
    public void localPackageThenNetworkManifestUpdate() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BrowserCore core = container(home).getBrowserCore();
        String net = System.getProperty("standin.url") + "/";
        // The core loads the network root plus the start page, while the asset root tells it where
        // the local copy of the same files lives.
        core.loadUrlForAutoUpdate(net, "file:///android_asset/", "webapp/index.html");
        assertEquals(net + "webapp/index.html", shadowOf(core).getLastLoadedUrl());
        // LOAD_CACHE_ELSE_NETWORK is what lets the copied local files answer requests for the
        // network URLs.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, core.getSettings().getCacheMode());
        // the local package is in the WebView cache, a row for each file
        SQLiteDatabase db = home.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
        // Ordering by url makes the rows come back in the same alphabetical order as the name loop
        // below.
        Cursor rows = db.rawQuery("SELECT url, filepath, lastmodify, mimetype, contentlength FROM cache ORDER BY url", null);
        assertEquals(2, rows.getCount());
        for (String name : new String[] {"index.html", "manifest.html"}) {
            rows.moveToNext();
            String url = net + "webapp/" + name;
            assertEquals(url, rows.getString(0));
            // The cache file name is the URL's hashCode as eight zero-padded lowercase hex digits,
            // so a negative hash appears in its two's-complement form.
            assertEquals(String.format("%08x", url.hashCode()), rows.getString(1));
            // This lastmodify value is the baseline the network manifest's lastFileModifiedTime is
            // compared against below.
            assertEquals("Mon, 09 Jan 2017 08:00:00 GMT", rows.getString(2));
            assertEquals("text/html", rows.getString(3));
            // The cached bytes must equal the asset byte for byte, and contentlength must equal
            // their count.
            byte[] cached = Files.readAllBytes(new File(home.getCacheDir(), "webviewCache/" + rows.getString(1)).toPath());
            try (InputStream asset = home.getAssets().open("webapp/" + name)) {
                assertArrayEquals(readAll(asset), cached);
            }
            assertEquals(cached.length, rows.getLong(4));
        }
        db.close();
        // ten seconds on, the network manifest is loaded; its script hands the manifest over
        WebAppUpdateManager manager = ReflectionHelpers.getField(core, "webAppUpdateManager");
        // Advancing the main looper clock by ten seconds runs the delayed task that loads the
        // network manifest page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(net + "webapp/manifest.html", shadowOf(manager).getLastLoadedUrl());
        Object bridge = shadowOf(manager).getJavascriptInterface("WebAppUpdate");
        // The bridge registered as WebAppUpdate is the manager itself, so calling setManifestInfo
        // on it is the same call the manifest page's script makes.
        assertSame(manager, bridge);
        ((WebAppUpdateManager) bridge).setManifestInfo("{lastFileModifiedTime:'Tue, 10 Jan 2017 08:00:00 GMT',"
                + "updateFrequency:1,fileList:['webapp/index.html','webapp/app.js'],"
                + "versionControl:{nativeClientVersionFrom:1,nativeClientVersionTo:100,updateType:1}}");
        // Draining the main looper lets the manifest handling finish before the download order is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        WebViewClient client = shadowOf(manager).getWebViewClient();
        // Finishing the manifest page starts the downloads; each later onPageFinished for the
        // current file moves on to the next entry in fileList order.
        client.onPageFinished(manager, net + "webapp/manifest.html");
        for (String file : new String[] {"webapp/index.html", "webapp/app.js"}) {
            assertEquals(net + file, shadowOf(manager).getLastLoadedUrl());
            // The cache is cleared only after the last listed file finishes, never between files.
            assertFalse(shadowOf(core).wasClearCacheCalled());
            client.onPageFinished(manager, net + file);
        }
        assertTrue(shadowOf(core).wasClearCacheCalled());
        // Clearing without disk files drops only the WebView's in-memory cache.
        assertFalse(shadowOf(core).didClearCacheIncludeDiskFiles());
        assertEquals("UpdateComplete", ShadowToast.getTextOfLatestToast());
        // The stored key is the local root followed by webapp_lastFileModifiedTime, so this time
        // becomes the baseline for the next manifest.
        assertEquals("Tue, 10 Jan 2017 08:00:00 GMT", home.getSharedPreferences("webAppUpdate", Context.MODE_PRIVATE)
                .getString("file:///android_asset/webapp_lastFileModifiedTime", null));
        // a manifest that is not newer fetches nothing
        ((WebAppUpdateManager) bridge).setManifestInfo("{lastFileModifiedTime:'Tue, 10 Jan 2017 08:00:00 GMT',"
                + "updateFrequency:1,fileList:['webapp/other.js'],versionControl:{}}");
        // An equal time is not newer, so nothing is fetched: the last loaded URL stays at app.js,
        // the final file of the previous update, and webapp/other.js is never requested.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(net + "webapp/app.js", shadowOf(manager).getLastLoadedUrl());
    }

    @Test
    public void failedLocalCopyIsNotStoredAsDone() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A plain file named webviewCache occupies the path of the cache folder, so the local copy
        // cannot succeed.
        assertTrue(new File(home.getCacheDir(), "webviewCache").createNewFile()); // no cache folder can be made
        container(home).getBrowserCore().loadUrlForAutoUpdate(System.getProperty("standin.url") + "/",
                "file:///android_asset/", "webapp/index.html");
        assertNull(home.getSharedPreferences("webAppUpdate", Context.MODE_PRIVATE)
                .getString("file:///android_asset/webapp_lastFileModifiedTime", null));
    }

    /**
     * Collects the whole stream into a byte array, 1024 bytes at a time, until read returns -1 at
     * end of stream.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
