// Stand-in for the Zeus platform SDK's checked content kinds; not the real SDK.
package com.zeus.core.api.base;

/**
 * What a text to check for sensitive words is.
 */
public enum ContentType {
    NICKNAME
}
