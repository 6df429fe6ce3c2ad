/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.zenratra.auth.compat;

public abstract class Placeholder2 {
}
