/*
 * Builds a word-search board for one stage and level. createBoard loads the objective and
 * category. fillBoard then sizes a CellCollection from MatchMgr, hides an optional mascot, places
 * the level's words and, in category adventures, extra bonus words, and gives a random alphabet
 * letter to every cell not marked filled. placeWords feeds words to placeWord, which first tries
 * starts that cross letters of already placed words (findPossibleStarts) and then random starts;
 * it writes letters into the shared cells and records each word's end points in the shared words
 * collection. Progress and completion go to BoardMakerCallbacks, and saveProgress stores the
 * finished board in shared preferences.
 */
package com.valtetor.soodexgame.game;

import android.content.Context;

import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.common.managers.EeggMgr;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.managers.LevelDataHelper;
import com.valtetor.soodexgame.game.managers.MatchMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/**
 * One instance builds one board; the getters expose the result once createBoard has returned.
 */
public class BoardMaker {
    /**
     * Both callbacks run on the thread that calls createBoard: onProgress after each placed word
     * with a whole-number percentage, onBoardReady once after the filler letters are in.
     */
    public interface BoardMakerCallbacks {        
        void onBoardReady();
        void onProgress(int percent);
    }      
    
    private BoardMakerCallbacks callbacks;
    private int level;
    private int stage;
    private String alphabet;
    private CellCollection cells;
    private WordCollection words;
    /**
     * fillBoard first sets this to MatchMgr's word target and then to the number of words actually
     * placed in the main pass, which getTotal and saveProgress report.
     */
    private int total = 8; //Total words for board
    /**
     * Counts every word placed by placeWords across the main and bonus passes; it drives the
     * progress percentage and is never reset in this class.
     */
    private int placed = 0;
    /**
     * Set only by createBoard for adventure stages; fillBoard and placeWords read it only when the
     * stage is an adventure, so createBoard must run before them.
     */
    private LevelDataHelper levelData = null;
    private Context context;
    
    /**
     * NONE outside adventure stages, otherwise taken from levelData.
     */
    private GameLogic.GameObjective objective;
    /**
     * True once createBoard has found a category other than -1.
     */
    private boolean categorized = false;
    private int category;
    /**
     * Categories already drawn for this board, with -1 marking a free slot; slot 8 doubles as the
     * marker for category 0, and once slot 8 holds any value pickCategory always returns 0.
     */
    private int[] usedCategories = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    
    //Each entry: reversed flag, direction, row step, column step
    private static final int[] DIRECTIONS = { 0,0, 0,1,   // Horizontal
                                            0,1, 1,0,   // Vertical
                                            1,0, 0,-1,  // Horizontal reversed
                                            1,1, -1,0,  // Vertical reversed
                                            0,2, 1,1,   // Diagonal down
                                            1,2, -1,-1, // Diagonal down reversed
                                            0,3, -1,1,  // Diagonal up
                                            1,3, 1,-1,  // Diagonal up reversed
                                         };
      

    
    /**
     * Stores the inputs only; the board itself is built later by createBoard.
     */
    public BoardMaker(Context context, int stage, int level, BoardMakerCallbacks callbacks) {
        this.context = context;
        this.stage = stage;
        this.level = level;
        this.callbacks = callbacks;
        
        // The alphabet is normalized so filler letters use the same unaccented uppercase forms as
        // placed words.
        alphabet = normalizeWord(context.getString(R.string.GAME_alphabet));
    }

    /**
     * Runs before any real word is placed, so real words can only cross the mascot's letters where
     * they match. For example, with 19 levels counted the check uses 20 and fires, but only on a
     * board of at least 7 by 7.
     */
    private boolean showEasterEgg(MatchMgr game) {
        boolean eggFound = false;

        SoodexApp.log("BMAKER", "EEG-MinGamesToShow"+String.valueOf(20));
        SoodexApp.log("BMAKER", "EEG-GamesWon"+String.valueOf(UserMgr.getLevelCount()));
               
        //Only every 20th game, and only on boards with more than 6 rows and columns
        if (SoodexTools.mod(UserMgr.getLevelCount() + 1, 20) == 0)       {
            if (game.getRows() <= 6 || game.getCols() <= 6) {
                return false;
            }                   

            String mascot = null;

            // Stage 0 gets a random mascot and stages 51 and 49 each get a fixed one; any other
            // stage hides nothing, even on a 20th game.
            switch (UserMgr.getCurrentStage()) {
                case 0:
                    mascot = EeggMgr.randomMascot();
                    break;
                case 51: 
                    mascot = EeggMgr.MASCOTS[0];
                    break;
                case 49:
                    mascot = EeggMgr.MASCOTS[1];
                    break;
            }

            //Place the mascot
            if (mascot != null) {
                // With value 0 and addToWords false, the letters stay in the cells but no entry is
                // added to words, so the mascot is never a listed target; placeWord returns false
                // here even when the letters were written, and fillBoard ignores the flag.
                placeWord(mascot, 0, game.getMaxReverse(), game.getMaxDirection(), false);
                SoodexApp.log("BMAKER", "EEG-Mascot Hidden!: " + mascot);
                eggFound = true;
            }
        }                    

        return eggFound;
    }    
    
