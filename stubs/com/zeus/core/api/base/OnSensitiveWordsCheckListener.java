// Stand-in for the Zeus platform SDK's sensitive-word check listener; not the real SDK.
package com.zeus.core.api.base;

/**
 * The verdict on one checked text.
 */
public interface OnSensitiveWordsCheckListener {
    void onFailed(int code, String msg);

    void onSuccess(String text);
}
