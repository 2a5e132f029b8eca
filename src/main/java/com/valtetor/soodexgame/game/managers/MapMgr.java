package com.valtetor.soodexgame.game.managers;

import android.content.Context;

import com.valtetor.wordsearch2.R;

// the adventure map's pages: how many, their backgrounds and where the page buttons go
public class MapMgr {
    private final Context context;

    public MapMgr(Context context) {
        this.context = context;
    }

    public int getStageCount() {
        // The page count is a string resource; text that is not a number throws
        // NumberFormatException.
        return Integer.valueOf(context.getString(R.string.MAPDATA_TOTAL_PAGES));
    }

    public int getBackgroundRes(int stage) {
        // Odd pages use the first background and even pages the second, so neighbouring pages
        // alternate.
        return stage % 2 == 1 ? R.drawable.bg_map_page1 : R.drawable.bg_map_page2;
    }

    // previous button x, y (the bottom of the page, where its first level is), next button x, y (the
    // top), in map units of a page 400 wide and 1200 tall
    public float[] getPageButtonPositions(int stage) {
        // The same for every page, since every page lays out its levels alike.
        return new float[]{200, 1150, 200, 90};
    }
}