    /*
     * Insert a word in the game Board
     * 
     * @param word         Word to insert
     * @param value        Value to associate with the word
     * @param maxReverse   Highest reversed flag allowed (0 = never reversed)
     * @param maxDirection Highest direction allowed
     * @param addToWords   Whether the placed word is added to the word collection
     *
     * @return boolean Indicate if the word was placed and added successfully 
     */      
    private boolean placeWord(String word, int value, int maxReverse, int maxDirection, boolean addToWords) {
        Random random = new Random();
        ArrayList<String> possibleStarts;
        String rndString;
        int totalTries = 100;     
        int direction;
        // Holds start row, start column, end row and end column; it becomes the position string
        // stored with the word.
        int[] rowCol = new int[4];
        boolean isRandom;
        String boardWord;

        boardWord = normalizeWord(word);
        // Starts are computed once per word, on the normalized text, against the words placed so
        // far.
        possibleStarts = findPossibleStarts(boardWord, maxReverse, maxDirection);
        
        SoodexApp.log("BMAKER", "WORD: " + boardWord + " POSSIBLE_STARTS:" + String.valueOf(possibleStarts.size()));
        
        //Try at most this many times
        int[] rndDirection = new int[4];
        // Each try first takes the next crossing start; once that list is used up, get throws, the
        // exception is swallowed and the try uses a random start. With 12 crossing starts, tries 0
        // to 11 test those and tries 12 to 99 are random.
        for (int tries = 0; tries < totalTries; tries++) {
            isRandom = false;
            // Normalized again on every try because an earlier try may have reversed boardWord.
            boardWord = normalizeWord(word);
            
            //Get possible word starting point: (direction, reversed, row, col)
            rndString = null;
            try {
                rndString = possibleStarts.get(tries);
            } catch (Exception ee) {}
            
            if (rndString != null) {
                // The start string is direction|reversed|row|col, parsed into rndDirection in that
                // order; the reversed flag stays in rndDirection[1] for the reversal below.
                SoodexTools.parseIntArray(rndString, rndDirection);
                direction = rndDirection[0];
                rowCol[0] = rndDirection[2];
                rowCol[1] = rndDirection[3];
            } else {                    
                isRandom = true;
                
                // The random branch picks a direction from 0 to maxDirection and a reversed flag
                // from 0 to maxReverse, and handles reversal by writing the text backwards rather
                // than through DIRECTIONS.
                rndDirection[0] = random.nextInt(maxDirection+1);
                rndDirection[1] = random.nextInt(maxReverse+1);
                direction = rndDirection[0];
                                                 
                //Random start row
                if (direction == 0) {
                    rowCol[0] = random.nextInt(cells.getRowCount());
                } else {
                    //Make sure that the word is not placed out vertical bounds                       
                    try {
                        // A word longer than the board height makes the limit negative, so nextInt
                        // throws and the catch reports it and gives up on the whole word; a limit
                        // of -1 also throws, through nextInt(0).
                        int rndLimit = cells.getRowCount() - boardWord.length(); //Limit = RowCount - Word Length
                        // With a limit of 0 a downward word must start on row 0, while direction 3
                        // takes the next branch and starts on the last row.
                        if (rndLimit == 0 && direction != 3) {
                            rowCol[0] = 0;
                        } else if (direction == 3) { //Start from end if going up(as opposed to going down)
                            // Upward diagonals start from a lower row so there is room to climb.
                            // Example: 10 rows and a 4 letter word give a limit of 6 and a start
                            // row from 3 to 9.
                            rowCol[0] = cells.getRowCount() - 1 - random.nextInt(rndLimit + 1); //Limit + 1 in order to include last number also
                        } else {
                            rowCol[0] = random.nextInt(rndLimit + 1); //Limit + 1 in order to include last number also
                        }
                    } catch (Exception ex) { 
                        SoodexApp.reportException(ex, "RowCount:"+String.valueOf(cells.getRowCount())+ " word:"+boardWord);
                        return false;
                    }
                }

                //Random start column
                if (direction == 1) { // Vertical  
                    rowCol[1] = random.nextInt(cells.getColumnCount());
                } else {
                    //Make sure that the word is not placed out bounds                       
                    try { 
                        int rndLimit = cells.getColumnCount() - boardWord.length(); 
                        if (rndLimit == 0) {
                            rowCol[1] = 0;
                        } else {
                            rowCol[1] = random.nextInt(rndLimit + 1);
                        }
                    } catch (Exception ex) { 
                        SoodexApp.reportException(ex, "ColCount:"+String.valueOf(cells.getColumnCount())+ " word:"+boardWord);
                        return false;
                    }
                }
            }
            
            //If reversed the put word from back
            if (rndDirection[1] == 1) {
                boardWord = SoodexTools.reverse(boardWord);
            }
            
            // See if we have room in our posible starting spot
            boolean hasRoom = true;
            int r = rowCol[0];
            int c = rowCol[1];
            
            //------------ ***Check for empty cells
            for (int j = 0; j < boardWord.length(); j++) {
                Cell cell = cells.getCell(r, c);
                
                // The spot is rejected at the first cell that is null, not playable, or holds a
                // different letter; a blank ' ' or the same letter is accepted, which is how words
                // cross. For example, a start crossing the 'A' of an earlier word passes only if
                // the new word also has 'A' at that cell.
                if (cell == null || !cell.isPlayable() || (cell.getLetter() != ' ' && cell.getLetter() != boardWord.charAt(j))) {
                    hasRoom = false;
                    break;
                } else {
                    // These steps must match the ones in the writing loop below, or the cells that
                    // were checked would differ from the cells that get written.
                    switch (direction) {
                        case 0: // Horizontal one position to the right
                            c++;
                            break;
                        case 1: // Vertical one position to the bottom
                            r++;
                            break;
                        case 2: // Diagonal \, one position to the lower-right diagonal
                            r++;
                            c++;
                            break;                        
                        case 3: // Diagonal /, one position to the up-right diagonal
                            r--;
                            c++;
                            break;                        
                    }
                }
            }
            // Nothing is written until every cell has passed, so a failed try leaves the board
            // unchanged.
            if (hasRoom) {
                int row = rowCol[0];
                int col = rowCol[1];

                SoodexApp.log("BMAKER", "ROW: " + String.valueOf(rowCol[0]) + " COL:" + String.valueOf(rowCol[1]) + " DIRECTION:" + String.valueOf(direction)+ " RANDOM:" + (isRandom ? "T" : "F") + " WORD:"+boardWord + " TRIES:" + String.valueOf(tries));
                 
                int lastRow = 0;
                int lastCol = 0;
 
                //Insert in empty place
                for (int i = 0; i < boardWord.length(); i++) {
                    // Passing true marks the cell as filled, which keeps fillBoard from
                    // overwriting it with a random letter.
                    cells.getCell(row, col).setLetter(boardWord.charAt(i), true);
                    lastRow = row;
                    lastCol = col;                   
                    switch (direction) {
                        case 0: // Horizontal one position to the right
                            col++;
                            break;
                        case 1: // Vertical one position lower
                            row++;
                            break;
                        case 2: // Diagonal \, one position lower
                            row++;
                            col++;
                            break;                        
                        case 3: // Diagonal /, one position higher
                            row--;
                            col++;
                            break;
                    }             
                }
                
                //---Save new word
                if (addToWords) {
                    // Stored positions always run from the word's first letter to its last; for a
                    // reversed word the last written cell holds the first letter, so start and end
                    // are swapped. For example, CAT written as TAC on row 4, columns 4 to 6, is
                    // stored as 4:6:4:4.
                    if (rndDirection[1] == 0) {
                        rowCol[2] = lastRow;
                        rowCol[3] = lastCol;
                    } else {
                        rowCol[2] = rowCol[0];
                        rowCol[3] = rowCol[1];
                        
                        rowCol[0] = lastRow;
                        rowCol[1] = lastCol;
                    }
                    
                    boolean isPractice = GameLogic.GameType.PRACTICE.equals(GameLogic.getStageType(this.stage));                     
                    // The stored text is the original word uppercased without accent removal,
                    // while the cells hold the normalized letters.
                    this.words.addWord(word.toUpperCase(), value, SoodexTools.joinInts(rowCol, ':'), isPractice);                    
                    return true;
                }
                // Reached only with addToWords false: the letters were written but the call
                // reports false.
                return false;
            }
        }

        // After 100 failed tries the word is skipped, and this call has left the board unchanged.
        SoodexApp.log("BMAKER", "FAILED TO ADD:" + boardWord + " TRIES:" + String.valueOf(totalTries));

        return false;
    }
        
