package com.valtetor.soodexgame.game;

import android.content.Context;

import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.common.managers.EeggMgr;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.common.managers.WSMgr;
import com.valtetor.soodexgame.game.managers.LastGame;
import com.valtetor.soodexgame.game.managers.LevelDataHelper;
import com.valtetor.soodexgame.game.managers.MatchMgr;
import com.valtetor.soodexgame.utils.SoodexApp;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * The rules of one game: which words are found, the objective's order and category checks, the
 * clock and its star times, hints, game over, and the saved game in progress.
 *
 * Status: 0 = the board is ready and play has not started, 1 = playing, 2 = over. A game that is
 * over was won (all words to find found) or lost (three objective mistakes, or the time ran out).
 * Stars are 3 minus the mistakes; in timed games the mistakes come from the star time the words
 * were found in.
 */
public class GameLogic {

    public enum GameType { ADVENTURE, PRACTICE }

    // ordinals are the objective codes of the level tables
    public enum GameObjective { NONE, TIME, ORDER_WORDS_ASC, ORDER_WORDS_DESC, ORDER_SIZE_ASC, ORDER_SIZE_DESC, CATEGORY, TIME_CHAIN, TIME_FADE }

    // WORD: the selection is no word to find; OBJECTIVE: a word the objective does not allow yet
    public enum ErrorType { WORD, OBJECTIVE }

    public interface GameLogicCallbacks {
        void onBoardReset(CellCollection cc, WordCollection wc);
        void onReward();
        void onHintApplied(int[] wordLocation);
        void onWordFound(WordCollection wc);
        void onMascotFound(int mascotId);
        void onWarning();
        void onLevelUnlocked(int stage, int level);
        void onBoardLoaded(CellCollection cc, WordCollection wc);
        void onGameOver(int stage, int[] results);
        void onSelectionError(GameLogic.ErrorType errorType, int selectLength);
    }

    // the categories a CATEGORY level asks for
    public static class CategoryData {
        private final ArrayList<Integer> categoryIds;

        CategoryData(ArrayList<Integer> categoryIds) {
            this.categoryIds = categoryIds;
        }

        public ArrayList<Integer> getCategoryIds() {
            return categoryIds;
        }
    }

    // colours of the found words, in turn
    public static String[] wordColors = {"#FFC107", "#8BC34A", "#03A9F4", "#E91E63", "#9C27B0", "#FF5722", "#009688", "#3F51B5"};

    /**
     * This cost is handed to LastGame with every finished game.
     */
    public static final int CONTINUE_COST = 5;
    /**
     * The third objective mistake loses. A timed game that runs out also sets mistakes to this
     * value.
     */
    private static final int MAX_MISTAKES = 3;
    /**
     * Paid once per game, for the first mascot spelled on placed letters.
     */
    public static final int MASCOT_GOLD = 1000;

    private Context context;
    private GameLogicCallbacks callbacks;

    private int stage;
    private int level;
    private GameType gameType = GameType.PRACTICE;
    private GameObjective objective = GameObjective.NONE;
    private CellCollection cells;
    private WordCollection words;
    private int status = 0;
    /**
     * Cleared to 0 whenever a game starts, is restored or continues.
     */
    private int result = 0; // 1 won, 2 lost
    private int elapsed = 0; // seconds
    private int mistakes = 0;
    private int[] starTimes = {-1, -1, -1}; // seconds of each star, -1 = untimed
    private int bonusPerWord = 0; // seconds a found word adds to the clock (TIME_CHAIN)
    private ArrayList<Integer> categories = new ArrayList<>();
    private boolean continueUsed = false;
    private boolean eggFound = false;
    private boolean revealAll = false;
    /**
     * Kept in memory only and never part of the saved state.
     */
    private HashSet<Word> hinted = new HashSet<>(); // words a hint marked already

