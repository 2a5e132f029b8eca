/*
 * Runs the menu's coin tree and workshop button against a GameServer, with the web service URL
 * preference pointed at it. Before each test the user is set up and synced once with
 * WSMgr.syncUser. The server's player record is kept so tests can set or check its tree and coins.
 * Each test draws the menu with showMenu, taps views directly and runs the main looper until the
 * server's answer has been posted back.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.common.managers.WSMgr;
import com.valtetor.soodexgame.game.managers.CoinTreeMgr;
import com.valtetor.soodexgame.server.GameServer;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.function.BooleanSupplier;

// the menu's coin tree and workshop button, against the game server stand-in
@RunWith(RobolectricTestRunner.class)
public class MenuWorkshopTest {
    private GameServer server;
    private GameServer.Player player;
    private MainActivity ma;

    @Before
    public void start() throws Exception {
        // Port 0 leaves the choice of port to the server; the real port is read back for the URL
        // below.
        server = GameServer.start(0);
        SoodexApp.getSPMgr().putString("sp_ws001", "http://127.0.0.1:" + server.getPort() + "/ws");
        LanguageMgr.setLanguage("en");
        SoodexApp.getSPMgr().putBoolean("spw_002", false);
        SoodexApp.getSPMgr().putString("sp_us001", "g-9");
        SoodexApp.getUserMgr().setProfileName("Cy");
        // The rest of the setup needs this sync to succeed with errorCode 0. The player is then
        // looked up by the id the sync stored.
        assertEquals(0, new WSMgr().syncUser().errorCode);
        player = server.player(UserMgr.getUserId());
        // A saved-state bundle makes MainActivity skip its splash, so showMenu can draw the menu
        // at once.
        ma = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
    }

    @After
    public void stop() {
        // Stops the server after each test, so the next test can start its own.
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the main thread for up to the given time, for a background call to post its answer
    private static void runFor(long ms, BooleanSupplier done) {
        // Unlike MenuTests.waitFor, this returns quietly on timeout and leaves the asserts after
        // it to fail. With a condition that is always false, it simply runs the looper for the
        // whole time.
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
            idle();
        }
    }

    private void showMenu() {
        ma.showMainMenu(0);
        idle();
    }

    private View find(int id) {
        return ma.findViewById(id);
    }

    private int background(int id) {
        return shadowOf(find(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void readyCoinTreeGlowsAndATapCollectsThroughTheServer() {
        // three hours and a minute of a level-2 tree, as the server tells
        player.coinTreeLevel = 2;
        player.coinTreeTime = System.currentTimeMillis() - 3 * 3600000L - 60000L;
        // The second sync copies the server's tree level and time to the device before the menu is
        // drawn.
        assertEquals(0, new WSMgr().syncUser().errorCode);
        UserMgr.setScore(40);
        showMenu();
        assertEquals(View.VISIBLE, find(R.id.main_ivCoinTreeGlow).getVisibility());
        assertEquals(R.drawable.ic_cointree_50, shadowOf(((ImageView) find(R.id.main_ivCoinTree)).getDrawable()).getCreatedFromResId());

        find(R.id.main_ivCoinTree).performClick();
        // Collecting a level-2 tree after three hours and a minute pays 30. The score goes from 40
        // to 70 on both device and server, and the collected-coins counter resets to 0.
        runFor(10000, () -> UserMgr.getScore() != 40 && "+30".contentEquals(((TextView) find(R.id.main_tvCoinsCollected)).getText()));
        assertEquals("+30", ((TextView) find(R.id.main_tvCoinsCollected)).getText().toString());
        assertEquals(70, UserMgr.getScore());
        assertEquals(70, player.coins);
        assertEquals(0, CoinTreeMgr.getCollectedCoins());
        assertEquals(View.GONE, find(R.id.main_ivCoinTreeGlow).getVisibility());

        // the tree is empty now: a tap asks nothing, though the server would pay again
        player.coinTreeTime -= 5 * 3600000L;
        find(R.id.main_ivCoinTree).performClick();
        runFor(500, () -> false);
        assertEquals(70, player.coins);
        assertEquals(70, UserMgr.getScore());
    }

    @Test
    public void aPlayerWithoutServerIdIsSignedInByTheTapAndTheNextTapCollects() {
        // never signed in: no profile, no server id, and a new player's full tree
        SoodexApp.getSPMgr().remove("sp_us001");
        SoodexApp.getSPMgr().remove("spus_0600");
        SoodexApp.getSPMgr().remove("sp_ct001");
        showMenu();
        find(R.id.main_ivCoinTree).performClick();
        // The first tap signs the player in rather than collecting. The wait also needs the
        // fragment tagged "TFwsSU" to be gone before the checks.
        runFor(10000, () -> UserMgr.getUserId() != 0 && ma.getSupportFragmentManager().findFragmentByTag("TFwsSU") == null);
        GameServer.Player signedIn = server.player(UserMgr.getUserId());
        assertEquals(UserMgr.getProfileId(), signedIn.profileId);
        int gold = UserMgr.getScore();
        assertEquals(gold, signedIn.coins);

        // a day's growth of a level-1 tree
        find(R.id.main_ivCoinTree).performClick();
        runFor(10000, () -> UserMgr.getScore() != gold);
        // A day's growth of a level-1 tree pays 120, added to the score on both sides.
        assertEquals(gold + 120, UserMgr.getScore());
        assertEquals(gold + 120, signedIn.coins);
    }

    @Test
    public void workshopButtonAsksForAttentionWhenAFirstOrSecondBuildIsAffordable() {
        // gold and a WOM part pay the Word-O-Matic's next level
        UserMgr.setScore(100);
        UserMgr.setHints(1);
        showMenu();
        assertEquals(R.drawable.btn_menu_vertical_attention, background(R.id.main_btnWorkshop));
        assertNull(find(R.id.main_btnWorkshop).getTag());

        // gold and fertilizer pay the coin tree's: the workshop opens on the coin tree
        UserMgr.setHints(0);
        UserMgr.setClues(1);
        showMenu();
        assertEquals(R.drawable.btn_menu_vertical_attention, background(R.id.main_btnWorkshop));
        find(R.id.main_btnWorkshop).performClick();
        idle();
        // The coin tree's tab button is disabled, which the test takes as that tab being the one
        // open.
        assertFalse(find(R.id.workshop_layBtnCoinTree).isEnabled());

        // too little gold, both at the top level, or a build running: no attention
        UserMgr.setScore(99);
        showMenu();
        assertEquals(R.drawable.btn_menu_vertical, background(R.id.main_btnWorkshop));
        UserMgr.setScore(10000);
        UserMgr.setWomLevel(9);
        UserMgr.setCoinTreeLevel(9);
        showMenu();
        assertEquals(R.drawable.btn_menu_vertical, background(R.id.main_btnWorkshop));
        UserMgr.setCoinTreeLevel(1);
        // A build set running through the server sync removes the attention, although gold and the
        // coin tree's level would allow a build. The build state then reads 1.
        assertEquals(0, new WSMgr().syncBuildState(3, 1, 1, new int[]{250, 0, 1800, 0, 0}).errorCode);
        showMenu();
        assertEquals(R.drawable.btn_menu_vertical, background(R.id.main_btnWorkshop));
        assertEquals(1, SoodexApp.getBuildState().getState());
    }
}