    /**
     * Returns the category to draw replacement words from and records it in usedCategories. If
     * slot 8 is already taken it returns 0 at once, because addCategory(0) always succeeds.
     * Otherwise it draws from 0 to 27, adds 1 to get a category from 1 to 28, and keeps drawing
     * until addCategory accepts one that has not been used yet.
     */
    private int pickCategory() {
        int category;
        
        //Pick a category that has not been used yet
        if (usedCategories[8] != -1) {
            boolean added;
            do {
                category = 0;
                added = addCategory(category);
                if (added) return category;
            } while (usedCategories[8] != -1);   

            category = new Random().nextInt(28);
        } else {
            category = new Random().nextInt(28); 
        }

        do {
            category = category+1;
            if (addCategory(category)) break;
            if (usedCategories[8] != -1) {
                //Fall back to category 0
                category = 0;
                addCategory(category);
                break;
            }
            category = new Random().nextInt(28);
        } while (true); 
        
        return category;
    }
    
    /**
     * Category 0 is recorded only in slot 8 and always succeeds. Any other category goes into the
     * first -1 slot, scanning from slot 0; if the same category turns up before a free slot it is
     * a repeat and false is returned, as it is when no slot is free. For example, with {5, 12, -1,
     * ...}, adding 12 returns false and adding 7 fills slot 2.
     */
    private boolean addCategory(int category) {
        if (category == 0) {
            usedCategories[8] = 0;               
            return true;
        } else {
            //Store the category in the first free slot unless it is already used
            for (int i = 0; i < usedCategories.length; i++) {
                if (usedCategories[i] == -1) {
                    usedCategories[i] = category;
                    SoodexApp.log("BMAKER", "SecCat:" + String.valueOf(category));
                    return true;
                } else if (usedCategories[i] == category) {
                    break;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Returns the row and column of the letter that is offset places past the first letter of
     * placed word wordIndex, using its stored start:end positions. Each axis moves toward the end
     * point, or stays put when start and end share it. For example, positions 4:6:4:4 with offset
     * 1 give row 4, column 5.
     */
    private int[] cellAtOffset(int wordIndex, int offset) {        
        int[] rowCol = new int[4];
        
        SoodexTools.splitInts(words.get(wordIndex).getPositions(), rowCol, ':');
        int[] cell = new int[2];
       
        if (rowCol[0] == rowCol[2]) { //horizontal
            cell[0] = rowCol[0];
            cell[1] = (rowCol[1] < rowCol[3]) ? (rowCol[1] + offset) : (rowCol[1] - offset);
        } else if (rowCol[1] == rowCol[3]) { //vertical
            cell[1] = rowCol[1];
            cell[0] = (rowCol[0] < rowCol[2]) ? (rowCol[0] + offset) : (rowCol[0] - offset);
        } else {
            //diagonal
            cell[1] = (rowCol[1] < rowCol[3]) ? (rowCol[1] + offset) : (rowCol[1] - offset);
            cell[0] = (rowCol[0] < rowCol[2]) ? (rowCol[0] + offset) : (rowCol[0] - offset);
        }
       
        return cell;
    }
    
    /**
     * Collects up to 40 starts at which word would cross an already placed word on a shared
     * letter, in the direction|reversed|row|col form that placeWord parses, then shuffles them.
     * For each letter i of word found in a placed word, the crossing cell comes from cellAtOffset,
     * and every DIRECTIONS entry allowed by maxDirection and maxReverse is tried by stepping back
     * i cells. An empty words collection yields an empty list.
     */
    private ArrayList findPossibleStarts(String word, int maxReverse, int maxDirection) {  
        int[] endPoints = new int[4];
        ArrayList possibleStarts = new ArrayList();
        String[] allWords = this.words.getWordTexts();
        SoodexTools.shuffleArray(allWords);
        
        int wordIndex;

        for (wordIndex = 0; wordIndex < allWords.length; wordIndex++) {
            //See if the letter is in the previously loaded word
            for (int i = 0; i < word.length(); i++) {
                int loadedWordIndex;

                // indexOf finds only the first occurrence, so a letter that repeats in the placed
                // word is crossed at one place only.
                loadedWordIndex = this.words.get(wordIndex).getText().indexOf(word.charAt(i));
                if (loadedWordIndex >= 0) {
                    int k = 0;
                    
                    int[] crossCell = cellAtOffset(wordIndex, loadedWordIndex);
                    do {                        
                        int direction = DIRECTIONS[k + 1];
                        int reversed = DIRECTIONS[k + 0];
                        int colStep = DIRECTIONS[k + 3];
                        int rowStep = DIRECTIONS[k + 2];
                        
                        if (direction <= maxDirection && reversed <= maxReverse) {
                            //Go backwards so the word crosses the loaded word at the shared letter
                            endPoints[0] = crossCell[0] - (i * rowStep);
                            // The start is the crossing cell minus i steps and the end is the
                            // start plus length-1 steps. For example, CAT crossing an 'A' (i = 1)
                            // at (4,5) with the horizontal reversed steps (0,-1) gives start (4,6)
                            // and end (4,4).
                            endPoints[1] = crossCell[1] - (i * colStep);
                            endPoints[2] = endPoints[0] + ((word.length() - 1) * rowStep);
                            endPoints[3] = endPoints[1] + ((word.length() - 1) * colStep);
                                                
                            // Only the two end points are checked here; the cells between them are
                            // checked by placeWord.
                            if (isInBounds(endPoints)) {
                                // A reversed candidate is recorded at its end point because
                                // placeWord writes the reversed text forward from there: TAC
                                // written from (4,4) puts the 'A' back at (4,5).
                                if (reversed == 1) {
                                    //Reversed words start from the other end
                                    possibleStarts.add(String.valueOf(direction) + "|" + String.valueOf(reversed) + "|" + String.valueOf(endPoints[2]) + "|" + String.valueOf(endPoints[3]));
                                } else {
                                    //Normal row & col
                                    possibleStarts.add(String.valueOf(direction) + "|" + String.valueOf(reversed) + "|" + String.valueOf(endPoints[0]) + "|" + String.valueOf(endPoints[1]));
                                }
                            }
                        }
                        
                        // The 40-start cap is checked in all three loops so the search stops as
                        // soon as it is reached.
                        if (possibleStarts.size() >= 40) break;
                        
                        k = k + 4; //Get next direction
                    } while (k < DIRECTIONS.length);
                }
                
                if (possibleStarts.size() >= 40) break;
            }
            
            if (possibleStarts.size() >= 40) break;
        }
        
        //Randomize list
        Collections.shuffle(possibleStarts);
        
        return possibleStarts;
    }       
    
    /**
     * Picks uniformly from the normalized alphabet; an empty alphabet would make nextInt throw.
     */
    private char randomLetter() {
        int index = new Random().nextInt(alphabet.length());
        return alphabet.charAt(index);
    }
    
    /**
     * Builds the board in a fixed order (mascot, main words, optional bonus words, then filler
     * letters) so each step sees the letters written by the earlier ones.
     */
    private boolean fillBoard() {
        MatchMgr newGame = new MatchMgr(context, this.stage, this.level);                 
        total = newGame.getTotalWords();                      
        cells = new CellCollection(newGame.getRows(), newGame.getCols(), newGame.getLayout());
        words = new WordCollection();
        
        SoodexApp.log("BMAKER", "Stage:" + String.valueOf(stage) + " Level:" + String.valueOf(level));
        SoodexApp.log("BMAKER", "Board " + String.valueOf(cells.getRowCount()) + "X" + String.valueOf(cells.getColumnCount()));

        //Easter Egg
        showEasterEgg(newGame);
        
        // Try to place all the words in the array
        placeWords(newGame.getCategory(), total, newGame, 1);
        // From here on, total is the number of words placed, which can be below the target when
        // some words did not fit.
        total = placed;

        //In Adventure Mode with a category objective add 40% more bonus words to the board
        if (GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage)) && levelData.getObjective() == GameLogic.GameObjective.CATEGORY) {
            // The bonus count is 40% of the words placed, truncated: 10 placed words add up to 4
            // bonus words from category 0, each with a negative value.
            double dTotal = total;
                    
            newGame.prepareBonusWords();
            dTotal = dTotal * .4;
            placeWords(0,((int)dTotal), newGame, -1);
        }
    
        //Fill all remaining empty spaces
        for (int row = 0; row < cells.getRowCount(); row++) {
            for (int col = 0; col < cells.getColumnCount(); col++) {
                Cell tile = cells.getCell(row, col);
                if (!tile.isFilled()) { 
                        tile.setLetter(randomLetter(), false);
                }
            }
        }
        
        return false;
    }
    
    /**
     * Rejects a word whose normalized text contains, or is contained in, the text of any placed
     * word, equal lengths included, so exact duplicates are rejected too. For example, with
     * STARFISH placed, STAR and FISH are refused; the mascot is never in words, so it is not
     * checked.
     */
    private boolean overlapsExistingWord(String newWord) {
        newWord = normalizeWord(newWord);   
        
        
        int totalW = words.size();
        for (int i = 0; i < totalW; i++) {
            String oldWord = normalizeWord(words.get(i).getText());
            if (newWord.length() > oldWord.length()) {
                if (newWord.contains(oldWord)) return true;
            } else {
                if (oldWord.contains(newWord)) return true;
            }
        }

        return false;
    }

    /**
     * Places up to totalWords words from the given category, passing over its list up to 20 times
     * and switching to a category from pickCategory after each pass that falls short. Each placed
     * word raises both c and the shared placed counter, and reports progress.
     */
    private void placeWords(int category, int totalWords, MatchMgr game, int valueSign) {
        float progress;
        // This is one word's share of 100 percent; in category adventures it is divided by 1.4 to
        // leave room for the 40% bonus pass. For example, total 10 gives 100/14, about 7.14, so 10
        // main words report 71 and 4 bonus words bring it to about 100.
        float increment = 100f / total;
       
        if (GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage)) && levelData.getObjective() == GameLogic.GameObjective.CATEGORY) {
            increment = 100f / (total * 1.4f);
        }

        int c = 0;
        int tries = 20;
        
        // addCategory records the starting category so pickCategory does not hand it out again;
        // for the bonus pass this is category 0, after which pickCategory returns only 0.
        ArrayList wordsArray = game.getWords(category);
        addCategory(category);
        
        //Try at most 20 times
        while (c < totalWords && tries > 0) {
            tries--;
            if (wordsArray != null && !wordsArray.isEmpty()) {
                String[] wordParts = new String[2];
                for (Iterator<String> iter = wordsArray.iterator(); iter.hasNext();) {
                    // Each entry holds the word text and its points, which splitFields separates
                    // into wordParts.
                    String wordsNPoints = iter.next();     

                    //Split word and points
                    SoodexTools.splitFields(wordsNPoints, wordParts);

                    // Points are multiplied by valueSign: 1 keeps them positive, -1 marks them as
                    // bonus values.
                    int value = Integer.valueOf((wordParts[1])) * valueSign; 
                    
                    //Bonus words without points get -100
                    if (valueSign == -1 && value == 0) value = -100;
                    
                    //Make sure word is not subset of a preloaded word
                    if (!overlapsExistingWord(wordParts[0])) {
                        
                        //Try placing the word
                        if (placeWord(wordParts[0], value, game.getMaxReverse(), game.getMaxDirection(), true)) {
                            // c counts toward this call's target, while placed keeps running
                            // across calls for the progress percentage.
                            c++;
                            placed++;

                            if (callbacks != null) {
                                progress = placed * increment;
                                callbacks.onProgress((int)progress);
                            }
                        }

                        //Have we reached our desired total words?
                        if (c == totalWords) { 
                            // Stops partway through the list once the target is met; the outer
                            // loop then ends because c equals totalWords.
                            break;
                        }
                    }
                }
            }
            
            // A short pass resets MatchMgr's word list and swaps in another category's words; once
            // tries reach 0 the loop ends even if fewer than totalWords were placed.
            if(c < totalWords) {
                game.resetWords();                     

                category = pickCategory();

                if (wordsArray != null && !wordsArray.isEmpty()) wordsArray.clear();                    
                wordsArray = game.getWords(category);                    
            }                
        }
    }

