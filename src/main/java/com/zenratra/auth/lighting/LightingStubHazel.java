/*
 * Declares an abstract class whose single static method returns at once without doing anything.
 */
package com.zenratra.auth.lighting;

public abstract class LightingStubHazel {
    public static void noOp() {
    }
}
