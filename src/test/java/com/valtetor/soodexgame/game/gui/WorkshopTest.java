package com.valtetor.soodexgame.game.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valtetor.soodexgame.common.gui.BuyWithGemsDialog;
import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.common.managers.WSMgr;
import com.valtetor.soodexgame.server.GameServer;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// the workshop as the menu and the map open it, against the game server stand-in
@RunWith(RobolectricTestRunner.class)
public class WorkshopTest {
    private GameServer server;
    private GameServer.Player player;
    private MainActivity ma;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the URL below is built from the port really
        // taken.
        server = GameServer.start(0);
        // The service URL points at this server; the build test swaps it for an unreachable one
        // and back.
        SoodexApp.getSPMgr().putString("sp_ws001", "http://127.0.0.1:" + server.getPort() + "/ws");
        // a signed-in player the server knows, who chose a language
        LanguageMgr.setLanguage("en");
        SoodexApp.getSPMgr().putString("sp_us001", "g-8");
        SoodexApp.getUserMgr().setProfileName("Bo");
        // The user must be synced before the server can hand back its player by user id.
        assertEquals(0, new WSMgr().syncUser().errorCode);
        player = server.player(UserMgr.getUserId());
        // a saved state skips the splash, so the database is opened here as the splash does; the
        // menu is shown as the splash shows it
        DBMgr.init(RuntimeEnvironment.getApplication());
        ma = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        // Shown and idled so the menu's fragment is in place before a test clicks.
        ma.showMainMenu(0);
        idle();
    }

    @After
    public void stop() throws Exception {
        // Stopped after every test so each one starts a fresh server with its own players.
        server.stop();
    }


    /**
     * Runs everything already posted to the main looper, including fragment transactions and click
     * results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // lets a background call post its answer to the main thread
    private static void waitFor(BooleanSupplier done) {
        // Ten seconds at most. poll(100) waits for a message another thread posts, and idle then
        // runs it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
            idle();
        }
        // Checked once more so a timeout fails here instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        ma.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) ma.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return ma.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Always from the menu, so the workshop picks its opening tab from the build state as it is
     * now.
     */
    private void openWorkshop() {
        ma.showMainMenu(0);
        idle();
        click(R.id.main_btnWorkshop);
    }

    // the running build's time left, on the server and here
    private void setTimeLeft(long ms) {
        // Set on both sides so the server and the device agree; a negative ms puts the finish in
        // the past.
        player.workshopFinish = System.currentTimeMillis() + ms;
        SoodexApp.getSPMgr().putLong("sp_bs003", player.workshopFinish);
    }

    /**
     * Gems are the coins, WOM parts the hints and fertilizer the clues, in the order of UserMgr's
     * setters.
     */
    private void setBalances(int gold, int gems, int parts, int fertilizer) {
        UserMgr.setScore(gold);
        UserMgr.setCoins(gems);
        UserMgr.setHints(parts);
        UserMgr.setClues(fertilizer);
    }

    @Test
    public void opensOnTheRightTabAndShowsLevelSpecsAndCosts() {
        // nothing building: the Word-O-Matic, level 1 going to 2, with its tutorial the first time
        openWorkshop();
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag(TutorialDialog.TAG));
        assertFalse(ma.findViewById(R.id.workshop_layBtnWOM).isEnabled());
        assertEquals("Word-O-Matic", text(R.id.workshop_tvItemTitle));
        assertEquals("Level 1", text(R.id.workshop_tvItemLevel));
        assertEquals("Reveals 1 every 5 words found", text(R.id.workshop_tvActualLevelSpec));
        assertEquals("Reveals 1 every 4 words found", text(R.id.workshop_tvNextLevelSpec));
        // Level 1's cost row is {100 gold, 0 gems, 600 s, 1 part, 0 fertilizer}; 600 s shows as
        // 10m.
        assertEquals("100", text(R.id.workshop_tvCostCoins));
        assertEquals("1", text(R.id.workshop_tvCostWOMParts));
        assertFalse(shown(R.id.workshop_layCostFertilizer));
        assertEquals("10m", text(R.id.workshop_tvCostTime));

        // the coin tree's tab: its level, gold per hour and fertilizer
        UserMgr.setCoinTreeLevel(3);
        click(R.id.workshop_layBtnCoinTree);
        assertFalse(ma.findViewById(R.id.workshop_layBtnCoinTree).isEnabled());
        assertTrue(ma.findViewById(R.id.workshop_layBtnWOM).isEnabled());
        assertEquals("Level 3", text(R.id.workshop_tvItemLevel));
        // 5 gold an hour per level: level 3 grows 15, level 4 20.
        assertEquals("Grows 15 gold an hour", text(R.id.workshop_tvActualLevelSpec));
        assertEquals("Grows 20 gold an hour", text(R.id.workshop_tvNextLevelSpec));
        assertEquals("900", text(R.id.workshop_tvCostCoins));
        assertEquals("2", text(R.id.workshop_tvCostFertilizer));
        assertFalse(shown(R.id.workshop_layCostWOMParts));
        // 5400 s of build time shows as 1h 30m.
        assertEquals("1h 30m", text(R.id.workshop_tvCostTime));

        // level 9 is the top: no next level, nothing to pay, nothing to build
        UserMgr.setWomLevel(9);
        click(R.id.workshop_layBtnWOM);
        assertEquals("Max level", text(R.id.workshop_tvItemLevel));
        assertFalse(shown(R.id.workshop_layNextSpecs));
        assertFalse(shown(R.id.workshop_layCostCoins));
        assertFalse(ma.findViewById(R.id.workshop_btnBuild).isEnabled());

        // a running milestone build: the menu opens on its tab, with the time left
        assertEquals(0, new WSMgr().syncBuildState(3, 2, 1, new int[]{500, 0, 3600, 0, 0}).errorCode);
        openWorkshop();
        assertFalse(ma.findViewById(R.id.workshop_layBtnMilestone).isEnabled());
        assertEquals("Milestone 2", text(R.id.workshop_tvItemTitle));
        assertTrue(shown(R.id.workshop_layTimeLeft));
        assertTrue(shown(R.id.workshop_btnFinish));
    }

    @Test
    public void buildStartsWhenTheBalancesAllow() {
        openWorkshop();
        // no WOM parts: the Word-O-Matic says so
        setBalances(1000, 0, 0, 0);
        // With 1000 gold, the missing part gives a toast rather than the purchase screen.
        click(R.id.workshop_btnBuild);
        assertEquals(ma.getString(R.string.WORKSHOP_notEnoughWOMParts), ShadowToast.getTextOfLatestToast());
        // no fertilizer: the coin tree says so
        click(R.id.workshop_layBtnCoinTree);
        click(R.id.workshop_btnBuild);
        assertEquals(ma.getString(R.string.WORKSHOP_notEnoughFertilizer), ShadowToast.getTextOfLatestToast());
        // too little gold: the purchase screen
        setBalances(99, 0, 1, 0);
        click(R.id.workshop_layBtnWOM);
        click(R.id.workshop_btnBuild);
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag("cs.ws.cg_PF"));
        // too few gems for level 5 to 6 (5 gems): the purchase screen too
        ma.showMainMenu(0);
        idle();
        assertNull(ma.getSupportFragmentManager().findFragmentByTag("cs.ws.cg_PF"));
        UserMgr.setWomLevel(5);
        // Level 5 costs 5 gems, so 4 is one short, while gold and parts are enough.
        setBalances(5000, 4, 3, 0);
        openWorkshop();
        click(R.id.workshop_btnBuild);
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag("cs.ws.cg_PF"));

        // enough of all but no server: nothing starts, and the button comes back
        UserMgr.setWomLevel(1);
        // Level 1 takes 100 gold and 1 part: 150 and 2 leave 50 and 1, checked once the build
        // starts.
        setBalances(150, 3, 2, 0);
        openWorkshop();
        View build = ma.findViewById(R.id.workshop_btnBuild);
        String url = SoodexApp.getMainWsUrl();
        // Nothing listens on port 1, so the request fails and no balance may change.
        SoodexApp.getSPMgr().putString("sp_ws001", "http://127.0.0.1:1/ws");
        build.performClick();
        // The button coming back is the sign the failed call has ended.
        waitFor(build::isEnabled);
        assertEquals(0, SoodexApp.getBuildState().getActiveBuildType());
        assertEquals(150, UserMgr.getScore());

        // with it: the button goes off at once, the server's reply sets the balances and the
        // build, and the screen shows its time left
        SoodexApp.getSPMgr().putString("sp_ws001", url);
        build.performClick();
        // Turned off before the reply, so a second press cannot start the build twice.
        assertFalse(build.isEnabled());
        waitFor(() -> shown(R.id.workshop_btnFinish));
        assertEquals(50, UserMgr.getScore());
        assertEquals(1, UserMgr.getHints());
        assertEquals(50, player.coins);
        assertEquals(1, player.workshopType);
        assertEquals(1, SoodexApp.getBuildState().getActiveBuildType());
        assertTrue(shown(R.id.workshop_layTimeLeft));
        // 600 s of build time: 10:00, or 09:5x if a few seconds pass before the check.
        assertTrue(text(R.id.workshop_tvTimeLeft).matches("00:(10:00|09:5\\d)"));
        assertEquals("50", ((TextView) ma.findViewById(R.id.statusBar_tvGold)).getText().toString());
    }

    @Test
    public void whileBuildingTimeCountsDownAndFinishingSpendsGems() {
        // milestone 1 as the map opens it, built
        setBalances(1000, 12, 0, 0);
        Bundle args = new Bundle();
        args.putInt("stage", 1);
        args.putInt("milestoneID", 1);
        WorkshopFragment workshop = new WorkshopFragment();
        workshop.setArguments(args);
        ma.showFragment(workshop, WorkshopFragment.TAG, true);
        idle();
        assertEquals("Milestone 1", text(R.id.workshop_tvItemTitle));
        click(R.id.workshop_btnBuild);
        waitFor(() -> shown(R.id.workshop_btnFinish));
        assertEquals(3, player.workshopType);
        assertEquals(1, player.workshopID);

        // the one timer feeds the workshop, the menu and the map each second
        setTimeLeft(7230000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.workshop_tvTimeLeft).matches("02:00:[0-3]\\d"));
        // One gem per started 10 minutes: 7,230,000 / 600,000 is 12.05, so 13.
        assertEquals("13", text(R.id.workshop_tvCostGems));
        // another item shows the work in progress, with nothing to press
        click(R.id.workshop_layBtnWOM);
        assertTrue(shown(R.id.workshop_layWorkInProgress));
        assertFalse(shown(R.id.workshop_btnBuild));
        assertFalse(shown(R.id.workshop_btnFinish));
        ma.showMainMenu(0);
        idle();
        assertTrue(shown(R.id.main_layWorkshopFinish));
        // 3,300,000 ms is 55 minutes; a tick shows 00:54:5x or 00:55:00.
        setTimeLeft(3300000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.main_tvWorkshopFinish).matches("00:5[45]:\\d\\d"));
        click(R.id.main_btnPlay);
        // Two seconds let the map open and its timer tick once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView onMap = ma.getWindow().getDecorView().findViewWithTag("tv_TR");
        assertTrue(onMap.getText().toString().matches("00:5[45]:\\d\\d"));
        // 1,900,000 ms is 31m 40s, so the map reads 00:31:xx.
        setTimeLeft(1900000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(onMap.getText().toString().matches("00:31:\\d\\d"));

        // finishing costs the gems the dialog names; without them, the purchase screen
        setTimeLeft(3300000);
        openWorkshop();
        assertEquals("Milestone 1", text(R.id.workshop_tvItemTitle));
        click(R.id.workshop_btnFinish);
        BuyWithGemsDialog dialog = (BuyWithGemsDialog) ma.getSupportFragmentManager().findFragmentByTag("DIALOG");
        assertEquals("Finish Milestone 1 now", ((TextView) dialog.getView().findViewById(R.id.dialMessage_tvDescription)).getText().toString());
        assertEquals("Buy for 6 gems", ((TextView) dialog.getView().findViewById(R.id.dialMessage_btn1)).getText().toString());
        // The finish button stays off while the dialog is up.
        assertFalse(ma.findViewById(R.id.workshop_btnFinish).isEnabled());
        // One gem short of 6: the purchase screen opens and nothing is taken.
        UserMgr.setCoins(5);
        dialog.getView().findViewById(R.id.dialMessage_btn1).performClick();
        idle();
        assertNotNull(ma.getSupportFragmentManager().findFragmentByTag("cs.ws.cg_PF"));
        assertEquals(5, UserMgr.getCoins());

        UserMgr.setCoins(12);
        openWorkshop();
        click(R.id.workshop_btnFinish);
        dialog = (BuyWithGemsDialog) ma.getSupportFragmentManager().findFragmentByTag("DIALOG");
        dialog.getView().findViewById(R.id.dialMessage_btn1).performClick();
        idle();
        // built: the milestone offers the map, which shows it built
        waitFor(() -> shown(R.id.workshop_btnMap));
        // 12 less the 6 the dialog named, the same locally and on the server.
        assertEquals(6, UserMgr.getCoins());
        assertEquals(6, player.gems);
        // 2 is built, as on the map (0 valley, 1 building, 2 built).
        assertEquals(2, SoodexApp.getUserMgr().getMilestoneValue(1));
        assertEquals(2, SoodexApp.getDatabase().getMilestoneType(1));
    }

    @Test
    public void finishedBuildIsAnnouncedOnTheMenuOnce() {
        // a coin tree build whose time is up: the menu's timer asks the server, which completes it
        setBalances(1000, 0, 0, 5);
        // A coin tree build from level 1, costing 100 gold, 600 s and 1 fertilizer.
        assertEquals(0, new WSMgr().syncBuildState(2, 1, 0, new int[]{100, 0, 600, 0, 1}).errorCode);
        // One second past the finish, so the menu's timer asks the server instead of counting
        // down.
        setTimeLeft(-1000);
        ma.showMainMenu(0);
        idle();
        waitFor(() -> ma.getSupportFragmentManager().findFragmentByTag(BuildCompletedDialog.dialogTag) != null);
        BuildCompletedDialog dialog = (BuildCompletedDialog) ma.getSupportFragmentManager().findFragmentByTag(BuildCompletedDialog.dialogTag);
        assertEquals("Coin tree is ready.", ((TextView) dialog.getView().findViewById(R.id.dialMessage_tvDescription)).getText().toString());
        assertEquals(2, UserMgr.getCoinTreeLevel());
        // Once complete, the menu no longer shows the build's countdown.
        assertFalse(shown(R.id.main_layWorkshopFinish));

        dialog.getView().findViewById(R.id.dialMessage_btn1).performClick();
        idle();
        ma.showMainMenu(0);
        idle();
        // Once closed, the announcement does not come back on the next menu.
        assertNull(ma.getSupportFragmentManager().findFragmentByTag(BuildCompletedDialog.dialogTag));
    }
}
