/*
 * Stores the current map page in preferences; until a page is saved, page 1 is returned.
 */
package com.valtetor.soodexgame.common.managers;

import com.valtetor.soodexgame.utils.SoodexApp;

// the map page the player is on
public class PageMgr extends ManagerBase {

    public static int getLastPage() {
        return SoodexApp.getSPMgr().getInt("sp_pg001", 1);
    }

    public static void setLastPage(int page) {
        SoodexApp.getSPMgr().putInt("sp_pg001", page);
    }
}
