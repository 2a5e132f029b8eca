/*
 * Hosts a word-search game screen: it inflates the board layout, creates the game logic, forwards
 * letter-grid selections to that logic and redraws the hidden-word list, hint icon and game-over
 * overlay from the logic's callbacks. A one-second Handler loop advances the clock, fades the
 * magic ink and, in adventure mode, drives the Word-O-Matic that reveals hidden words in batches
 * and slides them into place. The reveal path runs ticker, then showWords, then
 * slideWordsIntoPlace. These share womSpecs, movingWordTags and the "HW"+index view tags that
 * populateWordList assigns. A board must be loaded or reset, which builds the tagged word views,
 * before reveals or found-word marking can find anything, and host callbacks must be registered
 * before that load.
 */
package com.valtetor.soodexgame.game.gui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.CellCollection;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.Word;
import com.valtetor.soodexgame.game.WordCollection;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;

public class Gameboard extends RelativeLayout{
    private GameLogic gameLogic;
    private Context context;
    private LetterBoardView letterBoard;
    private GameBoardCallbacks gameBoardCallbacks;
    /**
     * Index 0 also sets the animation frame time and level icon name, index 1 caps each timed
     * reveal in showWords, and index 2 is the modulus the ticker tests; the defaults stand until
     * getWOMSpecs loads the configured values.
     */
    private int[] womSpecs = {1,1,5}; //index0 = WOM level, 1 = words shown per reveal, 2 = show words (every x found words)
    /**
     * Filled by reveal position in a timed showWords call and emptied by slideWordsIntoPlace, so
     * one timed reveal can queue at most three words.
     */
    private String[] movingWordTags = new String[3];
    /**
     * The found count and the word list of the last Word-O-Matic reveal, so the ticker reveals
     * once per milestone.
     */
    private int revealedAt = -1;
    /**
     * Compared by reference, so a new WordCollection, for example after a restart, allows a fresh
     * reveal at the same found count.
     */
    private WordCollection revealedWords;
    /**
     * Set one second into the future at game over; the overlay's click listener ignores taps until
     * then, so a tap in progress when the game ends does not dismiss it.
     */
    private long gameOverClickTime;

    /**
     * Cleared after the first playIntroAnimations call, so the intro runs once per view instance.
     */
    private boolean animateIntro = true;
    /**
     * Seven-life icons are shown until updateHintIcon maps the real life count; the touch listener
     * swaps between this pair.
     */
    private int hintEnabledIcon = R.drawable.ic_hint7_enabled;
    private int hintPressedIcon = R.drawable.ic_hint7_pressed;

    //Timers & handlers
    Handler handler = new Handler();
    Runnable_Soodex ticker = new Runnable_Soodex();

    //Views and animations
    private AnimationDrawable womAnimation;

    /**
     * Self-rescheduling one-second tick; state guards against two chains running at once and lets
     * stopTimers end the chain.
     */
    private class Runnable_Soodex implements Runnable {
        private int state = 0;  //0=stopped, 1=running 2=requested to stop

        public int getState() {
            return state;
        }

        public void start() {
            state = 1;
        }

        public void requestStop() {
            state = 2;
        }

        @Override
        public void run() {
            // A stop request, a released game logic or missing host callbacks all end the chain
            // here without reposting, and leave state at 2 until start() is called again.
            if (state != 2 && gameLogic != null && gameBoardCallbacks != null) {
                state = 1;

                // Tell parent intent to update the elapsed time
                if (gameLogic.updateTimer()) gameBoardCallbacks.onProgressUpdated(gameLogic.getClock(), -1, gameLogic.getWordCollection().getScore(), gameLogic.getWordCollection().getBonusTime());

                //Magic ink
                if (GameLogic.GameType.ADVENTURE.equals(gameLogic.getGameType()) && GameLogic.GameObjective.TIME_FADE.equals(gameLogic.getObjective())) letterBoard.setMagicInkAlpha(gameLogic.getMagicInkAlpha());

                //Show words
                if (GameLogic.GameType.ADVENTURE.equals(gameLogic.getGameType())) {
                    // Example with womSpecs[2] = 5: reveals happen at counts 1, 5, 10, 15 and so
                    // on, and a count of 0 also passes the modulus test, so the first tick of a
                    // fresh list reveals too.
                    int wordsFound = gameLogic.getWordsFound();
                    // Reveals words on the first found word and then on every multiple of
                    // womSpecs[2], once per count and word list, and showWords stops itself once
                    // nothing is unrevealed.
                    if ((SoodexTools.mod(wordsFound,womSpecs[2])==0 || wordsFound==1) && (wordsFound != revealedAt || gameLogic.getWordCollection() != revealedWords)) {
                        // Recording the count and list before revealing stops the next ticks,
                        // which arrive every second while the count stays put, from revealing
                        // again.
                        revealedAt = wordsFound;
                        revealedWords = gameLogic.getWordCollection();
                        showWords(false);
                    }
                }

                // Reposting only at the end means a tick that bails out above leaves nothing
                // queued.
                handler.postDelayed(this, 1000);
            }
            else state = 2;
        }
    }

