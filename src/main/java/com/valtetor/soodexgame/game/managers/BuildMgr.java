package com.valtetor.soodexgame.game.managers;

import android.content.Context;

import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * What the workshop builds next for a type (1 Word-O-Matic, 2 coin tree, 3 milestone itemId):
 * its texts and image, and its costs [gold, gems, seconds, WOM parts, fertilizer].
 */
public class BuildMgr {
    public static final int MAX_LEVEL = 9;
    private static final int[] WOM_IMAGES = {R.drawable.ic_wom_l1, R.drawable.ic_wom_l2, R.drawable.ic_wom_l3, R.drawable.ic_wom_l4,
            R.drawable.ic_wom_l5, R.drawable.ic_wom_l6, R.drawable.ic_wom_l7, R.drawable.ic_wom_l8, R.drawable.ic_wom_l9};
    private final Context context;
    private final int stage, type, itemId, level;

    public BuildMgr(Context context, int stage, int type, int itemId) {
        this.context = context;
        this.stage = stage;
        this.type = type;
        this.itemId = itemId;
        // the level built now; a milestone has none
        level = type == 1 ? UserMgr.getWomLevel() : type == 2 ? UserMgr.getCoinTreeLevel() : 0;
    }

    public int getStage() { return stage; }

    public int getType() { return type; }

    public int getItemId() { return itemId; }

    // the next level of level L costs 100 L² gold, from level 5 on 5 (L - 4) gems, 10 L² minutes and
    // (L + 1) / 2 WOM parts (Word-O-Matic) or fertilizer (coin tree); the top level costs nothing
    // since nothing is left to build. Milestone n costs 250 n gold and 30 n minutes.
    public int[] getCosts() {
        // Milestone 2, for example, costs 500 gold and 3600 seconds.
        if (type == 3) return new int[]{250 * itemId, 0, 1800 * itemId, 0, 0};
        // Every cost is 0.
        if (level >= MAX_LEVEL) return new int[5];
        int parts = (level + 1) / 2;
        // Level 5 goes on to cost 2500 gold, 5 gems, 15000 s and 3 parts. Level 3 costs 900 gold,
        // no gems, 5400 s and 2 parts.
        return new int[]{100 * level * level, Math.max(0, 5 * (level - 4)), 600 * level * level, type == 1 ? parts : 0, type == 2 ? parts : 0};
    }

    // one gem per started ten minutes left
    public int getGemPrice(long timeLeftMs) {
        // Rounds up: 600000 ms costs 1 gem, 601000 ms costs 2, and no time left costs 0.
        return timeLeftMs <= 0 ? 0 : (int) ((timeLeftMs + 599999) / 600000);
    }

    public String getTitle() {
        if (type == 3) return SoodexApp.getMilestonesMgr().getTitle(itemId);
        return context.getString(type == 1 ? R.string.WORKSHOP_womTitle : R.string.WORKSHOP_coinTreeTitle);
    }

    public String getDescription() {
        return context.getString(type == 1 ? R.string.WORKSHOP_womDescription : type == 2 ? R.string.WORKSHOP_coinTreeDescription : R.string.WORKSHOP_milestoneDescription);
    }

    public int getImageRes() {
        if (type == 3) return SoodexApp.getMilestonesMgr().getBuiltImageRes(itemId);
        // The Word-O-Matic's level must be at least 1 here, since level 1 uses image index 0.
        return type == 1 ? WOM_IMAGES[Math.min(level, MAX_LEVEL) - 1] : R.drawable.ic_cointree_100;
    }

    public String getCurrentSpec() {
        return getSpec(level);
    }

    public String getNextSpec() {
        return getSpec(level + 1);
    }

    // what the Word-O-Matic reveals or the coin tree grows at a level
    private String getSpec(int lvl) {
        if (type == 1) {
            int[] specs = SoodexApp.getGameConfig().getWordOMaticSpecs(lvl);
            // The texts take specs[1], the words revealed at a time, and specs[2], the found words
            // between reveals.
            return context.getString(R.string.WORKSHOP_womSpec, specs[1], specs[2]);
        }
        // What one hour grows at that level: 5 × level, e.g. 15 coins at level 3.
        return context.getString(R.string.WORKSHOP_coinTreeSpec, CoinTreeMgr.getGrownCoins(3600000L, lvl));
    }
}