    /**
     * Maps one accented letter, in either case, to its plain uppercase base letter, for example
     * "é" to "E" and "Ž" to "Z", and the Cyrillic letter with a diaeresis to its plain form. Any
     * other letter is returned unchanged, still in its original case.
     */
    private String normalizeLetter(String letter) {
        String newLetter = letter;
        
        if (newLetter.equalsIgnoreCase("À") ||
            newLetter.equalsIgnoreCase("Á") ||
            newLetter.equalsIgnoreCase("Â") ||
            newLetter.equalsIgnoreCase("Ã") ||
            newLetter.equalsIgnoreCase("Ä")
            ) {
            newLetter = "A";
        } else if (newLetter.equalsIgnoreCase("É") ||
            newLetter.equalsIgnoreCase("È") ||
            newLetter.equalsIgnoreCase("Ê") ||
            newLetter.equalsIgnoreCase("Ě") ||
            newLetter.equalsIgnoreCase("Ë")
            ) {
            newLetter = "E";
        } else if (newLetter.equalsIgnoreCase("\u0401")) {
            newLetter = "\u0415";
        } else if (newLetter.equalsIgnoreCase("Í") ||
            newLetter.equalsIgnoreCase("Ì") ||
            newLetter.equalsIgnoreCase("Ï") ||
            newLetter.equalsIgnoreCase("Î")
            ) {
            newLetter = "I";
        } else if (newLetter.equalsIgnoreCase("Ò") ||
            newLetter.equalsIgnoreCase("Ó") ||
            newLetter.equalsIgnoreCase("Ô") ||
            newLetter.equalsIgnoreCase("Õ") ||
            newLetter.equalsIgnoreCase("Ö") ||
            newLetter.equalsIgnoreCase("Ő")
            ) {
            newLetter = "O";
        } else if (newLetter.equalsIgnoreCase("Ú") ||
            newLetter.equalsIgnoreCase("Ù") ||
            newLetter.equalsIgnoreCase("Û") ||
            newLetter.equalsIgnoreCase("Ü") ||
            newLetter.equalsIgnoreCase("Ů") ||
            newLetter.equalsIgnoreCase("Ű")
            ) {
            newLetter = "U";
        } else if (newLetter.equalsIgnoreCase("Č")) {
            newLetter = "C";
        } else if (newLetter.equalsIgnoreCase("\u0178") ||
            newLetter.equalsIgnoreCase("\u00dd")
            ) {
            newLetter = "Y";
        } else if (newLetter.equalsIgnoreCase("Ď")) {
            newLetter = "D";
        } else if (newLetter.equalsIgnoreCase("Ľ") ||
            newLetter.equalsIgnoreCase("Ĺ")
            ) {
            newLetter = "L";
        } else if (newLetter.equalsIgnoreCase("Ň")) {
            newLetter = "N";
        } else if (newLetter.equalsIgnoreCase("Ř")) {
            newLetter = "R";
        } else if (newLetter.equalsIgnoreCase("Š")) {
            newLetter = "S";
        } else if (newLetter.equalsIgnoreCase("Ť")) {
            newLetter = "T";
        } else if (newLetter.equalsIgnoreCase("Ž")) {
            newLetter = "Z";
        }
         
        return newLetter;
    }
    
