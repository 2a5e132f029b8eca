/*
 * Checks MainFragment against stored user state. Each test writes the score, the practice settings
 * or the coin tree's collection time, then reads the drawables and texts Robolectric recorded on
 * the menu's views. The first test follows the Play button to the map and back, and the Practice
 * button through its two dialogs. The second maps practice-state arrays to icons, with and without
 * pro mode, through activity.refreshViews. The third reaches the private glow animator by
 * reflection across a pause, and the last follows the coin tree tip after a played game.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.gui.GameOptionsDialog;
import com.valtetor.soodexgame.game.gui.MapLevelsFragment;
import com.valtetor.soodexgame.game.gui.TutorialDialog;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

// job 2: the menu shows the balances, the practice choices and the coin tree, and opens the map
// and practice
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Compares drawables by the resource id Robolectric recorded when they were loaded, not by
     * their pixels.
     */
    private static int imageOf(Fragment menu, int id) {
        return shadowOf(((ImageView) MenuTests.view(menu, id)).getDrawable()).getCreatedFromResId();
    }

    private static int backgroundOf(Fragment menu, int id) {
        return shadowOf(MenuTests.view(menu, id).getBackground()).getCreatedFromResId();
    }

    private static String textOf(Fragment menu, int id) {
        return ((TextView) MenuTests.view(menu, id)).getText().toString();
    }

    @Test
    public void menuShowsTheStateAndOpensTheMapAndPractice() {
        UserMgr.setScore(120);
        UserMgr.setCoins(15);
        // As the icons below show, index 0 is the difficulty, 1 the direction and 2 the timer: 99
        // reads as expert, 3 as expert direction, and 1 as timer on with the tournament label. The
        // next test maps 98 to advanced, 97 to normal, 2 and 1 to advanced and normal direction,
        // and -1 to timer off with the relax label.
        UserMgr.setPracticeState(new int[]{99, 3, 1});
        // the tree was collected two hours ago: growing
        SoodexApp.getSPMgr().putLong("sp_ct001", System.currentTimeMillis() - 2 * 3600000L);
        MainActivity activity = MenuTests.startAtMenu();
        Fragment menu = MenuTests.screen(activity);

        assertEquals("120", textOf(menu, R.id.main_tvGold));
        assertEquals("15", textOf(menu, R.id.main_tvGems));
        assertEquals(R.drawable.icb_difficulty_expert, imageOf(menu, R.id.main_ivDifficulty));
        assertEquals(R.drawable.icb_direction_expert, imageOf(menu, R.id.main_ivDirection));
        assertEquals(R.drawable.icb_timer_on, imageOf(menu, R.id.main_ivTimer));
        assertEquals(activity.getString(R.string.MM_tournament), textOf(menu, R.id.main_btnPractice));
        assertEquals(R.drawable.ic_cointree_50, imageOf(menu, R.id.main_ivCoinTree));
        assertEquals(View.VISIBLE, MenuTests.view(menu, R.id.main_ivCoinTreeGlow).getVisibility());
        // no profile yet: the setup button asks for attention
        assertEquals(R.drawable.btn_setup_attention, backgroundOf(menu, R.id.main_btnSetup));

        MenuTests.click(menu, R.id.main_btnPlay);
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof MapLevelsFragment);
        // onKeyDown is given a null event. The wait also asks for a resumed fragment, because
        // finding the menu in the container does not by itself mean it has resumed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof MainFragment && MenuTests.screen(activity).isResumed());

        // the first practice asks for the cell type, then for the options
        MenuTests.click(MenuTests.screen(activity), R.id.main_btnPractice);
        MenuTests.waitFor(() -> MenuTests.shown(activity, "csws2.gg_BCTD") != null);
        // The second button of the cell-type question, after which the options dialog must open
        // and a cell type must be saved.
        MenuTests.click(MenuTests.shown(activity, "csws2.gg_BCTD"), R.id.dialMessage_btn2);
        MenuTests.waitFor(() -> MenuTests.shown(activity, GameOptionsDialog.dialogTag) != null);
        assertTrue(UserMgr.hasSavedCellType());
    }

    @Test
    public void practiceIconsFollowThePracticeStateAndMasterNeedsPro() {
        UserMgr.setPracticeState(new int[]{100, 2, -1});
        MainActivity activity = MenuTests.startAtMenu();
        Fragment menu = MenuTests.screen(activity);
        // without pro, Master falls back to Expert, also in the stored state
        assertEquals(R.drawable.icb_difficulty_expert, imageOf(menu, R.id.main_ivDifficulty));
        // Reading the state back shows that the drop from 100 to 99 is written to storage, not
        // just drawn.
        assertArrayEquals(new int[]{99, 2, -1}, UserMgr.getPracticeState());
        assertEquals(R.drawable.icb_direction_advanced, imageOf(menu, R.id.main_ivDirection));
        assertEquals(R.drawable.icb_timer_off, imageOf(menu, R.id.main_ivTimer));
        assertEquals(activity.getString(R.string.MM_relax), textOf(menu, R.id.main_btnPractice));
        // a tree collected just now is bare and does not glow
        SoodexApp.getSPMgr().putLong("sp_ct001", System.currentTimeMillis());

        // Pro mode lets 100 show as Master. refreshViews redraws the menu, and the screen is
        // fetched again before reading.
        UserMgr.setProMode(4);
        UserMgr.setPracticeState(new int[]{100, 1, -1});
        activity.refreshViews();
        menu = MenuTests.screen(activity);
        assertEquals(R.drawable.icb_difficulty_master, imageOf(menu, R.id.main_ivDifficulty));
        assertEquals(R.drawable.icb_direction_normal, imageOf(menu, R.id.main_ivDirection));
        // With the collection time set to now, the tree shows its empty drawable and the glow is
        // hidden.
        assertEquals(R.drawable.ic_cointree_0, imageOf(menu, R.id.main_ivCoinTree));
        assertEquals(View.GONE, MenuTests.view(menu, R.id.main_ivCoinTreeGlow).getVisibility());

        UserMgr.setPracticeState(new int[]{98, 1, -1});
        activity.refreshViews();
        assertEquals(R.drawable.icb_difficulty_advanced, imageOf(MenuTests.screen(activity), R.id.main_ivDifficulty));
        UserMgr.setPracticeState(new int[]{97, 1, -1});
        activity.refreshViews();
        assertEquals(R.drawable.icb_difficulty_normal, imageOf(MenuTests.screen(activity), R.id.main_ivDifficulty));
    }

    @Test
    public void aReadyCoinTreeGlowsWithOneAnimatorAcrossPauses() throws Exception {
        SoodexApp.getSPMgr().putLong("sp_ct001", System.currentTimeMillis() - 2 * 3600000L);
        SoodexApp.setReady();
        LanguageMgr.setLanguage("en");
        // Sets the ready flag and language by hand, in place of startAtMenu, so the
        // ActivityController stays at hand for pause and resume.
        ActivityController<MainActivity> controller = MenuTests.launch();
        Fragment menu = MenuTests.screen(controller.get());
        // The field is found by name at run time, so renaming coinTreeGlowAnimator in MainFragment
        // breaks this test when it runs, not when it compiles.
        Field glow = MainFragment.class.getDeclaredField("coinTreeGlowAnimator");
        glow.setAccessible(true);
        Animator first = (Animator) glow.get(menu);
        // paused and back, then drawn: a new glow runs, and the one before does not run on beside it
        controller.pause().resume();
        // Fires a pre-draw pass by hand, since the checks expect a new, running glow after the
        // next draw.
        menu.getView().getViewTreeObserver().dispatchOnPreDraw();
        assertNotSame(first, glow.get(menu));
        assertTrue(((Animator) glow.get(menu)).isRunning());
        assertFalse(first.isRunning());
    }

    @Test
    public void coinTreeTutorialShowsOnceAGameIsPlayedAndItsLayerGoesWithIt() {
        // a game played and the tree never collected
        UserMgr.incrementGameCount();
        MainActivity activity = MenuTests.startAtMenu();
        MenuTests.waitFor(() -> MenuTests.shown(activity, TutorialDialog.TAG) != null);
        DialogFragment tip = MenuTests.shown(activity, TutorialDialog.TAG);
        // The tip's text must be the sixth entry, index 5, of the tutorial steps array.
        assertEquals(activity.getResources().getStringArray(R.array.TUT_steps)[5], textOf(tip, R.id.dialMessage_tvDescription));
        MenuTests.click(tip, R.id.dialMessage_btn1);
        assertNull(MenuTests.shown(activity, TutorialDialog.TAG));
        assertEquals(View.GONE, MenuTests.view(MenuTests.screen(activity), R.id.main_layTutorial).getVisibility());

        // the map's own back button: one menu, the tip again, and later frames run without fault
        MenuTests.click(MenuTests.screen(activity), R.id.main_btnPlay);
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof MapLevelsFragment);
        // statusBar_btnMap is the map's own back button, not the system back key used in the
        // earlier test.
        activity.findViewById(R.id.statusBar_btnMap).performClick();
        MenuTests.waitFor(() -> MenuTests.shown(activity, TutorialDialog.TAG) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Coming back by that button must not add a second MainFragment next to the one already
        // there.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment).count());
    }
}
