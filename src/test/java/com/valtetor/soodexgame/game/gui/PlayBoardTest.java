package com.valtetor.soodexgame.game.gui;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Paused looper: the clock ticks only as far as the test idles it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayBoardTest {
    // job 2: a word is found by dragging over it, a wrong drag finds none, the tournament clock runs out
    @Test
    public void draggingOverAWordFindsItAndTheClockRuns() throws Exception {
        // With the timer on, the game is a tournament and shows a clock.
        Play.practiceBoard(true);
        MainActivity activity = Play.startAtMenu(false).get();
        Play.tapPractice(activity);
        // tournament at the first difficulty: 3 minutes, the first second already counted
        assertEquals("2:59", Play.text(activity, R.id.statusBar_tvClock));
        assertEquals("Words: 0", Play.text(activity, R.id.statusBar_tvWords));

        // the letters of a word to find where no word lies: the message replaces the list a while
        Play.drag(activity, 4, 0, 4, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameboard_tvMessageBoard).getVisibility());
        assertEquals(activity.getString(R.string.GAME_wordElsewhere), Play.text(activity, R.id.gameboard_tvMessageBoard));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gameboard_svHiddenWords).getVisibility());
        // After 2 s the message is gone and the word list is back.
        Play.idleFor(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameboard_svHiddenWords).getVisibility());
        assertEquals("Words: 0", Play.text(activity, R.id.statusBar_tvWords));

        Play.drag(activity, 0, 0, 0, 2);
        TextView cat = activity.findViewById(R.id.game_board).findViewWithTag("HW0");
        assertTrue((cat.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Found words take colours in the order found: the first wordColors[0], the next [1].
        assertEquals(Color.parseColor(GameLogic.wordColors[0]), cat.getCurrentTextColor());
        assertEquals("Words: 1", Play.text(activity, R.id.statusBar_tvWords));
        assertEquals("+3 gold", Play.text(activity, R.id.statusBar_tvScore));
        // backwards too, in the next colour
        Play.drag(activity, 2, 2, 2, 0);
        assertEquals(Color.parseColor(GameLogic.wordColors[1]), ((TextView) activity.findViewById(R.id.game_board).findViewWithTag("HW1")).getCurrentTextColor());
        assertEquals("Words: 2", Play.text(activity, R.id.statusBar_tvWords));

        // no word at all, and a word found again: nothing changes
        Play.drag(activity, 1, 0, 1, 3);
        Play.drag(activity, 0, 0, 0, 2);
        assertEquals("Words: 2", Play.text(activity, R.id.statusBar_tvWords));
        // 3 gold for each of the two words; finding CAT again gave nothing.
        assertEquals("+6 gold", Play.text(activity, R.id.statusBar_tvScore));

        // The clock is read rather than assumed, because the 2 s above have already passed.
        int left = seconds(Play.text(activity, R.id.statusBar_tvClock));
        Play.idleFor(10);
        assertEquals(left - 10, seconds(Play.text(activity, R.id.statusBar_tvClock)));
        // the time runs out: lost, no gold, no stars
        Play.idleFor(left - 9);
        assertEquals(activity.getString(R.string.GAME_youLose), ((TextView) Play.dialogView(activity, "GOP", R.id.dialMessage_tvTitle)).getText().toString());
        assertEquals(activity.getString(R.string.GOP_result, 0, 0) + "\n" + activity.getString(R.string.GOP_stars, 0),
                ((TextView) Play.dialogView(activity, "GOP", R.id.dialMessage_tvDescription)).getText().toString());
    }

    /**
     * "m:ss" to seconds: "2:59" is 179.
     */
    private static int seconds(String clock) {
        String[] parts = clock.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
