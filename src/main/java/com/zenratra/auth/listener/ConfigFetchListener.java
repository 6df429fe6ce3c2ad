package com.zenratra.auth.listener;

/**
 * Told by ConfigManager when fetched values arrive and when they become active.
 */
public interface ConfigFetchListener {
    void onFetchComplete();

    void onActiveComplete();
}
