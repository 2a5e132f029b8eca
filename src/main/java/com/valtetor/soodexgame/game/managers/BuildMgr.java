package com.valtetor.soodexgame.game.managers;

import android.content.Context;

import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;

/**
 * What the workshop builds next for a type (1 Word-O-Matic, 2 coin tree, 3 milestone itemId):
 * its texts and image, and its costs [gold, gems, seconds, WOM parts, fertilizer].
 */
public class BuildMgr {
    private final Context context;
    private final int stage, type, itemId, level;

    public BuildMgr(Context context, int stage, int type, int itemId) {
        this.context = context;
        this.stage = stage;
        this.type = type;
        this.itemId = itemId;
        // the level being built: one above the current one
        level = (type == 1 ? UserMgr.getWomLevel() : type == 2 ? UserMgr.getCoinTreeLevel() : 0) + 1;
    }

    public int getStage() { return stage; }

    public int getType() { return type; }

    public int getItemId() { return itemId; }

    public int[] getCosts() {
        switch (type) {
            case 1: return new int[]{200 * level, 0, 1800 * level, 2 * level, 0};
            case 2: return new int[]{150 * level, 0, 1800 * level, 0, 2 * level};
            default: return new int[]{500, 5, 7200, 3, 3};
        }
    }

    // one gem per started ten minutes left
    public int getGemPrice(long timeLeftMs) {
        return (int) Math.max(1, (timeLeftMs + 599999) / 600000);
    }

    public String getTitle() {
        return context.getString(type == 1 ? R.string.WORKSHOP_womTitle : type == 2 ? R.string.WORKSHOP_coinTreeTitle : R.string.WORKSHOP_milestoneTitle);
    }

    public String getDescription() {
        return context.getString(type == 1 ? R.string.WORKSHOP_womDescription : type == 2 ? R.string.WORKSHOP_coinTreeDescription : R.string.WORKSHOP_milestoneDescription);
    }

    public int getImageRes() {
        return type == 1 ? R.drawable.ic_wom_l1 : type == 2 ? R.drawable.ic_cointree_100 : R.drawable.ic_build_1;
    }

    public String getCurrentSpec() {
        return context.getString(R.string.WORKSHOP_level, level - 1);
    }

    public String getNextSpec() {
        return context.getString(R.string.WORKSHOP_level, level);
    }
}
