package com.valtetor.soodexgame.common.managers;

import java.util.Random;

// the mascots hidden as Easter eggs on some boards
public class EeggMgr {
    /**
     * MASCOTS and MASCOT_IDS are paired by index, so both must keep the same length and order.
     */
    public static final String[] MASCOTS = {"DEX", "SOO"};
    // the id the Easter egg dialog shows each mascot by
    private static final int[] MASCOT_IDS = {51, 49};

    public static String randomMascot() {
        return MASCOTS[new Random().nextInt(MASCOTS.length)];
    }

    // the mascot id of a text read forwards or backwards, 0 if it names no mascot
    public static int getMascotId(String text) {
        // The match is exact and case-sensitive, against the text or its reverse.
        String reversed = new StringBuilder(text).reverse().toString();
        for (int i = 0; i < MASCOTS.length; i++) {
            if (MASCOTS[i].equals(text) || MASCOTS[i].equals(reversed)) return MASCOT_IDS[i];
        }
        return 0;
    }
}
