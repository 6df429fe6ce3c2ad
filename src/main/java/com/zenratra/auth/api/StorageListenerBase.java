/*
 * Abstract listener that subclasses implement to receive coded events and a changed GameStorage.
 */
package com.zenratra.auth.api;

import com.zenratra.storage.model.GameStorage;

@SuppressWarnings("unused")
public abstract class StorageListenerBase {

    public abstract void onEvent(int code, String msg);

    public abstract void onStorageChanged(GameStorage storage);
}
