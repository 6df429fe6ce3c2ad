/*
 * Abstract class with no members, so it declares no state or behavior.
 */
package com.zenratra.auth.config;

@SuppressWarnings("unused")
public abstract class ConfigDefaults {}
