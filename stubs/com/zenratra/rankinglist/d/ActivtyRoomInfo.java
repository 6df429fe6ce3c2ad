// Stand-in for the rank-list agent's room member; not the real SDK.
package com.zenratra.rankinglist.d;

/**
 * One member of an activity room.
 */
public class ActivtyRoomInfo {
    private final String user_id;
    private final String extends_info;

    public ActivtyRoomInfo(String user_id, String extends_info) {
        this.user_id = user_id;
        this.extends_info = extends_info;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getExtends_info() {
        return extends_info;
    }
}