    /**
     * The ticker passes -1 as wordsFound to onProgressUpdated, since it only reports clock, score
     * and bonus time.
     */
    public interface GameBoardCallbacks {
        void onLevelUnlocked(int stage, int level);
        void onBoardReset(int clock, int wordsFound, int score, int bonusTime);
        void onBoardLoaded(int clock, int wordsFound, int score, int bonusTime);
        void onProgressUpdated(int clock, int wordsFound, int score, int bonusTime);
        void onGameOver(int stage, int clock, int[] results, int wordNum, int score, int bonusTime);
        void onMascotFound(int mascotId);
        void onHintApplied();
        void onGameOverClicked();
        void onWarning();
    }

    /**
     * Layout-inflation constructor; all setup happens in initView, including creation of the game
     * logic.
     */
    public Gameboard(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;

        //Inflate the view
        initView(context);
    }

    /**
     * Field initializers run before the constructor body, so this listener is already assigned
     * when initView hands it to the new GameLogic.
     */
    private GameLogic.GameLogicCallbacks gameLogicCallbacks = new GameLogic.GameLogicCallbacks() {
        @Override
        public void onBoardReset(CellCollection cc, WordCollection wc) {
            letterBoard.setHighlightWords(gameLogic.getHighlightWords());
            letterBoard.setBoard(cc, wc);

            if (gameLogic.getStatus() != 0 && gameLogic.getStatus() != 1) findViewById(R.id.gameboard_layGameOver).setVisibility(View.VISIBLE);
            else findViewById(R.id.gameboard_layGameOver).setVisibility(View.GONE);

            // Whatever status the two lines above chose, the overlay ends up hidden after a reset.
            findViewById(R.id.gameboard_layGameOver).setVisibility(GONE); //Make sure it's actually hidden

            // Reaches the host without a null check, so setGameBoardCallbacks must have run before
            // the logic resets a board.
            gameBoardCallbacks.onBoardReset(gameLogic.getClock(), gameLogic.getWordsFound(), wc.getScore(), wc.getBonusTime());

            // populateWordList builds the "HW" tagged views that markFoundWords looks up, so it
            // has to run first.
            populateWordList(wc);
            updateHintIcon();
            markFoundWords(wc);
            updateWordOMaticVisibility();

        }

        @Override
        public void onReward() {
            SoodexApp.getSoundMgr().playRewardSound();
        }

        // Shows the hinted word's cells as the current grid selection, after refreshing the icon
        // because a hint may change the life count it reflects.
        @Override
        public void onHintApplied(int[] wordLocation) {
            SoodexApp.getSoundMgr().playWordFoundSound(); //Play sound
            updateHintIcon();
            letterBoard.setSelection(wordLocation);
            gameBoardCallbacks.onHintApplied();
        }

        // Recolours the grid highlight, pushes the new score to the host and strikes the word out
        // in the list.
        @Override
        public void onWordFound(WordCollection wc) {
            letterBoard.updateHighlightColor(wc);
            gameBoardCallbacks.onProgressUpdated(gameLogic.getClock(), gameLogic.getWordsFound(), wc.getScore(), wc.getBonusTime());
            markFoundWords(wc);
        }

        @Override

        public void onMascotFound(int mascotId) {
            SoodexApp.getSoundMgr().playRewardSound(); //Play sound
            gameBoardCallbacks.onMascotFound(mascotId);
        }

        @Override
        public void onWarning() {
            SoodexApp.getSoundMgr().playAlertSound(); //Play sound
            gameBoardCallbacks.onWarning();
        }

        @Override
        public void onLevelUnlocked(int stage, int level) {
            gameBoardCallbacks.onLevelUnlocked(stage, level);
        }

        @Override
        public void onBoardLoaded(CellCollection cc, WordCollection wc) {
            letterBoard.setBoard(cc, wc);
            letterBoard.setHighlightWords(gameLogic.getHighlightWords());
            if (gameLogic.getStatus() != 0 && gameLogic.getStatus() != 1) findViewById(R.id.gameboard_layGameOver).setVisibility(View.VISIBLE);
            else findViewById(R.id.gameboard_layGameOver).setVisibility(View.GONE);
            gameBoardCallbacks.onBoardLoaded(gameLogic.getClock(), gameLogic.getWordsFound(), wc.getScore(), wc.getBonusTime());
            populateWordList(wc);
            updateHintIcon();
            markFoundWords(wc);
            updateWordOMaticVisibility();
        }

        // Timers stop first so no tick posts progress after the final result, and the overlay's
        // one-second tap delay starts here.
        @Override
        public void onGameOver(int stage, int[] results) {
            stopTimers();

            gameOverClickTime = System.currentTimeMillis() + 1000;
            findViewById(R.id.gameboard_layGameOver).setVisibility(View.VISIBLE);

            gameBoardCallbacks.onGameOver(stage, gameLogic.getClock(), results, gameLogic.getWordNum(), gameLogic.getWordCollection().getScore(), gameLogic.getWordCollection().getBonusTime());
        }

        // Every selection error plays the error sound; only OBJECTIVE errors for the five listed
        // objectives also show a red explanation for 2.5 seconds.
        @Override
        public void onSelectionError(GameLogic.ErrorType errorType, int selectLength) {
            String customObjectiveMessage = null;

            SoodexApp.getSoundMgr().playErrorSound();

            if (GameLogic.ErrorType.OBJECTIVE.equals(errorType)) {
                switch (getGameLogic().getObjective()) {
                    case CATEGORY:
                        String categoryList = "";
                        String labelKey = "";
                        // Each id is formatted into a string resource name and resolved by name at
                        // runtime. Two categories build "-A-\n-B-\n", and the substring below
                        // drops the trailing newline.
                        ArrayList<Integer> cats = getGameLogic().getCategoryData().getCategoryIds();
                        for (Integer c : cats) {
                            labelKey = String.format(getResources().getString(R.string.GAME_cat_title_base), c);
                            categoryList += "-" + getResources().getString(getResources().getIdentifier(labelKey, "string", SoodexApp.getAppPackage())) + "-\n";
                        }
                        customObjectiveMessage = String.format(getResources().getString(R.string.GAME_obj6Description), categoryList.substring(0,categoryList.length() - 1));
                        break;

                    case ORDER_WORDS_ASC:
                        customObjectiveMessage = getResources().getString(R.string.GAME_obj2Description);
                        break;

                    case ORDER_WORDS_DESC:
                        customObjectiveMessage = getResources().getString(R.string.GAME_obj3Description);
                        break;

                    case ORDER_SIZE_ASC:
                        customObjectiveMessage = getResources().getString(R.string.GAME_obj4Description);
                        break;

                    case ORDER_SIZE_DESC:
                        customObjectiveMessage = getResources().getString(R.string.GAME_obj5Description);
                        break;
                }

                // Objectives outside the switch leave the message null, so only the sound and the
                // progress refresh happen.
                if (customObjectiveMessage != null) showMessage(customObjectiveMessage, true, 2500);

            }

            // Sends the current found count, score and bonus time to the host after any error.
            gameBoardCallbacks.onProgressUpdated(gameLogic.getClock(), gameLogic.getWordsFound(), gameLogic.getWordCollection().getScore(), gameLogic.getWordCollection().getBonusTime());
        }
    };

