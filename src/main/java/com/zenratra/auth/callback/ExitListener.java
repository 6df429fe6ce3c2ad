package com.zenratra.auth.callback;

/**
 * Told by DataAgent.trackAppEnd once the end event has been dispatched.
 */
public interface ExitListener {
    void onExit();
}
