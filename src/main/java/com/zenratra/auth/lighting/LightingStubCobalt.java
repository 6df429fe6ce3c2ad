/*
 * Declares an empty abstract class that has no members and cannot be instantiated.
 */
package com.zenratra.auth.lighting;

public abstract class LightingStubCobalt {
}
