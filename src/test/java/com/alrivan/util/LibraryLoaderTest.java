package com.alrivan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderTest {

    /** a library in the app's assets (in a folder or at their root) is copied to files/lib, over an older copy, and loaded. */
    @Test
    public void loadsLibraryFromAssets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a small library built for this machine's arch; an assets-only package adds it to the app's assets
        File lib = new File(System.getProperty("java.home"), "lib/libsyslookup.so");
        File apk = new File(app.getCacheDir(), "so-assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/so/libsyslookup.so"));
            Files.copy(lib.toPath(), zip);
            zip.putNextEntry(new ZipEntry("assets/libroot.so"));
            Files.copy(lib.toPath(), zip);
        }
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        File copied = new File(app.getFilesDir(), "lib/libsyslookup.so");
        copied.getParentFile().mkdirs();
        Files.write(copied.toPath(), new byte[] {1, 2, 3});
        copied.setLastModified(0);
        LibraryLoader.loadSo(app, "so/libsyslookup.so");
        assertArrayEquals(Files.readAllBytes(lib.toPath()), Files.readAllBytes(copied.toPath()));
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(copied.getCanonicalPath()));
        LibraryLoader.loadSo(app, "libroot.so");
        File root = new File(app.getFilesDir(), "lib/libroot.so");
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(root.getCanonicalPath()));
    }

    /** A library missing from the assets is logged and skipped: nothing copied, nothing thrown. */
    @Test
    public void missingAsset() {
        Application app = RuntimeEnvironment.getApplication();
        LibraryLoader.loadSo(app, "so/libmissing.so");
        assertFalse(new File(app.getFilesDir(), "lib/libmissing.so").exists());
    }
}
