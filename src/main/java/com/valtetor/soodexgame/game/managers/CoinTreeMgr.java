package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;
import com.valtetor.soodexgame.utils.SoodexApp;

// the coin tree: when it was last collected and the coins collected but not yet shown
public class CoinTreeMgr {
    private static final long HOUR = 3600000L;

    // the coins a tree of this level grows in the time given: 5 per full hour and level, at most
    // a day's worth (the server pays by this rule)
    public static int getGrownCoins(long millis, int level) {
        // 3.5 hours at level 2 count as 3 full hours: 3 × 5 × 2 = 30 coins. 30 hours count as 24,
        // giving 240.
        return (int) Math.min(millis / HOUR, 24) * 5 * level;
    }

    // takes the server's collection time onto this device's clock and adds the coins collected
    public static void updateCoinTree(long serverTime, long coinTreeTime, int coinsCollected) {
        SPMgr sp = SoodexApp.getSPMgr();
        // Stored as "now minus how long ago the server says it was". This cancels any offset
        // between the server's clock and the device's. E.g. collected 2 h before the server's time
        // gives 2 h before the device's now.
        sp.putLong("sp_ct001", System.currentTimeMillis() - (serverTime - coinTreeTime));
        // Added to the coins not yet shown, so two updates before they are shown both count.
        sp.putInt("sp_ct002", sp.getInt("sp_ct002", 0) + coinsCollected);
        SoodexApp.setLastServerSyncMillis(serverTime);
    }

    // the coins on the tree now
    public int getCoins() {
        return getGrownCoins(System.currentTimeMillis() - getLastCollectTime(), UserMgr.getCoinTreeLevel());
    }

    public boolean isReady() {
        return getCoins() > 0;
    }

    // the tree's picture: empty, growing, or full (a day's growth)
    public int getImageResource() {
        int coins = getCoins();
        if (coins == 0) return R.drawable.ic_cointree_0;
        // The full picture shows once a day's growth is reached: 120 × level coins.
        return coins < getGrownCoins(24 * HOUR, UserMgr.getCoinTreeLevel()) ? R.drawable.ic_cointree_50 : R.drawable.ic_cointree_100;
    }

    public static long getLastCollectTime() {
        // With no stored time the span runs from 0, so the tree counts as a full day's growth.
        return SoodexApp.getSPMgr().getLong("sp_ct001", 0);
    }

    public static int getCollectedCoins() {
        return SoodexApp.getSPMgr().getInt("sp_ct002", 0);
    }

    public static void resetCollectedCoins() {
        SoodexApp.getSPMgr().remove("sp_ct002");
    }
}
