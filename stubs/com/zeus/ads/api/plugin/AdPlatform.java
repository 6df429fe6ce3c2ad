// Stand-in for the Zeus platform SDK's ad network type; not the real SDK.
package com.zeus.ads.api.plugin;

/**
 * The ad network that served an ad.
 */
public enum AdPlatform {
    /** The in-process stand-in network. */
    LOCAL
}
