/*
 * A runnable walkthrough rather than an assertion test: it prints what happened and writes PNG
 * screenshots, and it fails only when a step throws. NATIVE graphics mode makes draw() render real
 * pixels for those screenshots. Virtual looper time drives the splash, while the update dialog,
 * which waits on a network answer, is polled in real time.
 */
package com.alrivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.alrivan.mmp.core.webcore.BrowserCore;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric as Android would. It resolves the manifest's MAIN/LAUNCHER
 * activity, starts it and the splash it starts, runs the main looper until the splash has counted
 * down and closed, writes screenshots under target/ and prints what the browser was given.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Implicit intents that the launcher activity started are printed and passed over; the
        // first explicit one is taken as the splash.
        while (next.getComponent() == null) {
            System.out.println("also started: " + next);
            next = shadowOf(home).getNextStartedActivity();
        }
        Activity splash = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        screenshot(splash, "target/screen-splash.png");
        // idleFor advances the looper's clock by three seconds, which runs the splash's delayed
        // countdown messages without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("splash finished: " + splash.isFinishing());
        // The browser is searched for in the launcher activity's decor view, not the splash's.
        WebView browser = find(home.getWindow().getDecorView());
        System.out.println("browser loaded: " + shadowOf(browser).getLastLoadedUrl());
        // Polls up to 50 times, 100 ms apart (about 5 s), idling the main looper each round so
        // that whatever the update answer posted gets to run.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        screenshot(home, "target/screen-home.png");
        // Null when no dialog appeared within the wait, which the print below reports.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(dialog == null ? "no update dialog"
                : "update dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
    }

    /**
     * Depth-first search that returns the first BrowserCore as a WebView, or null when the tree
     * holds none.
     */
    private static WebView find(View view) {
        if (view instanceof BrowserCore) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's current size, so the view must be laid out; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
