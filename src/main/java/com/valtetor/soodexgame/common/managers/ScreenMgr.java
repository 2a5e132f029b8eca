package com.valtetor.soodexgame.common.managers;

import com.valtetor.soodexgame.utils.SoodexApp;

// tells the event log which screen the activity shows (1 the workshop)
public class ScreenMgr extends ManagerBase {
    public void setScreen(int screen) {
        // The screen number is passed as decimal text, so 1 becomes "1".
        SoodexApp.setCurrentScreen(String.valueOf(screen));
    }
}
