/*
 * Provides one static method whose empty body does nothing when called.
 */
package com.zenratra.auth.compat;

public abstract class NoopHelper {

    public static void noop(){
    }

}