    /**
     * Normalizes letter by letter and then uppercases the whole result, so "Čaj" becomes "CAJ".
     * Placed words, the filler alphabet and the overlap checks all go through this, so board
     * letters and comparisons share one form.
     */
    private String normalizeWord(String word) {
        String newWord = "";

        for(int i = 0; i < word.length(); i++) {
            newWord = newWord + normalizeLetter(String.valueOf(word.charAt(i)));            
        }
        
        return newWord.toUpperCase();
    }
    
    /**
     * rowCol holds start and end as row, column, row, column; rows are accepted from 0 to
     * getRowCount() and columns from 0 to getColumnCount(), both inclusive.
     */
    private boolean isInBounds(int[] rowCol) {
        if (rowCol[0] < 0 || rowCol[0] > cells.getRowCount() || rowCol[2] < 0 || rowCol[2] > cells.getRowCount()) {
            return false;
        } else if (rowCol[1] < 0 || rowCol[1] > cells.getColumnCount() || rowCol[3] < 0 || rowCol[3] > cells.getColumnCount()) {
            return false;
        }
        
        return true;
    }

    public CellCollection getCells() {
        return cells;
    }

    public int getLevel() {
        return level;
    }

    public GameLogic.GameObjective getObjective() {
        return objective;
    }

    /**
     * The category chosen in createBoard, or -1 when there is none; fillBoard starts from
     * MatchMgr's own category instead.
     */
    public int getCategory() {
        return category;
    }

