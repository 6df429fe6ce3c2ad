/*
 * Declares an abstract class whose single static method returns at once without doing anything.
 */
package com.zenratra.auth.shortcut;

public abstract class ShortcutStubRidge {
    public static void noOp() {
    }
}
