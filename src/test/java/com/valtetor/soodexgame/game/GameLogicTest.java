/*
 * Robolectric tests that drive GameLogic through whole games on hand-made boards: selections,
 * objectives and mistakes, losing and the single continue, hints and lives, clocks, saved and
 * resumed games, rewards, and the report of a won level to a local GameServer. play() writes a
 * level, encoded cells and encoded words into the preference slots used for a board made ahead,
 * then builds GameLogic and has isNewGameReady take that board. RecordingCallbacks keeps each
 * callback as a string, so a step is checked through calls.last() or the tail of calls.calls.
 * Outcomes are read back through LastGame and the UserMgr balances.
 */
package com.valtetor.soodexgame.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.common.managers.WSMgr;
import com.valtetor.soodexgame.game.managers.LastGame;
import com.valtetor.soodexgame.game.managers.MatchMgr;
import com.valtetor.soodexgame.server.GameServer;
import com.valtetor.soodexgame.utils.SoodexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameLogicTest {
    /**
     * Robolectric application context shared by every GameLogic and BoardMaker built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One recorder for every game in a test, so last() is the most recent callback from whichever
     * game acted.
     */
    private final RecordingCallbacks calls = new RecordingCallbacks();

    /**
     * Starts a level on a board of our own, handed over the way BoardMaker hands a board made
     * ahead (slot 1). Upper-case letters are placed letters, lower-case ones filler. Words are
     * "TEXT|value|r0:c0:r1:c1".
     */
    private GameLogic play(int level, String[] rows, String... words) {
        // Each letter becomes three characters: the letter upper-cased, then "11" for an
        // upper-case (placed) letter or "01" for filler, so the row "Ab" encodes as "A11B01".
        StringBuilder layout = new StringBuilder();
        for (String row : rows) {
            for (char ch : row.toCharArray()) layout.append(Character.toUpperCase(ch)).append(Character.isUpperCase(ch) ? "11" : "01");
        }
        WordCollection wc = new WordCollection();
        for (String word : words) {
            // Each spec is split on "|" into the text, an integer value and the position string,
            // which addWord gets unchanged.
            String[] f = word.split("\\|");
            wc.addWord(f[0], Integer.parseInt(f[1]), f[2], false);
        }
        // The column count comes from the first row, so every row must be the same length.
        SoodexApp.getSPMgr().putInt("sp_gl028", level);
        SoodexApp.getSPMgr().putString("sp_gl029", new CellCollection(rows.length, rows[0].length(), layout.toString()).encode());
        SoodexApp.getSPMgr().putString("sp_gl030", wc.encode());
        GameLogic gameLogic = new GameLogic(context, calls);
        // The level's stage comes from MatchMgr.getStage; if isNewGameReady does not take the
        // stored board the test fails here.
        assertTrue(gameLogic.isNewGameReady(MatchMgr.getStage(level), level));
        return gameLogic;
    }

    /**
     * 6 x 6 board with ANT and BEE across and forwards, and COW on row 4 stored backwards as WOC
     * in columns 2 to 4; lower-case z is filler.
     */
    private static final String[] ANIMALS = {"ANTzzz", "zzzzzz", "BEEzzz", "zzzzzz", "zzWOCz", "zzzzzz"};

    /**
     * Passes start and end as one array in r0, c0, r1, c1 order and returns submitSelection's
     * result code unchanged.
     */
    private int select(GameLogic gameLogic, String text, int r0, int c0, int r1, int c1) {
        return gameLogic.submitSelection(text, new int[] {r0, c0, r1, c1});
    }

    /**
     * Each updateTimer call counts as one second of play.
     */
    private void tick(GameLogic gameLogic, int seconds) {
        for (int i = 0; i < seconds; i++) gameLogic.updateTimer();
    }

    @Test
    public void selectingFindsWordsAndObjectivesGiveErrors() {
        // level 1: no objective
        GameLogic gameLogic = play(1, new String[] {"CATzzzz", "zzzzzzz", "GODzzzz", "zzzzzzz", "catzzzz", "zzzzzzz", "SOOzzzz"},
                "CAT|3|0:0:0:2", "DOG|3|2:2:2:0");
        assertEquals("loaded", calls.last());
        // Two filler cells match no word: result 0 and an "error WORD" callback.
        assertEquals(0, select(gameLogic, "ZZ", 1, 0, 1, 1));
        assertEquals("error WORD", calls.last());
        // A single cell with an end of -1, -1 also gives 0.
        assertEquals(0, select(gameLogic, "C", 0, 0, -1, -1));
        // the same letters elsewhere on the board
        assertEquals(2, select(gameLogic, "CAT", 4, 0, 4, 2));
        // a hidden mascot pays its gold once
        int gold = UserMgr.getScore();
        assertEquals(0, select(gameLogic, "SOO", 6, 0, 6, 2));
        assertEquals("egg 49", calls.last());
        assertEquals(gold + 1000, UserMgr.getScore());
        assertEquals(0, select(gameLogic, "SOO", 6, 0, 6, 2));
        assertEquals("error WORD", calls.last());

        // selected backwards
        assertEquals(1, select(gameLogic, "GOD", 2, 0, 2, 2));
        // DOG, found first, takes the first entry of wordColors; CAT, found next, takes the
        // second.
        Word dog = gameLogic.getWordCollection().get(1);
        assertTrue(dog.isFound() && dog.isRevealed());
        assertEquals(GameLogic.wordColors[0], dog.getColor());
        // Picking a word already found gives 0, and the game stays in play (status 1) while words
        // remain.
        assertEquals(0, select(gameLogic, "GOD", 2, 0, 2, 2));
        assertEquals(1, gameLogic.getStatus());

        assertEquals(1, select(gameLogic, "CAT", 0, 0, 0, 2));
        assertEquals(GameLogic.wordColors[1], gameLogic.getWordCollection().get(0).getColor());
        // Score 6 is the two word values, 3 + 3; finding the last word ends the game with found,
        // reward, unlocked and over callbacks in that order.
        assertEquals(6, gameLogic.getWordCollection().getScore());
        assertEquals(2, gameLogic.getStatus());
        assertEquals(Arrays.asList("found", "reward", "unlocked 1 2", "over [1, 0, 6, 0]"), calls.calls.subList(calls.calls.size() - 4, calls.calls.size()));
        LastGame lastGame = new LastGame(GameLogic.GameType.ADVENTURE);
        // LastGame reads back the stored result of the adventure just ended.
        assertEquals(1, lastGame.getResult());
        assertEquals(0, lastGame.getMistakes());
        assertArrayEquals(new int[] {6, 1}, lastGame.getCoinsWon());

        // level 4, ORDER_WORDS_ASC: COW before ANT and BEE is a mistake; stars from the mistakes
        gameLogic = play(4, ANIMALS, "ANT|3|0:0:0:2", "BEE|3|2:0:2:2", "COW|3|4:4:4:2");
        // The cells of COW, picked first, break the ascending order: refused as an objective
        // error, the word stays unfound and one mistake is counted.
        assertEquals(0, select(gameLogic, "WOC", 4, 2, 4, 4));
        assertEquals("error OBJECTIVE", calls.last());
        assertFalse(gameLogic.getWordCollection().get(2).isFound());
        assertEquals(1, select(gameLogic, "ANT", 0, 0, 0, 2));
        assertEquals(1, select(gameLogic, "BEE", 2, 0, 2, 2));
        assertEquals(1, select(gameLogic, "COW", 4, 4, 4, 2));
        assertEquals(1, new LastGame(GameLogic.GameType.ADVENTURE).getMistakes());

        // level 22, CATEGORY (food): a bonus word from another category is a mistake
        gameLogic = play(22, new String[] {"PIZZAz", "zzzzzz", "HOUSEz"}, "PIZZA|5|0:0:0:4", "HOUSE|-5|2:0:2:4");
        // Level 22 is the CATEGORY objective with category 8.
        assertEquals("[8]", gameLogic.getCategoryData().getCategoryIds().toString());
        // HOUSE, the negative-valued bonus word, is refused as an objective error; PIZZA alone
        // then ends the game, and the coins won are its value, 5.
        assertEquals(0, select(gameLogic, "HOUSE", 2, 0, 2, 4));
        assertEquals("error OBJECTIVE", calls.last());
        assertEquals(1, select(gameLogic, "PIZZA", 0, 0, 0, 4));
        assertEquals(2, gameLogic.getStatus());
        assertEquals(5, new LastGame(GameLogic.GameType.ADVENTURE).getCoinsWon()[0]);
    }

    @Test
    public void aWonAdventureLevelIsSentToTheGameServer() throws Exception {
        // Port 0 lets the server pick a free port; it is stopped in finally even when an assertion
        // fails.
        GameServer server = GameServer.start(0);
        try {
            SoodexApp.getSPMgr().putString("sp_ws001", "http://127.0.0.1:" + server.getPort() + "/ws");
            SoodexApp.getSPMgr().putString("sp_us001", "g-5");
            SoodexApp.getUserMgr().setProfileName("Bo");
            // syncUser first, so the server knows the player before the level is won.
            assertEquals(0, new WSMgr().syncUser().errorCode);
            GameServer.Player player = server.player(UserMgr.getUserId());
            GameLogic gameLogic = play(1, ANIMALS, "ANT|3|0:0:0:2", "BEE|3|2:0:2:2");
            select(gameLogic, "ANT", 0, 0, 0, 2);
            select(gameLogic, "BEE", 2, 0, 2, 2);
            // level 1 won with three stars; the range sent is cleared
            long end = System.currentTimeMillis() + 10000;
            while (!"x3".equals(player.gameProgress) && System.currentTimeMillis() < end) Thread.sleep(50);
            // The progress reaches the server off the test thread, so both checks poll for up to
            // 10 seconds before asserting.
            assertEquals("x3", player.gameProgress);
            while (UserMgr.getRangeMarkers()[1] != 0 && System.currentTimeMillis() < end) Thread.sleep(50);
            assertArrayEquals(new int[] {0, 0}, UserMgr.getRangeMarkers());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWonPortalGameClearsItsRandomLevelAndALostOneKeepsIt() {
        // The random level is played as a portal game; loading it stores a value under spldl_001.
        int portal = SoodexApp.getRandomLevel();
        GameLogic gameLogic = play(portal, ANIMALS, "ANT|3|0:0:0:2");
        String pick = SoodexApp.getSPMgr().getString("spldl_001", null);
        assertNotNull(pick);
        // Ending the game without a win keeps the stored value; winning it below removes it.
        gameLogic.endGame();
        assertEquals(pick, SoodexApp.getSPMgr().getString("spldl_001", null));
        gameLogic = play(portal, ANIMALS, "ANT|3|0:0:0:2");
        select(gameLogic, "ANT", 0, 0, 0, 2);
        assertNull(SoodexApp.getSPMgr().getString("spldl_001", null));
    }

    @Test
    public void threeMistakesLoseAndContinueGivesOneBack() {
        GameLogic gameLogic = play(4, ANIMALS, "ANT|3|0:0:0:2", "BEE|3|2:0:2:2", "COW|3|4:4:4:2");
        // Three picks of COW against the order objective are three mistakes, which lose the game
        // (status 2).
        for (int i = 0; i < 3; i++) select(gameLogic, "WOC", 4, 2, 4, 4);
        assertEquals(2, gameLogic.getStatus());
        assertEquals("over [2, 3, 0, 0]", calls.last());
        LastGame lastGame = new LastGame(GameLogic.GameType.ADVENTURE);
        assertEquals(2, lastGame.getResult());
        // A lost adventure records the continue cost and adds one to the retry count.
        assertEquals(GameLogic.CONTINUE_COST, lastGame.getContinueCost());
        assertEquals(1, UserMgr.getRetryCount());

        assertFalse(gameLogic.isContinueUsed());
        // restart spends the continue and puts the game back in play.
        gameLogic.restart();
        assertTrue(gameLogic.isContinueUsed());
        assertEquals(1, gameLogic.getStatus());
        assertEquals(1, select(gameLogic, "ANT", 0, 0, 0, 2));
        // After the continue a single further mistake ends the game again.
        select(gameLogic, "WOC", 4, 2, 4, 4);
        assertEquals(2, gameLogic.getStatus());
        // a game continues once
        gameLogic.restart();
        // The second restart does nothing: the game stays lost.
        assertEquals(2, gameLogic.getStatus());

        // giving up ends a game lost
        gameLogic = play(4, ANIMALS, "ANT|3|0:0:0:2", "BEE|3|2:0:2:2", "COW|3|4:4:4:2");
        select(gameLogic, "ANT", 0, 0, 0, 2);
        // endGame after one found word ends the game as lost.
        gameLogic.endGame();
        assertEquals(2, gameLogic.getStatus());
        assertEquals(2, new LastGame(GameLogic.GameType.ADVENTURE).getResult());
    }

    @Test
    public void hintsMarkTheNextWordAndUseLives() {
        GameLogic gameLogic = play(1, ANIMALS, "ANT|3|0:0:0:2", "BEE|3|2:0:2:2", "COW|3|4:4:4:2");
        // Play starts with 3 lives; each hint that marks a word costs one.
        assertEquals(3, UserMgr.getLives());
        gameLogic.requestHint(0);
        assertEquals("hint [0, 0]", calls.last());
        assertTrue(gameLogic.getWordCollection().get(0).isRevealed());
        assertEquals(2, UserMgr.getLives());
        // ANT still unfound: the next hint marks another word
        gameLogic.requestHint(0);
        assertEquals("hint [2, 0]", calls.last());

        while (UserMgr.consumeLife()) ;
        gameLogic.requestHint(0);
        assertEquals("warning", calls.last());
        assertFalse(gameLogic.getWordCollection().get(2).isRevealed());

        // every word left is marked already: no life is spent
        select(gameLogic, "COW", 4, 4, 4, 2);
        // With COW found and one life granted, the hint below leaves lives at 1.
        UserMgr.grantSingleLife();
        gameLogic.requestHint(0);
        assertEquals(1, UserMgr.getLives());
    }

    @Test
    public void gamesInProgressAreSavedRestoredAndCredited() {
        // an adventure board made ahead for level 10 (a prize level) is taken once
        BoardMaker boardMaker = new BoardMaker(context, 1, 10, null);
        boardMaker.createBoard();
        boardMaker.saveProgress();
        GameLogic gameLogic = new GameLogic(context, calls);
        // No game is in progress yet, so resumeGame refuses; the saved board is taken once, and a
        // second GameLogic finds nothing left.
        assertFalse(gameLogic.resumeGame(1, 10));
        assertTrue(gameLogic.isNewGameReady(1, 10));
        assertFalse(new GameLogic(context, calls).isNewGameReady(1, 10));

        WordCollection words = gameLogic.getWordCollection();
        int[] p = SoodexTools.splitInts(words.get(0).getPositions(), ':');
        // The first word is found through its own stored positions.
        assertEquals(1, gameLogic.submitSelection(words.get(0).getText(), p));
        tick(gameLogic, 7);
        // pause saves the game: getSavedGame gives its stage and level, and sp_gl003 holds the
        // encoded cells.
        gameLogic.pause();
        assertArrayEquals(new int[] {1, 10}, GameLogic.getSavedGame(GameLogic.GameType.ADVENTURE));
        assertEquals(boardMaker.getCells().encode(), SoodexApp.getSPMgr().getString("sp_gl003", null));

        GameLogic restored = new GameLogic(context, calls);
        // Resuming with another level is refused; the right level brings back the words, one
        // found, 7 seconds played and status 1.
        assertFalse(restored.resumeGame(1, 11));
        assertTrue(restored.resumeGame(1, 10));
        assertEquals("loaded", calls.last());
        assertEquals(words.encode(), restored.getWordCollection().encode());
        assertEquals(1, restored.getWordsFound());
        assertEquals(7, restored.getElapsedTime());
        assertEquals(1, restored.getStatus());

        int gold = UserMgr.getScore(), gems = UserMgr.getCoins(), parts = UserMgr.getHints();
        WordCollection left = restored.getWordCollection();
        // Finding the remaining words wins; the saved adventure slot then reads -1.
        for (int i = 1; i < left.size(); i++) {
            restored.submitSelection(left.get(i).getText(), SoodexTools.splitInts(left.get(i).getPositions(), ':'));
        }
        assertEquals(2, restored.getStatus());
        assertEquals(-1, GameLogic.getSavedGame(GameLogic.GameType.ADVENTURE)[0]);
        // gold from the words' points and the first won level's achievement; gems: the level's
        // prize 2 and one for three stars
        LastGame lastGame = new LastGame(GameLogic.GameType.ADVENTURE);
        assertEquals(1, lastGame.getAchievementCount());
        assertArrayEquals(new int[] {50, 0}, lastGame.getAchievementRewards());
        // left holds all of the level's words, so its score is every word's value; 50 is the
        // achievement's gold.
        assertEquals(gold + left.getScore() + 50, UserMgr.getScore());
        assertEquals(gems + 3, UserMgr.getCoins());
        assertEquals(parts + 1, UserMgr.getHints());
        // prizes fill the WOM parts and the fertilizer up to 18 at most
        UserMgr.setHints(17);
        UserMgr.setClues(18);
        // Both are capped at 18: 17 + 2 gives 18, and 18 + 1 stays 18.
        SoodexApp.getUserMgr().addHints(2);
        SoodexApp.getUserMgr().addClues(1);
        assertEquals(18, UserMgr.getHints());
        assertEquals(18, UserMgr.getClueCount());
        // After the win the page state holds '3' at index 10, the level's number.
        assertEquals('3', UserMgr.getPageState().charAt(10));
        assertArrayEquals(new int[] {2, 1, 0}, lastGame.getPrizeBonus());

        // practice: a game in progress comes back until initGame starts the stage anew
        UserMgr.setPracticeState(new int[] {98, 2, -1});
        boardMaker = new BoardMaker(context, 98, 1, null);
        boardMaker.createBoard();
        gameLogic = new GameLogic(context, calls);
        gameLogic.setBoardMaker(boardMaker);
        // pause saves the practice game, which a new GameLogic can resume until initGame starts
        // the stage anew.
        gameLogic.pause();
        assertTrue(new GameLogic(context, calls).resumeGame(98, 1));
        GameLogic.initGame(98, 1);
        assertFalse(new GameLogic(context, calls).resumeGame(98, 1));

        gold = UserMgr.getScore();
        words = gameLogic.getWordCollection();
        // The original practice game is still live and finishing it credits the words' total
        // score.
        for (int i = 0; i < words.size(); i++) gameLogic.submitSelection(words.get(i).getText(), SoodexTools.splitInts(words.get(i).getPositions(), ':'));
        assertEquals(gold + words.getScore(), UserMgr.getScore());
        assertEquals(1, new LastGame(GameLogic.GameType.PRACTICE).getResult());
    }

    @Test
    public void orderObjectivesAllowTiesOnly() {
        // BEE and ANT have 3 letters and HORSE and CAMEL 5, all placed across from column 0.
        String[] board = {"BEEzz", "ANTzz", "HORSE", "CAMEL"};
        String[] words = {"BEE|3|0:0:0:2", "ANT|3|1:0:1:2", "HORSE|5|2:0:2:4", "CAMEL|5|3:0:3:4"};
        // level 13: ORDER_SIZE_ASC
        GameLogic gameLogic = play(13, board, words);
        assertEquals(GameLogic.GameObjective.ORDER_SIZE_ASC, gameLogic.getObjective());
        // ORDER_SIZE_ASC: HORSE before the short words is refused; BEE and ANT tie at 3 letters,
        // so both are taken before HORSE.
        assertEquals(0, select(gameLogic, "HORSE", 2, 0, 2, 4));
        assertEquals(1, select(gameLogic, "BEE", 0, 0, 0, 2));
        assertEquals(1, select(gameLogic, "ANT", 1, 0, 1, 2));
        assertEquals(1, select(gameLogic, "HORSE", 2, 0, 2, 4));
        // level 20: ORDER_SIZE_DESC
        gameLogic = play(20, board, words);
        // ORDER_SIZE_DESC: ANT first is refused; CAMEL and HORSE tie at 5 letters, so either comes
        // first.
        assertEquals(0, select(gameLogic, "ANT", 1, 0, 1, 2));
        assertEquals(1, select(gameLogic, "CAMEL", 3, 0, 3, 4));
        assertEquals(1, select(gameLogic, "HORSE", 2, 0, 2, 4));
        // level 12: ORDER_WORDS_DESC
        gameLogic = play(12, board, words);
        // ORDER_WORDS_DESC: CAMEL first is refused, then HORSE and CAMEL are taken in that order.
        assertEquals(0, select(gameLogic, "CAMEL", 3, 0, 3, 4));
        assertEquals(1, select(gameLogic, "HORSE", 2, 0, 2, 4));
        assertEquals(1, select(gameLogic, "CAMEL", 3, 0, 3, 4));

        // the objective changes only before play starts, to another order
        gameLogic = play(12, board, words);
        // changeObjective returns the new code, from 2 to 5 but never 3, and emits a reset
        // callback.
        int code = gameLogic.changeObjective();
        assertTrue(code >= 2 && code <= 5 && code != 3);
        assertEquals(GameLogic.getObjective(code), gameLogic.getObjective());
        assertEquals("reset", calls.last());
        select(gameLogic, "ZZ", 0, 3, 0, 4);
        // After any selection, even one matching nothing, changeObjective returns 0.
        assertEquals(0, gameLogic.changeObjective());
    }

    @Test
    public void timedLevelsGiveStarsByTime() {
        // level 3: TIME, stars within 50, 75 and 95 seconds
        int[][] secondsAndMistakes = {{10, 0}, {60, 1}, {95, 2}};
        for (int[] t : secondsAndMistakes) {
            GameLogic gameLogic = play(3, ANIMALS, "ANT|3|0:0:0:2");
            tick(gameLogic, t[0]);
            // The clock counts down from 95, so 60 ticks leave 35.
            assertEquals(95 - t[0], gameLogic.getClock());
            select(gameLogic, "ANT", 0, 0, 0, 2);
            assertEquals(t[1], new LastGame(GameLogic.GameType.ADVENTURE).getMistakes());
        }
        GameLogic gameLogic = play(3, ANIMALS, "ANT|3|0:0:0:2");
        assertEquals(50, gameLogic.getStarTime(0));
        // 96 ticks run past 95: the game is lost and updateTimer returns false afterwards.
        tick(gameLogic, 96);
        assertEquals(2, gameLogic.getStatus());
        assertEquals(2, new LastGame(GameLogic.GameType.ADVENTURE).getResult());
        assertFalse(gameLogic.updateTimer());
        // the continue puts the last star's time back on the clock
        gameLogic.restart();
        // 20 is 95 minus the second star's 75 seconds.
        assertEquals(20, gameLogic.getClock());

        // level 64: TIME_CHAIN, each word found adds 13 seconds
        gameLogic = play(64, ANIMALS, "ANT|3|0:0:0:2", "BEE|3|2:0:2:2");
        tick(gameLogic, 5);
        select(gameLogic, "ANT", 0, 0, 0, 2);
        // The clock starts at 65 for this level: 65 + 13 - 5 = 73.
        assertEquals(65 + 13 - 5, gameLogic.getClock());

        // level 5: TIME_FADE, the letters fade as the 120 seconds run out
        gameLogic = play(5, ANIMALS, "ANT|3|0:0:0:2");
        assertEquals(255, gameLogic.getMagicInkAlpha());
        tick(gameLogic, 60);
        // After 60 of the 120 seconds the alpha is half of 255, 127.5 cut down to 127.
        assertEquals(127, gameLogic.getMagicInkAlpha());

        // level 1 has no clock: the time played counts up
        gameLogic = play(1, ANIMALS, "ANT|3|0:0:0:2");
        // With no clock there is no star time (-1), and 200 seconds leave the game in play with
        // the clock at 200.
        assertEquals(-1, gameLogic.getStarTime(0));
        tick(gameLogic, 200);
        assertEquals(1, gameLogic.getStatus());
        assertEquals(200, gameLogic.getClock());
    }

    @Test
    public void boardsSurviveEncoding() {
        UserMgr.setPracticeState(new int[] {100, 3, 1});
        BoardMaker boardMaker = new BoardMaker(context, 100, 1, null);
        boardMaker.createBoard();
        CellCollection cells = boardMaker.getCells();
        WordCollection words = boardMaker.getWords();
        // One word is marked found with a color and 13 bonus seconds and another is revealed, so
        // the encoding must carry both states.
        words.get(0).setFound("#FFC107", 13);
        words.reveal(1);
        // Re-encoding the decoded board must give the same string, and the column count must
        // survive.
        CellCollection decodedCells = CellCollection.decode(cells.encode());
        assertEquals(cells.encode(), decodedCells.encode());
        assertEquals(cells.getColumnCount(), decodedCells.getColumnCount());
        WordCollection decodedWords = new WordCollection(words.encode());
        assertEquals(words.encode(), decodedWords.encode());
        assertTrue(decodedWords.get(0).isFound());
        assertEquals(13, decodedWords.getBonusTime());
        assertEquals(words.getUnrevealedCount(), decodedWords.getUnrevealedCount());
    }

    @Test
    public void selectionRunsInStraightLines() {
        // A 3 x 3 board of placed letters A to I, row by row.
        CellCollection cells = new CellCollection(3, 3, "A11B11C11D11E11F11G11H11I11");
        cells.startSelection(0, 0);
        // Before extending, the end of the bounds is -1, -1 and the selection is the start letter
        // alone.
        assertArrayEquals(new int[] {0, 0, -1, -1}, cells.getSelectionBounds());
        assertEquals("A", cells.getSelectedWord());
        cells.extendSelection(2, 2);
        assertEquals("AEI", cells.getSelectedWord());
        assertTrue(cells.isSelected(1, 1) && !cells.isSelected(0, 1));
        // a cell off every straight line keeps the selection as it was
        cells.extendSelection(2, 1);
        assertArrayEquals(new int[] {0, 0, 2, 2}, cells.getSelectionBounds());
        // Extending to another straight line from the start replaces the diagonal with the row
        // ABC.
        cells.extendSelection(0, 2);
        assertEquals("ABC", cells.getSelectedWord());
        // Clearing sets the bounds back to -1 and deselects every cell.
        cells.clearSelection();
        assertEquals(-1, cells.getSelectionBounds()[0]);
        assertFalse(cells.isSelected(0, 0));
    }
}
