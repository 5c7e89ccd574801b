/*
 * Parses LRC lyrics, read as GB2312 text, into maps that each hold a timeMill Long in milliseconds
 * and a content string, sorted by time. process reads each line tag by tag. It stores ti, ar, by
 * and al values in the metadata fields and passes every other tag to time2Long. Each valid time
 * becomes one entry carrying the text after the line's last closing bracket. TimeCompare then
 * orders the entries, and each call replaces lists and the four metadata fields.
 */
package com.alrivan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC歌词文件处理器
 */
public class LrcProcessor {
    // 演唱歌曲的歌手
    public String singer = null;
    // 歌曲名称
    public String songName = null;
    // 歌词作者
    public String author = null;
    // 描述信息
    public String details = null;
    // 解析出的歌词列表
    public ArrayList<Object> lists = null;

    /**
     * 解析歌词
     * 返回按时间排序的歌词列表，每项包含 timeMill 和 content
     * @param lrcFile
     * @return ArrayList<Object>
     */
    public ArrayList<Object> process(InputStream lrcFile) {
        // Local lists and details shadow the fields of the same names, and neither local is used
        // below. Results go into this.lists; the ti, ar, by and al tags go into songName, singer,
        // author and details at the end.
        LinkedList<String> lists = new LinkedList<String>();
        LinkedList<String> details = new LinkedList<String>();
        // Keyed in upper case; a tag absent from the file leaves its key missing, so its field
        // ends up null.
        HashMap<String, String> ahead = new HashMap<String, String>();
        HashMap lrcMap = new HashMap<String, String>();
        this.lists = new ArrayList<Object>();
        InputStreamReader reader = null;
        try {
            // 编码集为gb2312 区分大小写 UTF-8 ISO...
            reader = new InputStreamReader(lrcFile, "gb2312");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader buffer = new BufferedReader(reader);
        String line = null;
        String content = null;
        // Carries over between lines, but the first pass of each line still reads from offset 0
        // because timesCount is reset.
        int timeStrLength = 0;// 标记lrc上时间的字符串长度
        int timesCount = 0;// 标记一行中已处理的时间标签个数
        int lrcCount = 0;// 已加入列表的歌词条数
        Pattern p = Pattern.compile("(?<=\\[).*?(?=\\])");// 去掉"[]"
        Matcher m = null;
        try {
            while ((line = buffer.readLine()) != null) {
                timesCount = 0;
                // Offsets step by the last tag's length plus 2. For [00:12.00][01:30.00]Hello,
                // offset 0 reads 00:12.00 (length 10) and offset 10 reads 01:30.00. Offset 20
                // leaves Hello with no tag, so the line ends and both entries get Hello. An empty
                // line never enters the loop.
                while (timeStrLength * timesCount + 1 <= line.length()) {
                    String subLine = line.substring(timeStrLength * timesCount,
                            line.length());
                    timesCount++;
                    m = p.matcher(subLine);
                    if (m.find()) {
                        String timeStr = m.group();
                        timeStrLength = timeStr.length() + 2;
                        // Splitting on colon or dot turns a time into [01, 30, 00], and a tag such
                        // as [ti:Mr. X] into pieces of which only Mr is kept as the title.
                        String[] s = timeStr.substring(0, timeStr.length())
                                .split("\\:|\\.");
                        if (s[0].equals("ti")) {
                            // 标题
                            if (s.length > 1) {
                                ahead.put("TI", s[1]);
                            }
                        } else if (s[0].equals("ar")) {
                            // 演唱者
                            if (s.length > 1) {
                                ahead.put("AR", s[1]);
                            }
                        } else if (s[0].equals("by")) {
                            // 编曲
                            if (s.length > 1) {
                                ahead.put("BY", s[1]);
                            }
                        } else if (s[0].equals("al")) {
                            // 专辑
                            if (s.length > 1) {
                                ahead.put("AL", s[1]);
                            }
                        } else {
                            // Other tags such as [offset:500] reach here too; they fail to parse,
                            // give -1 and are dropped.
                            Long timeMill = time2Long(s);
                            if (timeMill != -1) {
                                lrcCount++;
                                lrcMap = new HashMap<String, Object>();
                                lrcMap.put("timeMill", timeMill);
                                // 获取歌词,每个时间标签的歌词可能相同
                                String msg = line.substring(line
                                        .lastIndexOf("]") + 1, line.length());
                                content = msg.trim(); //去掉空格
                                lrcMap.put("content", content);
                                // 加入List
                                this.lists.add(lrcMap);
                            }
                        }
                    } else {
                        //就是说当前行没有时间标签，
                        //要不是歌词的连续行，要不就是别的什么信息，不是正在的歌词
                        if (timesCount != 0) {
                            // timesCount was already incremented for this pass, so a pass that
                            // finds no tag ends work on the line.
                            break;
                        }
                        content += line;
                        lrcMap.put("content", lrcMap.get("content") + content);
                        this.lists.remove(lrcCount - 1);
                        this.lists.add(lrcMap);
                    }
                }
            }
            buffer.close();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { buffer.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        songName = ahead.get("TI");
        singer = ahead.get("AR");
        author = ahead.get("BY");
        this.details = ahead.get("AL");
        // Collections.sort is stable, so entries with equal times keep their order from the file.
        Collections.sort(this.lists, new TimeCompare());
        return this.lists;
    }

    /**
     * 截取出歌词上的时间，把时间类型由String转换成Long型
     * 00:00.00  [00:00] [01:40.00]
     * @param time
     * @return Long
     */
    public Long time2Long(String[] time) {
        Long result = null;
        // -1 is the invalid marker that process tests for; fewer than 2 or more than 3 parts give
        // it.
        if (time.length < 2) {
            result = -1l;
        } else if (time.length == 2) {
            // 00:00] 的形式，即分和秒
            try {
                int min = Integer.parseInt(time[0]);
                int sec = Integer.parseInt(time[1]);
                // Only the two-part form checks ranges. [01:40] gives (1*60 + 40) * 1000 = 100000,
                // while [01:75] throws here and the catch turns it into -1.
                if (min >= 0 && sec >= 0 && sec < 60) {
                    result = (min * 60 + sec) * 1000l;
                } else {
                    throw new RuntimeException("数字不合法!");
                }
            } catch (Exception e) {
                result = -1l;
            }
        } else if (time.length == 3) {
            // 00:00.00 的形式，即分、秒和百分秒
            try {
                int min = Integer.parseInt(time[0]);
                int sec = Integer.parseInt(time[1]);
                int mill = Integer.parseInt(time[2]);
                // The third part counts hundredths of a second: [01:40.50] gives 100000 + 50*10 =
                // 100500.
                result = (min * 60 + sec) * 1000l + mill * 10l;
            } catch (NumberFormatException e) {
                result = -1l;
            }
        } else {
            result = -1l;
        }
        return result;
    }

    /**
     * 内部类，构造一个歌词时间比较器，实现Comparator接口
     */
    public class TimeCompare implements Comparator {
        /**
         * Every entry process adds is a HashMap with a Long under timeMill, which these casts rely
         * on.
         */
        @Override
        public int compare(Object object1, Object object2) {
            // 传入的是HashMap类型的参数
            HashMap map1 = (HashMap) object1;
            HashMap map2 = (HashMap) object2;
            Long time1 = (Long) map1.get("timeMill");
            Long time2 = (Long) map2.get("timeMill");
            return time1.compareTo(time2); // 升序
        }
    }
}
