/*
 * Covers AuthManager's id lookup, registration, migration, move and login calls against
 * ExampleHost.auth, which assigns user ids and records requests. Results arrive on callbacks as
 * short strings in a blocking queue. expect compares the next one with a format whose %s is filled
 * from ExampleHost.auth.users. Several tests set static fields of RequestHelper, PreferenceStore
 * or AuthManager and set them back at the end, so later tests see the defaults. Plain registration
 * reports stype OTHER_DID, and a migration reports MOVEUSER.
 */
package com.zenratra.auth.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenratra.auth.callback.LoginCallback;
import com.zenratra.auth.callback.RegisterCallback;
import com.zenratra.auth.callback.UserMoveCallback;
import com.zenratra.auth.model.AccountInfo;
import com.zenratra.auth.model.UserInfo2;
import com.zenratra.auth.request.PreferenceStore;
import com.zenratra.auth.request.RequestHelper;
import com.zenratra.auth.wechat.WeChatLoginConfig;
import com.zenratra.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The account calls a game's Java code makes, against the auth stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ExampleHost.startStandIns();
        app = ExampleHost.hostApplication();
        // Reads the ids from the application's meta-data before any call uses them.
        AuthManager.onApplicationCreated(app);
    }

    /** "ok user stype" or "fail code". */
    private RegisterCallback reg() {
        return new RegisterCallback() {
            public void onSuccess(AccountInfo a) { results.add("ok " + a.getUserId() + " " + a.getStype()); }
            public void onFailed(int code, String msg) { results.add("fail " + code); }
        };
    }

    private String next() throws InterruptedException {
        String r = results.poll(20, TimeUnit.SECONDS);
        return r == null ? "no answer" : r;
    }

    private static String userOf(String did) {
        // The service keys users by business id and device id, joined with "/".
        return ExampleHost.auth.users.get(AuthManager.getBusinessId() + "/" + did);
    }

    /** Waits for the next result, then expects it to name the user the stand-in gave did. */
    private void expect(String format, String did) throws InterruptedException {
        // The lookup runs after next, once the registration has finished and the service has
        // stored the user; done earlier, it could find nothing and format "null".
        String result = next();
        assertEquals(String.format(format, userOf(did)), result);
    }

    @Test
    public void registrationSavesTheAccountAndTellsListeners() throws Exception {
        // Both ids and the WeChat app id come from the example application's meta-data.
        assertEquals("com.example.game", AuthManager.getBundleId());
        assertEquals("com.example.game", AuthManager.getBusinessId());
        assertEquals("wx-example", WeChatLoginConfig.getInstance().getAppId(app));
        // The listener is queued before onSuccess and gets a null old user on a first
        // registration, giving "changed true <user>" first.
        AuthManager.addUserChangedListener((o, n) -> results.add("changed " + (o == null) + " " + n.getUserId()));
        // Cleared so this registration starts with no login information.
        RequestHelper.loginInfo = null;
        AuthManager.registerDevice("dev-r", "us", reg());
        expect("changed true %s", "dev-r");
        expect("ok %s OTHER_DID", "dev-r");
        String user = userOf("dev-r");
        assertEquals(user, AuthManager.getUserId());
        assertEquals(user, AuthManager.getCurrentUserId());
        // A new registration has archive id 1 and user status 0.
        assertEquals(1, AuthManager.getArchiveId());
        assertEquals(0, AuthManager.getUserStatus());
        assertEquals("dev-r", AuthManager.getCurrentUser().getDeviceId());

        AuthManager.loginWithSocialId(user, new LoginCallback() {
            // Reports the loggedIn flag as seen inside onSuccess, so it must already be set by
            // then.
            public void onSuccess() { results.add("login " + RequestHelper.loggedIn); }
            public void onFailed(int code, String msg) { results.add("login failed " + code); }
        });
        assertEquals("login true", next());
    }

    @Test
    public void idsFallBackToThePackageNameWithoutMetaData() {
        // Both the application's copy and the package manager's copy of the meta-data are removed,
        // so neither can supply the ids.
        app.getApplicationInfo().metaData = null;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Blanked before the call and again after, so the package-name values don't carry into
        // later tests.
        AuthManager.bundleId = AuthManager.businessId = "";
        AuthManager.onApplicationCreated(app);
        assertEquals(app.getPackageName(), AuthManager.getBundleId());
        assertEquals(app.getPackageName(), AuthManager.getBusinessId());
        AuthManager.bundleId = AuthManager.businessId = "";
    }

    @Test
    public void didChecksRefuseEmptyAndOverlongIds() throws Exception {
        // 36 characters, which is accepted; did36 + "4" has 37 and is refused.
        String did36 = "0123456789abcdef0123456789abcdef0123";
        int before = ExampleHost.auth.received.size();
        // Both refusals give -8809 without a request reaching the server, as the unchanged
        // received count shows.
        AuthManager.registerDeviceChecked("", "us", reg());
        AuthManager.registerDeviceWithMigration(did36 + "4", "us", reg());
        assertEquals("fail -8809", next());
        assertEquals("fail -8809", next());
        assertEquals(before, ExampleHost.auth.received.size());
        AuthManager.registerDeviceWithMigration(did36, "us", reg());
        expect("ok %s OTHER_DID", did36);
    }

    @Test
    public void migrationRunsOnlyWhenEnabledWithAnOldUserNotYetMoved() throws Exception {
        // An old user with an account who has not yet moved. Migration also needs the switch, so
        // the first registration is plain.
        UserInfo2 old = new UserInfo2();
        old.setUserId("legacy-1");
        old.setAccount("fb:1");
        RequestHelper.currentUser = old;
        PreferenceStore.setUserMoved(false);
        AuthManager.registerDeviceChecked("dev-l1", "us", reg());
        expect("ok %s OTHER_DID", "dev-l1");
        AuthManager.setMoveEnabled(true);
        AuthManager.registerDeviceChecked("dev-l2", "us", reg());
        // With the switch on, the registration migrates and marks the user moved, so the next one,
        // dev-l3, is plain again.
        expect("ok %s MOVEUSER", "dev-l2");
        assertTrue(PreferenceStore.isUserMoved());
        AuthManager.registerDeviceChecked("dev-l3", "us", reg());
        expect("ok %s OTHER_DID", "dev-l3");
        PreferenceStore.setUserMoved(false);
        // With the moved flag cleared but an empty account, no migration runs.
        old.setAccount("");
        AuthManager.registerDeviceChecked("dev-l4", "us", reg());
        expect("ok %s OTHER_DID", "dev-l4");
        // Resets the switch and the current user for later tests.
        AuthManager.setMoveEnabled(false);
        RequestHelper.currentUser = null;
    }

    @Test
    public void registrationWithUserChangeListenersSucceeds() throws Exception {
        // Two entries in RequestHelper.listeners don't stop the registration from succeeding.
        RequestHelper.listeners = Arrays.<Object>asList("l1", "l2");
        AuthManager.registerDevice("dev-d", "us", reg());
        expect("ok %s OTHER_DID", "dev-d");
        RequestHelper.listeners = null;
    }

    @Test
    public void moveAnswersTheNewUserAndAFailedMoveRegisters() throws Exception {
        AuthManager.requestUserMove("dev-m1", "old-1", "sacc", new UserMoveCallback() {
            public void onSuccess(String userId, int archiveId) { results.add("moved " + userId + " " + archiveId); }
            public void onFailed(int code, String msg) { results.add("fail " + code); }
        });
        // The move answers with the user the service gave dev-m1 and archive id 1.
        expect("moved %s 1", "dev-m1");
        // With an empty old id, the call ends in a plain registration.
        AuthManager.moveLegacyUser("dev-m2", "", "sacc", "us", reg());
        expect("ok %s OTHER_DID", "dev-m2");
    }

    @Test
    public void offlineCallsFailWithTheNetworkCode() throws Exception {
        // With no active network, all four calls fail with 404, each giving one result, and none
        // reaches the service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = ExampleHost.auth.received.size();
        AuthManager.registerDevice("dev-o", "us", reg());
        AuthManager.registerDeviceChecked("dev-o", "us", reg());
        AuthManager.moveLegacyUser("dev-o", "old-1", "sacc", "us", reg());
        AuthManager.loginWithSocial("someone", "token", new LoginCallback() {
            public void onSuccess() { results.add("login"); }
            public void onFailed(int code, String msg) { results.add("fail " + code); }
        });
        for (int i = 0; i < 4; i++) {
            assertEquals("fail 404", next());
        }
        assertEquals(before, ExampleHost.auth.received.size());
    }
}
