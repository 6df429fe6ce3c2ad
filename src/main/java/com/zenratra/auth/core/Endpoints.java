/*
 * Fixed host and URL tables; SdkConfig takes element 0 of each URL array as the default value of
 * its matching track URL field.
 */
package com.zenratra.auth.core;

public abstract class Endpoints {

    /**
     * Bare hostnames with no scheme, path or port, unlike the URL arrays below.
     */
    public static final String[] ntpHosts = new String[]{
            "ntp.aliyun.com",
            "ntp.tencent.com",
            "time.google.com",
            "time.windows.com",
            "time.apple.com"
    };

    /**
     * Each URL ends in a slash; trackUrlsCn and trackV2Urls follow the same shape and feed
     * trackUrlCn and trackV2Url.
     */
    public static final String[] trackUrlsGlobal = new String[]{
            "https://e5log1.tracker.example/track/app/",
            "https://e5log2.tracker.example/track/app/",
            "https://e5log3.tracker.example/track/app/"
    };

    public static final String[] trackUrlsCn = new String[]{
            "https://e5log1.tracker-cn.example/track/app/",
            "https://e5log2.tracker-cn.example/track/app/",
            "https://e5log3.tracker-cn.example/track/app/"
    };

    public static final String[] trackV2Urls = new String[]{
            "https://e3log1.tracker.example/track/v2/",
            "https://e3log2.tracker.example/track/v2/",
            "https://e3log3.tracker.example/track/v2/"
    };
}
