/*
 * Each test drives one class directly with small inputs. The HTTP test answers from serveOnce on
 * loopback and records listener calls through dynamic proxies. It borrows BlcOpLogHelperTest.await
 * to wait for the asynchronous upload.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.iflytek.yd.business.AppConfig;
import com.iflytek.yd.http.interfaces.HttpContext;
import com.iflytek.yd.http.listener.OnHttpTransListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules under the operation-log upload: day compare, the line file, gzip and xor, the answer parser. */
@RunWith(RobolectricTestRunner.class)
public class LogSdkUtilsTest {

    @Test
    public void dateCompareByDay() {
        // 0 means the same day whatever the hours; 1 means the second date falls on a later day
        // and -1 on an earlier one. The pairs cross a month end and a year end both ways, and the
        // last one is the day after February.
        assertEquals(0, DateCompare.compareDates(date(2024, 1, 31, 0), date(2024, 1, 31, 23)));
        assertEquals(1, DateCompare.compareDates(date(2024, 1, 31, 23), date(2024, 2, 1, 0)));
        assertEquals(1, DateCompare.compareDates(date(2023, 12, 31, 0), date(2024, 1, 1, 0)));
        assertEquals(-1, DateCompare.compareDates(date(2024, 2, 1, 0), date(2024, 1, 31, 0)));
        assertEquals(-1, DateCompare.compareDates(date(2024, 1, 1, 0), date(2023, 12, 31, 0)));
        assertEquals(-1, DateCompare.compareDates(date(2024, 3, 2, 0), date(2024, 3, 1, 0)));
    }

