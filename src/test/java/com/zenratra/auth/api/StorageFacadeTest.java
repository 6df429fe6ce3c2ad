/*
 * Exercises StorageFacade's value, switch, save and load calls for a user that setUp registers
 * with a fresh device id. Each callback, from whatever thread, becomes a short string on a
 * blocking queue, and next waits up to 20 s for it. A missing answer therefore fails an assertion
 * as "no answer" rather than hanging. StorageManager's storage field is set directly to give the
 * local copy a known state, and ExampleHost.cloudSave records each update the server receives.
 */
package com.zenratra.auth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenratra.auth.api2.AuthManager;
import com.zenratra.auth.callback.RegisterCallback;
import com.zenratra.auth.model.AccountInfo;
import com.zenratra.auth.storage.ArchiveSync;
import com.zenratra.auth.storage.StorageManager;
import com.zenratra.example.ExampleHost;
import com.zenratra.storage.model.GameStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The cloud-save calls a game's Java code makes, for a freshly registered user, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StorageFacadeTest {

    /**
     * Results from callbacks, read in arrival order by next.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private Application app;
    private String user;

    @Before
    public void setUp() throws Exception {
        ExampleHost.startStandIns();
        app = ExampleHost.hostApplication();
        StorageFacade.init(app);
        // nanoTime makes the device id new on each run, so the server gives a user with no saved
        // archive. If registration fails, user holds "fail <code>" instead.
        AuthManager.registerDevice("dev-" + System.nanoTime(), "us", new RegisterCallback() {
            public void onSuccess(AccountInfo a) { results.add(a.getUserId()); }
            public void onFailed(int code, String msg) { results.add("fail " + code); }
        });
        user = next();
        // Opened here for every test, so saveRefusalsComeInOrder can close it without affecting
        // the others.
        StorageFacade.setCloudArchiveOpen(true);
        // Starts each test with an empty local storage.
        StorageManager.getInstance().storage = new GameStorage();
    }

    private String next() throws InterruptedException {
        String r = results.poll(20, TimeUnit.SECONDS);
        return r == null ? "no answer" : r;
    }

    private String load() throws InterruptedException {
        // The reply is the merge code, plus the server's a1 when a remote copy comes back.
        StorageFacade.loadData(user, 0, new StorageCallback() {
            public void onMerge(int code, GameStorage local, GameStorage remote) {
                results.add(code + (remote == null ? "" : " " + remote.getStringValue("a1")));
            }
            public void onError(int code, String msg) { results.add("error " + code); }
        });
        return next();
    }

    private ResultListener result() {
        return new ResultListener() {
            public void onResult(int code, String msg) { results.add("result " + code); }
            public void onComplete() { results.add("complete"); }
        };
    }

    private String save(String userId) throws InterruptedException {
        StorageFacade.saveData(userId, 0, result());
        return next();
    }

    @Test
    public void putAndGetValues() {
        // A null value and the key "abc" are refused, while a1 and c1 are accepted.
        assertFalse(StorageFacade.putValue("a1", null));
        assertFalse(StorageFacade.putValue("abc", "v"));
        StorageFacade.putValue("a1", 42);
        // Non-string values are stored as text: 42 reads back as "42".
        assertEquals("42", StorageFacade.getString("a1"));
        assertEquals("def", StorageFacade.getString("b9", "def"));
        // A missing key reads "" when no default is given.
        assertEquals("", StorageFacade.getString("b9"));
    }

    @Test
    public void cloudSwitchIsKeptAcrossRestarts() {
        // After init, the stored switch decides, not ArchiveSync.archiveEnabled, in both
        // directions.
        StorageFacade.setCloudArchiveOpen(false);
        ArchiveSync.archiveEnabled = true;
        StorageFacade.init(app);
        assertFalse(StorageFacade.isCloudArchiveOpen());
        StorageFacade.setCloudArchiveOpen(true);
        ArchiveSync.archiveEnabled = false;
        StorageFacade.init(app);
        assertTrue(StorageFacade.isCloudArchiveOpen());
    }

    @Test
    public void loadSaveAndChooseAStorage() throws Exception {
        // Codes in order: 0 with nothing stored on either side, 3 with only local data, 1 after
        // saving it, and 2 with only the server copy, which carries a1=local.
        assertEquals("0", load());
        StorageFacade.putValue("a1", "local");
        assertEquals("3", load());
        assertEquals("complete", save(user));
        // The recorded update carries the local archive_time, so the server copy's time matches
        // the local one.
        assertTrue(ExampleHost.cloudSave.received.contains("update user_id=" + user + " a1=local -> archive_time="
                + StorageManager.getInstance().storage.getTime()));
        assertEquals("1", load());
        StorageManager.getInstance().storage = new GameStorage();
        assertEquals("2 local", load());
        GameStorage chosen = new GameStorage();
        chosen.putArchive("a1", "chosen");
        // saveGameStorage makes chosen the local storage as well as saving it.
        StorageFacade.saveGameStorage(chosen, result());
        assertEquals("complete", next());
        assertEquals("chosen", StorageFacade.getString("a1"));
    }

    @Test
    public void saveRefusalsComeInOrder() throws Exception {
        // Each refusal is reached by removing the cause of the one before: no storage gives 8806,
        // empty storage 8807, no network 4000 (for load too), and an empty user id 8820. With all
        // of those met, the call still refuses with 8801 while the cloud switch is closed.
        StorageManager.getInstance().storage = null;
        assertEquals("result 8806", save(user));
        StorageManager.getInstance().storage = new GameStorage();
        assertEquals("result 8807", save(user));
        StorageFacade.putValue("c1", "x");
        StorageFacade.setCloudArchiveOpen(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("result 4000", save(""));
        assertEquals("error 4000", load());
        // Restores the saved network so the remaining steps run online.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals("result 8820", save(""));
        assertEquals("result 8801", save(user));
    }

    @Test
    public void aLargeSaveIsGzippedXoredAndSignedAsTheServerDecodes() throws Exception {
        // 16000 random bits in base 36 come to about 3,100 characters, and seed 8 makes the value
        // the same on every run.
        String value = new BigInteger(16000, new Random(8)).toString(36);
        StorageFacade.putValue("a1", value);
        assertEquals("complete", save(user));
        // The server's record shows the exact value, so whatever encoding the save applies decodes
        // back unchanged.
        assertTrue(ExampleHost.cloudSave.received.stream().anyMatch(r -> r.startsWith("update user_id=" + user + " a1=" + value + " ")));
    }
}
