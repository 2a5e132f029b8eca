package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.UserMgr;

// the game's settings that depend on what the player built
public class GameConfig {
    // the Word-O-Matic: [level, words revealed at a time, found words between reveals]
    public int[] getWordOMaticSpecs() {
        int level = Math.max(1, UserMgr.getWomLevel());
        return new int[]{level, 1, Math.max(2, 6 - level)};
    }
}
