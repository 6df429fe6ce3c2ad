// Stand-in for the rank-list agent's leaderboard fetch callback; not the real SDK.
package com.zenratra.rankinglist.m;

import java.util.List;

/**
 * A range of a leaderboard (RankingInfo elements), or why there is none.
 */
public interface FetchRankingCallBack {
    void onSuccess(List rankingInfos);

    void onFailed(int errcde, String msg);
}
