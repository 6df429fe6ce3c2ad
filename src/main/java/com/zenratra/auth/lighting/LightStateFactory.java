/*
 * Returns a new, unshared LightState builder on every call, for describing one light's state.
 */
package com.zenratra.auth.lighting;

import android.hardware.lights.LightState;

public abstract class LightStateFactory {
    public static LightState.Builder newBuilder() {
       return new LightState.Builder();
    }
}