    public GameLogic(Context context, GameLogicCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    ///******** STATIC ********///
    public static GameType getStageType(int stage) {
        // Stages 97 to 100 inclusive are practice; every other stage is adventure.
        return stage >= 97 && stage <= 100 ? GameType.PRACTICE : GameType.ADVENTURE;
    }

    public static GameObjective getObjective(int objectiveCode) {
        // Stored codes are enum ordinals, so reordering the enum changes their meaning. A code
        // outside 0..8 throws.
        return GameObjective.values()[objectiveCode];
    }

    // leaderboard points of a won level: 10 per star
    public static int getLeaderboardPoints(int difCode) {
        // For example, 0 gives 30, 2 gives 10, and 3 or more give 0.
        return Math.max(0, 3 - difCode) * 10;
    }

    // keys of the game in progress: stage, level, cells, words, state
    private static String[] savedKeys(GameType gameType) {
        // Adventure and practice each keep their own game in progress, so one never overwrites the
        // other.
        return GameType.ADVENTURE.equals(gameType)
                ? new String[] {"sp_gl001", "sp_gl002", "sp_gl003", "sp_gl004", "sp_gl005"}
                : new String[] {"sp_gl011", "sp_gl012", "sp_gl013", "sp_gl014", "sp_gl015"};
    }

    // {stage, level} of the game in progress of this type; stage -1 if there is none
    public static int[] getSavedGame(GameType gameType) {
        String[] keys = savedKeys(gameType);
        // A stage of -1 means no game is saved.
        return new int[] {SoodexApp.getSPMgr().getInt(keys[0], -1), SoodexApp.getSPMgr().getInt(keys[1], 0)};
    }

    public static void resetSavedGame(GameType gameType) {
        for (String key : savedKeys(gameType)) SoodexApp.getSPMgr().remove(key);
    }

    // the next game of this stage and level starts anew: the game in progress and any board made ahead for it are dropped
    public static void initGame(int stage, int level) {
        SPMgr sp = SoodexApp.getSPMgr();
        // The saved game is dropped for both types.
        resetSavedGame(getStageType(stage));
        if (GameType.PRACTICE.equals(getStageType(stage))) {
            // Practice keeps one made-ahead board, keyed by stage in sp_gl025a. Adventure keeps
            // two slots keyed by level, where 0 marks a free slot.
            sp.remove("sp_gl025a");
        } else {
            // Only a slot holding this level is freed; a board made for another level stays.
            if (sp.getInt("sp_gl028", 0) == level) sp.putInt("sp_gl028", 0);
            if (sp.getInt("sp_gl032", 0) == level) sp.putInt("sp_gl032", 0);
        }
    }

    ///******** LOADING ********///
    // a board just made
    public void setBoardMaker(BoardMaker boardMaker) {
        startGame(boardMaker.getStage(), boardMaker.getLevel(), boardMaker.getCells(), boardMaker.getWords());
    }

    // takes the board BoardMaker made ahead for this stage and level, if there is one
    public boolean isNewGameReady(int stage, int level) {
        SPMgr sp = SoodexApp.getSPMgr();
        // Each slot is {marker key, cells key, words key}.
        String[] slot = null;
        if (GameType.PRACTICE.equals(getStageType(stage))) {
            if (sp.getInt("sp_gl025a", -1) == stage) slot = new String[] {"sp_gl025a", "sp_gl025", "sp_gl026"};
        } else if (sp.getInt("sp_gl028", 0) == level) {
            slot = new String[] {"sp_gl028", "sp_gl029", "sp_gl030"};
        } else if (sp.getInt("sp_gl032", 0) == level) {
            slot = new String[] {"sp_gl032", "sp_gl033", "sp_gl034"};
        }
        if (slot == null) return false;

        CellCollection cc = CellCollection.decode(sp.getString(slot[1], null));
        WordCollection wc = new WordCollection(sp.getString(slot[2], null));
        // The slot is freed after being read, so the same board is never started twice.
        if (GameType.PRACTICE.equals(getStageType(stage))) sp.remove(slot[0]);
        else sp.putInt(slot[0], 0);
        startGame(stage, level, cc, wc);
        return true;
    }

    /**
     * Brings back the game of this stage and level: the one held here, or else the one saved in
     * progress. False if there is neither.
     */
    public boolean resumeGame(int stage, int level) {
        // Storage is read only when no game is held or another one is. Otherwise the held status
        // and clock are shown as they are.
        if (words == null || this.stage != stage || this.level != level) {
            int[] saved = getSavedGame(getStageType(stage));
            // A saved game of another level of the same type does not count.
            if (saved[0] != stage || saved[1] != level) return false;
            restoreGame(stage, level);
        }
        callbacks.onBoardLoaded(cells, words);
        return true;
    }

    private void startGame(int stage, int level, CellCollection cc, WordCollection wc) {
        // This must run first, because it sets stage, level and gameType, and saveGame picks its
        // keys by gameType.
        setupRules(stage, level);
        cells = cc;
        words = wc;
        status = 0;
        result = 0;
        elapsed = 0;
        mistakes = 0;
        continueUsed = false;
        eggFound = false;
        revealAll = false;
        // Saved at once, so a new board survives the process ending before the first move.
        saveGame();
        callbacks.onBoardLoaded(cells, words);
    }

    // the objective, star times and categories of the level, or of the practice state
    private void setupRules(int stage, int level) {
        this.stage = stage;
        this.level = level;
        gameType = getStageType(stage);
        starTimes = new int[] {-1, -1, -1};
        bonusPerWord = 0;
        categories = new ArrayList<>();
        if (GameType.PRACTICE.equals(gameType)) {
            objective = GameObjective.NONE;
            // Practice is timed only when the third practice state value is not -1. For example,
            // limits 60, 100 and 130 give star times 60, 40 and 30.
            if (UserMgr.getPracticeState()[2] != -1) {
                // the limits rise by star; each star's time is the step to the next
                for (int i = 0; i < 3; i++) starTimes[i] = LevelDataHelper.getLimit(stage, i) - (i > 0 ? LevelDataHelper.getLimit(stage, i - 1) : 0);
            }
        } else {
            LevelDataHelper levelData = new LevelDataHelper(level, LanguageMgr.getLanguage(context));
            objective = levelData.getObjective();
            // Untimed objectives keep star times of -1, which isTimed reads as no clock.
            if (isTimedObjective(objective)) {
                for (int i = 0; i < 3; i++) starTimes[i] = levelData.getThreshold(i);
            }
            if (GameObjective.TIME_CHAIN.equals(objective)) bonusPerWord = levelData.getBonusThreshold();
            // Category 0 marks an empty slot and is left out.
            for (int category : levelData.getCategories()) if (category != 0) categories.add(category);
        }
    }

    private static boolean isTimedObjective(GameObjective objective) {
        return GameObjective.TIME.equals(objective) || GameObjective.TIME_CHAIN.equals(objective) || GameObjective.TIME_FADE.equals(objective);
    }

    ///******** SAVE / RESTORE ********///
    private void saveGame() {
        String[] keys = savedKeys(gameType);
        SPMgr sp = SoodexApp.getSPMgr();
        sp.putInt(keys[0], stage);
        sp.putInt(keys[1], level);
        sp.putString(keys[2], cells.encode());
        sp.putString(keys[3], words.encode());
        // These are ten values in a fixed order that restoreGame reads back by position, so both
        // must change together.
        sp.putString(keys[4], SoodexTools.joinIntArray(new int[] {objective.ordinal(), status, elapsed, mistakes, continueUsed ? 1 : 0,
                eggFound ? 1 : 0, starTimes[0], starTimes[1], starTimes[2], bonusPerWord}));
    }

    private void restoreGame(int stage, int level) {
        // This runs first for gameType, which picks the keys. The saved objective and star times
        // then replace the level's own, so a changed objective survives.
        setupRules(stage, level);
        String[] keys = savedKeys(gameType);
        SPMgr sp = SoodexApp.getSPMgr();
        cells = CellCollection.decode(sp.getString(keys[2], null));
        words = new WordCollection(sp.getString(keys[3], null));
        int[] state = new int[10];
        SoodexTools.parseIntArray(sp.getString(keys[4], null), state);
        objective = getObjective(state[0]);
        status = state[1];
        elapsed = state[2];
        mistakes = state[3];
        continueUsed = state[4] == 1;
        eggFound = state[5] == 1;
        starTimes = new int[] {state[6], state[7], state[8]};
        bonusPerWord = state[9];
        // result and revealAll are not saved, so a restored game starts with both cleared.
        result = 0;
        revealAll = false;
    }

    // keeps the game in progress for the next start
    public void pause() {
        // A finished game is not saved, because finish has already removed it.
        if (words != null && status != 2) saveGame();
    }

    public void release() {
        // With words null, submitSelection, requestHint, updateTimer and endGame do nothing.
        callbacks = null;
        context = null;
        cells = null;
        words = null;
    }

    ///******** PLAY ********///
    /**
     * The player let go of a selection from one cell to another. Returns 1 if it found a word, 2
     * if it spells a word to find that lies elsewhere, 0 otherwise.
     */
    public int submitSelection(String word, int[] wordLocation) {
        // Counting needs a start and a distinct end, so one-cell selections never count. Any
        // counted selection starts play.
        if (words == null || status == 2 || wordLocation[0] == -1 || wordLocation[2] == -1) return 0;
        status = 1;

        for (int i = 0; i < words.size(); i++) {
            Word w = words.get(i);
            int[] p = SoodexTools.splitInts(w.getPositions(), ':');
            // A word matches when the selection covers exactly its start and end, in either
            // direction.
            boolean forward = p[0] == wordLocation[0] && p[1] == wordLocation[1] && p[2] == wordLocation[2] && p[3] == wordLocation[3];
            boolean backward = p[0] == wordLocation[2] && p[1] == wordLocation[3] && p[2] == wordLocation[0] && p[3] == wordLocation[1];
            if (!forward && !backward) continue;
            // Selecting a found word again is neither a mistake nor an error.
            if (w.isFound()) return 0;
            // A bonus word is a mistake only under CATEGORY. A word to find is a mistake when
            // isInOrder refuses it.
            if (w.isBonus() ? GameObjective.CATEGORY.equals(objective) : !isInOrder(w)) {
                addMistake(word.length());
                return 0;
            }
            // Colours cycle by the number of scored words. For example, after 8 scored words the
            // next one takes wordColors[0] again.
            w.setFound(wordColors[words.getScoredCount() % wordColors.length], bonusPerWord);
            w.setRevealed(true);
            callbacks.onWordFound(words);
            // Only words to find decide the win; bonus words never end the game.
            if (getWordsFound() == getWordNum()) finish(1);
            return 1;
        }

        // Returns 2 when the letters spell an unfound word that lies at another place on the
        // board.
        String reversed = SoodexTools.reverse(word);
        for (int i = 0; i < words.size(); i++) {
            Word w = words.get(i);
            int[] p = SoodexTools.splitInts(w.getPositions(), ':');
            String boardText = cells.getLetters(p[0], p[1], p[2], p[3]);
            if (!w.isFound() && (boardText.equals(word) || boardText.equals(reversed))) return 2;
        }

        int mascotId = EeggMgr.getMascotId(word);
        // The mascot pays only once per game, and only when every letter of it was placed.
        if (mascotId != 0 && !eggFound && isPlacedWord(wordLocation)) {
            eggFound = true;
            SoodexApp.getUserMgr().addScore(MASCOT_GOLD);
            callbacks.onMascotFound(mascotId);
            return 0;
        }

        callbacks.onSelectionError(ErrorType.WORD, word.length());
        return 0;
    }

    // true if every cell of the selection holds a letter BoardMaker placed
    private boolean isPlacedWord(int[] location) {
        int length = Math.max(Math.abs(location[2] - location[0]), Math.abs(location[3] - location[1]));
        for (int i = 0; i <= length; i++) {
            Cell cell = cells.getCell(location[0] + i * Integer.signum(location[2] - location[0]), location[1] + i * Integer.signum(location[3] - location[1]));
            if (cell == null || !cell.isFilled()) return false;
        }
        return true;
    }

    private void addMistake(int selectLength) {
        mistakes++;
        callbacks.onSelectionError(ErrorType.OBJECTIVE, selectLength);
        // The mistake is counted before the limit check, so the third one ends the game lost.
        if (mistakes >= MAX_MISTAKES) finish(2);
    }

    /**
     * Under an ORDER_* objective a word may be found only when no word still to find comes before
     * it (alphabetically or by length, ties allowed); other objectives allow any order.
     */
    private boolean isInOrder(Word w) {
        // PRIMARY strength ignores case and accents, so "é" and "e" tie. Collation follows the
        // game language.
        Collator collator = Collator.getInstance(LanguageMgr.getLocale(null));
        collator.setStrength(Collator.PRIMARY);
        for (int i = 0; i < words.size(); i++) {
            Word other = words.get(i);
            // Found words and bonus words never block another word.
            if (other == w || other.isFound() || other.isBonus()) continue;
            switch (objective) {
                case ORDER_WORDS_ASC:
                    if (collator.compare(other.getText(), w.getText()) < 0) return false;
                    break;
                case ORDER_WORDS_DESC:
                    if (collator.compare(other.getText(), w.getText()) > 0) return false;
                    break;
                case ORDER_SIZE_ASC:
                    if (other.getText().length() < w.getText().length()) return false;
                    break;
                case ORDER_SIZE_DESC:
                    if (other.getText().length() > w.getText().length()) return false;
                    break;
                default:
                    // Any other objective returns true on the first word compared.
                    return true;
            }
        }
        return true;
    }

    /**
     * A hint costs a life and marks the first letter of the next word to find (shown in the
     * list) that no hint marked yet; with every word left marked, nothing happens. With no life
     * left the warning is raised instead. Type 0 is the only kind.
     */
    public void requestHint(int hintType) {
        if (words == null || status == 2) return;
        Word next = null;
        // The list is walked in order, so under ORDER_* the hint goes to a word that is allowed
        // now.
        for (int i = 0; i < words.size() && next == null; i++) {
            Word w = words.get(i);
            if (!w.isFound() && !w.isBonus() && isInOrder(w) && !hinted.contains(w)) next = w;
        }
        // When there is nothing to mark, no life is taken.
        if (next == null) return;
        if (!UserMgr.consumeLife()) {
            callbacks.onWarning();
            return;
        }
        next.setRevealed(true);
        hinted.add(next);
        int[] p = SoodexTools.splitInts(next.getPositions(), ':');
        // Only the position of the first letter is passed on.
        callbacks.onHintApplied(new int[] {p[0], p[1]});
    }

    /**
     * A new objective for a level not started yet (an adventure reward): one of the ORDER_*
     * objectives other than the current one. Returns its code, 0 if the objective cannot change.
     */
    public int changeObjective() {
        // Allowed only before the first move (status 0), and only in adventure.
        if (words == null || status != 0 || GameType.PRACTICE.equals(gameType)) return 0;
        ArrayList<GameObjective> choices = new ArrayList<>();
        for (GameObjective o : new GameObjective[] {GameObjective.ORDER_WORDS_ASC, GameObjective.ORDER_WORDS_DESC, GameObjective.ORDER_SIZE_ASC, GameObjective.ORDER_SIZE_DESC}) {
            if (!o.equals(objective)) choices.add(o);
        }
        // The new objective is always an ORDER_* one different from the current one, and the clock
        // is dropped with the old objective.
        objective = choices.get(new Random().nextInt(choices.size()));
        starTimes = new int[] {-1, -1, -1};
        bonusPerWord = 0;
        saveGame();
        callbacks.onBoardReset(cells, words);
        return objective.ordinal();
    }

    ///******** CLOCK ********///
    // one second of play; true while the game runs (the clock shown changed)
    public boolean updateTimer() {
        if (words == null || status == 2) return false;
        // The first tick starts play, just as a counted selection does.
        status = 1;
        elapsed++;
        // The limit includes the bonus seconds of found words, and the game is lost only once
        // elapsed passes it. For example, a limit of 120 loses at 121.
        if (isTimed() && elapsed > getTimeLimit()) {
            // A time-out counts as three mistakes, so it earns no stars.
            mistakes = MAX_MISTAKES;
            finish(2);
        }
        return true;
    }

    private boolean isTimed() {
        return starTimes[0] != -1;
    }

    // all star times plus the seconds found words added
    private int getTimeLimit() {
        // For example, star times 60, 40 and 30 plus two found words adding 10 each give 150.
        return starTimes[0] + starTimes[1] + starTimes[2] + words.getBonusTime();
    }

    public int getStarTime(int index) {
        return starTimes[index];
    }

    public int getElapsedTime() {
        return elapsed;
    }

    // the clock shown: seconds left in timed games, seconds played otherwise
    public int getClock() {
        // Never goes below 0.
        return isTimed() && words != null ? Math.max(0, getTimeLimit() - elapsed) : elapsed;
    }

    // TIME_FADE: the letters fade as the time runs out
    public int getMagicInkAlpha() {
        if (!GameObjective.TIME_FADE.equals(objective) || !isTimed() || words == null) return 0xFF;
        // The alpha falls linearly. For example, with a limit of 100 and 25 seconds left it is
        // 255*25/100 = 63.
        return Math.max(0, Math.min(0xFF, 0xFF * (getTimeLimit() - elapsed) / getTimeLimit()));
    }

    ///******** GAME OVER ********///
    // the player stops: the game ends, won only if every word was found
    public void endGame() {
        // Stopping with every word to find already found counts as a win.
        if (words != null && status != 2) finish(getWordsFound() == getWordNum() ? 1 : 2);
    }

    private void finish(int result) {
        status = 2;
        this.result = result;
        if (result == 1 && isTimed()) {
            // Bonus seconds are subtracted first. For example, with star times 60, 40 and 30, 110
            // elapsed and 20 bonus give 90, which is 1 mistake.
            int time = elapsed - words.getBonusTime();
            // In a timed win the stars come from time alone, and earlier objective mistakes are
            // replaced.
            mistakes = time <= starTimes[0] ? 0 : time <= starTimes[0] + starTimes[1] ? 1 : 2;
        }
        // gold from the words' points, a gem for three stars
        int[] coinsWon = {result == 1 ? words.getScore() : 0, result == 1 && mistakes == 0 ? 1 : 0};

        // The result is stored before the player's progress changes.
        LastGame lastGame = new LastGame(gameType);
        lastGame.setResult(level, result, mistakes, coinsWon, CONTINUE_COST);
        lastGame.save();
        if (GameType.ADVENTURE.equals(gameType)) {
            SoodexApp.getUserMgr().playAdventureLevel(level, result, mistakes, coinsWon);
            // a won portal game clears its stored random level, so the next one is a new pick
            if (result == 1 && level == SoodexApp.getRandomLevel()) LevelDataHelper.clearRandomLevel();
            // the progress it changed goes to the game server; a failed send keeps the range for the next
            if (UserMgr.getRangeMarkers()[1] > 0) new Thread(() -> new WSMgr().syncGameProgress()).start();
        } else SoodexApp.getUserMgr().playPracticeLevel(result, coinsWon);
        // A finished game can no longer be resumed.
        resetSavedGame(gameType);

        if (result == 1) {
            callbacks.onReward();
            // Skipped after the last level.
            if (GameType.ADVENTURE.equals(gameType) && !LevelDataHelper.isLastLevel(level)) callbacks.onLevelUnlocked(MatchMgr.getStage(level + 1), level + 1);
        }
        // The word score is reported even for a lost game, although no coins are paid then.
        callbacks.onGameOver(stage, new int[] {result, mistakes, words.getScore(), elapsed});
    }

    /**
     * Continues a lost game once (the player paid for it): one mistake before the limit again, or
     * the last star's time back on the clock.
     */
    public void restart() {
        // Only a lost game continues, and only once per game, since continueUsed is saved.
        if (words == null || status != 2 || result != 2 || continueUsed) return;
        continueUsed = true;
        status = 1;
        result = 0;
        // In a timed game the clock moves to the end of the second star, so the third star's
        // seconds are left. For example, with 60, 40 and 30, 30 seconds remain. Otherwise the next
        // mistake loses again.
        if (isTimed()) elapsed = starTimes[0] + starTimes[1] + words.getBonusTime();
        else mistakes = MAX_MISTAKES - 1;
        saveGame();
    }

    public boolean isContinueUsed() {
        return continueUsed;
    }

    ///******** STATE ********///
    public GameType getGameType() {
        return gameType;
    }

    public GameObjective getObjective() {
        return objective;
    }

    public int getStatus() {
        return status;
    }

    public WordCollection getWordCollection() {
        return words;
    }

    // words to find (bonus words not counted)
    public int getWordNum() {
        int count = 0;
        // With no words the count is 0.
        for (int i = 0; words != null && i < words.size(); i++) if (!words.get(i).isBonus()) count++;
        return count;
    }

    public int getWordsFound() {
        int count = 0;
        for (int i = 0; words != null && i < words.size(); i++) if (!words.get(i).isBonus() && words.get(i).isFound()) count++;
        return count;
    }

    // the categories to find words of; null unless the objective is CATEGORY
    public CategoryData getCategoryData() {
        // Each call builds a new wrapper around the same list.
        return GameObjective.CATEGORY.equals(objective) ? new CategoryData(categories) : null;
    }

    // review: every placed letter is highlighted
    public void setRevealAll(boolean revealAll) {
        this.revealAll = revealAll;
    }

    public boolean getHighlightWords() {
        // Returns the review flag, not the state of any word.
        return revealAll;
    }
}
