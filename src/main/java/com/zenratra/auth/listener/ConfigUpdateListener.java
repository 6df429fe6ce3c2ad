package com.zenratra.auth.listener;

/**
 * Told by ABTestHelper when a request has updated the A/B experiments.
 */
public interface ConfigUpdateListener {
    void onAbTestUpdate();
}
