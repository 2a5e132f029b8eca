/*
 * Drives adventure mode end to end under Robolectric with a paused main looper. Each test seeds
 * the won levels' stars and the saved map page through the managers, then goes through the menu's
 * Play button to the level map. From there it taps levels, plays boards to their end through
 * GameLogic, and checks the map, the game-over dialog, the objective panel and the prize message.
 * Because the looper is paused, posted work runs only when idle, idleFor or waitFor advances it;
 * waitFor also polls, so boards and the splash finishing on other threads can post back. Dialogs
 * and screens are found by fragment tag, levels and milestones by view tag.
 */
package com.valtetor.soodexgame.game.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.MainFragment;
import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.PageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.Word;
import com.valtetor.soodexgame.game.WordCollection;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.Collator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.BooleanSupplier;

// the adventure from the README start: the map, a level's objective, its game over, the last level
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdventureMapTest {
    /**
     * Kept so tests can pause and resume the activity around rewarded-video callbacks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The player has won levels 1..n with these stars and left the map on this page; then Play on
     * the menu, reached through the splash (the README's start) or as the splash hands over.
     */
    private void start(String stars, int lastPage, boolean throughSplash) throws InterruptedException {
        UserMgr.setCellType(LetterBoardView.BoardCellType.BORDERLESS);
        // The page state is a leading x, then one star digit per won level, so level n's stars sit
        // at index n (charAt(5) later reads level 5). For example "321" means levels 1 to 3 were
        // won with 3, 2 and 1 stars, which leaves level 4 as the next one.
        SoodexApp.getUserMgr().updatePageState("x" + stars, 0);
        PageMgr.setLastPage(lastPage);
        // With throughSplash false the menu is reached as the splash hands over; true goes through
        // the splash itself.
        controller = Play.startAtMenu(throughSplash);
        activity = controller.get();
        DBMgr.init(activity);
        activity.findViewById(R.id.main_btnPlay).performClick();
        // Runs the transaction the Play click posted, so screen() returns the map afterwards.
        idle();
    }

    // runs the main thread until the condition holds, waiting for the splash and board makers' threads
    private void waitFor(BooleanSupplier condition) {
        // A 30 second wall-clock cap; the assertion below fails the test once it passes instead of
        // looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The condition is checked only after draining the looper, so anything posted from
            // other threads before the last poll has already run.
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(int seconds) {
        // Moves the paused looper's clock forward by the whole amount without real waiting, so
        // game clocks, countdowns and delayed posts fire as if that time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Fragment screen() {
        // The fragment in the main container: map, main menu or workshop. Game, game-over and
        // dialog fragments are found by tag instead.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View find(int id) {
        return screen().getView().findViewById(id);
    }

    private View level(int levelId) {
        // Returns null when the level is not on the current map page, e.g. level 35 while page 2
        // is shown.
        return screen().getView().findViewWithTag("lvl" + levelId);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int res(Drawable drawable) {
        // Robolectric keeps the resource id each drawable was inflated from, which lets the
        // assertions compare against R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    // the drawables a locked or target level shows: prize layers, then its icon
    private static int[] layers(View view) {
        // The cast holds only for layered backgrounds; the tests call this only on locked levels
        // and on the next level to play.
        LayerDrawable layers = (LayerDrawable) view.getBackground();
        int[] ids = new int[layers.getNumberOfLayers()];
        for (int i = 0; i < ids.length; i++) ids[i] = res(layers.getDrawable(i));
        return ids;
    }

    /** Taps a level on the map and waits for its board. */
    private GameLogic openLevel(int levelId) {
        // The board is made off the main thread, so the wait needs the game fragment's view, a
        // word collection, and the new-game progress layout no longer visible.
        level(levelId).performClick();
        waitFor(() -> fragment("GF") != null && fragment("GF").getView() != null && gameLogic().getWordCollection() != null
                && fragment("GF").getView().findViewById(R.id.game_layNewGameProgress).getVisibility() != View.VISIBLE);
        return gameLogic();
    }

    private GameLogic gameLogic() {
        // Read afresh through the board view on each call rather than cached.
        return ((Gameboard) fragment("GF").getView().findViewById(R.id.game_board)).getGameLogic();
    }

    // finds every word to find in an order the objective allows
    private void findAllWords(GameLogic gameLogic) {
        WordCollection wc = gameLogic.getWordCollection();
        ArrayList<Word> words = new ArrayList<>();
        // Bonus words and words already found are left out, so only the words the level needs are
        // submitted.
        for (int i = 0; i < wc.size(); i++) if (!wc.get(i).isBonus() && !wc.get(i).isFound()) words.add(wc.get(i));
        Collator collator = Collator.getInstance(Locale.ENGLISH);
        // PRIMARY strength makes the alphabetical sort ignore case and accents.
        collator.setStrength(Collator.PRIMARY);
        Comparator<Word> byText = (a, b) -> collator.compare(a.getText(), b.getText());
        Comparator<Word> bySize = Comparator.comparingInt(w -> w.getText().length());
        // Objectives other than the four orders, such as TIME, accept any order, so the
        // collection's order is kept.
        switch (gameLogic.getObjective()) {
            case ORDER_WORDS_ASC: words.sort(byText); break;
            case ORDER_WORDS_DESC: words.sort(byText.reversed()); break;
            case ORDER_SIZE_ASC: words.sort(bySize); break;
            case ORDER_SIZE_DESC: words.sort(bySize.reversed()); break;
            default: break;
        }
        for (Word w : words) {
            // Positions are four colon-separated integers passed as the selection's coordinates,
            // e.g. "0:1:0:5" becomes {0, 1, 0, 5}; each submission must return 1.
            String[] p = w.getPositions().split(":");
            assertEquals(1, gameLogic.submitSelection(w.getText(), new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])}));
        }
        // Lets the game-over dialog that the last word brings up be added before the caller looks
        // for it.
        idle();
    }

    // the smallest scale each of levels 1..n takes over the next frames (the map's pulse is one
    // there: Robolectric plays an endless animation once)
    private float[] watchScales(int n) {
        float[] smallest = new float[n];
        // Each slot starts at 1, the resting scale, so a level that never shrinks reads exactly 1;
        // slot i holds level i + 1.
        java.util.Arrays.fill(smallest, 1f);
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            int frames = 0;

            @Override
            public void doFrame(long frameTimeNanos) {
                // Levels not on the page are skipped, and the view is looked up again on each
                // frame, so a rebuilt page's new views are the ones measured.
                for (int i = 0; i < n; i++) if (level(i + 1) != null) smallest[i] = Math.min(smallest[i], level(i + 1).getScaleX());
                // Re-posts itself for 300 frames. Frames run only as the test advances the looper,
                // so the returned array fills in later and is read after idle or idleFor.
                if (++frames < 300) Choreographer.getInstance().postFrameCallback(this);
            }
        });
        return smallest;
    }

    private String objectiveTitle(GameLogic.GameObjective objective) {
        // Looks up the string named GAME_obj<ordinal>Title, which ties the enum's order to the
        // resources: TIME shows GAME_obj1Title and ORDER_WORDS_ASC contains GAME_obj2Title.
        return activity.getString(activity.getResources().getIdentifier("GAME_obj" + objective.ordinal() + "Title", "string", activity.getPackageName()));
    }

    // the smallest and largest scale this view takes over the next frames
    private float[] watchScale(View view) {
        // Both bounds start at the current scale, so a view that never moves ends with equal
        // bounds.
        float[] range = {view.getScaleX(), view.getScaleX()};
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            int frames = 0;

            @Override
            public void doFrame(long frameTimeNanos) {
                range[0] = Math.min(range[0], view.getScaleX());
                range[1] = Math.max(range[1], view.getScaleX());
                if (++frames < 300) Choreographer.getInstance().postFrameCallback(this);
            }
        });
        return range;
    }

    private View gameOver() {
        // Fails the test when the game-over dialog is not present.
        assertNotNull(fragment("GO"));
        return fragment("GO").getView();
    }

    @Test
    public void playOpensTheMapOnItsLastPage() throws InterruptedException {
        // levels 1..3 won with 3, 2 and 1 stars; milestone 1 (opened by level 2) is being built; the
        // player came from a version that plays the first level table
        SoodexApp.getSPMgr().putInt("sp_ml001", 1);
        // Levels 1 to 3 won, map saved on page 1, entered through the splash.
        start("321", 1, true);
        assertTrue(screen() instanceof MapLevelsFragment);
        // Watching starts before the page is rebuilt, so the pulse of the newly built level views
        // is measured.
        float[] smallestScale = watchScales(6);
        // The milestone type is changed after the map opened; going to the next page and back
        // rebuilds page 1 so the change is read.
        SoodexApp.getDatabase().setMilestoneType(1, 1);
        find(R.id.MapLevels_ivBtnNext).performClick();
        find(R.id.MapLevels_ivBtnPrevious).performClick();
        idle();

        assertTrue(level(1).hasOnClickListeners());
        assertEquals(R.drawable.ic_level_finished_3s, res(level(1).getBackground()));
        assertEquals(R.drawable.ic_level_finished_2s, res(level(2).getBackground()));
        assertEquals(R.drawable.ic_level_finished_1s, res(level(3).getBackground()));
        // the next level is open and pulses
        assertTrue(level(4).isEnabled() && level(4).hasOnClickListeners());
        assertEquals(R.drawable.ic_level_unlocked, layers(level(4))[0]);
        // Level 4 dropped below scale 1 on some frame, so its pulse ran.
        assertTrue(smallestScale[3] < 1f);
        // locked levels show their prizes (level 10: WOM parts and gems)
        assertFalse(level(5).isEnabled());
        assertEquals(R.drawable.ic_level_locked_gems, layers(level(5))[0]);
        assertEquals(R.drawable.ic_level_prize_womparts, layers(level(10))[0]);
        assertEquals(R.drawable.ic_level_locked_gems, layers(level(10))[1]);
        assertEquals(R.drawable.ic_level_locked, layers(level(6))[0]);
        // Level 6 stayed at exactly 1: a locked level does not pulse.
        assertEquals(1f, smallestScale[5], 0f);
        // the page built again: the next level's new view pulses, the removed one stays still
        View removed = level(4);
        float[] removedScale = watchScale(removed);
        smallestScale = watchScales(4);
        find(R.id.MapLevels_ivBtnNext).performClick();
        find(R.id.MapLevels_ivBtnPrevious).performClick();
        // Two seconds of frames for the new page's pulse to be measured.
        idleFor(2);
        assertNotSame(removed, level(4));
        assertTrue(smallestScale[3] < 1f);
        assertEquals(removedScale[0], removedScale[1], 0f);

        // page 1 has no previous page; next is at the top of the page
        assertEquals(View.GONE, find(R.id.MapLevels_ivBtnPrevious).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.MapLevels_ivBtnNext).getVisibility());
        find(R.id.MapLevels_ivBtnNext).performClick();
        idle();
        assertEquals(2, PageMgr.getLastPage());
        // Page 2 does not hold level 35 but does hold level 36, still locked.
        assertNull(level(35));
        assertFalse(level(36).isEnabled());
        assertEquals(View.VISIBLE, find(R.id.MapLevels_ivBtnPrevious).getVisibility());
        // Six clicks take the map from page 2 to page 8, the last one, where Next is hidden.
        for (int page = 3; page <= 8; page++) find(R.id.MapLevels_ivBtnNext).performClick();
        idle();
        assertEquals(8, PageMgr.getLastPage());
        // Level 280 is the portal: disabled and with no number while earlier levels remain unwon.
        assertEquals(R.drawable.ic_portal_disabled, res(level(280).getBackground()));
        assertEquals("", ((TextView) level(280)).getText().toString());
        assertEquals(View.GONE, find(R.id.MapLevels_ivBtnNext).getVisibility());

        // back on page 1 the milestones show by type: 1 is being built (its time left shown), 2 a
        // valley its level 17 has not opened yet
        for (int page = 7; page >= 1; page--) find(R.id.MapLevels_ivBtnPrevious).performClick();
        idle();
        assertEquals(1, PageMgr.getLastPage());
        ImageView building = screen().getView().findViewWithTag("mil1");
        assertEquals(R.drawable.ani_build_in_progress, res(building.getDrawable()));
        assertTrue(building.hasOnClickListeners());
        // The view tagged tv_TR shows the time left on the milestone being built.
        assertNotNull(screen().getView().findViewWithTag("tv_TR"));
        View valley = screen().getView().findViewWithTag("mil2");
        assertEquals(R.drawable.ic_map_milestone_valley_locked, res(valley.getBackground()));
        assertFalse(valley.isEnabled());

        // a built milestone shows its building and opens nothing; an open valley opens the workshop
        SoodexApp.getDatabase().setMilestoneType(1, 2);
        // The same stars as before plus one star on level 17 (index 17), which opens valley
        // milestone 2.
        SoodexApp.getUserMgr().updatePageState("x32100000000000001", 0);
        find(R.id.MapLevels_ivBtnNext).performClick();
        find(R.id.MapLevels_ivBtnPrevious).performClick();
        idle();
        View built = screen().getView().findViewWithTag("mil1");
        assertEquals(R.drawable.ic_build_2, res(built.getBackground()));
        assertFalse(built.isEnabled());
        screen().getView().findViewWithTag("mil2").performClick();
        idle();
        assertTrue(screen() instanceof WorkshopFragment);
        // Read with a default of 2, the value set at the start is still 1, so opening the workshop
        // did not change that key.
        assertEquals(1, SoodexApp.getSPMgr().getInt("sp_ml001", 2));
    }

    @Test
    public void aLevelOpensWithItsObjective() throws InterruptedException {
        // Levels 1 and 2 won, so level 3 is next; the menu is reached as the splash hands over.
        start("33", 1, false);
        // level 3 plays against the clock: 50, 25 and 20 seconds for the stars
        GameLogic gameLogic = openLevel(3);
        View game = fragment("GF").getView();
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_layObjective).getVisibility());
        assertEquals(activity.getString(R.string.GAME_obj1Title), text(game, R.id.game_tvObjectiveTitle));
        assertEquals(activity.getString(R.string.GAME_obj1Description), text(game, R.id.game_tvObjectiveDescription));
        // Star times add up: 50 seconds, then 50 + 25 = 75, then 75 + 20 = 95.
        assertEquals(activity.getString(R.string.GAME_obj1_3Stars, 50), text(game, R.id.game_tvReward3Star));
        assertEquals(activity.getString(R.string.GAME_obj1_2Stars, 75), text(game, R.id.game_tvReward2Star));
        assertEquals(activity.getString(R.string.GAME_obj1_1Stars, 95), text(game, R.id.game_tvReward1Star));
        // Status stays 0 while the objective panel is shown and play has not begun.
        assertEquals(0, gameLogic.getStatus());

        game.findViewById(R.id.game_btnOk).performClick();
        idle();
        assertEquals(View.GONE, game.findViewById(R.id.game_layObjective).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_board).getVisibility());
        // the clock counts down from the time of the last star
        assertEquals(GameLogic.GameObjective.TIME, gameLogic.getObjective());
        idleFor(3);
        assertEquals(1, gameLogic.getStatus());
        // The clock counts down from 95, the last star's total, e.g. after 3 seconds it reads 92.
        assertEquals(95 - gameLogic.getElapsedTime(), gameLogic.getClock());
        assertTrue(gameLogic.getElapsedTime() >= 3);
        // the Word-O-Matic (level 1) has shown one word at the start, not one a second
        assertEquals(gameLogic.getWordCollection().size() - 1, gameLogic.getWordCollection().getUnrevealedCount());

        // left open (back, Yes) it waits on the menu; Play brings it back as it was
        String words = gameLogic.getWordCollection().encode();
        Play.leaveGame(activity);
        assertTrue(screen() instanceof MainFragment);
        activity.findViewById(R.id.main_btnPlay).performClick();
        // Resumed means the saved game is back on screen, not just added.
        waitFor(() -> fragment("GF") != null && fragment("GF").isResumed());
        assertEquals(words, gameLogic().getWordCollection().encode());
        assertEquals(gameLogic.getElapsedTime(), gameLogic().getElapsedTime());
    }

    @Test
    public void winningShowsStarsPrizesAndUnlocksTheNextLevel() throws InterruptedException {
        // Levels 1 to 4 won; the gem balance is taken before level 5 pays its prize.
        start("3333", 1, false);
        int gems = UserMgr.getCoins();
        // level 5 (letters fading: 40 seconds a star) pays 2 gems the first time; won in the
        // second star's time
        GameLogic gameLogic = openLevel(5);
        fragment("GF").getView().findViewById(R.id.game_btnOk).performClick();
        // At 40 seconds a star, 45 seconds is past the first star's time but within the second's
        // (80), so the win earns two stars.
        idleFor(45);
        findAllWords(gameLogic);
        // The score is read before the dialog, which shows it as coins won.
        int score = gameLogic.getWordCollection().getScore();
        View dialog = gameOver();
        assertEquals(activity.getString(R.string.GAME_levelWon), text(dialog, R.id.dial_gameOver_tvTitle));
        // One second for the stars to be drawn in.
        idleFor(1);
        assertEquals(R.drawable.ic_star, res(((ImageView) dialog.findViewById(R.id.dial_gameOver_ivStar1)).getDrawable()));
        assertEquals(R.drawable.ic_star, res(((ImageView) dialog.findViewById(R.id.dial_gameOver_ivStar2)).getDrawable()));
        // The third star is shown but not lit.
        assertNotEquals(R.drawable.ic_star, res(((ImageView) dialog.findViewById(R.id.dial_gameOver_ivStar3)).getDrawable()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dial_gameOver_ivStar3).getVisibility());
        assertEquals(String.valueOf(score), text(dialog, R.id.dial_gameOver_tvCoinsWon));
        assertEquals("2", text(dialog, R.id.dial_gameOver_tvLevelPrizeBonusGems));
        assertEquals(View.GONE, dialog.findViewById(R.id.dial_gameOver_tvLevelPrizeBonusSpareParts).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dial_gameOver_tvLevelPrizeBonusFertilizer).getVisibility());
        // the first won level is an achievement
        assertNotNull(fragment("GO").getChildFragmentManager().findFragmentByTag(AchievementFragment.fragmentTag));
        // By now the balance has risen by exactly the 2 prize gems.
        assertEquals(gems + 2, UserMgr.getCoins());
        assertEquals(View.GONE, dialog.findViewById(R.id.dial_gameOver_layBtnRestart).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dial_gameOver_layBtnContinue).getVisibility());

        dialog.findViewById(R.id.dial_gameOver_btnMap).performClick();
        idle();
        assertTrue(screen() instanceof MapLevelsFragment);
        // Level 5's digit in the page state is 2, the stars just earned.
        assertEquals('2', UserMgr.getPageState().charAt(5));
        assertEquals(R.drawable.ic_level_finished_2s, res(level(5).getBackground()));
        assertTrue(level(6).isEnabled() && level(6).hasOnClickListeners());
        assertEquals(R.drawable.ic_level_unlocked, layers(level(6))[0]);
        // the map shows the level's prize once
        assertNotNull(fragment("PRIZES"));
        // The map's prize message lists the gems first.
        assertTrue(text(fragment("PRIZES").getView(), R.id.dialMessage_tvDescription).startsWith("Gems: 2\n"));
        fragment("PRIZES").getView().findViewById(R.id.dialMessage_btn1).performClick();
        idle();
        assertNull(fragment("PRIZES"));
        // Closing the message clears the pending prize, so the map does not show it again.
        assertNull(UserMgr.getPendingPrize());
    }

    @Test
    public void losingOffersContinueThenRestart() throws InterruptedException {
        // Level 3 is next, with its 95 second clock.
        start("33", 1, false);
        // level 3: the time runs out after 95 seconds
        GameLogic gameLogic = openLevel(3);
        fragment("GF").getView().findViewById(R.id.game_btnOk).performClick();
        idleFor(94);
        // After 94 seconds, up to twenty 100 ms steps wait for the dialog, which allows up to 2
        // more seconds.
        for (int i = 0; i < 20 && fragment("GO") == null; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View dialog = gameOver();
        assertEquals(activity.getString(R.string.GAME_levelLost), text(dialog, R.id.dial_gameOver_tvTitle));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dial_gameOver_layBtnContinue).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dial_gameOver_layBtnRestart).getVisibility());
        assertEquals(String.valueOf(GameLogic.CONTINUE_COST), text(dialog, R.id.dial_gameOver_btnTextContinue));
        // Continue is offered with a 5 second countdown.
        assertEquals(activity.getString(R.string.GAME_continue, 5), text(dialog, R.id.dial_gameOver_tvContinue));

        // continuing needs a connection, then the gems
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network info makes the device offline for the continue check.
        shadowOf(cm).setActiveNetworkInfo(null);
        dialog.findViewById(R.id.dial_gameOver_layBtnContinue).performClick();
        assertEquals(activity.getString(R.string.errmsg_NoInternet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        // One gem short of the continue price; the dialog stays open after the refusal.
        UserMgr.setCoins(GameLogic.CONTINUE_COST - 1);
        dialog.findViewById(R.id.dial_gameOver_layBtnContinue).performClick();
        assertEquals(activity.getString(R.string.GAME_notEnoughGems), ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment("GO"));

        // the countdown ends: Restart in place of Continue, which plays the level again on a new board
        idleFor(2);
        assertNotEquals(activity.getString(R.string.GAME_continue, 5), text(dialog, R.id.dial_gameOver_tvContinue));
        // After 8 seconds in all the countdown has ended: Continue is hidden and Restart shown.
        idleFor(6);
        assertEquals(View.GONE, dialog.findViewById(R.id.dial_gameOver_layBtnContinue).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dial_gameOver_layBtnRestart).getVisibility());
        String board = gameLogic.getWordCollection().encode();
        dialog.findViewById(R.id.dial_gameOver_btnRestart).performClick();
        // Waits until play is back at status 0 on a board whose encoding differs from the lost
        // one.
        waitFor(() -> gameLogic().getStatus() == 0 && !board.equals(gameLogic().getWordCollection().encode()));
        assertNull(fragment("GO"));
        // Element 1 of the saved adventure game is the level, still 3.
        assertEquals(3, GameLogic.getSavedGame(GameLogic.GameType.ADVENTURE)[1]);
        assertEquals(View.VISIBLE, fragment("GF").getView().findViewById(R.id.game_layObjective).getVisibility());
        idleFor(2);
        // Two seconds pass with the objective panel up, and no time is counted before OK.
        assertEquals(0, gameLogic.getElapsedTime());

        // lost again, with the gems the game goes on
        UserMgr.setCoins(12);
        fragment("GF").getView().findViewById(R.id.game_btnOk).performClick();
        // 97 seconds covers the 95 second limit plus the dialog's delay.
        idleFor(97);
        gameOver().findViewById(R.id.dial_gameOver_layBtnContinue).performClick();
        idle();
        assertNull(fragment("GO"));
        assertEquals(12 - GameLogic.CONTINUE_COST, UserMgr.getCoins());
        assertEquals(1, gameLogic.getStatus());
        assertEquals(View.GONE, fragment("GF").getView().findViewById(R.id.gameboard_layGameOver).getVisibility());

        // lost once more: no second continue; Review closes, leaving the board
        idleFor(21);
        dialog = gameOver();
        assertEquals(View.GONE, dialog.findViewById(R.id.dial_gameOver_layBtnContinue).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dial_gameOver_layBtnRestart).getVisibility());
        dialog.findViewById(R.id.dial_gameOver_btnReview).performClick();
        idle();
        assertNull(fragment("GO"));
        // After Review the game stays at status 2 with the board visible.
        assertEquals(2, gameLogic.getStatus());
        assertEquals(View.VISIBLE, fragment("GF").getView().findViewById(R.id.game_board).getVisibility());
    }

    @Test
    public void theObjectiveChangesForARewardBeforePlay() throws Exception {
        // Level 4 is next; its objective is the words in alphabetical order.
        start("333", 1, false);
        // level 4: the words in alphabetical order
        GameLogic gameLogic = openLevel(4);
        View game = fragment("GF").getView();
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_layBtnChangeObjective).getVisibility());
        game.findViewById(R.id.game_layBtnChangeObjective).performClick();
        idle();
        View dialog = fragment("DIALOG").getView();
        assertTrue(text(dialog, R.id.dialMessage_tvDescription).contains(activity.getString(R.string.GAME_obj2Title)));
        // Captures the rewarded-video callbacks the dialog installed, so the test can fire them by
        // hand.
        MainActivity.MainRewardedAd_ShowCallbacks video = Play.rewardedVideo(fragment("DIALOG"));

        // no video fills: the objective stays
        dialog.findViewById(R.id.dialMessage_btn1).performClick();
        idle();
        assertEquals(activity.getString(R.string.errmsg_noVideo), ShadowToast.getTextOfLatestToast());
        assertEquals(GameLogic.GameObjective.ORDER_WORDS_ASC, gameLogic.getObjective());
        // a video closed before its end earns nothing, then or on resume
        controller.pause();
        video.onAdClosed();
        controller.resume();
        idleFor(3);
        assertEquals(GameLogic.GameObjective.ORDER_WORDS_ASC, gameLogic.getObjective());

        // a video watched to its end while the game was away: its reward is marked, and the game
        // takes it on resume
        SoodexApp.getSPMgr().putBoolean("spgf001", true);
        // The marker set just before means a video was watched while the game was away; the resume
        // applies its reward and then clears the marker.
        controller.pause().resume();
        idleFor(3);
        GameLogic.GameObjective objective = gameLogic.getObjective();
        assertNotEquals(GameLogic.GameObjective.ORDER_WORDS_ASC, objective);
        // The new objective is another of the ORDER_ kinds.
        assertTrue(objective.name().startsWith("ORDER_"));
        assertFalse(SoodexApp.getSPMgr().getBoolean("spgf001", false));
        assertEquals(objectiveTitle(objective), text(game, R.id.game_tvObjectiveTitle));
        // a reward earned during the video changes the objective once; its close changes nothing
        controller.pause();
        // A reward during the video changes the objective at once; it is read before the close
        // callback so the close can be checked to change nothing.
        video.onUserEarnedReward();
        objective = gameLogic.getObjective();
        video.onAdClosed();
        controller.resume();
        idleFor(3);
        assertEquals(objective, gameLogic.getObjective());
        assertEquals(objectiveTitle(objective), text(game, R.id.game_tvObjectiveTitle));

        // once play has begun the objective panel comes back without the offer
        game.findViewById(R.id.game_btnOk).performClick();
        // Play begins and the status moves to 1.
        idleFor(1);
        assertEquals(1, gameLogic.getStatus());
        // The status button brings the objective panel back without the change offer.
        game.findViewById(R.id.game_statusBar).findViewById(R.id.statusBar_btnStatus).performClick();
        idle();
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_layObjective).getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.game_layBtnChangeObjective).getVisibility());
    }

    @Test
    public void theMapScrollsToTheNextLevelAfterAWin() throws InterruptedException {
        // the map opens scrolled to level 25; won, the map comes back scrolled to level 26
        start("333333333333333333333333", 1, false);
        // Two seconds for the map to scroll to the next level.
        idleFor(2);
        ScrollView scroll = (ScrollView) find(R.id.MapLevels_svScroll);
        assertEquals((int) level(25).getY(), scroll.getScrollY());
        GameLogic gameLogic = openLevel(25);
        fragment("GF").getView().findViewById(R.id.game_btnOk).performClick();
        idle();
        findAllWords(gameLogic);
        gameOver().findViewById(R.id.dial_gameOver_btnMap).performClick();
        idleFor(2);
        scroll = (ScrollView) find(R.id.MapLevels_svScroll);
        // Levels 25 and 26 sit at different heights, so the scroll check below tells them apart.
        assertNotEquals((int) level(25).getY(), (int) level(26).getY());
        assertEquals((int) level(26).getY(), scroll.getScrollY());
    }

    @Test
    public void winningTheLastLevelShowsTheGameFinishedOnce() throws InterruptedException {
        // A string of 278 threes: levels 1 to 278 won, level 279 next, map saved on page 8.
        start(new String(new char[278]).replace("\0", "3"), 8, false);
        // Before the win the portal at level 280 is disabled.
        assertEquals(R.drawable.ic_portal_disabled, res(level(280).getBackground()));
        GameLogic gameLogic = openLevel(279);
        fragment("GF").getView().findViewById(R.id.game_btnOk).performClick();
        idle();
        findAllWords(gameLogic);
        // Back on the map after winning level 279.
        gameOver().findViewById(R.id.dial_gameOver_btnMap).performClick();
        idle();

        View finished = find(R.id.MapLevels_layGameFinished);
        assertEquals(View.VISIBLE, finished.getVisibility());
        // the portal is open: the last level, played on boards made from the levels before it
        assertEquals(R.drawable.ic_portal, res(level(280).getBackground()));
        assertTrue(level(280).hasOnClickListeners());
        // OK hides the game-finished panel.
        find(R.id.MapLevelsGF_btnOK).performClick();
        idle();
        assertEquals(View.GONE, finished.getVisibility());

        // Back to the menu, then Play again: the panel stays hidden because it is shown only once.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        activity.findViewById(R.id.main_btnPlay).performClick();
        idle();
        assertEquals(View.GONE, find(R.id.MapLevels_layGameFinished).getVisibility());
    }
}
