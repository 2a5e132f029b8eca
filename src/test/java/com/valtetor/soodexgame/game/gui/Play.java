package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.MainFragment;
import com.valtetor.soodexgame.common.managers.AdsMgr;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.CellCollection;
import com.valtetor.soodexgame.game.WordCollection;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game and plays it the way a player does: taps on the menu, dialogs and status bar,
 * drags over the letter board.
 */
final class Play {
    /**
     * Only static helpers; never instantiated.
     */
    private Play() {
    }

    /**
     * A player who went through the first run and chose English. With the splash, the game starts
     * as the README's start command does; without it, the menu is shown the way the splash hands
     * over when it has loaded (its loading takes some seconds of real time).
     */
    static ActivityController<MainActivity> startAtMenu(boolean throughSplash) throws InterruptedException {
        // English, so that texts such as "Words: 0" and "Letter Bridges" match.
        SoodexApp.setReady();
        LanguageMgr.setLanguage("en");
        AdsMgr.resetBannerAttempts(); // counted for the whole process, which outlives a test
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        if (throughSplash) {
            // setup() without a saved state runs through the splash.
            controller.setup();
        } else {
            // A saved state skips the splash; showMainMenu(0) then does the handover in its place.
            controller.setup(new Bundle());
            activity.showMainMenu(0);
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG) != null
                && activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).isResumed());
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Moves the paused looper's clock forward by that many seconds and runs everything due by
        // then, so back-offs and clocks take no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // idles the main thread until the condition holds; boards and splash load on other threads
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of 10 ms, about 30 s of real time; if the condition still fails, the
        // assert below fails the test.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A last idle runs the work posted by the change that made the condition true.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A player who has played practice before (board style and options chosen; the timer on or
     * off), with this board of three words made ahead for the next practice game.
     */
    static void practiceBoard(boolean timer) {
        // Stage 97 and level 1 must match sp_gl025a below for the ahead-made board to be used; the
        // third element is 1 with the timer and -1 without.
        UserMgr.setPracticeState(new int[] {97, 1, timer ? 1 : -1});
        UserMgr.setCellType(LetterBoardView.BoardCellType.SQUARE);
        SoodexApp.getSPMgr().putBoolean("sp_cg012", false);
        threeWordBoard();
    }

    /**
     * Puts this board of 7 x 7 letters (upper-case ones placed, lower-case ones filler) with CAT,
     * DOG and OWL to find in the slot BoardMaker fills ahead for the next practice game of stage 97.
     */
    static void threeWordBoard() {
        StringBuilder layout = new StringBuilder();
        // 49 letters, 7 per row, each followed by "11" if placed or "01" if filler; "Cz" becomes
        // "C11Z01". Row 4 spells CAT in filler letters, so dragging over it finds no word.
        for (char ch : "CATzzzzzzzzzzzDOGzzzzzzzzzzzcatzzzzzzzzzzzOWLzzzz".toCharArray())
            layout.append(Character.toUpperCase(ch)).append(Character.isUpperCase(ch) ? "11" : "01");
        WordCollection wc = new WordCollection();
        // The position is start row:column and end row:column, as Play.drag takes them; words are
        // listed in this order, as HW0, HW1 and HW2.
        wc.addWord("CAT", 3, "0:0:0:2", true);
        wc.addWord("DOG", 3, "2:0:2:2", true);
        wc.addWord("OWL", 3, "6:0:6:2", true);
        // The slot is only used by a game of the stage stored here.
        SoodexApp.getSPMgr().putInt("sp_gl025a", 97);
        SoodexApp.getSPMgr().putString("sp_gl025", new CellCollection(7, 7, layout.toString()).encode());
        SoodexApp.getSPMgr().putString("sp_gl026", wc.encode());
    }

    // the menu's Practice button opens the game screen; waits until its board shows
    static void tapPractice(MainActivity activity) throws InterruptedException {
        idle();
        activity.findViewById(R.id.main_btnPractice).performClick();
        // The board is made on another thread, so this waits until it shows.
        waitFor(() -> activity.findViewById(R.id.game_board) != null && activity.findViewById(R.id.game_board).getVisibility() == View.VISIBLE);
    }

    // back in a game asks first; Yes leaves it for the menu
    static void leaveGame(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        dialogView(activity, "DIALOG", R.id.dial_yes_no_btnYes).performClick();
        idle();
    }

    static <T extends Fragment> T fragment(MainActivity activity, String tag) {
        // Idling first commits pending fragment transactions, so the lookup sees them.
        idle();
        @SuppressWarnings("unchecked") T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    static View dialogView(MainActivity activity, String tag, int id) {
        DialogFragment dialog = fragment(activity, tag);
        // Dialog views live in the dialog's own window, not in the activity's.
        return dialog.getDialog().findViewById(id);
    }

    // the callbacks a reward offer (a dialog) hands to the rewarded video the player would watch
    static MainActivity.MainRewardedAd_ShowCallbacks rewardedVideo(Fragment offer) throws ReflectiveOperationException {
        // A private field is read by name, so renaming it breaks these tests.
        Field field = offer.getClass().getDeclaredField("rewardCallbacks");
        field.setAccessible(true);
        return (MainActivity.MainRewardedAd_ShowCallbacks) field.get(offer);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // a finger going down on one cell and up on another
    static void drag(MainActivity activity, int r0, int c0, int r1, int c1) {
        LetterBoardView board = activity.findViewById(R.id.gameboard_letterView);
        // The board is 7 cells wide, and the touches land at cell centres; with a 100 px cell, row
        // 2, column 1 is x 150, y 250.
        float cell = (float) board.getWidth() / 7;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (c0 + 0.5f) * cell, (r0 + 0.5f) * cell, 0));
        // Only the end cell is reported, so the drag is a straight line from start to end.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (c1 + 0.5f) * cell, (r1 + 0.5f) * cell, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, (c1 + 0.5f) * cell, (r1 + 0.5f) * cell, 0));
        // Runs the work posted for the drag, such as marking a found word.
        idle();
    }
}
