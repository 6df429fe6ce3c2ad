/*
 * Checks StorageManager against the cloud save that ExampleHost runs: the codes syncCompareStorage
 * reports as the local and cloud copies change, which keys setArchive accepts, and which archives
 * ArchiveSync.saveArchives sends or refuses. Two helpers turn each callback API into a blocking
 * call through a CompletableFuture, so a test reads a plain int and fails with a timeout if no
 * callback comes within 20 seconds. Each test gives the manager a fresh GameStorage before using
 * it.
 */
package com.zenratra.auth.storage;

import static com.zenratra.example.ExampleHost.cloudSave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenratra.auth.api.ResultListener;
import com.zenratra.auth.api.StorageCallback;
import com.zenratra.example.ExampleHost;
import com.zenratra.storage.model.GameStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** StorageManager's sync codes and key rule, and ArchiveSync's upload rules, against the cloud-save stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private final StorageManager manager = StorageManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // Runs before each test; ArchiveSync is switched on here because the upload helper and the
        // sync test both go through saveArchives.
        ExampleHost.startStandIns();
        manager.init(ExampleHost.hostApplication(), 10);
        ArchiveSync.setEnabled(true);
    }

    /** The code of onMerge (the downloaded copy in remote[0]), or minus the code of onError. */
    private int sync(String userId, GameStorage[] remote) throws Exception {
        // onError's code is negated so a failure can't be mistaken for a merge code; remote[0] is
        // written only in onMerge, so after an error it keeps the previous sync's copy.
        CompletableFuture<Integer> code = new CompletableFuture<>();
        manager.syncCompareStorage(userId, 0, new StorageCallback() {
            @Override
            public void onMerge(int merge, GameStorage local, GameStorage remoteStorage) {
                remote[0] = remoteStorage;
                code.complete(merge);
            }

            @Override
            public void onError(int error, String msg) {
                code.complete(-error);
            }
        });
        // get throws TimeoutException after 20 seconds if neither callback fires, failing the test
        // instead of hanging it.
        return code.get(20, TimeUnit.SECONDS);
    }

    /** 0 on success, else the failure code. */
    private static int upload(String userId, GameStorage storage) throws Exception {
        // onResult's code and onComplete's 0 complete the same future, so whichever comes first
        // decides the result and the later one is ignored.
        CompletableFuture<Integer> code = new CompletableFuture<>();
        ArchiveSync.saveArchives(userId, 0, storage, new ResultListener() {
            @Override
            public void onResult(int error, String msg) {
                code.complete(error);
            }

            @Override
            public void onComplete() {
                code.complete(0);
            }
        }, false);
        return code.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void syncCodesFollowTheLocalAndCloudCopies() throws Exception {
        // Carries the copy handed to onMerge out of the helper between calls.
        GameStorage[] remote = new GameStorage[1];
        manager.storage = new GameStorage();
        // An empty local copy gives 0 here.
        assertEquals(0, sync("sync-user", remote));
        manager.storage.putArchive("a0", "local");
        manager.storage.updateArchiveState("a0", "0");
        manager.storage.updateStorageTime(99);
        // Local a0 marked saved with time 99 gives 3; afterwards the local time reads 0 and both
        // a0 and m are marked changed again, so the whole copy is queued for upload.
        assertEquals(3, sync("sync-user", remote));
        assertEquals(0, manager.storage.getTime());
        assertEquals(Set.of("a0", "m"), manager.storage.getChangedArchives().keySet());
        // After the upload the local time equals the time the cloud holds, which cloudTime keeps.
        assertEquals(0, upload("sync-user", manager.storage));
        long cloudTime = manager.storage.getTime();
        // With equal times the code is 1 and onMerge gets no cloud copy, so remote[0] is null even
        // though the previous sync may have set it.
        assertEquals(1, sync("sync-user", remote));
        assertNull(remote[0]);
        // A local time one below the cloud's (cloudTime 1000 gives local 999) yields 2, and the
        // cloud copy handed over holds the uploaded a0 and the cloud time.
        manager.storage.updateStorageTime(cloudTime - 1);
        assertEquals(2, sync("sync-user", remote));
        assertEquals("local", remote[0].getStringValue("a0"));
        assertEquals(cloudTime, remote[0].getTime());
        // A fresh empty local copy also gives 2 once the cloud has data.
        manager.storage = new GameStorage();
        assertEquals(2, sync("sync-user", remote));
    }

    @Test
    public void setArchiveTakesALetterAndADigitOrXsxOrXkx() {
        manager.storage = new GameStorage();
        // Accepted are one letter then one digit, or exactly xsx or xkx; "a12" is too long, "1a"
        // has the order reversed, "ab" has no digit, "xyx" is neither special key and the empty
        // key is refused.
        for (String key : new String[]{"a1", "Z9", "xsx", "xkx", "a12", "1a", "ab", "xyx", ""}) {
            manager.setArchive(key, "v");
        }
        // A valid key with an empty value is not recorded as changed either.
        manager.setArchive("b1", "");
        assertEquals(Set.of("a1", "Z9", "xsx", "xkx"), manager.storage.getChangedArchives().keySet());
    }

    @Test
    public void saveArchivesSkipsMAndUserIdKeysAndKeepsTheSizeLimits() throws Exception {
        GameStorage storage = new GameStorage();
        storage.updateStorageTime(5);
        storage.putArchive("a0", "v");
        storage.putArchive("abc", "skipped");
        storage.putArchive("xsx", "sent");
        // The reset marks every archive changed, m included, so all of them are candidates for the
        // upload.
        storage.resetStorageState2Chanded();
        assertEquals(0, upload("save-user", storage));
        standin.CloudSaveServer.Archive archive = cloudSave.archives.get("com.example.game/save-user/0");
        // Only a0 and xsx reach the cloud under the key package/user/slot; abc fails the key rule
        // and m travels as the archive's time rather than as a value, and afterwards nothing is
        // left marked changed.
        assertEquals(Set.of("a0", "xsx"), archive.values.keySet());
        assertEquals(archive.time, storage.getTime());
        assertEquals(Set.of(), storage.getChangedArchives().keySet());

        // The request count taken here lets the last assertion show that none of the next three
        // uploads reached the server.
        int requests = cloudSave.received.size();
        // Only abc is changed and it is never sent, so this upload succeeds without a request.
        storage.putArchive("abc", "again");
        assertEquals(0, upload("save-user", storage));
        // One value of 2 × 1024 × 1024 + 1 = 2,097,153 characters, one over 2 MiB, fails with
        // 8802.
        storage.putArchive("b0", "x".repeat(2 * 1024 * 1024 + 1));
        assertEquals(8802, upload("save-user", storage));
        // Three values of exactly 2,097,152 characters each are within the size per archive but
        // total 6,291,456, and that upload fails with 8803.
        String twoMb = "x".repeat(2 * 1024 * 1024);
        GameStorage big = new GameStorage();
        big.putArchive("c0", twoMb);
        big.putArchive("c1", twoMb);
        big.putArchive("c2", twoMb);
        assertEquals(8803, upload("save-user", big));
        assertEquals(requests, cloudSave.received.size());
    }
}
