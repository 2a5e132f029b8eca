/*
 * Stand-in for Google Play Games Services (com.google.android.gms.games), which no registry here
 * serves. A sign-in service is not rebuilt: this plain stand-in signs in a local player on the
 * device (no network), keeps a signed-in player's scores on the device and hands back the intents
 * of the leaderboard and achievement screens, so the game's own code after sign-in runs. Named in
 * the README.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();

    /**
     * The account is ignored: scores go to one store per device, not per player as in Play Games.
     */
    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(context);
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(player(context).getString("id", null));
    }

    // signing in (Google Sign-In with the games options in the real service): the local player,
    // made on the first sign-in, is signed in at once
    public static Task<GoogleSignInAccount> signIn(Context context) {
        if (getSignedInAccount(context) == null)
            player(context).edit().putString("id", UUID.randomUUID().toString()).apply();
        return Tasks.forResult(getSignedInAccount(context));
    }

    // the signed-in player's account, null before the first sign-in
    public static GoogleSignInAccount getSignedInAccount(Context context) {
        return player(context).contains("id") ? GoogleSignInAccount.createDefault() : null;
    }

    static SharedPreferences player(Context context) {
        return context.getSharedPreferences("play_games_player", Context.MODE_PRIVATE);
    }
}
