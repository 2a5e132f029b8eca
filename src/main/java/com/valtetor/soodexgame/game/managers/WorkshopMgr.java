package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.utils.SoodexApp;

// the workshop's build as the server last reported it
public class WorkshopMgr {

    // stores the build (type, item, completed) and its finish time on this device's clock
    public void updateWorkshop(int workshopType, int workshopID, boolean workshopCompleted, long serverTime, long workshopFinish) {
        SPMgr sp = SoodexApp.getSPMgr();
        sp.putInt("sp_wk001", workshopType);
        sp.putInt("sp_wk002", workshopID);
        sp.putBoolean("sp_wk003", workshopCompleted);
        sp.putLong("sp_wk004", System.currentTimeMillis() + (workshopFinish - serverTime));
        SoodexApp.setLastServerSyncMillis(serverTime);
    }
}
