/*
 * Checks which archives GameStorage reports as changed after each state change, and how the time
 * under m is read and kept out of isEmpty.
 */
package com.zenratra.storage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;
import java.util.Set;

/** Archive states ("0" saved, "1" changed, "2" saving) and the storage time kept under "m". */
public class GameStorageTest {

    @Test
    public void statesMarkWhichArchivesAreChanged() {
        // Archives given to the constructor start saved, so none counts as changed.
        GameStorage storage = new GameStorage(Map.of("a0", "cloud"));
        assertTrue(storage.getChangedArchives().isEmpty());
        storage.putArchive("a1", "v");
        assertEquals(Map.of("a1", "v"), storage.getChangedArchives());
        // State 2 still counts as changed; only 0 clears it.
        storage.updateArchiveState("a1", "2");
        assertEquals(Set.of("a1"), storage.getChangedArchives().keySet());
        storage.updateArchiveState("a1", "0");
        assertTrue(storage.getChangedArchives().isEmpty());
        storage.updateStorageTime(7);
        // The reset marks every archive changed, m included.
        storage.resetStorageState2Chanded();
        assertEquals(Set.of("a0", "a1", "m"), storage.getChangedArchives().keySet());
    }

    @Test
    public void theTimeIsArchiveMAndDoesNotMakeTheStorageNonEmpty() {
        GameStorage storage = new GameStorage();
        assertEquals(0, storage.getTime());
        // The time is stored as its decimal string under m, yet the storage still counts as empty.
        storage.updateStorageTime(1797459666688L);
        assertEquals(1797459666688L, storage.getTime());
        assertEquals("1797459666688", storage.getStringValue("m"));
        assertTrue(storage.isEmpty());
        // A value under m that isn't a number reads as time 0.
        assertEquals(0, new GameStorage(Map.of("m", "not a time")).getTime());
        storage.putArchive("a0", "v");
        assertFalse(storage.isEmpty());
        // Rebuilding from getAllArchives gives an equal storage.
        assertEquals(new GameStorage(storage.getAllArchives()), storage);
    }
}
