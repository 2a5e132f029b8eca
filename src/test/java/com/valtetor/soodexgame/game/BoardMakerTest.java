/*
 * Robolectric tests that build word-search boards through BoardMaker and check what comes out: the
 * size and word count for each practice difficulty and direction mode, the objective of chosen
 * adventure levels, a random level rebuilt from stored state, and lookups outside the board.
 * makeBoard builds one board and collects the percentages BoardMaker reports into a list held by
 * the test instance and cleared on each call. assertBoard then walks every word's stored positions
 * against the direction and reverse limits, and checks that every remaining cell holds an alphabet
 * letter.
 */
package com.valtetor.soodexgame.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.managers.MatchMgr;
import com.valtetor.soodexgame.utils.SoodexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BoardMakerTest {
    /**
     * Robolectric application context, used both to build boards and to read the alphabet string
     * resource in assertBoard.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Percentages reported by onProgress; makeBoard clears it first, so it only ever holds the
     * most recent build.
     */
    private final ArrayList<Integer> progress = new ArrayList<>();

    /**
     * Builds the board for a stage and level with callbacks that only record progress, and fails
     * the test unless createBoard returns true.
     */
    private BoardMaker makeBoard(int stage, int level) {
        progress.clear();
        BoardMaker boardMaker = new BoardMaker(context, stage, level, new BoardMaker.BoardMakerCallbacks() {
            @Override
            public void onBoardReady() {
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });
        // The cells and words are read straight after this returns, so the board must be complete
        // by the time createBoard comes back.
        assertTrue(boardMaker.createBoard());
        return boardMaker;
    }

    /**
     * Every word stands on the board, spelled from its start to its end, on a straight line no
     * steeper than maxDirection allows (0 across, 1 down, 2 diagonal down, 3 diagonal up) and
     * reversed only if maxReverse allows; every other cell holds an alphabet letter.
     */
    private void assertBoard(BoardMaker boardMaker, int maxDirection, int maxReverse) {
        CellCollection cells = boardMaker.getCells();
        WordCollection words = boardMaker.getWords();
        boolean[][] onWord = new boolean[cells.getRowCount()][cells.getColumnCount()];
        for (int i = 0; i < words.size(); i++) {
            Word w = words.get(i);
            // Positions are "r0:c0:r1:c1"; signum turns them into per-step row and column deltas
            // of -1, 0 or 1, so 2:5:2:3 gives dr 0 and dc -1, a word read across and backwards.
            int[] p = SoodexTools.splitInts(w.getPositions(), ':');
            int dr = Integer.signum(p[2] - p[0]), dc = Integer.signum(p[3] - p[1]);
            assertEquals(w.getText(), cells.getLetters(p[0], p[1], p[2], p[3]));
            // The span in steps, the larger of the row and column distance, must be one less than
            // the word's length: CAT from 2:5 to 2:3 spans 2.
            assertEquals(w.getText().length() - 1, Math.max(Math.abs(p[2] - p[0]), Math.abs(p[3] - p[1])));
            // A line that is neither a row nor a column must be an exact diagonal, with equal row
            // and column distance.
            assertTrue(dr == 0 || dc == 0 || Math.abs(p[2] - p[0]) == Math.abs(p[3] - p[1]));
            // Code 0 when the row stays fixed, 1 when the column does, 2 when both steps have the
            // same sign, 3 otherwise; for code 3 only a leftward column step counts as reversed,
            // so 4:0 to 2:2 (dr -1, dc 1) is direction 3 and not reversed.
            int direction = dr == 0 ? 0 : dc == 0 ? 1 : dr == dc ? 2 : 3;
            boolean reversed = direction == 3 ? dc < 0 : (dr < 0 || dc < 0);
            assertTrue(w.getText() + " direction " + direction, direction <= maxDirection);
            assertTrue(w.getText() + " reversed", !reversed || maxReverse == 1);
            for (int k = 0; k < w.getText().length(); k++) {
                Cell cell = cells.getCell(p[0] + k * dr, p[1] + k * dc);
                // Each cell on the word's path must be both playable and filled, and is marked so
                // that the filler check below skips it.
                assertTrue(cell.isPlayable() && cell.isFilled());
                onWord[p[0] + k * dr][p[1] + k * dc] = true;
            }
        }
        // Every cell on no word is filler and must be one of the letters in the alphabet resource.
        String alphabet = context.getString(com.valtetor.wordsearch2.R.string.GAME_alphabet);
        for (int r = 0; r < cells.getRowCount(); r++) {
            for (int c = 0; c < cells.getColumnCount(); c++) {
                if (!onWord[r][c]) assertTrue(alphabet.indexOf(cells.getCell(r, c).getLetter()) >= 0);
            }
        }
    }

    @Test
    public void practiceBoardsForEveryDifficultyAndDirection() {
        // Rows, columns and word count for difficulties 97 to 100, indexed by difficulty - 97:
        // difficulty 99 gives a 12 x 12 board with 15 words.
        int[][] sizes = {{8, 8, 8}, {10, 10, 12}, {12, 12, 15}, {13, 13, 18}};
        for (int difficulty = 97; difficulty <= 100; difficulty++) {
            for (int direction = 1; direction <= 3; direction++) {
                // The practice state is set before the build, with the direction mode from the
                // loop in its second slot.
                UserMgr.setPracticeState(new int[] {difficulty, direction, -1});
                BoardMaker boardMaker = makeBoard(difficulty, 1);
                int[] size = sizes[difficulty - 97];
                assertEquals(size[0], boardMaker.getCells().getRowCount());
                assertEquals(size[1], boardMaker.getCells().getColumnCount());
                assertEquals(size[2], boardMaker.getWords().size());
                // 1: across and down, forwards; 2: also backwards; 3: all directions, also backwards
                MatchMgr spec = new MatchMgr(context, difficulty, 1);
                assertEquals(direction == 3 ? 3 : 1, spec.getMaxDirection());
                assertEquals(direction == 1 ? 0 : 1, spec.getMaxReverse());
                assertBoard(boardMaker, spec.getMaxDirection(), spec.getMaxReverse());
                // Reported progress must rise strictly on each report and end at exactly 100.
                for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
                assertEquals(100, (int) progress.get(progress.size() - 1));
                // practice lists show every word from the start
                assertEquals(0, boardMaker.getWords().getUnrevealedCount());
            }
        }
    }

    @Test
    public void adventureBoardForEachObjective() {
        // a level of each objective code 0..8 in the default level table
        int[] levels = {1, 3, 4, 12, 13, 20, 22, 64, 5};
        // Each objective code's level must produce the objective GameLogic.getObjective gives for
        // that code; adventure boards allow all four directions but no reversed words, and start
        // with every word unrevealed.
        for (int code = 0; code < levels.length; code++) {
            BoardMaker boardMaker = makeBoard(1, levels[code]);
            assertEquals(GameLogic.getObjective(code), boardMaker.getObjective());
            assertBoard(boardMaker, 3, 0);
            assertEquals(boardMaker.getWords().size(), boardMaker.getWords().getUnrevealedCount());
        }

        // level 6: 8 x 8 with its four corners unplayable
        CellCollection cells = makeBoard(1, 6).getCells();
        assertEquals(8, cells.getRowCount());
        // Two opposite corners are unplayable while the cell next to a corner still is.
        assertTrue(!cells.getCell(0, 0).isPlayable() && !cells.getCell(7, 7).isPlayable() && cells.getCell(0, 1).isPlayable());

        // CATEGORY level 22 ("8:0", 11 words): 40% bonus words from the general list, negative
        BoardMaker category = makeBoard(1, 22);
        WordCollection words = category.getWords();
        int bonus = 0;
        // Bonus words carry a negative value: 11 of the level's own words plus 4 bonus words, 40%
        // of 11 being 4.4.
        for (int i = 0; i < words.size(); i++) if (words.get(i).getValue() < 0) bonus++;
        assertEquals(11, words.size() - bonus);
        assertEquals(4, bonus);
        // Once GameLogic holds the board it reports the category ids, and a word count that leaves
        // the bonus words out.
        GameLogic gameLogic = new GameLogic(context, new RecordingCallbacks());
        gameLogic.setBoardMaker(category);
        assertEquals("[8]", gameLogic.getCategoryData().getCategoryIds().toString());
        assertEquals(11, gameLogic.getWordNum());
    }

    @Test
    public void randomLevelIsBuiltFromAnEarlierOneAndRestored() {
        // Stage 8 with the random level builds a board of 17 to 20 rows with one column fewer,
        // where reversed words are allowed.
        int level = SoodexApp.getRandomLevel();
        BoardMaker first = makeBoard(8, level);
        int rows = first.getCells().getRowCount();
        assertTrue(rows >= 17 && rows <= 20);
        assertEquals(rows - 1, first.getCells().getColumnCount());
        assertBoard(first, 3, 1);
        // Building the random level stores a value under spldl_001.
        String stored = SoodexApp.getSPMgr().getString("spldl_001", null);
        assertNotNull(stored);

        // A second build of the same level gives the same row count and objective and leaves the
        // stored value as it was, so the board comes back from that stored state rather than a new
        // pick.
        BoardMaker second = makeBoard(8, level);
        assertEquals(rows, second.getCells().getRowCount());
        assertEquals(first.getObjective(), second.getObjective());
        assertEquals(stored, SoodexApp.getSPMgr().getString("spldl_001", null));
    }

    @Test
    public void cellsOutsideTheBoardAreNone() {
        // getCell gives null for an index below 0 or at the count in either coordinate, and a cell
        // for the last valid corner.
        CellCollection cells = makeBoard(1, 1).getCells();
        assertNull(cells.getCell(-1, 0));
        assertNull(cells.getCell(0, -1));
        assertNull(cells.getCell(cells.getRowCount(), 0));
        assertNull(cells.getCell(0, cells.getColumnCount()));
        assertNotNull(cells.getCell(cells.getRowCount() - 1, cells.getColumnCount() - 1));
    }
}
