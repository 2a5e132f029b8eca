package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.UserMgr;

// the game's settings that depend on what the player built
public class GameConfig {
    // the Word-O-Matic the player has built
    public int[] getWordOMaticSpecs() {
        return getWordOMaticSpecs(UserMgr.getWomLevel());
    }

    // the Word-O-Matic of a level: [level, words revealed at a time, found words between reveals];
    // each level reveals more often, every third one more words at a time
    public int[] getWordOMaticSpecs(int level) {
        // Level 1 reveals 1 word every 5 found, level 4 reveals 2 every 5, and level 9 reveals 3
        // every 3.
        return new int[]{level, 1 + (level - 1) / 3, 5 - (level - 1) % 3};
    }
}
