/*
 * Holds one shared, mutable static timeout setting that defaults to 10.
 */
package com.zenratra.auth.storage;

public abstract class ArchiveConfig {

    public static long timeout = 10L;//超时时间

}
