/* Stand-in for Play Games' legacy leaderboards API (see Games): a score goes to the connected client's leaderboard. */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class Leaderboards {
    public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        Games.getLeaderboardsClient(apiClient.getContext(), null).submitScore(leaderboardId, score);
    }
}
