// Stand-in for the rank-list agent's join/room-commit callback; not the real SDK.
package com.zenratra.rankinglist.m;

/**
 * The room a join or room commit went to, or why it failed.
 */
public interface JoinActivityCallBack {
    void onSuccess(String room_id);

    void onFailed(int errcde, String msg);
}