    /**
     * Bridges the letter grid to the game logic and animates the floating label that previews the
     * word being dragged.
     */
    private LetterBoardView.LetterBoardViewCallbacks letterBoardCallbacks = new LetterBoardView.LetterBoardViewCallbacks() {
        @Override
        public void onWordSelected(String word, int[] wordLocation) {
            // A result of 2 shows the "elsewhere" notice; any result also hides the preview label
            // below.
            int selectionResult = gameLogic.submitSelection(word, wordLocation);
            if (selectionResult == 2) showMessage(getResources().getString(R.string.GAME_wordElsewhere), false, 2000);
            TextView_Soodex tv = findViewById(R.id.gameboard_tvHighlightedWord);
            if (tv.getVisibility()==VISIBLE) {
                tv.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_top_out));
                tv.setVisibility(INVISIBLE);
            }
        }

        // The label slides in only on the first preview of a drag, and later previews just replace
        // its text; the colour argument goes unused here.
        @Override
        public void onWordPreview(String word, int color) {
            TextView_Soodex tv = findViewById(R.id.gameboard_tvHighlightedWord);
            if (tv.getVisibility()!=VISIBLE) {
                tv.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_top_in));
                tv.setVisibility(VISIBLE);
            }
            tv.setText(word);
        }
    };

    /**
     * Replaces the defaults with the configured specs and refreshes the level icon so it matches
     * the new level.
     */
    private void getWOMSpecs() {
        womSpecs = SoodexApp.getGameConfig().getWordOMaticSpecs();

        updateWordOMaticLevel();
    }

    /**
     * Walks the collection in index order and unhides up to womSpecs[1] hidden-word views, or
     * every hidden view when showAll is set. Timed reveals start each word off at the list's
     * bottom-right corner and queue it to slide home. When nothing is unrevealed, it only stops
     * the animation.
     */
    private void showWords(boolean showAll) {
        WordCollection wc = gameLogic.getWordCollection();
        if (womAnimation != null && womAnimation.isRunning()) womAnimation.stop();
        if (wc.getUnrevealedCount() > 0) {
            GameLogic.GameObjective go = gameLogic.getObjective();

            //Show / highlight words!
            float endX, destX, endY, destY;
            ScrollView sv = findViewById(R.id.gameboard_svHiddenWords);
            endX = sv.getWidth();
            endY = sv.getHeight();

            int wordsToShow = 0;
            // With womSpecs[1] = 1, the loop stops right after the first eligible word; showAll
            // removes the cap and scans the whole collection.
            for (int i=0; (wordsToShow < womSpecs[1] || showAll) && i < wc.size(); i++) {
                //Get a word that has not already been revealed, and which is not out of order
                Word w = wc.get(i);
                // showAll skips both the revealed flag and the order check, so every view still
                // hidden is shown.
                if (showAll || (w.isRevealed()==false && isWordInOrder(wc, w, go))) {
                    //Identify the textview
                    String tag = "HW"+String.valueOf(i);
                    TextView_Soodex tv = findViewWithTag(tag);
                    // Views already visible are skipped and not counted toward the batch, so a
                    // word shown another way does not use up a reveal slot.
                    if (tv!=null && tv.getVisibility() != VISIBLE) //this word may be found before it's revealed
                    {
                        // A word found before it was revealed gets its found colour;
                        // markFoundWords has already set its strike-through and alpha.
                        if (w.isFound()==true) {
                            tv.setTextColor(Color.parseColor(w.getColor()));
                        }
                        tv.setVisibility(VISIBLE);

                        if (!showAll) {
                            //Move the view over to it's designated spot, offscreen
                            destX = tv.getX();
                            destY = tv.getY();

                            // Stores the laid-out position as "x|y", for example "40.0|120.0", so
                            // slideWordsIntoPlace can parse it back after the view is moved away.
                            tv.setTag2(String.valueOf(destX)+"|"+String.valueOf(destY));
                            tv.setX(endX);
                            // Parks the view against the scroll view's right edge and just above
                            // its bottom padding, where the slide starts.
                            tv.setY(endY - tv.getHeight() - sv.getPaddingBottom());

                            //Transition the word into place
                            movingWordTags[wordsToShow] = tag; //Queue up this word to be animated to it's proper position, after it has been established in it's own parent container
                        }

                        // Marks the word revealed in the collection, so later reveals and
                        // isWordInOrder treat it as shown.
                        wc.reveal(i);
                        wordsToShow++;
                    }
                }
            }

            // Runs after every view has been moved, so each animation starts from the parked
            // position.
            slideWordsIntoPlace();

            // Assumes womAnimation has been created by setupWordOMatic, which startTimers and
            // resumeGame do in adventure mode.
            if (wc.getUnrevealedCount() > 0) womAnimation.start();
            else ((ImageView)findViewById(R.id.gameboard_ivWordOMatic)).setImageResource(R.drawable.ic_wom_off);


        }
    }

    /**
     * Animates each queued view from where it was parked to the position saved in tag2, first
     * along X and then along Y, 500 ms each, so one second in all. A slot whose view can't be
     * found stays queued for the next call.
     */
    private void slideWordsIntoPlace() {
        for (int w = 0; w < movingWordTags.length; w++) {
            String t = movingWordTags[w];
            if (t!=null) {
                TextView_Soodex tv = findViewWithTag(t);
                if (tv != null) {
                    float[] destXY = new float[2];
                    SoodexTools.parseFloatPair(tv.getTag2(), destXY);
                    ObjectAnimator animationX = ObjectAnimator.ofFloat(tv, View.X, new float[]{tv.getX(), destXY[0]}).setDuration(500);
                    ObjectAnimator animationY = ObjectAnimator.ofFloat(tv, View.Y, new float[]{tv.getY(), destXY[1]}).setDuration(500);

                    AnimatorSet set = new AnimatorSet();
                    set.playSequentially(animationX, animationY);
                    set.start();

                    movingWordTags[w] = null;
                }
            }
        }
    }

    /**
     * Decides whether w is the next word the objective allows to be shown, judged only against
     * words not yet revealed. For ORDER_WORDS_ASC with unrevealed "cat" and "apple", "cat" fails
     * because "apple" collates first, while "apple" passes. Size objectives allow ties, so "dog"
     * and "cat" both pass ORDER_SIZE_ASC. Any other objective returns true at the first neighbour,
     * and a collection holding only w never reaches the switch and also returns true.
     */
    private boolean isWordInOrder(WordCollection wc, Word w, GameLogic.GameObjective go) {
        boolean inOrder = true;

        for (int i = 0; i < wc.size(); i++) {
            if (wc.get(i) != w) {
                Word wNeighbour = wc.get(i);
                switch (go) {
                    case ORDER_WORDS_ASC:
                        if (wNeighbour.isRevealed() == false)
                        {
                            Collator collator = Collator.getInstance(LanguageMgr.getLocale(null));
                            // Primary strength makes the comparison ignore case and accent
                            // differences, matching the sorting in populateWordList.
                            collator.setStrength(Collator.PRIMARY);
                            int comparison = collator.compare(wNeighbour.getText(), w.getText());
                            if (comparison < 0) return false;
                        }
                        break;
                    case ORDER_WORDS_DESC:
                        if (wNeighbour.isRevealed() == false)
                        {
                            Collator collator = Collator.getInstance(LanguageMgr.getLocale(null));
                            collator.setStrength(Collator.PRIMARY);
                            int comparison = collator.compare(wNeighbour.getText(), w.getText());
                            if (comparison > 0) return false;
                        }
                        break;
                    case ORDER_SIZE_ASC:
                        if (wNeighbour.isRevealed()==false && wNeighbour.getText().length() < w.getText().length()) return false;
                        break;
                    case ORDER_SIZE_DESC:
                        if (wNeighbour.isRevealed()==false && wNeighbour.getText().length() > w.getText().length()) return false;
                        break;
                    default: return true;

                }
            }
        }



        return inOrder;
    }

    /**
     * Rebuilds the three hidden-word columns from scratch, with words in collator order. Each view
     * is tagged with the word's collection index, not its sorted position, so showWords and
     * markFoundWords can find it by index.
     */
    private void populateWordList(WordCollection wc) {
        final int NUM_COLUMNS = 3;
        TextView_Soodex tv = null;

        //Alphabetize words
        Collator collator = Collator.getInstance(LanguageMgr.getLocale(null));
        collator.setStrength(Collator.PRIMARY);
        String[] sortedList = wc.getWordTexts();
        Arrays.sort(sortedList, collator);

        //Add them to the columns
        LinearLayout wordList1 = findViewById(R.id.gameboard_layWordList1);
        LinearLayout wordList2 = findViewById(R.id.gameboard_layWordList2);
        LinearLayout wordList3 = findViewById(R.id.gameboard_layWordList3);
        wordList1.removeAllViews();
        wordList2.removeAllViews();
        wordList3.removeAllViews();

        // Spreads any remainder over the first columns: 8 words give 3, 3 and 2, and 7 words give
        // 3, 2 and 2.
        int wordsPerColumn = wc.size() / NUM_COLUMNS;
        int wordsPerColumnRemainder = SoodexTools.mod(wc.size(), NUM_COLUMNS);
        int col1Max = wordsPerColumn;
        int col2Max = wordsPerColumn;
        switch (wordsPerColumnRemainder) {
            case 0:
                break; //no change
            case 1:
                //column 1 has an extra word
                col1Max++;
                break;
            case 2:
                //columns 1 and 2 have extra words
                col1Max++;
                col2Max++;
                break;
        }

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] attrsArray = { R.attr.sdx_typeface, };
        // Reads the typeface name from the hidden-words style and recycles the TypedArray once it
        // has been read.
        TypedArray ta = context.obtainStyledAttributes(R.style.SDX_hiddenwords_board, attrsArray);
        String overrideFont = ta.getString(0);
        ta.recycle();

        int words=0;
        while(words < wc.size()) {
            //Create word text view
            tv = new TextView_Soodex(context, overrideFont);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tv.setLayoutParams(llp);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv.setForceTextFit(true);
            tv.setLines(1);

            //Find a word to pair with the text view
            tv.setText(sortedList[words]);
            // Matches the sorted text back to its Word without regard to case; when nothing
            // matches, the view gets no tag, stays visible and is only logged.
            for (int w=0; w < wc.size(); w++) {
                Word wObj = wc.get(w);
                if (!wObj.getText().equalsIgnoreCase(sortedList[words])){
                    //word not in collection
                    if (w==wc.size()-1) SoodexApp.log("Gameboard", "WORD NOT FOUND!");
                }
                else {
                    //find the word control and mark it
                    tv.setTag("HW"+String.valueOf(w));
                    // Unrevealed words keep their layout slot but stay invisible until showWords
                    // unhides them, so revealing a word does not reflow the columns.
                    if (wObj.isRevealed()==false) tv.setVisibility(INVISIBLE);

                    if (wObj.isFound()==true) {
                        tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        tv.setAlpha(0.4f);
                        
                        tv.setTextColor(Color.parseColor(wObj.getColor()));
                    }
                    else {
                        // Resources.getColor(int, Theme) exists only from API 23, so older devices
                        // use the themeless overload.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) //22
                        {
                            tv.setTextColor(getResources().getColor(R.color.sdx_text_hiddenWord));
                        }
                        else {
                            tv.setTextColor(getResources().getColor(R.color.sdx_text_hiddenWord, null));
                        }
                    }

                    break;
                }
            }

            //Find the proper column
            if (words+1 <= col1Max) wordList1.addView(tv);
            else if (words+1 <= col1Max + col2Max) wordList2.addView(tv);
            else wordList3.addView(tv);

            words++;
        }
    }

    /**
     * Inflates the layout into this view; in the layout editor's edit mode it stops there,
     * creating no game logic or listeners.
     */
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.game_board, this, true);

        if (!isInEditMode()) {
            setupClickListeners();
            gameLogic = new GameLogic(context, gameLogicCallbacks);
            letterBoard = findViewById(R.id.gameboard_letterView);
            letterBoard.setBoardCellType(UserMgr.getCellType());
            letterBoard.setCallbacks(letterBoardCallbacks);
        }
    }

    /**
     * Reloads the specs, then builds a fresh four-frame animation whose frame time shrinks as the
     * level rises: level 1 gives 90 ms per frame and level 5 gives 50 ms. The new drawable
     * replaces the image, so each call discards the previous animation.
     */
    private void setupWordOMatic() {
        getWOMSpecs();
        int animDuration = 100-(womSpecs[0] * 10);
        womAnimation = new AnimationDrawable();
        womAnimation.addFrame(SoodexTools.loadDrawable(context.getResources(), R.drawable.ic_wom_ani1), animDuration);
        womAnimation.addFrame(SoodexTools.loadDrawable(context.getResources(), R.drawable.ic_wom_ani2), animDuration);
        womAnimation.addFrame(SoodexTools.loadDrawable(context.getResources(), R.drawable.ic_wom_ani3), animDuration);
        womAnimation.addFrame(SoodexTools.loadDrawable(context.getResources(), R.drawable.ic_wom_ani4), animDuration);

        ((ImageView)findViewById(R.id.gameboard_ivWordOMatic)).setImageDrawable(womAnimation);
    }

    private void setupClickListeners() {
        findViewById(R.id.gameboard_layGameOver).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before gameOverClickTime are dropped; before any game over the value is 0,
                // so taps pass.
                if (System.currentTimeMillis() > gameOverClickTime) gameBoardCallbacks.onGameOverClicked();
            }
        });

        findViewById(R.id.gameboard_layHint).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameLogic.requestHint(0);
            }
        });

        // Returning false leaves the event unconsumed, so the click listener above still requests
        // the hint after the icon swaps.
        findViewById(R.id.gameboard_layHint).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) ((ImageView)findViewById(R.id.gameboard_ivHint)).setImageResource(hintPressedIcon);
                else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE || event.getActionMasked() == MotionEvent.ACTION_CANCEL) ((ImageView)findViewById(R.id.gameboard_ivHint)).setImageResource(hintEnabledIcon);
                return false;
            }
        });
    }

    /**
     * Swaps the hidden-word list for a coloured message and swaps back after duration ms. Each
     * call posts its own restore, and any exception during the restore is ignored.
     */
    private void showMessage(String message, boolean isError,final int duration) {
        findViewById(R.id.gameboard_svHiddenWords).setVisibility(INVISIBLE);
        TextView_Soodex tv = findViewById(R.id.gameboard_tvMessageBoard);
        tv.setVisibility(VISIBLE);
        tv.setText(message);
        if (isError) tv.setTextColor(Color.RED);
        else tv.setTextColor(Color.WHITE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.gameboard_tvMessageBoard).setVisibility(INVISIBLE);
                    findViewById(R.id.gameboard_svHiddenWords).setVisibility(VISIBLE);
                } catch (Exception e) {}
            }
        }, duration);
    }

    /**
     * Slides the grid, word list and hint button in from different edges, plus both Word-O-Matic
     * icons in adventure mode, which share the right-side animation.
     */
    public void playIntroAnimations() {
        if (animateIntro) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.ani_bottom_in);
            findViewById(R.id.gameboard_letterView).startAnimation(anim);

            anim = AnimationUtils.loadAnimation(context, R.anim.ani_left_in);
            findViewById(R.id.gameboard_svHiddenWords).startAnimation(anim);

            anim = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            findViewById(R.id.gameboard_layHint).startAnimation(anim);

            if (GameLogic.GameType.ADVENTURE.equals(gameLogic.getGameType())) {
                findViewById(R.id.gameboard_ivWordOMatic).startAnimation(anim);
                findViewById(R.id.gameboard_ivWordOMaticLevel).startAnimation(anim);
            }
            animateIntro=false;
        }
    }

    /**
     * The ticker runs in adventure mode, or in practice when the third practice-state entry is not
     * -1, and the state check keeps a second loop from starting while one is running. The
     * Word-O-Matic is rebuilt and started only in adventure mode while words remain hidden.
     */
    public void startTimers() {
        //Timers
        if ((GameLogic.GameType.ADVENTURE.equals(gameLogic.getGameType()) || (GameLogic.GameType.PRACTICE.equals(gameLogic.getGameType()) && UserMgr.getPracticeState()[2] != -1)) && ticker.getState() != 1) {
            ticker.start();
            handler.postDelayed(ticker, 0);
        }

        //WOM
        if (GameLogic.GameType.ADVENTURE.equals(gameLogic.getGameType()) && gameLogic.getWordCollection().getUnrevealedCount() > 0) {
            setupWordOMatic();
            womAnimation.start();
        }
    }

    /**
     * removeCallbacks drops the pending tick, and state 2 makes any tick that still runs exit
     * without reposting; a later start() resets the state.
     */
    public void stopTimers() {
        ticker.requestStop();
        handler.removeCallbacks(ticker);

        if (womAnimation != null && womAnimation.isRunning()) womAnimation.stop();
    }

    /**
     * Lives 1 to 7 pick the matching icon pair, and any other count, including 0 or a negative
     * value, picks the zero-life pair. Both icons are stored for the touch listener.
     */
    public void updateHintIcon() {
        switch (UserMgr.getLives())
        {
            case 1:
                hintEnabledIcon = R.drawable.ic_hint1_enabled;
                hintPressedIcon = R.drawable.ic_hint1_pressed;
                break;
            case 2:
                hintEnabledIcon=R.drawable.ic_hint2_enabled;
                hintPressedIcon=R.drawable.ic_hint2_pressed;
                break;
            case 3:
                hintEnabledIcon = R.drawable.ic_hint3_enabled;
                hintPressedIcon = R.drawable.ic_hint3_pressed;
                break;
            case 4:
                hintEnabledIcon = R.drawable.ic_hint4_enabled;
                hintPressedIcon = R.drawable.ic_hint4_pressed;
                break;
            case 5:
                hintEnabledIcon = R.drawable.ic_hint5_enabled;
                hintPressedIcon = R.drawable.ic_hint5_pressed;
                break;
            case 6:
                hintEnabledIcon = R.drawable.ic_hint6_enabled;
                hintPressedIcon = R.drawable.ic_hint6_pressed;
                break;
            case 7:
                hintEnabledIcon = R.drawable.ic_hint7_enabled;
                hintPressedIcon = R.drawable.ic_hint7_pressed;
                break;
            default:
                hintEnabledIcon = R.drawable.ic_hint0_enabled;
                hintPressedIcon = R.drawable.ic_hint0_pressed;
                break;
        }

        ((ImageView)findViewById(R.id.gameboard_ivHint)).setImageResource(hintEnabledIcon);
    }

    /**
     * Resets the main icon to off and shows the level badge found by name, for example "ic_wom_l3"
     * for level 3; exceptions from the lookup or the image set are logged and not rethrown.
     */
    public void updateWordOMaticLevel() {
        ((ImageView)findViewById(R.id.gameboard_ivWordOMatic)).setImageResource(R.drawable.ic_wom_off);

        int resourceId = 0;
        try {
            String img = "ic_wom_l" + String.valueOf(womSpecs[0]);
            resourceId = context.getResources().getIdentifier(img, "drawable", SoodexApp.getAppPackage());
            ((ImageView) findViewById(R.id.gameboard_ivWordOMaticLevel)).setImageResource(resourceId);
        } catch (Exception err) {SoodexApp.logException(err);}
    }

    /**
     * Strikes out, recolours and dims every found word that has a view. ORing the flag again
     * leaves it set, so calling this repeatedly is harmless.
     */
    public void markFoundWords(WordCollection wc) {
        for (int i = 0; i < wc.size(); i++) {
            Word w = wc.get(i);
            if (w.isFound()==true) {
                TextView_Soodex tv = findViewWithTag("HW"+String.valueOf(i));
                if (tv != null) {
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tv.setTextColor(Color.parseColor(w.getColor()));
                    tv.setAlpha(0.4f);
                }
            }
        }
    }

    public GameLogic getGameLogic() {
        return gameLogic;
    }

    /**
     * Shows the overlay right away, then asks the logic to end the game.
     */
    public void showGameOver() {
        findViewById(R.id.gameboard_layGameOver).setVisibility(View.VISIBLE);
        gameLogic.endGame();

    }

    /**
     * The Word-O-Matic icons show only in adventure mode and are otherwise hidden while keeping
     * their layout space.
     */
    public void updateWordOMaticVisibility() {
        if (GameLogic.GameType.ADVENTURE.equals(gameLogic.getGameType())) {
            findViewById(R.id.gameboard_ivWordOMatic).setVisibility(VISIBLE);
            findViewById(R.id.gameboard_ivWordOMaticLevel).setVisibility(VISIBLE);
        }
        else {
            findViewById(R.id.gameboard_ivWordOMatic).setVisibility(INVISIBLE);
            findViewById(R.id.gameboard_ivWordOMaticLevel).setVisibility(INVISIBLE);
        }
    }

    /**
     * startTimers' state check means restarting while the ticker is running does not start a
     * second loop.
     */
    public void restart() {
        gameLogic.restart();
        startTimers();
        findViewById(R.id.gameboard_layGameOver).setVisibility(View.GONE);
    }

    /**
     * Must be set before a board loads or resets, since the logic callbacks call it directly; only
     * the ticker checks it for null.
     */
    public void setGameBoardCallbacks(GameBoardCallbacks gameBoardCallbacks) {
        this.gameBoardCallbacks = gameBoardCallbacks;
    }

    /**
     * Nulls both references, so the ticker stops on its next run; no other board method may be
     * called afterwards.
     */
    public void release() {
        gameLogic.release();
        gameLogic= null;

        letterBoard.release();
        letterBoard=null;
    }

    /**
     * Returns the logic's result and toggles the Word-O-Matic only when the resume succeeds;
     * practice hides it, and every other type shows it and rebuilds it.
     */
    public boolean resumeGame(int stage, int level) {
        boolean resumed = gameLogic.resumeGame(stage, level);

        if (resumed) {
            if (GameLogic.GameType.PRACTICE.equals(gameLogic.getGameType())) {
                findViewById(R.id.gameboard_ivWordOMatic).setVisibility(INVISIBLE);
                findViewById(R.id.gameboard_ivWordOMaticLevel).setVisibility(INVISIBLE);
            } else {
                findViewById(R.id.gameboard_ivWordOMatic).setVisibility(VISIBLE);
                findViewById(R.id.gameboard_ivWordOMaticLevel).setVisibility(VISIBLE);
                // Re-creating the Word-O-Matic here picks up any change to its specs since the
                // game was left.
                setupWordOMatic();
            }
        }

        return resumed;
    }

    /**
     * Switches the logic to reveal-all and refreshes the grid highlights, then unhides every
     * hidden word in place without the slide animation.
     */
    public void revealAllWords() {
        gameLogic.setRevealAll(true);
        letterBoard.setHighlightWords(gameLogic.getHighlightWords());
        showWords(true);
    }

    /**
     * Pauses the logic before stopping the ticker and the Word-O-Matic animation.
     */
    public void pauseGame() {
        gameLogic.pause();
        stopTimers();
    }
}
