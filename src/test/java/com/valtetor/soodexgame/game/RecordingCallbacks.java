/*
 * Records each GameLogic callback as one short string, in call order, so a test can check the
 * sequence or only the latest event. The board and word collections passed in are dropped. Hints
 * keep their location array's contents, game over keeps its results array, and selection errors
 * keep their type.
 */
package com.valtetor.soodexgame.game;

import java.util.ArrayList;
import java.util.Arrays;

// GameLogic's callbacks as the tests see them: one line per call
class RecordingCallbacks implements GameLogic.GameLogicCallbacks {
    /**
     * Appended to by every callback, oldest first; package visible so tests in this package can
     * read it directly.
     */
    final ArrayList<String> calls = new ArrayList<>();

    @Override
    public void onBoardReset(CellCollection cc, WordCollection wc) {
        calls.add("reset");
    }

    @Override
    public void onReward() {
        calls.add("reward");
    }

    @Override
    public void onHintApplied(int[] wordLocation) {
        // Arrays.toString renders the location contents, e.g. "hint [0, 1, 0, 5]", so two hints at
        // the same cells give equal strings.
        calls.add("hint " + Arrays.toString(wordLocation));
    }

    @Override
    public void onWordFound(WordCollection wc) {
        calls.add("found");
    }

    @Override
    public void onMascotFound(int mascotId) {
        calls.add("egg " + mascotId);
    }

    @Override
    public void onWarning() {
        calls.add("warning");
    }

    @Override
    public void onLevelUnlocked(int stage, int level) {
        calls.add("unlocked " + stage + " " + level);
    }

    @Override
    public void onBoardLoaded(CellCollection cc, WordCollection wc) {
        calls.add("loaded");
    }

    @Override
    public void onGameOver(int stage, int[] results) {
        calls.add("over " + Arrays.toString(results));
    }

    @Override
    public void onSelectionError(GameLogic.ErrorType errorType, int selectLength) {
        calls.add("error " + errorType);
    }

    /**
     * The most recent entry; with nothing recorded the index is -1 and get throws
     * IndexOutOfBoundsException.
     */
    String last() {
        return calls.get(calls.size() - 1);
    }
}
