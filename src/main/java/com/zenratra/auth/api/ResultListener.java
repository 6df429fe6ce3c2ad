package com.zenratra.auth.api;

/**
 * Result callback with a message code
 *
 */
@SuppressWarnings("unused")
public interface ResultListener {

    /**
     * Implementations must supply both the coded result and the completion callback.
     */
    @SuppressWarnings("unused")
    void onResult(int code, String msg);

    @SuppressWarnings("unused")
    void onComplete();
}
