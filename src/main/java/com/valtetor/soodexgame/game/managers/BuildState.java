package com.valtetor.soodexgame.game.managers;

import com.valtetor.soodexgame.utils.SoodexApp;

// the build running in the workshop, kept in preferences
public class BuildState {
    // active build type, milestone id, finish time, completed
    private static final String[] KEYS = {"sp_bs001", "sp_bs002", "sp_bs003", "sp_bs004"};

    // forgets the build in progress
    public void reset() {
        for (String key : KEYS) SoodexApp.getSPMgr().remove(key);
    }

    // 0 none, 1 Word-O-Matic, 2 coin tree, 3 milestone
    public int getActiveBuildType() {
        return SoodexApp.getSPMgr().getInt(KEYS[0], 0);
    }

    public void setActiveBuildType(int type) {
        SoodexApp.getSPMgr().putInt(KEYS[0], type);
    }

    public int getMilestoneId() {
        return SoodexApp.getSPMgr().getInt(KEYS[1], 0);
    }

    // milliseconds until the build is done
    public long getTimeLeft() {
        return Math.max(0, SoodexApp.getSPMgr().getLong(KEYS[2], 0) - System.currentTimeMillis());
    }
}
