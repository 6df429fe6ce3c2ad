// Stand-in for the Zeus platform SDK's user API; not the real SDK.
package com.zeus.user.api;

/**
 * User-facing platform screens.
 */
public class ZeusUser {

    private static final ZeusUser instance = new ZeusUser();

    public static ZeusUser getInstance() {
        return instance;
    }

    /** Shows the leisure game center (here: says so on stdout). */
    public void leisureGameSubject() {
        System.out.println("ZeusUser leisureGameSubject: leisure game center shown");
    }
}
