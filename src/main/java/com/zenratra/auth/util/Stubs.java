/*
 * Provides a static init method whose body performs no work.
 */
package com.zenratra.auth.util;

public abstract class Stubs {
    public static void init() {
    }
}
