/*
 * Creates a file and any missing parent directories on demand; an IOException is logged, not
 * thrown, and the final exists() check reports the outcome.
 */
package com.alrivan.util;

import java.io.File;
import java.io.IOException;

public class CommUtil {
    /**
     * 文件不存在时创建其上级目录和文件本身，文件存在则返回true
     */
    public static boolean checkFile(String path) {
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
            LogUtil.e("CommUtil", "checkFile error, path is " + path, e);
        }
        return file.exists();
    }
}
