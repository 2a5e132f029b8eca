/*
 * Stand-in for Google Play Games Services (com.google.android.gms.games), which no registry here
 * serves. A sign-in service is not rebuilt: this plain stand-in keeps a signed-in player's scores on
 * the device and hands back the intents of the leaderboard and achievement screens, so the game's
 * own code after sign-in runs. Named in the README.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(context);
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient();
    }
}
