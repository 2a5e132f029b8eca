/*
 * Robolectric tests of when AppRateDialog appears and how each star rating is handled. Prompt
 * state lives in SPMgr keys: sp_ar001 holds the answer state, sp_ar002 the time of the last
 * prompt, and sp_us019 is set to 0 or 5 where the game count matters. The first test drives
 * shouldShow directly through these keys and the network. The second plays practice games from the
 * menu, saves a won or lost result, and follows the dialog through each star choice, the prize,
 * the store and mail intents, and the state each answer saves.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.gui.GameFragment;
import com.valtetor.soodexgame.game.gui.LetterBoardView;
import com.valtetor.soodexgame.game.managers.LastGame;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// job 5: the rating prompt, asked after a won game on the way out of it
@RunWith(RobolectricTestRunner.class)
public class AppRateTest {
    /**
     * One hour in milliseconds, used to place the last prompt just under or just over a day ago.
     */
    private static final long HOUR = 3600000L;
    private final SPMgr sp = SoodexApp.getSPMgr();

    /**
     * Stores a practice result for the game-over code to read: 1 counts as won and 2 as lost, as
     * the calls below use them.
     */
    private static void saveLastPractice(int result) {
        LastGame lastGame = new LastGame(GameLogic.GameType.PRACTICE);
        lastGame.setResult(1, result, 0, new int[2], 0);
        lastGame.save();
    }

    /**
     * Starts practice from the menu and waits until the game screen is resumed, so
     * onGameOverResult finds it showing.
     */
    private static void playPractice(MainActivity activity) {
        MenuTests.click(MenuTests.screen(activity), R.id.main_btnPractice);
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof GameFragment && MenuTests.screen(activity).isResumed());
    }

    // the prompt again, a day after the last one; stars then Rate
    private DialogFragment rate(MainActivity activity, int stars) {
        // Twenty-five hours ago is past the one-day wait, so the prompt is allowed again.
        sp.putLong("sp_ar002", System.currentTimeMillis() - 25 * HOUR);
        assertTrue(activity.showRateDialog(GameLogic.GameType.PRACTICE));
        MenuTests.waitFor(() -> MenuTests.shown(activity, "ARD") != null);
        DialogFragment dialog = MenuTests.shown(activity, "ARD");
        // The stars argument runs from 1 to 5, so stars - 1 picks its view id.
        int[] starIds = {R.id.appRate_ivStar1, R.id.appRate_ivStar2, R.id.appRate_ivStar3, R.id.appRate_ivStar4, R.id.appRate_ivStar5};
        MenuTests.click(dialog, starIds[stars - 1]);
        MenuTests.click(dialog, R.id.appRate_btnRate);
        return dialog;
    }

    private static int visibility(DialogFragment dialog, int id) {
        return MenuTests.view(dialog, id).getVisibility();
    }

    @Test
    public void shouldShowFollowsTheStateTheGameCountAndTheDay() {
        Context context = RuntimeEnvironment.getApplication();
        // a new player is asked from the fifth game on
        for (int i = 0; i < 4; i++) UserMgr.incrementGameCount();
        assertFalse(AppRateDialog.shouldShow(context));
        UserMgr.incrementGameCount();
        assertTrue(AppRateDialog.shouldShow(context));
        // not within a day of the last time
        sp.putLong("sp_ar002", System.currentTimeMillis() - 23 * HOUR);
        assertFalse(AppRateDialog.shouldShow(context));
        sp.putLong("sp_ar002", System.currentTimeMillis() - 25 * HOUR);
        assertTrue(AppRateDialog.shouldShow(context));
        // asked before (1) or "later" (2): again, whatever the game count; any answer above 2 ends it
        sp.putInt("sp_us019", 0);
        for (int state = 1; state <= 8; state++) {
            sp.putInt("sp_ar001", state);
            // States 1 and 2 ask again, and every state from 3 to 8 ends the asking for good.
            assertEquals("state " + state, state <= 2, AppRateDialog.shouldShow(context));
        }
        // offline: no store to rate in
        sp.putInt("sp_ar001", 1);
        // Without an active network, shouldShow refuses even in state 1.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(AppRateDialog.shouldShow(context));
    }

    @Test
    public void aWonGameAsksAndEachRatingIsAnsweredAndSaved() {
        UserMgr.setCellType(LetterBoardView.BoardCellType.SQUARE);
        sp.putBoolean("sp_cg012", false);
        // Setting sp_us019 to 5 makes the player eligible from the start, so only the game's
        // result decides whether the dialog appears.
        sp.putInt("sp_us019", 5);
        MainActivity activity = MenuTests.startAtMenu();

        // a lost game goes straight out
        playPractice(activity);
        saveLastPractice(2);
        activity.onGameOverResult(3);
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof MainFragment);
        // After a lost game, the main screen is reached with no ARD dialog shown.
        assertNull(MenuTests.shown(activity, "ARD"));

        // a won game asks first; 5 stars pay their prize and ask for a store rating
        playPractice(activity);
        saveLastPractice(1);
        // The prize is checked against getCoins; it is held in a variable named gems.
        int gems = UserMgr.getCoins();
        activity.onGameOverResult(3);
        MenuTests.waitFor(() -> MenuTests.shown(activity, "ARD") != null);
        // The dialog opens over the game screen, before the player goes back to the menu.
        assertTrue(MenuTests.screen(activity) instanceof GameFragment);
        DialogFragment dialog = MenuTests.shown(activity, "ARD");
        MenuTests.click(dialog, R.id.appRate_ivStar5);
        MenuTests.click(dialog, R.id.appRate_btnRate);
        // Five stars pay 20 on the first rating.
        assertEquals(gems + 20, UserMgr.getCoins());
        assertEquals(View.VISIBLE, visibility(dialog, R.id.appRate_layPrize));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.appRate_layBackground_step2));
        MenuTests.click(dialog, R.id.appRate_btnYes);
        // Yes opens the store page for this package through a market: URI.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof MainFragment);
        // Rating in the store saves state 5.
        assertEquals(5, sp.getInt("sp_ar001", 0));

        // asked again: 4 stars pay nothing the second time; "later" is kept
        sp.putInt("sp_ar001", 1);
        dialog = rate(activity, 4);
        // The 20 is not paid a second time.
        assertEquals(gems + 20, UserMgr.getCoins());
        assertEquals(View.VISIBLE, visibility(dialog, R.id.appRate_layStars));
        MenuTests.click(dialog, R.id.appRate_btnLater);
        // Later saves state 2, which shouldShow still lets through.
        assertEquals(2, sp.getInt("sp_ar001", 0));

        // 1 star: the feedback form, whose send needs a text
        dialog = rate(activity, 1);
        assertEquals(View.VISIBLE, visibility(dialog, R.id.appRate_layBackground_step2b));
        EditText feedback = (EditText) MenuTests.view(dialog, R.id.appRate_etvFeedback);
        // Send stays disabled while the feedback is empty.
        assertFalse(MenuTests.view(dialog, R.id.appRate_btnSend).isEnabled());
        feedback.setText("Too hard");
        assertTrue(MenuTests.view(dialog, R.id.appRate_btnSend).isEnabled());
        // one letter taken back: text is left to send
        feedback.getText().delete(7, 8);
        assertTrue(MenuTests.view(dialog, R.id.appRate_btnSend).isEnabled());
        feedback.setText("");
        assertFalse(MenuTests.view(dialog, R.id.appRate_btnSend).isEnabled());
        feedback.setText("Too hard");
        MenuTests.click(dialog, R.id.appRate_btnSend);
        // The started intent carries the mail intent in EXTRA_INTENT, and the typed feedback goes
        // into its text.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Too hard"));
        // Sending feedback saves state 3.
        assertEquals(3, sp.getInt("sp_ar001", 0));

        // 3 stars close it with state 7
        sp.putInt("sp_ar001", 1);
        rate(activity, 3);
        MenuTests.waitFor(() -> MenuTests.shown(activity, "ARD") == null);
        // Three stars close the dialog with state 7, which is above 2, so shouldShow never asks
        // again.
        assertEquals(7, sp.getInt("sp_ar001", 0));
        assertFalse(AppRateDialog.shouldShow(activity));
    }
}
