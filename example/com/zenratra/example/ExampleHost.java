// Example Cocos host: does the engine's part under Robolectric and plays a session file of script calls.
package com.zenratra.example;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.auth.bridge2.GlobalState;
import com.zenratra.auth.core.Endpoints;
import com.zeus.cdkey.api.ZeusCdkey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import standin.AnalyticsServer;
import standin.AuthServer;
import standin.CloudSaveServer;
import standin.HttpStandIn;
import standin.SntpServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run: mvn -B test -Dtest=ExampleHost -Dsession=example/session.txt
 * A session line is a GlobalState method and its arguments: one argument takes the rest of the
 * line, two split it at the first space; no rest gives ""; an Activity is the host's. Lines
 * starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Shared for the whole JVM. Only startStandIns sets them, and settle and run read their
     * received lists, so startStandIns must run before either.
     */
    public static AuthServer auth;
    public static CloudSaveServer cloudSave;
    public static AnalyticsServer analytics;
    public static SntpServer sntp;

    /** Starts the stand-in servers once per JVM and routes the code's hosts to them. */
    public static void startStandIns() throws Exception {
        // auth is assigned first, so once it is set a later call returns at once and the servers
        // already started are kept.
        if (auth != null) {
            return;
        }
        // The cast is needed because start hands back a wider type. Each server is started with
        // its own HOSTS list.
        auth = (AuthServer) new AuthServer().start(AuthServer.HOSTS);
        cloudSave = (CloudSaveServer) new CloudSaveServer().start(CloudSaveServer.HOSTS);
        analytics = (AnalyticsServer) new AnalyticsServer().start(AnalyticsServer.HOSTS);
        sntp = new SntpServer(0);
        // Every slot of the shared ntpHosts array is overwritten in place, so any later time query
        // asks localhost.
        Arrays.fill(Endpoints.ntpHosts, "localhost");
    }

    /** Gives the application the host's meta-data, as the game's manifest does. */
    public static Application hostApplication() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("EAS_APP_ID", "YOUR_POINT_APP_ID");
        metaData.putString("APP_KEY", "example-app-key");
        metaData.putString("ZENRATRA_STORNG_BID", "com.example.game");
        metaData.putString("ZENRATRA_BUNDLEID", "com.example.game");
        metaData.putString("APP_STORE", "example-store");
        metaData.putString("WECHAT_APPID", "wx-example");
        metaData.putString("ZEUS_CHANNEL", "example-channel");
        // The one boolean entry. Code reading it must use getBoolean, not getString.
        metaData.putBoolean("ZEUS_SWITCH_ads", true);
        app.getApplicationInfo().metaData = metaData;
        // The same Bundle also goes into the package manager's stored package info, so lookups
        // through PackageManager see the same keys as the ApplicationInfo read directly.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        return app;
    }

    /** Runs the main looper until the replies and the stand-ins' records stop changing, at most 20 s. */
    public static void settle() throws InterruptedException {
        // No sum of sizes can be -1, so the first pass never counts as quiet.
        long last = -1;
        int quiet = 0;
        // Stops after ten passes in a row with the same total, which is about 1 s of quiet.
        // Otherwise it stops after 200 passes of about 100 ms, the 20 s limit.
        for (int i = 0; i < 200 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the total count is watched. New entries reset the quiet run, but changes to
            // existing entries do not.
            long now = CocosJsbBridge.replies().size() + auth.received.size() + cloudSave.received.size()
                    + analytics.received.size();
            quiet = now == last ? quiet + 1 : 0;
            last = now;
            // The sleep gives the servers and background threads time to work between looper
            // passes.
            Thread.sleep(100);
        }
    }

    /** Calls a GlobalState method by name, as the engine does. */
    public static void call(String line) throws Exception {
        // Example: "name a b" gives parts ["name", "a b"] and rest "a b". A bare "name" gives rest
        // "".
        String[] parts = line.trim().split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        // The first public method whose name matches is taken. With overloads, which one wins
        // follows getMethods order, and that order is not fixed.
        for (Method method : GlobalState.class.getMethods()) {
            if (!method.getName().equals(parts[0])) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            // A space is appended so raw always has two entries. "a b c" gives ["a", "b c "] and
            // "a" gives ["a", ""]. The trim below removes the extra space.
            String[] raw = types.length == 2 ? (rest + " ").split(" ", 2) : new String[]{rest};
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String value = raw[i].trim();
                // An int parameter goes through Integer.parseInt, so a non-number throws out of
                // call. Any type other than int or String gets GlobalState.activity.
                args[i] = types[i] == int.class ? Integer.parseInt(value)
                        : types[i] == String.class ? value : GlobalState.activity;
            }
            // A null target calls a static method. An exception thrown inside arrives wrapped, and
            // run unwraps it with getCause.
            method.invoke(null, args);
            return;
        }
        throw new IllegalArgumentException("GlobalState has no method " + parts[0]);
    }

    @Test
    public void run() throws Exception {
        startStandIns();
        hostApplication();
        // Seeds ZeusCdkey's code table and next code, and GlobalState's order id, before initSdk
        // and the session lines run.
        ZeusCdkey.codes.put("GIFT2026", "100 coins");
        ZeusCdkey.nextCode = "GIFT2026";
        GlobalState.orderId = "order-0001";
        analytics.config = new JSONObject("{\"status\":1,\"configs\":{\"cheat_mode\":\"0\",\"ad_gap\":\"30\","
                + "\"map1_speed\":\"2\",\"repay_1\":\"5\",\"first_pass\":\"1\"}}");
        analytics.experiments = new JSONArray("[{\"path\":\"exp/ad_gap\",\"s\":2,\"e\":1,\"v\":1,\"t\":0,"
                + "\"p\":[{\"k\":\"ad_gap\",\"v\":\"45\",\"t\":\"string\"}]}]");
        // Pins ANDROID_ID so any value read from it is the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        // setup drives the activity through create, start and resume before initSdk receives it.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("> initSdk");
        GlobalState.initSdk(activity);
        // Lets initSdk's requests and replies finish, so they are not mixed with the first session
        // line's output.
        settle();
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("session", "example/session.txt")));
        for (String line : lines) {
            // Only a # in the very first character skips a line. An indented # line is run as a
            // call.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                call(line);
            } catch (Exception e) {
                // A failing line is printed and the session continues. getCause shows the method's
                // own exception rather than the reflective wrapper.
                System.out.println("  threw " + (e.getCause() != null ? e.getCause() : e));
            }
            settle();
        }
        System.out.println("== replies to the scripts ==");
        CocosJsbBridge.replies().forEach(r -> System.out.println("  " + r));
        for (HttpStandIn server : new HttpStandIn[]{auth, cloudSave, analytics}) {
            System.out.println("== " + server.getClass().getSimpleName() + " received ==");
            server.received.forEach(r -> System.out.println("  " + r));
        }
        System.out.println("== SntpServer answered " + sntp.answered + " ==");
    }
}
