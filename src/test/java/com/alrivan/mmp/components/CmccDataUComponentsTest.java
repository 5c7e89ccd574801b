/*
 * Checks CmccDataUComponents both through the script bridge of a BrowserCore and by calling it
 * directly. setUp resets process state through freshProcess. The bridge test waits for the log
 * server, sends addLog as a JS prompt and then waits until the line shows at the server and the
 * local op-log file is empty. The second test reads LogConfig after each exec, showing which call
 * and which arguments change the five config values.
 */
package com.alrivan.mmp.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.BlcOpLogHelperTest.await;
import static unnamed.BlcOpLogHelperTest.received;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;

import com.alrivan.mmp.core.webcore.BrowserCore;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BlcOpLogHelperTest;
import unnamed.LogConfig;

@RunWith(RobolectricTestRunner.class)
public class CmccDataUComponentsTest {

    @Before
    public void setUp() throws Exception {
        BlcOpLogHelperTest.freshProcess();
    }

    /** the page's addLog through the script bridge; the line reaches the log server and leaves the local file. */
    @Test
    public void addLogThroughBridgeReachesServer() throws Exception {
        // Nothing is logged until received() gives a non-null value.
        await(() -> received() != null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrowserCore core = new BrowserCore(activity);
        long time = System.currentTimeMillis();
        // A time-stamped code makes this run's line distinguishable among everything the server
        // has received.
        String code = "WEB_" + time;
        JsPromptResult result = new JsPromptResult(r -> { });
        // The prompt message carries the class and action as a JSON array after the "iflytek:"
        // prefix, and the default value carries the argument array.
        shadowOf(core).getWebChromeClient().onJsPrompt(core, "file:///android_asset/index.html",
                "iflytek:[\"com.alrivan.mmp.components.CmccDataUComponents\",\"addLog\"]",
                "[{\"code\":\"" + code + "\",\"time\":" + time + ",\"uid\":\"u1\"}]", result);
        assertEquals("{code:\"OK\",message:\"OK\"}", result.getStringResult());
        // Idling the main looper for 3 seconds lets the delayed upload run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        File file = new File(activity.getFilesDir(), "lingxi_sdk_op.log");
        // A file that exists but has length 0 shows the line was written locally and cleared once
        // sent.
        await(() -> received().contains("opcode:" + code + ";") && file.exists() && file.length() == 0);
        // The audit key joins code and time with an underscore, e.g. WEB_1700 with time 1700 gives
        // WEB_1700_1700.
        assertTrue(received().contains("auditkey:" + code + "_" + time + ";"));
    }

    @Test
    public void defaultsAndNonNumericVersionCode() {
        CmccDataUComponents components = new CmccDataUComponents();
        // The second argument is null: the component is used here without a manager.
        components.init(RuntimeEnvironment.getApplication(), null);
        components.exec("addBlcLog", "[{\"code\":\"A\"}]");
        // An entry holding only a code leaves all five values at their defaults.
        assertEquals("YOUR_BLC_APP_ID com.iflytek.lingxiwebapp 1.0.1001 1001 27010000", config());
        String bad = "[{\"code\":\"B\",\"appId\":\"id\",\"packageName\":\"p\",\"versionName\":\"2\",\"versionCode\":\"v2\",\"channel\":\"c\"}]";
        components.exec("addLog", bad); // the CMCC version parse fails before BLC
        assertEquals("YOUR_BLC_APP_ID com.iflytek.lingxiwebapp 1.0.1001 1001 27010000", config());
        // addBlcLog takes all five fields as given, including the non-numeric versionCode "v2".
        components.exec("addBlcLog", bad);
        assertEquals("id p 2 v2 c", config());
    }

    private static String config() {
        return LogConfig.getAppId() + " " + LogConfig.getPackageName() + " " + LogConfig.getVersionName() + " "
                + LogConfig.getVersionCode() + " " + LogConfig.getChannel();
    }
}
