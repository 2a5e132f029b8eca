package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.SPMgr;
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
}
