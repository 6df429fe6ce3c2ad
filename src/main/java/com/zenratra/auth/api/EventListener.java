/*
 * Callback interface that receives coded event messages and time-change notifications as long
 * values.
 */
package com.zenratra.auth.api;

@SuppressWarnings("unused")
public interface EventListener {

    void onEvent(int code, String msg);

    void onTimeChanged(long time);
}
