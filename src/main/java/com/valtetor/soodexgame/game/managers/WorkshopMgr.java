package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.common.managers.WSMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.soodexgame.utils.WSClass.BuildStatus;

// the workshop's build as the server last reported it: type (0 none, 1 Word-O-Matic, 2 coin tree,
// 3 milestone), item id (the milestone's), finish time on this device's clock, completed; and the
// type of a build seen running here that finished without the player being told yet
public class WorkshopMgr {
    private static final String[] KEYS = {"sp_bs001", "sp_bs002", "sp_bs003", "sp_bs004", "sp_bs005"};

    // stores the server's reply; the map's milestones follow it
    public void updateWorkshop(int workshopType, int workshopID, boolean workshopCompleted, long serverTime, long workshopFinish) {
        SPMgr sp = SoodexApp.getSPMgr();
        // Completion is recorded only for the build running here (same type and item). This check
        // must come before the writes below, since both getters read those keys.
        if (workshopCompleted && getActiveBuildType() == workshopType && getMilestoneId() == workshopID)
            sp.putInt(KEYS[4], workshopType);
        sp.putInt(KEYS[0], workshopType);
        sp.putInt(KEYS[1], workshopID);
        // Finish stored as device now plus the time the server says is left. E.g. 90 s after
        // server time gives now + 90 s.
        sp.putLong(KEYS[2], System.currentTimeMillis() + (workshopFinish - serverTime));
        sp.putBoolean(KEYS[3], workshopCompleted);
        SoodexApp.setLastServerSyncMillis(serverTime);

        // built milestones (2 in the player's milestone state), the one building 1, the rest 0;
        // before the splash opens the database there is no map to update
        DBMgr db = SoodexApp.getDatabase();
        if (db == null) return;
        // Reads the reply just stored; a completed build gives 0, so nothing is marked building.
        int buildingId = getActiveBuildType() == 3 ? workshopID : 0;
        // One digit per milestone, with id 1 at index 0.
        String types = db.getMilestones(1, Integer.MAX_VALUE);
        for (int id = 1; id <= types.length(); id++) {
            int type = SoodexApp.getUserMgr().getMilestoneValue(id) == 2 ? 2 : id == buildingId ? 1 : 0;
            // Only types that changed are written.
            if (types.charAt(id - 1) - '0' != type) db.setMilestoneType(id, type);
        }
    }

    // forgets the build
    public void reset() {
        for (String key : KEYS) SoodexApp.getSPMgr().remove(key);
    }

    // the type building now, 0 when none
    public int getActiveBuildType() {
        // A completed build counts as none, whatever type is stored.
        return SoodexApp.getSPMgr().getBoolean(KEYS[3], false) ? 0 : SoodexApp.getSPMgr().getInt(KEYS[0], 0);
    }

    public void setActiveBuildType(int type) {
        SoodexApp.getSPMgr().putInt(KEYS[0], type);
    }

    // the item of the last build: the milestone id for a milestone
    public int getMilestoneId() {
        return SoodexApp.getSPMgr().getInt(KEYS[1], 0);
    }

    // 0 idle, 1 building
    public int getState() {
        return getActiveBuildType() > 0 ? 1 : 0;
    }

    // milliseconds until the running build is done; -1 when nothing builds or its time is up
    public long getTimeLeft() {
        long left = SoodexApp.getSPMgr().getLong(KEYS[2], 0) - System.currentTimeMillis();
        // -1 both when idle and when the time is up; 0 is never returned.
        return getActiveBuildType() > 0 && left > 0 ? left : -1;
    }

    // asks the server how the running build goes, off the main thread
    public void refresh() {
        // Each call starts a new thread, and poll's result is dropped.
        new Thread(this::poll).start();
    }

    // asks the server how the running build goes (the server completes it when its time is up);
    // true when the reply was stored
    public boolean poll() {
        // Nothing is asked when no build is running.
        if (getActiveBuildType() <= 0) return false;
        BuildStatus status = new WSMgr().pollBuildProgress(getActiveBuildType());
        // False when there is no reply or the reply has an error code.
        return status != null && status.errorCode == 0;
    }

    // a build seen running here is done and the player has not been told
    public static boolean hasCompletedBuild() {
        return getCompletedBuildType() > 0;
    }

    // the type of that build, 0 when none
    public static int getCompletedBuildType() {
        return SoodexApp.getSPMgr().getInt(KEYS[4], 0);
    }

    // the player was told
    public static void clearCompletedBuild() {
        SoodexApp.getSPMgr().remove(KEYS[4]);
    }
}
