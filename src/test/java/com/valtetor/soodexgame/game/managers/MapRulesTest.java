package com.valtetor.soodexgame.game.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

// the map's rules: its pages and levels, what the page state opens, the milestones' types, the prize shown
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    private final LevelsMgr levels = SoodexApp.getLevelsMgr();
    private final MilestonesMgr milestones = SoodexApp.getMilestonesMgr();

    @Before
    public void openDatabase() {
        DBMgr.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The page state is "x" and then one digit per level, the stars won; updatePageState merges
     * the given string into it.
     */
    private void won(String stars) {
        SoodexApp.getUserMgr().updatePageState("x" + stars, 0);
    }

    @Test
    public void pagesHoldTheLevelTablesWithThePortalLast() {
        // 8 pages of 35 levels: the level tables' 280, the last one the portal, played from boards
        // of the levels before it
        assertEquals(8, SoodexApp.getMapMgr().getStageCount());
        assertEquals(280, SoodexApp.getTotalLevels());
        // The portal, the random level and the last level are all 280: 8 pages of 35.
        assertEquals(280, SoodexApp.getPortalLevel());
        assertEquals(280, SoodexApp.getRandomLevel());
        assertTrue(LevelDataHelper.isLastLevel(280) && !LevelDataHelper.isLastLevel(279));
        assertEquals(8, MatchMgr.getStage(280));
        // a page's levels and page buttons lie apart on the page (400 x 1200)
        HashSet<String> places = new HashSet<>();
        // Two page buttons, as x, y pairs.
        float[] buttons = SoodexApp.getMapMgr().getPageButtonPositions(2);
        places.add(buttons[0] + ":" + buttons[1]);
        places.add(buttons[2] + ":" + buttons[3]);
        for (int level = 36; level <= 70; level++) {
            LevelsMgr.Position p = levels.getLevelPosition(level);
            assertTrue(p.getX() > 0 && p.getX() < 400 && p.getY() > 0 && p.getY() < 1200);
            // add returns false on a place already taken, so no level sits on a button or on
            // another level.
            assertTrue(places.add(p.getX() + ":" + p.getY()));
        }
        // Level 36 is page 2's first level and sits at the same height as page 1's first.
        assertEquals(levels.getLevelPosition(1).getY(), levels.getLevelPosition(36).getY(), 0f);
    }

    @Test
    public void thePageStateOpensLevelsAndMilestones() {
        assertTrue(levels.isLevelUnlocked(1));
        assertFalse(levels.isLevelUnlocked(2));
        assertFalse(milestones.isMilestoneUnlocked(1));
        // any stars open the next level; milestone 1 stands by level 2
        won("1");
        assertTrue(levels.isLevelUnlocked(2));
        assertFalse(levels.isLevelUnlocked(3));
        assertFalse(milestones.isMilestoneUnlocked(1));
        won("13");
        assertTrue(levels.isLevelUnlocked(3));
        assertTrue(milestones.isMilestoneUnlocked(1));
        assertFalse(milestones.isMilestoneUnlocked(2));
        // page 2 opens from the last level of page 1; the portal from the level before it
        assertFalse(levels.isLevelUnlocked(36));
        // 35 levels of 2 stars: all of page 1 won.
        won(new String(new char[35]).replace("\0", "2"));
        assertTrue(levels.isLevelUnlocked(36));
        assertTrue(milestones.isMilestoneUnlocked(2));
        assertFalse(levels.isLevelUnlocked(280));
        // Every level before the portal won, once each.
        won(new String(new char[279]).replace("\0", "1"));
        assertTrue(levels.isLevelUnlocked(280));
        // Two milestones a page (page 2 holds 3 and 4), so 8 pages end at 16.
        assertTrue(milestones.isMilestoneUnlocked(16));
        // a stored map shorter than the pages now (pages added by an update) is extended with
        // unplayed levels, so a merge opens only what was played
        SoodexApp.getSPMgr().putString("sp_us024", "x3");
        new UserMgr(RuntimeEnvironment.getApplication()).updatePageState("x303", 0);
        // After the merge, the 3 levels given are followed by 277 zeros, making 280.
        assertEquals("x303" + new String(new char[277]).replace("\0", "0"), UserMgr.getPageState());
    }

    @Test
    public void milestonesShowTheirPageAndType() {
        DBMgr db = SoodexApp.getDatabase();
        milestones.loadPageMilestones(2);
        assertEquals(3, milestones.getFirstMilestoneId());
        assertEquals(4, milestones.getLastMilestoneId());
        // One digit per milestone in the range, its type.
        assertEquals("00", db.getMilestones(3, 4));
        // 0 valley, 1 building, 2 built
        db.setMilestoneType(3, 1);
        db.setMilestoneType(4, 2);
        assertEquals("12", db.getMilestones(milestones.getFirstMilestoneId(), milestones.getLastMilestoneId()));
        assertEquals(2, db.getMilestoneType(4));
        assertEquals(0, db.getMilestoneType(5));
        // a page without milestones shows none
        milestones.loadPageMilestones(9);
        assertEquals("", db.getMilestones(milestones.getFirstMilestoneId(), milestones.getLastMilestoneId()));
    }

    // a game over as GameLogic records it
    private void finish(int level, int result) {
        LastGame lastGame = new LastGame(GameLogic.GameType.ADVENTURE);
        // 40 is the coin count that shows as the pending coins below.
        lastGame.setResult(level, result, 0, new int[] {40, 1}, GameLogic.CONTINUE_COST);
        lastGame.save();
        SoodexApp.getUserMgr().playAdventureLevel(level, result, 0, new int[] {40, 1});
    }

    @Test
    public void theMapShowsALevelPrizeOnce() {
        // Levels 1 to 4 won with 3 stars, so level 5 is open.
        won("3333");
        // Result 2 pays no prize; result 1 is the win that does.
        finish(5, 2);
        assertNull(UserMgr.getPendingPrize());
        // level 5's first win pays 2 gems
        finish(5, 1);
        assertEquals(5, UserMgr.getPendingPrize().getLevel());
        assertArrayEquals(new int[] {2, 0, 0}, UserMgr.getPendingPrizeGems());
        assertEquals(40, UserMgr.getPendingCoins());
        UserMgr.collectPendingPrize();
        assertNull(UserMgr.getPendingPrize());
        // won again it pays no prize; nor does level 6
        finish(5, 1);
        assertNull(UserMgr.getPendingPrize());
        finish(6, 1);
        assertNull(UserMgr.getPendingPrize());
    }
}
