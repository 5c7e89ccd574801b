/*
 * Installs a native library shipped in the APK's assets. loadSo copies it to the app's files/lib
 * directory when the copy is missing or older than the installed APK, then loads it by absolute
 * path with System.load. The helpers build the destination directory, take the file name from the
 * asset path and stream the bytes.
 */
package com.alrivan.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LibraryLoader {

    private static final String tag = LibraryLoader.class.getSimpleName();

    /**
     * load so file
     * @param context
     * @param srcFilePath so file path under assets
     */
    public static void loadSo(Context context, String srcFilePath) {
        Log.i(tag, "loadSo begin, srcFilePath is " + srcFilePath);
        String dstDirPath = getSoDstFileDir(context);
        String fileName = parseFileNameFromPath(srcFilePath);
        String dstFileName = dstDirPath + fileName;
        File soFileLoad = new File(dstFileName);
        // Comparing with the APK file's modification time makes an app update trigger a new
        // extraction, so a stale copy from an older install is not loaded.
        if (!soFileLoad.exists()
                || soFileLoad.lastModified() < new File(context.getPackageCodePath()).lastModified()) {
            try {
                writeSoToAPKFiles(context, srcFilePath, dstFileName);
            } catch (IOException e) {
                Log.e(tag, "writeSoToAPKFiles error", e);
                // A failed copy may leave a partial file, which is deleted so the next call
                // extracts again. The library is then not loaded, and no error reaches the caller.
                soFileLoad.delete();
                return;
            }
        }
        // System.load needs an absolute path, and dstFileName is absolute because it is built from
        // getFilesDir.
        System.load(dstFileName);
        Log.i(tag, "loadSo end, soFile path is " + soFileLoad.getAbsolutePath());
    }

    private static String getSoDstFileDir(Context context) {
        Log.i(tag, "getSoDstFileDir begin");
        String soFileDstDir = context.getFilesDir().getAbsolutePath();
        if (!soFileDstDir.endsWith("/")) {
            soFileDstDir = soFileDstDir + "/";
        }
        // The trailing-slash check ensures exactly one separator before lib/. The returned path
        // ends with a slash, so callers can append a file name directly.
        soFileDstDir = soFileDstDir + "lib/";
        File soFileDstDirFile = new File(soFileDstDir);
        if (!soFileDstDirFile.exists()) {
            soFileDstDirFile.mkdirs();
        }
        Log.i(tag, "getSoDstFileDir end, soDstDirPath is " + soFileDstDir);
        return soFileDstDir;
    }

    private static void writeSoToAPKFiles(Context context, String srcPath,
            String dstPath) throws IOException {
        Log.i(tag, "writeSoToAPKFiles begin, srcPath is " + srcPath
                + " ,dstPath is " + dstPath);
        InputStream ins = null;
        FileOutputStream fos = null;
        try {
            AssetManager am = context.getAssets();
            ins = am.open(srcPath);
            // false opens the file in overwrite mode, which truncates any older copy.
            fos = new FileOutputStream(dstPath, false);
            byte[] buffer = new byte[2048];
            int count = 0;
            // read returns -1 at end of stream, and the loop writes only the bytes actually read.
            while ((count = ins.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        } finally {
            if (ins != null) {
                ins.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    private static String parseFileNameFromPath(String filePath) {
        Log.i(tag, "parseFileNameFromPath begin, filePath is " + filePath);
        String fileName = "";
        String[] strs = filePath.split("/");
        // split drops trailing empty strings, so lib/armeabi/libfoo.so gives libfoo.so and a/b/
        // gives b. A path of just "/" splits to nothing and returns an empty name.
        if (null != strs && strs.length >= 1) {
            fileName = strs[strs.length - 1];
        }
        Log.i(tag, "parseFileNameFromPath end, fileName is " + fileName);
        return fileName;
    }
}
