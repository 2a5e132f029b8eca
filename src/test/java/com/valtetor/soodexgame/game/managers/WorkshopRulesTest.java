package com.valtetor.soodexgame.game.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


// the workshop's rules: what a build costs, what finishing it costs, what the coin tree grows, and
// which finished build is announced
@RunWith(RobolectricTestRunner.class)
public class WorkshopRulesTest {
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();

    private int[] costs(int type, int itemId) {
        // Type 1 is the Word-O-Matic, 2 the coin tree, 3 a milestone; the costs come back as
        // [gold, gems, seconds, WOM parts, fertilizer].
        return new BuildMgr(context, 0, type, itemId).getCosts();
    }

    @Test
    public void costsGrowWithTheLevelAndTheTopLevelCostsNothing() {
        // [gold, gems, seconds, WOM parts, fertilizer]
        assertArrayEquals(new int[]{100, 0, 600, 1, 0}, costs(1, 1));
        UserMgr.setWomLevel(5);
        // Level 5: 15,000 s is 4h 10m, and it is the first level here to cost gems.
        assertArrayEquals(new int[]{2500, 5, 15000, 3, 0}, costs(1, 1));
        UserMgr.setWomLevel(9);
        // At level 9, the top, every cost is zero.
        assertArrayEquals(new int[5], costs(1, 1));
        UserMgr.setCoinTreeLevel(2);
        assertArrayEquals(new int[]{400, 0, 2400, 0, 1}, costs(2, 1));
        // A milestone's cost comes from its id alone, with no level behind it.
        assertArrayEquals(new int[]{750, 0, 5400, 0, 0}, costs(3, 3));
    }

    @Test
    public void finishingCostsAGemPerStartedTenMinutes() {
        BuildMgr build = new BuildMgr(context, 0, 2, 1);
        // The price is ms / 600,000 rounded up: zero or below is free, 1 ms costs one gem, 24
        // hours cost 144.
        assertEquals(0, build.getGemPrice(-1));
        assertEquals(0, build.getGemPrice(0));
        assertEquals(1, build.getGemPrice(1));
        assertEquals(1, build.getGemPrice(600000));
        assertEquals(2, build.getGemPrice(600001));
        assertEquals(144, build.getGemPrice(24 * HOUR));
    }

    @Test
    public void coinTreeGrowsFivePerHourAndLevelUpToADay() {
        CoinTreeMgr tree = new CoinTreeMgr();
        UserMgr.setCoinTreeLevel(3);
        long now = System.currentTimeMillis();
        // collected just now on the server's clock, which runs an hour ahead of this device's
        CoinTreeMgr.updateCoinTree(now + HOUR, now + HOUR, 0);
        assertFalse(tree.isReady());
        assertEquals(R.drawable.ic_cointree_0, tree.getImageResource());
        // 1h 59m at 15 an hour: only whole hours grow, so 15.
        CoinTreeMgr.updateCoinTree(now, now - 2 * HOUR + 60000, 0);
        assertEquals(15, tree.getCoins());
        assertEquals(R.drawable.ic_cointree_50, tree.getImageResource());
        // 30 hours is capped at a day: 24 x 15 = 360.
        CoinTreeMgr.updateCoinTree(now, now - 30 * HOUR, 0);
        assertEquals(360, tree.getCoins());
        assertEquals(R.drawable.ic_cointree_100, tree.getImageResource());
    }

    @Test
    public void onlyABuildSeenRunningIsAnnouncedAndTheMapFollowsMilestones() throws Exception {
        DBMgr.init(context);
        WorkshopMgr workshop = SoodexApp.getBuildState();
        long now = System.currentTimeMillis();

        // a build finished before this device saw it running is not news
        workshop.updateWorkshop(1, 1, true, now, now);
        assertFalse(WorkshopMgr.hasCompletedBuild());
        assertEquals(0, workshop.getActiveBuildType());
        assertEquals(-1, workshop.getTimeLeft());

        // milestone 2 building: the map shows it under construction
        workshop.updateWorkshop(3, 2, false, now, now + HOUR);
        assertEquals(3, workshop.getActiveBuildType());
        // State 1 is building, as the map's digit 1 below.
        assertEquals(1, workshop.getState());
        assertEquals("010", SoodexApp.getDatabase().getMilestones(1, 3));
        // its time up here, the server not asked yet: no time left, still building
        workshop.updateWorkshop(3, 2, false, now + HOUR, now + HOUR);
        assertEquals(-1, workshop.getTimeLeft());
        assertEquals(3, workshop.getActiveBuildType());

        // the server reports it built: announced once, built on the map
        SoodexApp.getUserMgr().saveMilestoneState("x11020");
        workshop.updateWorkshop(3, 2, true, now, now);
        assertTrue(WorkshopMgr.hasCompletedBuild());
        assertEquals(3, WorkshopMgr.getCompletedBuildType());
        assertEquals(0, workshop.getState());
        assertEquals("020", SoodexApp.getDatabase().getMilestones(1, 3));
        WorkshopMgr.clearCompletedBuild();
        // The same report again after clearing is not announced twice.
        workshop.updateWorkshop(3, 2, true, now, now);
        assertFalse(WorkshopMgr.hasCompletedBuild());
    }

}
