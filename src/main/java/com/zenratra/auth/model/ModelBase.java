/*
 * Abstract class with no members, so it declares no state or behavior.
 */
package com.zenratra.auth.model;

@SuppressWarnings("unused")
public abstract class ModelBase {}
