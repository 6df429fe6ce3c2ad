/*
 * Abstract class with no members, so it holds no fields or behavior.
 */
package com.zenratra.auth.support;

@SuppressWarnings("unused")
public abstract class SupportInfo {}