    public int getStage() {
        return stage;
    }

    /**
     * The number of words placed in the main pass, with bonus words excluded, once createBoard has
     * run.
     */
    public int getTotal() {
        return total;
    }

    /**
     * Includes bonus words, which carry negative values, but never the mascot.
     */
    public WordCollection getWords() {
        return words;
    }
    
    //Creates a new random board
    public boolean createBoard() {
        long start = System.currentTimeMillis();
        boolean isAdventure = GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage));
        int[] currentLevel = null;
 
        SoodexApp.log("BMAKER", "---------------Creating new Board!---------------");

        // Adventure stages need LevelDataHelper for the objective and category; if it cannot be
        // created, no board is built and false is returned.
        if (isAdventure) {
            try {
                levelData = new LevelDataHelper(this.level, LanguageMgr.getLanguage(context));
            } catch (Exception ex) {
                SoodexApp.logException(ex);
                return false;
            }

            //----------------------Adventure
            objective = levelData.getObjective();         
            category = levelData.getThreshold(0);
        } else {
            //----------------------Other game types
            objective = GameLogic.GameObjective.NONE;
            // Outside adventure stages the practice state decides: -1 in its third element means
            // no category; otherwise the category comes from LevelDataHelper.getLimit on its first
            // element.
            currentLevel = UserMgr.getPracticeState();
            if (currentLevel[2] == -1) {
                category = -1;
            } else {
                category = LevelDataHelper.getLimit(currentLevel[0], 0);
            }
        }

        if (category != -1) {
            categorized = true;
        }

        //Create game board
        fillBoard();
        
        // The board is built synchronously, so onBoardReady fires only after the whole board,
        // filler included, is done.
        if (callbacks != null) {
            callbacks.onBoardReady();
        }

        SoodexApp.log("BMAKER", "---------------Board created! (" + String.valueOf(System.currentTimeMillis() - start) + "ms)---------------");
        
        return true;
    }
    
    /**
     * Drops the references to the context, callbacks and built board; saveProgress needs cells and
     * words, so it must be called before this.
     */
    public void release() {
        this.context = null;
        this.callbacks = null;
        
        this.objective = null;
        this.cells = null;
        this.words = null;
    }

    /**
     * Adventure boards go to the first of two save slots whose level key reads 0, storing the
     * level, total and the encoded cells and words; when both slots hold a level nothing is saved.
     * Other stages always overwrite a single slot keyed by stage.
     */
    public void saveProgress() {        
        if (GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage))) {
            if (SoodexApp.getSPMgr().getInt("sp_gl028", 0) == 0) {
                //Save Game
                SoodexApp.getSPMgr().putInt("sp_gl028", level);
                SoodexApp.getSPMgr().putInt("sp_gl031", total);
                SoodexApp.getSPMgr().putString("sp_gl029", cells.encode());
                SoodexApp.getSPMgr().putString("sp_gl030", words.encode());
            } else if (SoodexApp.getSPMgr().getInt("sp_gl032", 0) == 0) {
                //Save Game - Slot 2
                SoodexApp.getSPMgr().putInt("sp_gl032", level);
                SoodexApp.getSPMgr().putInt("sp_gl035", total);
                SoodexApp.getSPMgr().putString("sp_gl033", cells.encode());
                SoodexApp.getSPMgr().putString("sp_gl034", words.encode());
            }
        } else {
            SoodexApp.getSPMgr().putInt("sp_gl025a", stage);
            SoodexApp.getSPMgr().putInt("sp_gl027", total);
            SoodexApp.getSPMgr().putString("sp_gl025", cells.encode());
            SoodexApp.getSPMgr().putString("sp_gl026", words.encode()); 
        }

    }    
}
