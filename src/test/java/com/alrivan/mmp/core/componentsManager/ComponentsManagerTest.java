/*
 * Tests how ComponentsManager dispatches bridge calls by class name and formats their results.
 * Calls go either through the prompt helper against HomeActivity's core or straight to a manager
 * built on that core. Two nested classes serve as components. Counting implements Components and
 * counts its constructions; Outer has only exec and onDestroy, the shape of a component found by
 * reflection. The tests cover ComponentsResult's string forms, caching of static components,
 * not-found and error results, and onDestroy reaching dynamic components.
 */
package com.alrivan.mmp.core.componentsManager;

import static com.alrivan.mmp.core.webcore.BrowserCoreTest.container;
import static com.alrivan.mmp.core.webcore.BrowserCoreTest.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.alrivan.activity.HomeActivity;
import com.alrivan.mmp.core.webcore.BrowserCore;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ComponentsManagerTest {
    private HomeActivity home;
    private BrowserCore core;

    @Before
    public void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        core = container(home).getBrowserCore();
    }

    @Test
    public void componentsByClassNameThroughTheBridge() throws Exception {
        assertEquals("{code:\"OK\",message:\"toast show\"}",
                prompt(core, "com.alrivan.mmp.components.DemoComponents", "toast", "[\"你好\"]"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // After 3 seconds the toast's dismissal is reported back to the page by loading a
        // javascript: URL that calls onToastSuccess.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("javascript:onToastSuccess('toast dismiss')", shadowOf(core).getLastLoadedUrl());
        assertEquals(3, new JSONObject(prompt(core, "com.alrivan.mmp.components.DemoComponents",
                "getContactsInfo", "[]")).getJSONArray("message").length()); // the three contacts only
        JSONObject device = new JSONObject(prompt(core, "com.alrivan.mmp.components.DeviceInfoComponents",
                "getDeviceInfo", "[]")).getJSONObject("message");
        DisplayMetrics metrics = home.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, device.getInt("screenWidth"));
        assertEquals(android.os.Build.MODEL, device.getString("model"));
        assertTrue(device.has("cpuCount"));
        String prefs = "com.alrivan.mmp.components.database.SharedPreferencesComponents";
        // The arguments are the store name, the key and the value.
        assertEquals("{code:\"OK\",message:\"OK\"}", prompt(core, prefs, "putString", "[\"mmp_web\",\"k\",\"值\"]"));
        assertEquals("{code:\"OK\",message:\"值\"}", prompt(core, prefs, "getString", "[\"mmp_web\",\"k\"]"));
        assertEquals("值", home.getSharedPreferences("mmp_web", Context.MODE_PRIVATE).getString("k", null));
        // each call names its store, and a later name opens that store
        prompt(core, prefs, "putString", "[\"reader_settings\",\"font_size\",\"18sp\"]");
        prompt(core, prefs, "putString", "[\"account\",\"font_size\",\"12sp\"]");
        assertEquals("{code:\"OK\",message:\"18sp\"}", prompt(core, prefs, "getString", "[\"reader_settings\",\"font_size\"]"));
        assertEquals("12sp", home.getSharedPreferences("account", Context.MODE_PRIVATE).getString("font_size", null));
    }

    @Test
    public void resultStringsForEachForm() throws Exception {
        // Keys are written without quotes, while string values are quoted and escaped, as "a\"b"
        // and the newline written as \n show.
        assertEquals("{code:\"OK\",message:\"OK\"}", new ComponentsResult().getJSONString());
        assertEquals("{code:\"a\\\"b\",message:\"x\\ny\"}", new ComponentsResult("a\"b", "x\ny").getJSONString());
        // Numbers, booleans, arrays and objects are written raw, without quotes.
        assertEquals("{code:\"OK\",message:5}", new ComponentsResult("OK", 5).getJSONString());
        assertEquals("{code:\"OK\",message:1.5}", new ComponentsResult("OK", 1.5f).getJSONString());
        assertEquals("{code:\"OK\",message:true}", new ComponentsResult("OK", true).getJSONString());
        assertEquals("{code:\"OK\",message:[\"a\",1]}",
                new ComponentsResult("OK", new JSONArray().put("a").put(1)).getJSONString());
        assertEquals("{code:\"OK\",message:{\"k\":\"v\"}}",
                new ComponentsResult("OK", new JSONObject().put("k", "v")).getJSONString());
    }

    /** A component found by class name. */
    public static class Counting implements Components {
        /**
         * Counts constructions across the test class; staticAndDynamicPaths resets it to 0 before
         * use.
         */
        static int made;
        Object host;

        public Counting() {
            made++;
        }

        public void init(Context ctx, Object componentsManagerObj) {
            host = componentsManagerObj;
        }

        public ComponentsResult exec(String action, String args) {
            // The action "null" returns null so the manager's fallback string can be checked; any
            // other action reports the count so far.
            return "null".equals(action) ? null : new ComponentsResult(Components.OK, made);
        }

        public void onDestroy() {
        }
    }

    /** What a component loaded from an outer apk looks like: no Components type, found by reflection. */
    public static class Outer {
        static boolean destroyed;

        public Object exec(String action, String args) {
            // Both fields are copied into the result unquoted, which is why code carries its own
            // single quotes: action "go" with args "[1]" gives {code:'go',message:[1]}.
            return new Object() {
                String code = "'" + action + "'";
                String message = args;
            };
        }

        public void onDestroy() {
            destroyed = true;
        }
    }

    @Test
    public void staticAndDynamicPaths() {
        ComponentsManager manager = new ComponentsManager(home, core);
        String counting = Counting.class.getName();
        Counting.made = 0;
        // The second call still reports 1 because the instance is kept in staticComponentsMap
        // rather than built again.
        assertEquals("{code:\"OK\",message:1}", manager.exec(counting, "a", "[]"));
        assertEquals("{code:\"OK\",message:1}", manager.exec(counting, "a", "[]"));
        Map<String, Components> statics = ReflectionHelpers.getField(manager, "staticComponentsMap");
        // init received the manager itself as its second argument.
        assertSame(manager, ((Counting) statics.get(counting)).host);
        // A null result from exec yields this differently formatted default, with spaces and
        // single quotes.
        assertEquals("{ code: 'OK', message: 'OK' }", manager.exec(counting, "null", "[]"));
        // a class that is not a component is not found either
        assertEquals("{code:\"Class not found\",message:\"Class not found\"}", manager.exec("java.lang.String", "a", "[]"));
        manager.addComponents("mine", new Counting());
        manager.removeComponents("mine");
        // After removal the name is unknown and is not a loadable class either, so the lookup ends
        // in not found.
        assertEquals("{code:\"Class not found\",message:\"Class not found\"}", manager.exec("mine", "a", "[]"));
        // dynamic components, as MyClassLoader gives them from an apk on a device
        Map<String, Object> dynamics = ReflectionHelpers.getField(manager, "dynamicComponentsMap");
        dynamics.put("outer", new Outer());
        // A plain Object has no exec method, so the reflective call ends in the Error result.
        dynamics.put("broken", new Object());
        assertEquals("{code:'go',message:[1]}", manager.exec("outer", "go", "[1]"));
        assertEquals("{code:\"Error\",message:\"Error\"}", manager.exec("broken", "go", "[1]"));
        // The manager's onDestroy also reaches the dynamic components, as Outer.destroyed shows.
        manager.onDestroy();
        assertTrue(Outer.destroyed);
    }
}
