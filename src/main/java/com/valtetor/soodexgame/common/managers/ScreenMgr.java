package com.valtetor.soodexgame.common.managers;

// which screen the activity shows (1 the workshop)
public class ScreenMgr extends ManagerBase {
    private int screen = 0;

    public void setScreen(int screen) {
        this.screen = screen;
    }

    public int getScreen() {
        return screen;
    }
}
