/*
 * Declares an empty abstract class that has no members and cannot be instantiated.
 */
package com.zenratra.auth.display;

public abstract class DisplayStubAspen {
}
