/*
 * Holds the first and last milestone ids of one map page, loaded from the database by
 * loadPageMilestones, and answers position, image, title and unlock questions for each milestone.
 * Positions and levels are not cached: each getter asks DBMgr again.
 */
package com.valtetor.soodexgame.game.managers;

import android.content.Context;

import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;

// the milestones of the map page being shown, as the database keeps them
public class MilestonesMgr {
    private final Context context;
    /**
     * Before any page is loaded, the first id lies above the last, so a walk from first to last
     * visits nothing.
     */
    private int[] pageIds = {0, -1};

    public MilestonesMgr(Context context) {
        this.context = context;
    }

    public void loadPageMilestones(int stage) {
        pageIds = DBMgr.getInstance().getPageMilestoneIds(stage);
    }

    public int getFirstMilestoneId() { return pageIds[0]; }

    public int getLastMilestoneId() { return pageIds[1]; }

    public float getMilestoneX(int milestoneId) { return DBMgr.getInstance().getMilestonePosition(milestoneId)[0]; }

    public float getMilestoneY(int milestoneId) { return DBMgr.getInstance().getMilestonePosition(milestoneId)[1]; }

    public int getValleyImageRes(int milestoneId) { return R.drawable.ic_map_milestone_valley_locked; }

    public int getBuiltImageRes(int milestoneId) { return R.drawable.ic_build_2; }

    // a milestone opens once the level it stands by is won
    public boolean isMilestoneUnlocked(int milestoneId) {
        // Any page-state digit above 0 at the milestone's level index counts as unlocked; that
        // index must lie within the page-state string.
        return Character.getNumericValue(UserMgr.getPageState().charAt(DBMgr.getInstance().getMilestoneLevel(milestoneId))) > 0;
    }

    public String getTitle(int milestoneId) {
        return context.getString(R.string.MILESTONE_title, milestoneId);
    }
}
