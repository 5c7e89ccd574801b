/*
 * Tests HttpPost's music service calls against a local HTTP server whose address and file root
 * come from system properties. testPost sends a DES-encrypted XML request with a key built from a
 * time string and returns the decoded answer, while testPostListen and testPostlrc read plain
 * files by GET. Failures give empty results instead of exceptions.
 */
package com.alrivan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpPostTest {
    private static final String SERVER = System.getProperty("standin.url");

    /**
     * Polls the server's port every 100 ms and rethrows after the 101st failed connect, about ten
     * seconds, because the server may still be starting.
     */
    private static void awaitServer() throws Exception {
        for (int i = 0; ; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", new URL(SERVER).getPort()));
                return;
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** the music service answers the DES-encrypted request; listen and lyric GETs read the file server. */
    @Test
    public void musicService() throws Exception {
        awaitServer();
        // These files are written into the server's root for the GETs below; the listen file's
        // first line is a status and its second the URL that testPostListen returns.
        Files.write(Paths.get(System.getProperty("standin.root"), "music-listen.txt"), "status=0\nhttp://music.example/1.mp3\n".getBytes("UTF-8"));
        Files.write(Paths.get(System.getProperty("standin.root"), "music-song.lrc"), "[ti:F4]\n[00:10]line\n".getBytes("UTF-8"));
        HttpPost post = new HttpPost();
        String time = "20240101123456";
        // The time goes both into the query and into the key, so the server can derive the same
        // key; the answer is the request's fields in query form.
        assertEquals("title=F4&singer=Andy", post.testPost(SERVER + "/MSService/?t=" + time, time,
                "<request><title>F4</title><singer>Andy</singer></request>"));
        assertEquals("http://music.example/1.mp3", post.testPostListen(SERVER + "/music-listen.txt"));
        assertEquals(Arrays.asList("[ti:F4]", "[00:10]line"), post.testPostlrc(SERVER + "/music-song.lrc"));
    }

    /** The key is WoConfig's encryptionkey and the time's last three characters; DES/PKCS7 pads to whole blocks. */
    @Test
    public void keyFromTime() throws Exception {
        // The key is eight bytes ending in 456, the last three characters of the time.
        byte[] key = HttpPost.productClientKey("20240101123456");
        assertEquals("XXXXX456", new String(key));
        byte[] sent = DESEncrypter.desEncrypt("<a>1</a>".getBytes(), key);
        // DES works on 8-byte blocks, and an 8-byte input still gains a full padding block, giving
        // 16 bytes.
        assertEquals(16, sent.length);
        assertArrayEquals("<a>1</a>".getBytes(), DESEncrypter.desDecrypt(sent, key));
        // A zero-length key makes desEncrypt return null instead of throwing.
        assertNull(DESEncrypter.desEncrypt(sent, new byte[0]));
        // A two-character time has no last three characters, so taking them throws.
        assertThrows(StringIndexOutOfBoundsException.class, () -> HttpPost.productClientKey("12"));
    }

    /** A key the server can't read (not 200), a missing file: empty results, no exception. */
    @Test
    public void failuresGiveEmpty() throws Exception {
        awaitServer();
        HttpPost post = new HttpPost();
        // A key built from a different time suffix leaves the server unable to decrypt, so it does
        // not answer 200 and testPost returns an empty string.
        assertEquals("", post.testPost(SERVER + "/MSService/?t=20240101123456", "20240101123999", "<a>1</a>"));
        assertEquals("", post.testPostListen(SERVER + "/music-missing.txt"));
        assertTrue(post.testPostlrc(SERVER + "/music-missing.lrc").isEmpty());
    }
}
