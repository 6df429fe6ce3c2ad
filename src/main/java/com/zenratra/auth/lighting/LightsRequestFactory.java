/*
 * Returns a new, unshared LightsRequest builder on every call, so separate requests never share
 * state.
 */
package com.zenratra.auth.lighting;

import android.hardware.lights.LightsRequest;

public abstract class LightsRequestFactory {

    public static LightsRequest.Builder newBuilder() {

      return new LightsRequest.Builder();
    }

}
