package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.common.managers.WSMgr;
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

    // 0 idle, 1 building, 2 build done
    public int getState() {
        SPMgr sp = SoodexApp.getSPMgr();
        if (sp.getInt("sp_bs001", 0) == 0) return 0;
        return getRemainingTime() > 0 && !sp.getBoolean("sp_bs004", false) ? 1 : 2;
    }

    // milliseconds until the build is done, -1 when nothing is building
    public long getRemainingTime() {
        SPMgr sp = SoodexApp.getSPMgr();
        if (sp.getInt("sp_bs001", 0) == 0) return -1;
        return Math.max(0, sp.getLong("sp_bs003", 0) - System.currentTimeMillis());
    }

    // asks the server how the build goes
    public void refresh() {
        new Thread(() -> new WSMgr().fetchBuildStatus()).start();
    }

    // a build the player has not been told about is done
    public static boolean hasCompletedBuild() {
        return SoodexApp.getWorkshopMgr().getState() == 2;
    }
}
