/*
 * Static helpers for external storage state, storage root paths and free space on a path's file
 * system.
 */
package com.iflytek.yd.util;

import android.os.Environment;
import android.os.StatFs;

public class SDCardHelper
{

    public static boolean checkSDCardStatus()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableSpace(String path)
    {
        StatFs statfs = new StatFs(path);
        int blockSize = statfs.getBlockSize();
        long availableBlocks = statfs.getAvailableBlocks();
        // Holds back four blocks: 100 free blocks of 4096 bytes give 96 times 4096 = 393216; fewer
        // than four free blocks give a negative result.
        return (availableBlocks - 4L) * blockSize;
    }

    public static String getExternalStorageDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getRootDirectory()
    {
        return Environment.getRootDirectory().getAbsolutePath();
    }
}
