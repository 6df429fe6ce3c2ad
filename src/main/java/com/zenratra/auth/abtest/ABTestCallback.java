package com.zenratra.auth.abtest;

/**
 * Result of an ABTestRequester request: the merged experiment map, or a failure code.
 */
public interface ABTestCallback {
    void onSuccess(Object result);

    void onFailure(int code, String msg);
}
