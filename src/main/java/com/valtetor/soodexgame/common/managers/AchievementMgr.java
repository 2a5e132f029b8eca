package com.valtetor.soodexgame.common.managers;

import android.content.Context;

import com.valtetor.soodexgame.utils.SoodexApp;

/**
 * Achievements for won levels and played games. Each is reached once and pays its gold and gems
 * when it is.
 */
public class AchievementMgr {
    // counter (0 = won levels, 1 = played games), threshold, gold, gems
    private static final int[][] ACHIEVEMENTS = {
            {0, 1, 50, 0}, {0, 10, 100, 1}, {0, 25, 200, 2}, {0, 50, 300, 3}, {0, 100, 500, 5}, {0, 200, 1000, 10},
            {1, 10, 50, 0}, {1, 50, 150, 1}, {1, 100, 300, 2}};
    // one character per achievement, '1' once reached
    private static final String KEY = "sp_ac001";

    public AchievementMgr(Context context) {
    }

    // marks and pays the achievements reached since the last check: {count, gold, gems}
    public int[] checkAchievements() {
        // The stored string may be shorter than the table, and is empty before the first save.
        // Padding with '0' makes every unstored entry count as not reached.
        StringBuilder reached = new StringBuilder(SoodexApp.getSPMgr().getString(KEY, ""));
        while (reached.length() < ACHIEVEMENTS.length) reached.append('0');
        int[] result = new int[3];
        for (int i = 0; i < ACHIEVEMENTS.length; i++) {
            int counter = ACHIEVEMENTS[i][0] == 0 ? UserMgr.getLevelCount() : UserMgr.getGameCount();
            // An entry pays only once, because nothing but reset() turns a '1' back to '0'. For
            // example, with 12 won levels and nothing reached yet, entries 0 and 1 give {2, 150,
            // 1}.
            if (reached.charAt(i) == '0' && counter >= ACHIEVEMENTS[i][1]) {
                reached.setCharAt(i, '1');
                result[0]++;
                result[1] += ACHIEVEMENTS[i][2];
                result[2] += ACHIEVEMENTS[i][3];
            }
        }
        // Nothing is written or paid when no new achievement was reached.
        if (result[0] > 0) {
            SoodexApp.getSPMgr().putString(KEY, reached.toString());
            SoodexApp.getUserMgr().addScore(result[1]);
            SoodexApp.getUserMgr().addCoins(result[2]);
        }
        return result;
    }

    public void reset() {
        SoodexApp.getSPMgr().remove(KEY);
    }
}