    @Test
    public void logFileCountsAndDeletesLines() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.log").getPath();
        LogFile file = new LogFile(path);
        assertEquals(0, file.getLineCount());
        // The answers 0, 1, 3 and 4 grow by the lines each call adds, with "c\nd" counting as two.
        assertEquals(0, file.appendLine("x"));
        assertEquals(1, file.appendLine("ab"));
        assertEquals(3, file.appendLine("c\nd"));
        assertEquals(4, new LogFile(path).appendLine("ef")); // counts the lines on disk first
        assertEquals(Arrays.asList("ab", "c"), file.readTopLines(2));
        assertEquals(2, file.deleteTopLines(2));
        assertEquals(Arrays.asList("d", "ef"), file.readTopLines(10));
        assertEquals(0, file.deleteTopLines(5));
        assertEquals(0, new File(path).length());
        assertTrue(LogFile.readLines(path, 0).isEmpty());
    }

    @Test
    public void gzipRoundTripAndXorLimits() throws Exception {
        // Non-ASCII text and the semicolon have to come back byte for byte.
        byte[] text = "<log>操作日志 a;b</log>".getBytes("UTF-8");
        assertArrayEquals(text, GzipUtils.unGZip(GzipUtils.gZip(text)));
        byte[] zeros = new byte[300000]; // packs far beyond 100:1, so the read buffer has to grow
        assertArrayEquals(zeros, GzipUtils.unGZip(GzipUtils.gZip(zeros)));
        // Input that is not gzip gives null rather than an exception.
        assertNull(GzipUtils.unGZip("not gzip".getBytes()));
        byte[] data = {1, 2, 3};
        // A key longer than the data, an empty key and a null key all give null.
        assertNull(GzipUtils.xor(data, new byte[4]));
        assertNull(GzipUtils.xor(data, new byte[0]));
        assertNull(GzipUtils.xor(data, null));
        // Only the first key-length bytes change: 1^1=0 and 2^2=0, while 3 stays.
        assertArrayEquals(new byte[] {0, 0, 3}, GzipUtils.xor(data, new byte[] {1, 2}));
        // The call above changed data in place to {0, 0, 3}, so the same key now restores {1, 2,
        // 3}.
        assertArrayEquals(new byte[] {1, 2, 3}, GzipUtils.xor(data, new byte[] {1, 2}));
    }

    @Test
    public void gzipOnApi19() {
        String sdk = Build.VERSION.SDK;
        // SDK is set to "19" so GzipUtils runs as on that API level, then set back so later tests
        // see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "19");
        byte[] text = "<log>a</log>".getBytes();
        assertArrayEquals(text, GzipUtils.unGZip(GzipUtils.gZip(text)));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
    }

    @Test
    public void badContentLengthAndUndecryptableAnswerAreErrors() throws Exception {
        StringBuilder calls = new StringBuilder();
        HttpTransferTask task = new HttpTransferTask((OnHttpTransListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OnHttpTransListener.class}, (p, m, a) -> {
                    calls.append(m.getName()).append(a == null ? " " : " " + a[0] + " ");
                    // A proxy returning null for an int method would throw on unboxing, so int
                    // methods get 0.
                    return m.getReturnType() == int.class ? 0 : null;
                }));
        task.setUncaughtExceptionHandler((t, e) -> calls.append(e)); // on a device: the process ends
        task.startGet(serveOnce("Content-Length: x\r\n\r\nok"));
        // Waits for the task thread so its calls are in the builder before UserManager starts.
        task.join();
        new UserManager((e, info, id, type) -> calls.append(e + " " + info), (HttpContext) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HttpContext.class}, (p, m, a) -> null),
                new AppConfig(RuntimeEnvironment.getApplication()), serveOnce("Content-Length: 2\r\n\r\nok"))
                .uploadLog(new ArrayList<>(Arrays.asList("a")));
        BlcOpLogHelperTest.await(() -> calls.toString().endsWith("null")); // else the upload stays in flight
        // The task reported onError 801703 for the unreadable length without reaching the
        // exception handler. UserManager's callback then added "0 null" for the two-byte body it
        // cannot decrypt.
        assertEquals("onError 801703 0 null", calls.toString());
    }

    /** A loopback address that answers one request with 200 and these headers and body. */
    private static String serveOnce(String answer) throws Exception {
        // Port 0 lets the system choose a free port; the try closes both sockets after the single
        // reply.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket closed = server; Socket s = server.accept()) {
                // The request is read once and ignored; only the canned answer matters.
                s.getInputStream().read(new byte[8192]);
                s.getOutputStream().write(("HTTP/1.0 200 OK\r\n" + answer).getBytes());
            } catch (Exception e) { }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    @Test
    public void responseParserStatusAndFlattening() {
        // Type 25 parses into UploadForbidInfo, and status SUCCESS counts as success.
        UploadForbidInfo sent = (UploadForbidInfo) ResponseParser.parseByType(25,
                "<response><status>SUCCESS</status><descinfo>2 logs</descinfo></response>");
        assertTrue(sent.isSuccessful());
        assertEquals("2 logs", sent.getDesc());
        assertFalse(((UploadForbidInfo) ResponseParser.parseByType(25, "<response><status>busy</status></response>")).isSuccessful());
        // Type 36 parses into LogUploadConfig, where 000000 is the success status.
        LogUploadConfig config = (LogUploadConfig) ResponseParser.parseByType(36,
                "<response><status>000000</status><uid>u</uid><loglimit>7</loglimit><logmode>0</logmode></response>");
        assertTrue(config.isSuccessful());
        assertEquals("u 7 0", config.getUid() + " " + config.getLogLimit() + " " + config.getLogMode());
        config = (LogUploadConfig) ResponseParser.parseByType(36,
                "<response><status>1</status><loglimit>x</loglimit><logmode>0</logmode></response>");
        assertFalse(config.isSuccessful());
        // The limit reads 0 and the mode 1, though the answer carries mode 0.
        assertEquals("0 1", config.getLogLimit() + " " + config.getLogMode()); // a bad limit leaves the mode too
        // repeated leaves are numbered (status0, status1), nested ones prefixed (r0status): no "status" then
        assertNull(ResponseParser.parseByType(25, "<response><status>success</status><status>success</status></response>"));
        assertNull(ResponseParser.parseByType(25, "<response><r><status>success</status></r></response>"));
        // An empty status, a cut-off document, an empty string and an unknown type 9 each give
        // null.
        assertNull(ResponseParser.parseByType(25, "<response><status></status></response>"));
        assertNull(ResponseParser.parseByType(25, "<response><status>"));
        assertNull(ResponseParser.parseByType(25, ""));
        assertNull(ResponseParser.parseByType(9, "<response><status>success</status></response>"));
    }

    private static Date date(int year, int month, int day, int hour) {
        // month is 1-based here, while GregorianCalendar counts from 0, hence month - 1.
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTime();
    }
}
