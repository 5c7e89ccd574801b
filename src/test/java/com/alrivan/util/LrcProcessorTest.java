package com.alrivan.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LrcProcessorTest {

    private static String parse(LrcProcessor lrc, String text) throws Exception {
        List<Object> lines = lrc.process(new ByteArrayInputStream(text.getBytes("gb2312")));
        StringBuilder sb = new StringBuilder();
        for (Object line : lines) {
            sb.append(((Map) line).get("timeMill")).append('=').append(((Map) line).get("content")).append(';');
        }
        return sb.toString();
    }

    /** a GB2312 LRC file becomes its lines with their times in milliseconds. */
    @Test
    public void processesLyrics() throws Exception {
        assertEquals("10000=第一句;100500=第二句;", parse(new LrcProcessor(), "[00:10]第一句\n[01:40.50] 第二句 \n"));
    }

    /** Two fields are minutes and seconds (seconds below 60), three add hundredths unchecked; the rest is -1. */
    @Test
    public void timeTags() {
        LrcProcessor lrc = new LrcProcessor();
        assertEquals(100000L, (long) lrc.time2Long(new String[] {"01", "40"}));
        assertEquals(100500L, (long) lrc.time2Long(new String[] {"01", "40", "50"}));
        assertEquals(75000L, (long) lrc.time2Long(new String[] {"00", "75", "00"}));
        for (String[] bad : new String[][] {{"01"}, {"01", "60"}, {"-1", "10"}, {"aa", "10"}, {"01", "40", "x"}, {"1", "2", "3", "4"}}) {
            assertEquals(-1L, (long) lrc.time2Long(bad));
        }
    }

    /** Several tags on a line, sorting, untagged and bad lines skipped, ti/ar/by/al into the fields, a new list per call. */
    @Test
    public void linesAndTags() throws Exception {
        LrcProcessor lrc = new LrcProcessor();
        assertEquals("5000=chorus;20000=verse;30000=chorus;", parse(lrc,
                "[ti:Title]\n[ar:Singer]\n[by:Maker]\n[al:Album]\n[00:30.00][00:05.00]chorus\nno tag\n[01:60]bad\n[00:20]verse\n"));
        assertEquals("Title Singer Maker Album", lrc.songName + " " + lrc.singer + " " + lrc.author + " " + lrc.details);
        assertEquals("1000=again;", parse(lrc, "[00:01]again\n"));
    }
}
