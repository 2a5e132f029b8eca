/*
 * Drives the practice start from the main menu under Robolectric, with a paused main looper,
 * native graphics and a fixed 360x640dp xhdpi screen, so that drawing and layout sizes are real.
 * The first test follows the first-ever practice through the board-style dialog and the options
 * dialog. It then renders the letter board to a bitmap. The second test cycles each option in the
 * options dialog and shows how pro unlocks Master. Both tests rely on the Play helpers to start
 * the activity, find dialog views by fragment tag and poll until a condition holds.
 */
package com.valtetor.soodexgame.game.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.managers.MatchMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PracticeFromMenuTest {
    // job 1, from the start command: the first practice asks the board style, then the options; Play starts a board in that style
    @Test
    public void firstPracticeAsksTheBoardStyleThenTheOptions() throws Exception {
        MainActivity activity = Play.startAtMenu(true).get();
        // The style dialog can only be expected if no cell type is saved yet, so this precondition
        // guards the click that follows.
        assertFalse(UserMgr.hasSavedCellType());
        activity.findViewById(R.id.main_btnPractice).performClick();
        // The third button of the board-style dialog is the one that yields CIRCLE, as the next
        // assertion checks.
        Play.dialogView(activity, "csws2.gg_BCTD", R.id.dialMessage_btn3).performClick();
        assertEquals(LetterBoardView.BoardCellType.CIRCLE, UserMgr.getCellType());
        assertNull(Play.fragment(activity, "csws2.gg_BCTD"));

        // One timer toggle and then Save are enough to start a board.
        Play.dialogView(activity, GameOptionsDialog.dialogTag, R.id.dialGameOptions_layTimer).performClick();
        Play.dialogView(activity, GameOptionsDialog.dialogTag, R.id.dialGameOptions_btnSave).performClick();
        // The board appears only after saving completes, so the test polls instead of asserting at
        // once.
        Play.waitFor(() -> activity.findViewById(R.id.game_board) != null && activity.findViewById(R.id.game_board).getVisibility() == View.VISIBLE);
        assertNull(Play.fragment(activity, GameOptionsDialog.dialogTag));
        assertArrayEquals(new int[] {97, 1, 1}, UserMgr.getPracticeState());
        assertEquals(8, ((Gameboard) activity.findViewById(R.id.game_board)).getGameLogic().getWordNum());

        // round cells: a cell's corner shows the board's background, its side the cell's colour
        LetterBoardView board = activity.findViewById(R.id.gameboard_letterView);
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        // The cell size is the board width divided by the column count of a MatchMgr built from
        // the same first two values as the saved practice state. With a 90 px cell, pixel (9,9)
        // lies in the corner outside the circle, while (9,45) lies inside the circle on its left
        // side.
        int cell = board.getWidth() / new MatchMgr(activity, 97, 1).getCols();
        assertEquals(Color.parseColor("#F4EBD0"), bitmap.getPixel(cell / 10, cell / 10));
        assertEquals(Color.WHITE, bitmap.getPixel(cell / 10, cell / 2));
    }

    // the options cycle; Master needs pro (its lock tells about pro); Play keeps them and makes their board ahead
    @Test
    public void optionsCycleAndMasterNeedsPro() throws Exception {
        // This start reaches the options through the menu's practice-options layout rather than
        // the Practice button.
        MainActivity activity = Play.startAtMenu(false).get();
        activity.findViewById(R.id.main_layPracticeOptions).performClick();
        View dialog = Play.dialogView(activity, GameOptionsDialog.dialogTag, R.id.sdxDialog_rootView);
        View save = dialog.findViewById(R.id.dialGameOptions_btnSave);
        View lock = dialog.findViewById(R.id.dialGameOptions_layLockPro);
        // Each press advances the difficulty from Normal, so the array follows the cycle order and
        // its last entry checks the wrap back to Normal.
        int[] difficulties = {R.string.GAMEOPT_difficultyAdvanced, R.string.GAMEOPT_difficultyExpert, R.string.GAMEOPT_difficultyMaster, R.string.GAMEOPT_difficultyNormal};
        for (int title : difficulties) {
            dialog.findViewById(R.id.dialGameOptions_btnDifficulty).performClick();
            assertEquals(activity.getString(title), text(dialog, R.id.dialGameOptions_tvDifficulty));
            // Without pro, Save is disabled and the lock is visible only at Master, and tapping
            // the lock opens the pro dialog.
            assertEquals(title != R.string.GAMEOPT_difficultyMaster, save.isEnabled());
            assertEquals(title == R.string.GAMEOPT_difficultyMaster ? View.VISIBLE : View.GONE, lock.getVisibility());
            if (title == R.string.GAMEOPT_difficultyMaster) {
                lock.performClick();
                assertNotNull(Play.fragment(activity, AboutProDialog.dialogTag));
            }
        }
        int[] orientations = {R.string.GAMEOPT_orientationAdvancedExpert, R.string.GAMEOPT_orientationAdvancedExpert, R.string.GAMEOPT_orientationNormal};
        int[] directions = {R.string.GAMEOPT_directionNormalAdvanced, R.string.GAMEOPT_directionExpert, R.string.GAMEOPT_directionNormalAdvanced};
        // Three direction presses bring the direction label back to its first text, while the
        // orientation label changes only on the third press.
        for (int i = 0; i < 3; i++) {
            dialog.findViewById(R.id.dialGameOptions_layDirection).performClick();
            assertEquals(activity.getString(directions[i]), text(dialog, R.id.dialGameOptions_tvDirection));
            assertEquals(activity.getString(orientations[i]), text(dialog, R.id.dialGameOptions_tvOrientation));
        }
        // Two presses toggle the timer on and then off, so the state before the later steps is
        // timer off.
        dialog.findViewById(R.id.dialGameOptions_btnTimer).performClick();
        assertEquals(activity.getString(R.string.GAMEOPT_timerON), text(dialog, R.id.dialGameOptions_tvTimer));
        dialog.findViewById(R.id.dialGameOptions_btnTimer).performClick();
        assertEquals(activity.getString(R.string.GAMEOPT_timerOFF), text(dialog, R.id.dialGameOptions_tvTimer));

        // with pro Master can be played
        UserMgr.setPro(true);
        // Starting from Normal, three presses on the difficulty layout reach Master, and this time
        // Save is enabled.
        dialog.findViewById(R.id.dialGameOptions_layDifficulty).performClick();
        dialog.findViewById(R.id.dialGameOptions_layDifficulty).performClick();
        dialog.findViewById(R.id.dialGameOptions_layDifficulty).performClick();
        assertTrue(save.isEnabled());
        dialog.findViewById(R.id.dialGameOptions_layDirection).performClick();
        dialog.findViewById(R.id.dialGameOptions_layTimer).performClick();
        save.performClick();
        // The saving layer shows while the dialog is still open, so the test waits for the
        // fragment to go away before reading state.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialGameOptions_laySaving).getVisibility());
        Play.waitFor(() -> Play.fragment(activity, GameOptionsDialog.dialogTag) == null);
        assertArrayEquals(new int[] {100, 2, 1}, UserMgr.getPracticeState());
        // The first practice-state value is also stored under this preference key.
        assertEquals(100, SoodexApp.getSPMgr().getInt("sp_gl025a", -1));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
