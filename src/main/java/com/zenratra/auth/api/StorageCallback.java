/*
 * Archive load callback: onMerge receives the local and remote GameStorage together, and onError
 * gets a code and a message.
 */
package com.zenratra.auth.api;

import com.zenratra.storage.model.GameStorage;

/**
 * Get user archive callback
 *
 */
@SuppressWarnings("unused")
public interface StorageCallback {
    void onMerge(int code, GameStorage localStorage, GameStorage remoteStorage);

    void onError(int code, String msg);
}
