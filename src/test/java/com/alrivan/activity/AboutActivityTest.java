/*
 * Tests for the About screen. Each one starts from a real HomeActivity, so About sees the update
 * URL that the home screen's check stored. The helpers come from HomeActivityTest: writeVersion
 * sets the id in the served version.json. In these tests id 1 leads to an "already latest" toast
 * and id 2 to an update dialog. The After method copies the default file back so that one test's
 * version does not leak into the next.
 */
package com.alrivan.activity;

import static android.os.Looper.getMainLooper;
import static com.alrivan.activity.HomeActivityTest.UPDATE_URL;
import static com.alrivan.activity.HomeActivityTest.waitFor;
import static com.alrivan.activity.HomeActivityTest.writeVersion;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrivan.application.MMPApplication;
import com.alrivan.mmp.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Starts the app, waits for its update check to store the URL and opens About from the title bar. */
    private static AboutActivity openAbout() throws Exception {
        // Id 1 is not newer, so the start-up check shows no dialog but still stores the download
        // URL that the next line waits for.
        writeVersion(1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> ((MMPApplication) home.getApplication()).getUpdateUrl() != null);
        // Robolectric only records the started intent, so the About activity is then built by hand
        // from that recorded intent.
        home.findViewById(R.id.ll_about).performClick();
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @After
    public void restoreVersion() throws Exception {
        // Restores the default version file for the next test.
        Files.copy(Paths.get("stubs/server/www/version.json"),
                Paths.get(System.getProperty("standin.root"), "version.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void checkButtonUpdatesIntoWebViewAndBackClosesItFirst() throws Exception {
        AboutActivity about = openAbout();
        // Raising the served id after start-up makes the manual check find a newer version.
        writeVersion(2);
        about.findViewById(R.id.tv_check_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the yes click posted before the visibility checks.
        shadowOf(getMainLooper()).idle();
        WebView update = about.findViewById(R.id.wv_update);
        View content = about.findViewById(R.id.rl_about_content);
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(UPDATE_URL, shadowOf(update).getLastLoadedUrl());

        // Title back first closes the update page and brings the About content back without
        // finishing the activity.
        about.findViewById(R.id.ll_title_back).performClick();
        assertEquals(View.GONE, update.getVisibility());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertFalse(about.isFinishing());
        // With the update page closed, back now finishes the activity.
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void checkButtonWhenNotNewerToastsLatest() throws Exception {
        AboutActivity about = openAbout();
        about.findViewById(R.id.tv_check_update).performClick();
        // The progress toast appears on the click itself; the result toast arrives only after the
        // server answers, so it is polled.
        assertEquals("检查更新中", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The served version is not newer, so no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutShowsVersionAndRecommendsUpdateUrl() throws Exception {
        AboutActivity about = openAbout();
        assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.tv_version_name)).getText().toString());
        about.findViewById(R.id.tv_recommend).performClick();
        // Recommend opens a share chooser whose wrapped SEND intent carries a fixed prefix
        // followed by the stored update URL.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("装逼有声:" + UPDATE_URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
