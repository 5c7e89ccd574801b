/*
 * Loads a named class from a dex or APK file with a new DexClassLoader on each call. Optimized
 * output is cached under the app's files directory in dex/, and loading delegates first to this
 * class's own loader. Returns null when the file is missing or loading fails, and logs the
 * failure.
 */
package com.alrivan.util;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * dex加载器
 */
public class MyClassLoader {
    private static final String tag = MyClassLoader.class.getSimpleName();
    public static Class load(Context ctx, String dexPath, String className) {
        Class result = null;
        // dex文件不存在直接返回null
        File apkFile = new File(dexPath);
        if (apkFile.exists()) {
            // 构建dex的输出路径
            String dexOutPath = ctx.getFilesDir().getAbsolutePath();
            // Guards against a doubled slash before dex/ is appended.
            if (!dexOutPath.endsWith("/")) dexOutPath = dexOutPath + "/";
            dexOutPath = dexOutPath + "dex/";

            // 确保dex输出路径存在
            File dexOutFile = new File(dexOutPath);
            if (!dexOutFile.exists()) dexOutFile.mkdirs();

            DexClassLoader dexCl = new DexClassLoader(apkFile.toString(), dexOutPath, null, MyClassLoader.class.getClassLoader());
            try {
                result = dexCl.loadClass(className);
            } catch (Exception e) {
                Log.e(tag, "loadClass class error", e);
            }
        }
        return result;
    }
}
