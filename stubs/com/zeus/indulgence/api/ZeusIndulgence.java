// Stand-in for the Zeus platform SDK's anti-addiction (indulgence) API; not the real SDK.
package com.zeus.indulgence.api;

/**
 * Counts the time the user spends in play.
 */
public class ZeusIndulgence {

    private static final ZeusIndulgence instance = new ZeusIndulgence();

    private long playedMillis;
    private long playingSince;

    public static ZeusIndulgence getInstance() {
        return instance;
    }

    /** true when play starts, false when it stops. */
    public synchronized void setPlayingGame(boolean playing) {
        playedMillis = getPlayedMillis();
        playingSince = playing ? System.currentTimeMillis() : 0;
        System.out.println("ZeusIndulgence playing=" + playing + " playedMillis=" + playedMillis);
    }

    /** The time in play so far, including the current session. */
    public synchronized long getPlayedMillis() {
        return playedMillis + (playingSince > 0 ? System.currentTimeMillis() - playingSince : 0);
    }
}
