/*
 * Tests BlcOpLogHelper's operation log. It covers op codes chosen from focus and action, a window
 * that drops a repeat of the last code, a daily limit, an audit key in mode 0, and sending to the
 * log server once the day's config has come. Before each test, freshProcess clears the log SDK's
 * static singletons. seedConfig writes a cached config for today into default SharedPreferences.
 * recording() copies each built OpLogRecord into records, and codes() joins their op codes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlcOpLogHelperTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<OpLogRecord> records = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Without this, a config or a last op code left by an earlier test would change which logs
        // get built here.
        freshProcess();
    }

    /** a log before the day's config is dropped and fetches it; then logs go out with op code and audit key (mode 0). */
    @Test
    public void logsGoOutOnceDayConfigHasCome() throws Exception {
        File settings = new File(System.getProperty("standin.root"), "settings.properties");
        // The config fetched during this test is expected to carry mode 0, hence the auditKey
        // pattern checked at the end; the file is deleted in finally so other tests see no
        // setting.
        Files.write(settings.toPath(), "logmode=0\n".getBytes());
        // A package name unique to this run picks its lines out of everything the server has
        // received.
        String pkg = "job15." + System.currentTimeMillis();
        try {
            await(() -> received() != null);
            BlcOpLogHelper helper = new BlcOpLogHelper(app);
            // Nothing in this test has seeded a config, so this TTS log comes before one exists.
            // The wait below shows the config arriving, and the single line counted at the end
            // shows this log never reached the server.
            helper.appendTtsLog("LX_100001", pkg);
            await(() -> LogConfigManager.getInstance(app).getLogConfig() != null);
            helper.appendRecognizeLog("music", "play", pkg, null);
            // Runs what was posted to the main looper in the next three simulated seconds before
            // the server is polled for the package.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            await(() -> received().contains(pkg));
        } finally {
            settings.delete();
        }
        List<String> lines = new ArrayList<>();
        for (String line : received().split("\n")) {
            if (line.contains("usedapp:" + pkg + ";")) lines.add(line);
        }
        // Exactly one line means only the recognize log went out.
        assertEquals(1, lines.size());
        // music|play maps to LX_100006, and the audit key is the code, an underscore and digits,
        // the form code_time that the agent's listenOperation answers.
        assertTrue(lines.get(0), lines.get(0).matches(".*opcode:LX_100006;.*auditKey:LX_100006_\\d+;.*"));
    }

    @Test
    public void opCodesAndFocusRules() {
        assertEquals("LX_100006", OpCodeMap.getOpCode("music|play"));
        // Keys are focus|action; an empty focus and a null key both fall back to LX_500004.
        assertEquals("LX_500004", OpCodeMap.getOpCode("|music"));
        assertEquals("LX_500004", OpCodeMap.getOpCode(null));
        // Limit 100 and mode 1, stamped now, so the helper finds today's config in preferences.
        seedConfig(100, 1);
        BlcOpLogHelper helper = recording();
        // Each row is focus, action and the last argument. The expected codes show the rules:
        // microblog gives LX_100033 only with send; message gives LX_100002 for call and LX_500004
        // for sms; contacts maps send, create and find to LX_100004, LX_100003 and LX_500004; app
        // maps launch and open to LX_100007 and search to LX_100008.
        String[][] calls = {{"microblog", null, "{}"}, {"microblog", "send", null}, {"message", "sms", null},
                {"message", "call", null}, {"contacts", "send", null}, {"contacts", "create", null},
                {"contacts", "find", null}, {"app", "launch", null}, {"app", "search", null}, {"app", "open", null}};
        for (String[] c : calls) helper.appendRecognizeLog(c[0], c[1], "pkg", c[2]);
        // No two equal codes are adjacent, so the repeat window drops none of the ten.
        assertEquals("LX_500004 LX_100033 LX_500004 LX_100002 LX_100004 LX_100003 LX_500004 LX_100007 LX_100008 LX_100007 ", codes());
    }

    @Test
    public void fiveSecondDeduplication() {
        seedConfig(100, 1);
        BlcOpLogHelper helper = recording();
        // Of the seven calls before the idle, three build a record. The second and third LX_100001
        // repeat the last code within five seconds, and XX_100001 and null build nothing.
        // LX_100002, then LX_100001, each differ from the code before them.
        helper.appendTtsLog("LX_100001", null);
        helper.appendTtsLog("LX_100001", null);
        recording().appendTtsLog("LX_100001", null); // the window holds across helpers
        helper.appendTtsLog("XX_100001", null);
        helper.appendTtsLog(null, null);
        helper.appendTtsLog("LX_100002", null);
        helper.appendTtsLog("LX_100001", null);
        // Five simulated seconds close the window, so the same LX_100001 is built again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        helper.appendTtsLog("LX_100001", null);
        assertEquals("LX_100001 LX_100002 LX_100001 LX_100001 ", codes());
        assertFalse(records.get(0).toString().contains("auditKey")); // mode 1: no audit id
    }

    @Test
    public void dailyLimit() throws Exception {
        // A limit of 2 refuses the third log of the day, and mode 0 adds an auditKey to each
        // record.
        seedConfig(2, 0);
        BlcOpLogHelper helper = recording();
        helper.appendTtsLog("LX_100001", null);
        helper.appendTtsLog("LX_100002", null);
        helper.appendTtsLog("LX_100003", null);
        assertEquals("LX_100001 LX_100002 ", codes());
        assertTrue(records.get(1).toString().contains("auditKey:LX_100002_"));
        freshProcess(); // the day's count outlives the process
        recording().appendTtsLog("LX_100004", null);
        // Still two: LX_100004 was never built, though the singletons were made anew.
        assertEquals(2, records.size());
    }

    @Test
    public void noAgentAndUnsetIntSetting() throws Exception {
        MobileAgentLogger logger = MobileAgentLogger.getInstance(app);
        Field agent = MobileAgentLogger.class.getDeclaredField("agent");
        agent.setAccessible(true);
        // recordOperation then answers null instead of failing.
        agent.set(logger, null); // the factory gave none
        assertNull(logger.recordOperation("LX_100001", 1));
        LogStorage.getInstance(app);
        // An int that was never stored gives back the default passed in.
        assertEquals(7, SettingStore.getInstance().getIntSetting("never.stored", 7));
    }

    private BlcOpLogHelper recording() {
        return new BlcOpLogHelper(app) {
            @Override
            protected OpLogRecord buildLog(Context c, String op, long start, long end, String result, String pkg) {
                // The real record is kept and only copied, so records holds exactly what
                // super.buildLog made; logs dropped by the window or the limit never appear, which
                // the assertions count on.
                OpLogRecord record = super.buildLog(c, op, start, end, result, pkg);
                records.add(record);
                return record;
            }
        };
    }

    private String codes() {
        StringBuilder sb = new StringBuilder();
        for (OpLogRecord r : records) sb.append(r.getOpCode()).append(' ');
        return sb.toString();
    }

    /** Today's config as LogConfigManager caches it. */
    private void seedConfig(int limit, int mode) {
        // Last fetch time, limit and mode under the prefix LogConfigManager reads; a fetch time of
        // now makes it today's config. commit writes at once, so a helper built right after sees
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("com.iflytek.cmccLAST_GET_LOG_CONFIG_TIME", System.currentTimeMillis())
                .putInt("com.iflytek.cmccLAST_GET_LOG_LIMIT", limit).putInt("com.iflytek.cmccLAST_GET_LOG_MODE", mode).commit();
    }

    /** The log SDK's singletons made anew from this test's app, as in a new process (Robolectric keeps statics between tests). */
    public static void freshProcess() throws Exception {
        for (String f : new String[] {"unnamed.LogStorage.instance", "unnamed.SettingStore.instance",
                "unnamed.LogConfigManager.instance", "unnamed.MobileAgentLogger.instance",
                "unnamed.BlcOpLogHelper.lastOpCode", "com.iflytek.log.blc.factory.BlcLoggerFactory.logManager"}) {
            // Each entry is a class name and a static field joined at the last dot. Setting the
            // field to null makes the next getInstance build a new object, and clearing lastOpCode
            // also ends any repeat window.
            Field field = Class.forName(f.substring(0, f.lastIndexOf('.'))).getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The lines the stand-in log server received; null while it is not up. */
    public static String received() {
        // GETs /received-logs under the URL in the standin.url property; any failure, such as
        // nothing listening yet, gives null.
        try (InputStream in = new URL(System.getProperty("standin.url") + "/received-logs").openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times, 100 ms apart (about 30 s), then asserts once more so a timeout
        // fails on the condition's last value.
        for (int i = 0; i < 300 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }
}
