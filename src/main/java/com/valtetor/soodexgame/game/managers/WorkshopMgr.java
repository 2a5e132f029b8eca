package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.utils.SoodexApp;

// the workshop's build as the server last reported it, in BuildState's keys
public class WorkshopMgr {

    // stores the build (type, item, completed) and its finish time on this device's clock
    public void updateWorkshop(int workshopType, int workshopID, boolean workshopCompleted, long serverTime, long workshopFinish) {
        SPMgr sp = SoodexApp.getSPMgr();
        sp.putInt("sp_bs001", workshopType);
        sp.putInt("sp_bs002", workshopID);
        sp.putLong("sp_bs003", System.currentTimeMillis() + (workshopFinish - serverTime));
        sp.putBoolean("sp_bs004", workshopCompleted);
        SoodexApp.setLastServerSyncMillis(serverTime);
    }
}
