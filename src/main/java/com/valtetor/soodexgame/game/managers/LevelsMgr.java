package com.valtetor.soodexgame.game.managers;

import android.content.Context;

import com.valtetor.library.SoodexTools;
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

    private final Context context;

    public LevelsMgr(Context context) {
        this.context = context;
    }

    // prizes come from MAPDATA_levelPrizes, one "level|gems|parts|fertilizer" entry per prize level
    public Level getLevel(int levelId) {
        int[] entry = new int[4];
        for (String prize : context.getResources().getStringArray(R.array.MAPDATA_levelPrizes)) {
            SoodexTools.parseIntArray(prize, entry);
            if (entry[0] == levelId) return new Level(levelId, new int[] {entry[1], entry[2], entry[3]});
        }
        return new Level(levelId, new int[3]);
    }
}
