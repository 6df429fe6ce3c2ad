package com.zenratra.auth.bridge;

import static com.zenratra.example.ExampleHost.auth;
import static com.zenratra.example.ExampleHost.cloudSave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.auth.api2.AuthManager;
import com.zenratra.auth.bridge2.GlobalState;
import com.zenratra.auth.request.PreferenceStore;
import com.zenratra.auth.request.UserStore;
import com.zenratra.auth.storage.StorageHelper;
import com.zenratra.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The account and cloud-save jobs as the scripts run them through GlobalState, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncToolTest {

    /**
     * Game save payload; the tests expect it stored and uploaded under key a0.
     */
    private static final String SAVE = "{\"level\":3,\"coins\":120}";

    /** Starts the game as the engine does; a fresh install first clears the local save and account. */
    private static void start(boolean fresh) throws Exception {
        ExampleHost.startStandIns();
        Application app = ExampleHost.hostApplication();
        if (fresh) {
            // A fresh start wipes the zenratra_storage preferences; the account is cleared only
            // when a PreferenceStore instance already exists.
            app.getSharedPreferences("zenratra_storage", 0).edit().clear().commit();
            if (PreferenceStore.getInstance() != null) UserStore.saveAccount(null);
        }
        GlobalState.initSdk(Robolectric.buildActivity(AppActivity.class).setup().get());
        ExampleHost.settle();
        // Clears the replies so that each test sees only the replies caused by its own lines.
        CocosJsbBridge.clear();
    }

    private static void play(String... lines) throws Exception {
        for (String line : lines) {
            // Settling after each line lets the work started by one command finish before the next
            // command runs.
            ExampleHost.call(line);
            ExampleHost.settle();
        }
    }

    private static String last(List<String> records) {
        return records.get(records.size() - 1);
    }

    private static List<String> replies(String... values) {
        // Recorded replies take the form "getPlatformData=value", so expected values get the same
        // prefix.
        return Arrays.stream(values).map(v -> "getPlatformData=" + v).toList();
    }

    @Test
    public void setAccountUserRegistersThenLogsInAndAnswersTheWaitingFetch() throws Exception {
        start(true);
        int sent = auth.received.size();
        play("setAccountUser ");
        assertEquals(sent, auth.received.size());
        // With no account, setAccountUser registers the device and receives a user_id. The stored
        // account and AuthManager then hold that id, and a version query to the cloud save answers
        // archive_time=0.
        play("logoutAccount", "setAccountUser a1b2c3d4e5f60789a1b2c3d4e5f60781");
        String userId = AuthManager.getCurrentUser().getUserId();
        assertEquals("reg device_id=a1b2c3d4e5f60789a1b2c3d4e5f60781. -> user_id=" + userId, auth.received.get(sent));
        assertEquals(userId, UserStore.getAccount().getUserId());
        assertEquals("getver user_id=" + userId + " -> archive_time=0", last(cloudSave.received));
        // answered once, at once (no user yet); the sync that ends later sends no second reply
        assertEquals(replies(""), CocosJsbBridge.replies());
        play("setAccountUser a1b2c3d4e5f60789a1b2c3d4e5f60781");
        assertTrue(last(auth.received).startsWith("login user_id=" + userId));
        assertTrue(last(auth.received).endsWith("-> 200"));
    }

    @Test
    public void setAccountNameKeepsTheSaveThatLogoutReadsAndLoginUploads() throws Exception {
        start(true);
        // The save kept by setAccountName is the value logoutAccount replies with, and
        // loginAccount uploads it as a0 with an update request.
        play("setAccountUser a1b2c3d4e5f60789a1b2c3d4e5f60782", "setAccountName " + SAVE, "logoutAccount", "loginAccount");
        assertEquals(replies(SAVE), CocosJsbBridge.replies());
        String userId = AuthManager.getCurrentUser().getUserId();
        assertTrue(last(cloudSave.received).startsWith("update user_id=" + userId + " a0=" + SAVE + " -> archive_time="));
    }

    @Test
    public void aFreshInstallGetsTheCloudSaveBack() throws Exception {
        start(true);
        play("setAccountUser a1b2c3d4e5f60789a1b2c3d4e5f60783", "setAccountName " + SAVE, "loginAccount");
        String userId = AuthManager.getCurrentUser().getUserId();
        start(true);
        assertNull(AuthManager.getCurrentUser());
        // setAccountUser finds the same user again by device id and fetches a0. The two replies
        // are the empty answer from before that and the fetched save, which also lands in the
        // userid_default storage.
        play("logoutAccount", "setAccountUser a1b2c3d4e5f60789a1b2c3d4e5f60783", "logoutAccount");
        assertEquals(userId, AuthManager.getCurrentUser().getUserId());
        assertTrue(last(cloudSave.received).startsWith("fetch user_id=" + userId + " keys=[a0]"));
        assertEquals(replies("", SAVE), CocosJsbBridge.replies());
        assertEquals(SAVE, StorageHelper.loadGameStorage("userid_default").getStringValue("a0"));
    }

    @Test
    public void anAuthFailureSendsNoSecondReplyToAnAnsweredFetch() throws Exception {
        start(true);
        play("setAccountUser a1b2c3d4e5f60789a1b2c3d4e5f60784");
        String userId = AuthManager.getCurrentUser().getUserId();
        // A non-fresh start keeps the stored account.
        start(false);
        auth.users.replaceAll((device, user) -> user.equals(userId) ? "forgotten" : user);
        int synced = cloudSave.received.size();
        play("logoutAccount", "setAccountUser a1b2c3d4e5f60789a1b2c3d4e5f60784");
        // The 401 stops the sync: no cloud-save request follows, and only the empty reply sent at
        // once is recorded.
        assertTrue(last(auth.received).endsWith("-> 401"));
        assertEquals(synced, cloudSave.received.size());
        assertEquals(replies(""), CocosJsbBridge.replies());
    }
}
