/*
 * Wins the three-word practice board several times in one activity and checks what the game-over
 * dialog tagged GOP shows, and whether the house interstitial is started. The counter stored under
 * sp_us019 begins at 1, so the first win counts as the second game and the next as the third,
 * where the interstitial first appears. Each later round closes the dialog with its second button
 * to reach the menu, then flips the pro or feature flag in UserMgr before the next win, so the
 * order of these rounds matters.
 */
package com.valtetor.soodexgame.game.gui;

import android.content.Intent;
import android.widget.TextView;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.MainFragment;
import com.valtetor.soodexgame.common.gui.SDX_InterstitialActivity;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameOverTest {
    // all three words of the practice board found: the game is won
    private static void winPractice(MainActivity activity) throws InterruptedException {
        // Stores the board again before each game, so every round starts on the same grid with
        // CAT, DOG and OWL at rows 0, 2 and 6.
        Play.threeWordBoard();
        Play.tapPractice(activity);
        Play.drag(activity, 0, 0, 0, 2);
        Play.drag(activity, 2, 0, 2, 2);
        Play.drag(activity, 6, 0, 6, 2);
    }

    private static Gameboard board(MainActivity activity) {
        return activity.findViewById(R.id.game_board);
    }

    // job 4: the practice dialog shows the result; from the third game on the house interstitial shows, unless pro or ad-free
    @Test
    public void gameOverShowsTheResultAndFromTheThirdGameTheHouseAd() throws Exception {
        Play.practiceBoard(false);
        SoodexApp.getSPMgr().putInt("sp_us019", 1);
        MainActivity activity = Play.startAtMenu(false).get();

        // the second game: no ad
        winPractice(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.GAME_youWin), ((TextView) Play.dialogView(activity, "GOP", R.id.dialMessage_tvTitle)).getText().toString());
        String result = ((TextView) Play.dialogView(activity, "GOP", R.id.dialMessage_tvDescription)).getText().toString();
        // 9 matches three words at +3 gold each; startsWith is used because more lines can follow
        // the result.
        assertTrue(result, result.startsWith(activity.getString(R.string.GOP_result, 9, 1)));
        // back to the menu
        Play.dialogView(activity, "GOP", R.id.dialMessage_btn2).performClick();
        Play.idle();
        assertNull(Play.fragment(activity, "GF"));
        assertTrue(Play.fragment(activity, MainFragment.TAG).isResumed());

        // the third game: the house interstitial for the catalogue's next game
        winPractice(activity);
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(SDX_InterstitialActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(3, ad.getIntExtra("gameID", 0));
        // Starting the interstitial leaves the dialog in place, so it is closed here before the
        // next round.
        assertNotNull(Play.fragment(activity, "GOP"));
        Play.dialogView(activity, "GOP", R.id.dialMessage_btn2).performClick();

        // pro, or the ad-free option: none
        UserMgr.setPro(true);
        winPractice(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Play.dialogView(activity, "GOP", R.id.dialMessage_btn2).performClick();
        // Pro is turned off again so that this round shows the feature flag alone also keeps the
        // interstitial away.
        UserMgr.setPro(false);
        UserMgr.setFeatureEnabled(true);
        winPractice(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // restart: a new board made for the same practice game
        Play.dialogView(activity, "GOP", R.id.dialMessage_btn1).performClick();
        // The new board is built off the main thread, so the test idles until its logic reports
        // status 0.
        Play.waitFor(() -> board(activity).getGameLogic().getStatus() == 0);
        assertNull(Play.fragment(activity, "GOP"));
        assertEquals("Words: 0", Play.text(activity, R.id.statusBar_tvWords));
        // Eight words rather than three shows that the restart made a fresh board instead of
        // reusing the stored one.
        assertEquals(8, board(activity).getGameLogic().getWordNum());
    }
}
