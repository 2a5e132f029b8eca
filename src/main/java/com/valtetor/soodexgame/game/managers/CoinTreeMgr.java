package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;
import com.valtetor.soodexgame.utils.SoodexApp;

// the coin tree: when it was last collected and the coins collected but not yet shown
public class CoinTreeMgr {

    // takes the server's collection time onto this device's clock and adds the coins collected
    public static void updateCoinTree(long serverTime, long coinTreeTime, int coinsCollected) {
        SPMgr sp = SoodexApp.getSPMgr();
        sp.putLong("sp_ct001", System.currentTimeMillis() - (serverTime - coinTreeTime));
        sp.putInt("sp_ct002", sp.getInt("sp_ct002", 0) + coinsCollected);
        SoodexApp.setLastServerSyncMillis(serverTime);
    }

    // a tree grows 10 gold an hour per level, up to a day's growth
    public int getCoins() {
        long hours = Math.min(24, (System.currentTimeMillis() - getLastCollectTime()) / 3600000L);
        return (int) (hours * 10 * Math.max(1, UserMgr.getCoinTreeLevel()));
    }

    public boolean isReady() {
        return getCoins() > 0;
    }

    // the tree's picture by how full it is: bare for its first hour, growing, full after a day
    public int getImageResource() {
        long hours = (System.currentTimeMillis() - getLastCollectTime()) / 3600000L;
        return hours < 1 ? R.drawable.ic_cointree_0 : hours < 24 ? R.drawable.ic_cointree_50 : R.drawable.ic_cointree_100;
    }

    public static long getLastCollectTime() {
        return SoodexApp.getSPMgr().getLong("sp_ct001", 0);
    }

    public static int getCollectedCoins() {
        return SoodexApp.getSPMgr().getInt("sp_ct002", 0);
    }

    public static void resetCollectedCoins() {
        SoodexApp.getSPMgr().remove("sp_ct002");
    }
}
