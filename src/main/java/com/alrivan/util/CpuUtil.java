/*
 * Reads CPU facts from sysfs and procfs. The constructor fills the core count and cpu0's min and
 * max frequency once, and isLowendCpu classifies the device from those values. getUsage computes
 * load from /proc/stat through a CpuLoad created on first use, which keeps the previous sample
 * between calls so that each result covers the interval since the last one.
 */
package com.alrivan.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public final class CpuUtil {

    private static final String TAG = "CpuUtil";

    /**
     * Compared against cpuinfo_max_freq, which sysfs reports in kHz.
     */
    private static final int NORMAL_FREQUENCE = 1100000;

    private CpuLoad mCpuLoad;

    private int mCoreCount = 0;
    private int mMaxFrequency = 0;
    private int mMinFrequency = 0;

    public CpuUtil() {
        readInfo();
    }

    public int getCoreCount() {
        return mCoreCount;
    }

    public int getMaxFrequency() {
        return mMaxFrequency;
    }

    public int getMinFrequency() {
        return mMinFrequency;
    }

    /**
     * True only for at most one core with a known max frequency below the threshold. For example,
     * 1 core at 1000000 gives true, while a max frequency of 0 (file unreadable) gives false.
     */
    public boolean isLowendCpu() {
        if (getCoreCount() <= 1
                && mMaxFrequency > 0
                && mMaxFrequency < NORMAL_FREQUENCE) {
            return true;
        } else {
            return false;
        }
    }

    public long getUsage() {
        if (mCpuLoad == null) {
            mCpuLoad = new CpuLoad();
        }
        return mCpuLoad.getUsage();
    }

    /**
     * listFiles returns null if the directory can't be listed, which throws here and falls back to
     * one core. A failed frequency read leaves that field at 0.
     */
    private void readInfo() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            mCoreCount = files.length;
        } catch (Exception e) {
            LogUtil.e(TAG, "readInfo()", e);
            mCoreCount = 1;
        }

        try {
            mMaxFrequency =
                    readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        } catch (Exception e) {
            LogUtil.e(TAG, "read MaxFrequency exception", e);
        }

        try {
            mMinFrequency =
                    readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
        } catch (Exception e) {
            LogUtil.e(TAG, "read MinFrequency exception", e);
        }
    }

    /**
     * readDeviceFile returns an empty string on any read failure, so parseInt throws and the
     * result stays 0. The content is all lines joined, so only a file holding a single numeric
     * line parses.
     */
    public static int readSystemFileAsInt(final String fileName) throws Exception{
        int ret = 0;

        String content = readDeviceFile(fileName);
        if(content != null) {
            try {
                ret= Integer.parseInt(content);
            } catch(NumberFormatException e) {
                LogUtil.e(TAG, "readSystemFileAsInt()", e);
            }
        }

        return ret;
    }

    /**
     * Joins lines with no separator and returns an empty string for an empty path or any read
     * error, never null.
     */
    private static String readDeviceFile(final String fileName) {
        if (TextUtils.isEmpty(fileName))
            return "";

        StringBuilder sb = null;
        BufferedReader br = null;

        try {

            sb = new StringBuilder();
            br = new BufferedReader(new FileReader(fileName));
            for (String line = br.readLine(); line != null; line = br.readLine())
                sb.append(line);

            return sb.toString();

        } catch (Exception e) {
            LogUtil.e(TAG, "readDeviceFile()", e);
            return "";

        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "readDeviceFile()", e);
                }
        }
    }

    private static class CpuFilter implements FileFilter {
        public boolean accept(File file) {
            // Matches only cpu0 through cpu9, which excludes entries such as cpufreq and cpuidle
            // and any two-digit names.
            String filter = "cpu[0-9]";
            String fileName = file.getName();
            if (Pattern.matches(filter, fileName))
                return true;
            return false;
        }
    }

    private static class CpuLoad
    {
        public long m_lTotal;
        public long m_lIdle;
        public long m_lUsage;

        public CpuLoad() {
            m_lTotal = 0L;
            m_lIdle = 0L;
            m_lUsage = 0L;
        }

        /**
         * Keeps the previous value if reading fails and clamps the result to 0..100. The clamp
         * also absorbs NaN or infinity from a zero denominator after the long cast.
         */
        public long getUsage() {
            try {
                ReadUsage();
            } catch (Exception e) {
                LogUtil.e(TAG, "getUsage()", e);
            }
            if (m_lUsage < 0L)
                m_lUsage = 0L;
            if (m_lUsage > 100L)
                m_lUsage = 100L;
            return m_lUsage;
        }
        
        private void ReadUsage() {
            // first line of /proc/stat: "cpu  user nice system idle iowait irq softirq ..."
            String usageString = readDeviceFile("/proc/stat");
            // The double space after "cpu" leaves index 1 empty. Indices 2 to 4 are user, nice and
            // system, 5 is idle, and 6 to 8 are iowait, irq and softirq.
            String[] usageStrings = usageString.split(" ");
            long total = Long.parseLong(usageStrings[2]) +
                         Long.parseLong(usageStrings[3]) +
                         Long.parseLong(usageStrings[4]) +
                         Long.parseLong(usageStrings[6]) + 
                         Long.parseLong(usageStrings[7]) + 
                         Long.parseLong(usageStrings[8]);
            long idle = Long.parseLong(usageStrings[5]);
            // Gives the busy share since the previous sample. For example, a previous total of
            // 1000 and idle of 4000, now 1100 and 4300, gives 100*100/(100+300)=25. On the first
            // call the previous values are 0, so the result is the average since boot.
            m_lUsage = (long)(((total - m_lTotal) * 100F) / ((total - m_lTotal) + idle - m_lIdle));
            m_lTotal = total;
            m_lIdle = idle;
        }
    }

}
