package com.valtetor.soodexgame.game.managers;

import android.content.Context;
import android.util.SparseArray;

import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The spec of the board a stage and level play on (size, unplayable cells, word count, allowed
 * directions) and the word lists BoardMaker draws from. Practice stages are the difficulty codes
 * 97..100; adventure levels come from LevelDataHelper.
 */
public class MatchMgr {
    // practice difficulty 97..100: rows, columns, words
    private static final int[][] PRACTICE_SPECS = {{8, 8, 8}, {10, 10, 12}, {12, 12, 15}, {13, 13, 18}};

    private Context context;
    private int rows, cols, totalWords, maxDirection, maxReverse, category;
    private String layout;
    // words kept off the bonus lists: those of the level's own category
    private HashSet<String> excludedWords = new HashSet<>();
    private SparseArray<ArrayList<String>> lists = new SparseArray<>();

    public MatchMgr(Context context, int stage, int level) {
        this.context = context;
        // A practice board keeps category 0 (the general list) and no layout, so getLayout returns
        // null.
        if (GameLogic.GameType.PRACTICE.equals(GameLogic.getStageType(stage))) {
            // Only stages 97 to 100 fit the table: 97 gives 8×8 with 8 words, 100 gives 13×13 with
            // 18.
            int[] spec = PRACTICE_SPECS[stage - 97];
            rows = spec[0];
            cols = spec[1];
            totalWords = spec[2];
            // practice direction 1: across and down, forwards; 2: the same, also backwards;
            // 3: all four directions, also backwards
            int direction = UserMgr.getPracticeState()[1];
            maxDirection = direction == 3 ? 3 : 1;
            maxReverse = direction > 1 ? 1 : 0;
        } else {
            LevelDataHelper levelData = new LevelDataHelper(level, LanguageMgr.getLanguage(context));
            // fields 3 and 4 of a level record are its rows and columns, 6 its word count, 7 its
            // highest direction
            rows = levelData.getRows();
            cols = levelData.getCols();
            totalWords = levelData.getWordCount();
            maxDirection = levelData.getMaxDirection();
            // The first adventure stage places no reversed words.
            maxReverse = stage > 1 ? 1 : 0;
            // Only the level's first category is used.
            category = levelData.getCategories()[0];
            layout = buildLayout(levelData.getUnplayableCells());
        }
    }

    // the adventure stage (map page of 35 levels) a level belongs to
    public static int getStage(int level) {
        // Level 35 is on stage 1 and level 36 on stage 2.
        return (level - 1) / 35 + 1;
    }

    // blank cells, unplayable at the listed row:column pairs
    private String buildLayout(int[] unplayable) {
        // Three characters per cell: a blank letter, '0', and '1' for a playable cell.
        char[] codes = new char[rows * cols * 3];
        for (int i = 0; i < rows * cols; i++) {
            codes[i * 3] = ' ';
            codes[i * 3 + 1] = '0';
            codes[i * 3 + 2] = '1';
        }
        // Values are read in pairs; a trailing odd value and pairs outside the board are skipped.
        for (int i = 0; i + 1 < unplayable.length; i += 2) {
            // On 8 columns, row 2 column 3 is cell 19, so its flag is at 59.
            if (unplayable[i] < rows && unplayable[i + 1] < cols) codes[(unplayable[i] * cols + unplayable[i + 1]) * 3 + 2] = '0';
        }
        return new String(codes);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public String getLayout() {
        return layout;
    }

    public int getTotalWords() {
        return totalWords;
    }

    public int getMaxDirection() {
        return maxDirection;
    }

    public int getMaxReverse() {
        return maxReverse;
    }

    // the category the level's words come from (0 = the general list)
    public int getCategory() {
        return category;
    }

    // from now on the lists leave out the words of the level's category, so no bonus word belongs to it
    public void prepareBonusWords() {
        // Entries are matched as whole "WORD|points" strings. Clearing the cache makes every list
        // get rebuilt without them.
        excludedWords.addAll(readList(category));
        lists.clear();
    }

    /**
     * The category's "WORD|points" entries in random order, empty for an unknown category. The
     * list is kept (BoardMaker empties it as it goes) until resetWords.
     */
    public ArrayList<String> getWords(int category) {
        // Each category is read and shuffled once, then kept until cleared.
        ArrayList<String> list = lists.get(category);
        if (list == null) {
            list = new ArrayList<>();
            for (String entry : readList(category)) {
                if (!excludedWords.contains(entry)) list.add(entry);
            }
            Collections.shuffle(list);
            lists.put(category, list);
        }
        return list;
    }

    public void resetWords() {
        // The next getWords rereads and reshuffles; the excluded words stay excluded.
        lists.clear();
    }

    private ArrayList<String> readList(int category) {
        // The array is found by name at run time; a category with no resource gives id 0 and an
        // empty list.
        int id = context.getResources().getIdentifier("GAME_words_cat" + category, "array", SoodexApp.getAppPackage());
        return id == 0 ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(context.getResources().getStringArray(id)));
    }
}
