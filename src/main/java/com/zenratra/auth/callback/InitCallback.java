package com.zenratra.auth.callback;

/**
 * DataAgent's init result.
 */
public interface InitCallback {
    void onSuccess();

    void onError(String msg);
}
