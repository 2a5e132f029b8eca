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
}
