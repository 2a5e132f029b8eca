package com.valtetor.soodexgame.game.managers;

import android.content.Context;

import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;

// the adventure levels and the prizes a first win of some of them gives
public class LevelsMgr {
    public static class Level {
        private final int id;
        private final int[] prizes;

        Level(int id, int[] prizes) {
            this.id = id;
            this.prizes = prizes;
        }

        public int getId() {
            return id;
        }

        // gems, WOM parts, fertilizer
        public int[] getPrizes() {
            return prizes;
        }
    }

    // a level's place on its page, in map units (a page is 400 wide)
    public static class Position {
        private final float x, y;

        Position(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() { return x; }

        public float getY() { return y; }
    }

    private final Context context;

    public LevelsMgr(Context context) {
        this.context = context;
    }

    // prizes come from MAPDATA_levelPrizes, one "level|gems|parts|fertilizer" entry per prize level
    public Level getLevel(int levelId) {
        int[] entry = new int[4];
        for (String prize : context.getResources().getStringArray(R.array.MAPDATA_levelPrizes)) {
            SoodexTools.parseIntArray(prize, entry);
            // The first entry for the level is used.
            if (entry[0] == levelId) return new Level(levelId, new int[] {entry[1], entry[2], entry[3]});
        }
        // A level with no entry has no prizes.
        return new Level(levelId, new int[3]);
    }

    // the map shows one page (stage) of 35 levels at a time; every page lays its levels out alike,
    // so their positions follow from their ids and there is nothing to load
    public void loadPageLevels(int stage) {
    }

    // the levels of a page (400 x 1200 map units) wind up it in rows of five, from the bottom
    public Position getLevelPosition(int levelId) {
        // Rows alternate direction, and odd columns sit 40 units higher. E.g. level 7 is index 6:
        // row 1, column 1, reversed to 3, giving x 270 and y 870. Level 36 starts page 2 at index
        // 0.
        int index = (levelId - 1) % 35;
        int row = index / 5, column = index % 5;
        if (row % 2 == 1) column = 4 - column;
        return new Position(60 + column * 70, 1060 - row * 150 - (column % 2) * 40);
    }

    // the first level is always open; each other opens once the level before it is won
    public boolean isLevelUnlocked(int levelId) {
        // The level's own digit in the page state, at index levelId - 1, must be above 0. The id
        // must fall within that string.
        return levelId == 1 || Character.getNumericValue(UserMgr.getPageState().charAt(levelId - 1)) > 0;
    }

    public int[] getLevelPrizes(int levelId) {
        return getLevel(levelId).getPrizes();
    }
}
