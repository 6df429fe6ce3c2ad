// Stand-in for the rank-list agent's room fetch callback; not the real SDK.
package com.zenratra.rankinglist.m;

import java.util.List;

/**
 * The members of a room (ActivtyRoomInfo elements), or why there are none.
 */
public interface FetchActivityRoomCallBack {
    void onSuccess(List activityRooms);

    void onFailed(int errcde, String msg);
}
