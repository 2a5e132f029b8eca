package com.valtetor.soodexgame.game.gui;

import android.graphics.Paint;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.MainFragment;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LeaveGameTest {
    // job 6: leaving a game asks first and keeps the board; practice brings it back as it was
    @Test
    public void leavingAsksFirstAndComingBackRestoresTheBoard() throws Exception {
        Play.practiceBoard(false);
        MainActivity activity = Play.startAtMenu(false).get();
        Play.tapPractice(activity);
        // CAT is found, so the saved board has something to restore.
        Play.drag(activity, 0, 0, 0, 2);

        // the status bar's back button asks (Yes/No, leave game); No stays
        activity.findViewById(R.id.statusBar_btnMap).performClick();
        assertEquals(activity.getString(R.string.EXITGAME_title), ((TextView) Play.dialogView(activity, "DIALOG", R.id.dial_yes_no_tvTitle)).getText().toString());
        Play.dialogView(activity, "DIALOG", R.id.dial_yes_no_btnNo).performClick();
        assertNull(Play.fragment(activity, "DIALOG"));
        assertNotNull(Play.fragment(activity, "GF"));

        // Yes: back at the menu with the board saved
        Play.leaveGame(activity);
        assertNull(Play.fragment(activity, "GF"));
        assertTrue(Play.fragment(activity, MainFragment.TAG).isResumed());
        // Stage 97 and level 1 are those that Play.practiceBoard set in the practice state.
        assertArrayEquals(new int[] {97, 1}, GameLogic.getSavedGame(GameLogic.GameType.PRACTICE));

        // practice again: the same board, CAT found
        Play.tapPractice(activity);
        // HW0 is CAT's entry in the word list, and strike-through marks it as found.
        assertTrue((((TextView) activity.findViewById(R.id.game_board).findViewWithTag("HW0")).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Words: 1", Play.text(activity, R.id.statusBar_tvWords));

        // a game that is over is left without asking, and nothing is kept of it
        Play.drag(activity, 2, 0, 2, 2);
        Play.drag(activity, 6, 0, 6, 2);
        // review: the dialog goes, every word lights up on the board
        Play.dialogView(activity, "GOP", R.id.dialMessage_btn3).performClick();
        assertNull(Play.fragment(activity, "GOP"));
        assertTrue(((Gameboard) activity.findViewById(R.id.game_board)).getGameLogic().getHighlightWords());
        // Back after the game is over leaves at once, without the Yes/No dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        Play.idle();
        assertNull(Play.fragment(activity, "DIALOG"));
        assertTrue(Play.fragment(activity, MainFragment.TAG).isResumed());
        // A first element of -1 means no practice game is kept.
        assertEquals(-1, GameLogic.getSavedGame(GameLogic.GameType.PRACTICE)[0]);
    }
}
