package com.valtetor.soodexgame.game.managers;

import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;

/**
 * The result of the last game of one game type, kept in preferences for the game-over dialogs.
 * GameLogic records the result part, then UserMgr adds the level prizes and achievements.
 */
public class LastGame {
    private final String key;
    private int level;
    private int result; // 1 won, 2 lost
    private int mistakes; // 0 gives three stars, 3 none
    private int[] coinsWon = new int[2]; // gold, gems
    private int continueCost;
    private int[] prizeBonus = new int[3]; // gems, WOM parts, fertilizer
    private int achievementCount;
    private int[] achievementRewards = new int[2]; // gold, gems

    public LastGame(GameLogic.GameType gameType) {
        // Every type other than ADVENTURE shares the second key.
        key = GameLogic.GameType.ADVENTURE.equals(gameType) ? "sp_lg001" : "sp_lg002";
        load();
    }

    public void load() {
        // Twelve fields in the same order as save(). Fields the parse does not fill stay 0.
        int[] v = new int[12];
        SoodexTools.parseIntArray(SoodexApp.getSPMgr().getString(key, ""), v);
        level = v[0];
        result = v[1];
        mistakes = v[2];
        coinsWon = new int[] {v[3], v[4]};
        continueCost = v[5];
        prizeBonus = new int[] {v[6], v[7], v[8]};
        achievementCount = v[9];
        achievementRewards = new int[] {v[10], v[11]};
    }

    public void save() {
        // The order must match load().
        SoodexApp.getSPMgr().putString(key, SoodexTools.joinIntArray(new int[] {level, result, mistakes, coinsWon[0], coinsWon[1], continueCost,
                prizeBonus[0], prizeBonus[1], prizeBonus[2], achievementCount, achievementRewards[0], achievementRewards[1]}));
    }

    // clears the prizes and achievements before this game's are credited
    public void reset() {
        // Level, result, mistakes, coins and continue cost are kept; setResult replaces them.
        prizeBonus = new int[3];
        achievementCount = 0;
        achievementRewards = new int[2];
    }

    public void setResult(int level, int result, int mistakes, int[] coinsWon, int continueCost) {
        this.level = level;
        this.result = result;
        this.mistakes = mistakes;
        // The array passed in is stored as is, not copied.
        this.coinsWon = coinsWon;
        this.continueCost = continueCost;
    }

    // a level won for the first time gives its prizes
    public void setLevel(LevelsMgr.Level level) {
        this.level = level.getId();
        // A level with no prize entry gives zeros here.
        this.prizeBonus = level.getPrizes();
    }

    public void setAchievementCount(int achievementCount) {
        this.achievementCount = achievementCount;
    }

    // the gold and gems the achievements paid
    public void setAchievements(int[] achievementRewards) {
        this.achievementRewards = achievementRewards;
    }

    public int getLevel() {
        return level;
    }

    public int getResult() {
        return result;
    }

    public int getMistakes() {
        return mistakes;
    }

    public int[] getCoinsWon() {
        return coinsWon;
    }

    public int getContinueCost() {
        return continueCost;
    }

    public int[] getPrizeBonus() {
        return prizeBonus;
    }

    public int getAchievementCount() {
        return achievementCount;
    }

    public int[] getAchievementRewards() {
        return achievementRewards;
    }
}
