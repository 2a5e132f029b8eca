package com.valtetor.soodexgame.game.managers;

import android.content.Context;

import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;

// the milestones of the map page being shown; two per page, each after a run of levels
public class MilestonesMgr {
    public static final int PER_PAGE = 2;
    private final Context context;
    private int page = 1;

    public MilestonesMgr(Context context) {
        this.context = context;
    }

    public void loadPageMilestones(int stage) {
        page = stage;
    }

    public int getFirstMilestoneId() { return (page - 1) * PER_PAGE + 1; }

    public int getLastMilestoneId() { return page * PER_PAGE; }

    public float getMilestoneX(int milestoneId) { return DBMgr.getInstance().getMilestonePosition(milestoneId)[0]; }

    public float getMilestoneY(int milestoneId) { return DBMgr.getInstance().getMilestonePosition(milestoneId)[1]; }

    public int getValleyImageRes(int milestoneId) { return R.drawable.ic_map_milestone_valley_locked; }

    public int getBuiltImageRes(int milestoneId) { return R.drawable.ic_build_2; }

    // a milestone opens once the level it follows is won (its page's levels 17 and 35)
    public boolean isMilestoneUnlocked(int milestoneId) {
        int level = (milestoneId - 1) / PER_PAGE * 35 + ((milestoneId - 1) % PER_PAGE == 0 ? 17 : 35);
        return Character.getNumericValue(UserMgr.getPageState().charAt(level)) > 0;
    }

    public String getTitle(int milestoneId) {
        return context.getString(R.string.MILESTONE_title, milestoneId);
    }
}
