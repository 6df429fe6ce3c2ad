/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.zenratra.auth.base;

public abstract class AuthBase {
}
