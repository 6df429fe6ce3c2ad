// Stand-in for the rank-list agent's leaderboard commit callback; not the real SDK.
package com.zenratra.rankinglist.m;

/**
 * The result of a leaderboard commit.
 */
public interface CommitCallBack {
    void onSuccess();

    void onFailed(int errcde, String msg);
}
