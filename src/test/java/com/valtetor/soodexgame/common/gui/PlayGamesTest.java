/*
 * Runs the Play Games sign-in from the menu, with the web service pointed at a local GameServer.
 * Before sign-in the sign-in buttons show and the leaderboards button is invisible. With no active
 * network the tap only shows the no-internet toast. Once the network is back, the tap signs in,
 * swaps the buttons, opens the leaderboards screen it was started for and syncs the profile to the
 * server under its name. The server is stopped in finally, so a failed assert does not leave it
 * running.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.server.GameServer;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// job 7: leaderboards and achievements need a signed-in player; signing in opens the screen asked for
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    @Test
    public void signingInSwapsTheButtonsOpensThePendingScreenAndScoresGoToTheLeaderboard() throws Exception {
        GameServer server = GameServer.start(0);
        try {
            SoodexApp.getSPMgr().putString("sp_ws001", "http://127.0.0.1:" + server.getPort() + "/ws");
            MainActivity activity = MenuTests.startAtMenu();
            Fragment menu = MenuTests.screen(activity);
            assertEquals(View.VISIBLE, MenuTests.view(menu, R.id.main_btnSignInLeaderboard).getVisibility());
            assertEquals(View.INVISIBLE, MenuTests.view(menu, R.id.main_btnLeaderboards).getVisibility());
            assertEquals(View.VISIBLE, MenuTests.view(menu, R.id.main_btnSignInAchievements).getVisibility());

            // offline: the message, still signed out
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept so the same network can be put back after the offline check.
            NetworkInfo network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            MenuTests.click(menu, R.id.main_btnSignInLeaderboard);
            assertEquals(activity.getString(R.string.errmsg_NoInternet), ShadowToast.getTextOfLatestToast());
            assertNull(SoodexApp.getSignedInAccount());

            shadowOf(cm).setActiveNetworkInfo(network);
            MenuTests.click(menu, R.id.main_btnSignInLeaderboard);
            // Waits for both the signed-in account and the removal of the fragment tagged
            // "TFwsSU". The menu fragment is then fetched again before its buttons are read.
            MenuTests.waitFor(() -> SoodexApp.getSignedInAccount() != null && activity.getSupportFragmentManager().findFragmentByTag("TFwsSU") == null);
            menu = MenuTests.screen(activity);
            assertEquals(View.INVISIBLE, MenuTests.view(menu, R.id.main_btnSignInLeaderboard).getVisibility());
            assertEquals(View.VISIBLE, MenuTests.view(menu, R.id.main_btnLeaderboards).getVisibility());
            assertEquals(View.VISIBLE, MenuTests.view(menu, R.id.main_btnAchievements).getVisibility());
            // The leaderboards screen opens with no second tap, since the sign-in was started from
            // the leaderboard button.
            assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, shadowOf(activity).getNextStartedActivity().getAction());
            // the player is the profile, synced with the game server under its name
            assertNotNull(UserMgr.getProfileId());
            assertEquals(UserMgr.getProfileName(), server.player(UserMgr.getUserId()).name);

            MenuTests.click(menu, R.id.main_btnAchievements);
            assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());

            // points for the leaderboard go to the signed-in player's leaderboard
            SoodexApp.getUserMgr().addLeaderboardScore(30);
            // The submitted score is read from the "play_games_leaderboards" preferences, under
            // the leaderboard's string id. It must equal the total UserMgr reports after adding
            // 30.
            long submitted = activity.getSharedPreferences("play_games_leaderboards", Context.MODE_PRIVATE)
                    .getLong(activity.getString(R.string.leaderboard_best_players), 0);
            assertEquals(SoodexApp.getUserMgr().getLeaderboardScore(), submitted);
        } finally {
            server.stop();
        }
    }
}
