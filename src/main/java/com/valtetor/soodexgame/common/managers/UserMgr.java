package com.valtetor.soodexgame.common.managers;

import android.content.Context;

import com.google.android.gms.games.Games;
import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.gui.LetterBoardView;
import com.valtetor.soodexgame.game.managers.LastGame;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.security.InvalidParameterException;
import java.util.Arrays;

// user management and different profile/user features
public class UserMgr
{
    // constants
    private final static String defaultPracticeState = String.valueOf((int)'a') + "|" + String.valueOf(1) + "|" + String.valueOf(-1);

    // members
    private Context context;
    private static String defaultPageState, defaultMilestoneState;
    private String pageState = null, milestoneState = null;
    private AchievementMgr achievementMgr;

    // constructor
    public UserMgr(Context context)
    {
        this.context = context;
        this.achievementMgr = new AchievementMgr(this.context);

        // build and set default PageState
        int pageLength = Integer.valueOf(this.context.getString(R.string.MAPDATA_TOTAL_PAGES)) * 35; // one page map stores 35 cells
        int milestoneLength = Integer.valueOf(this.context.getString(R.string.MAPDATA_TOTAL_MILESTONES)); // (each milestone has a corresponding cell)
        // Index 0 holds the "x" placeholder, so level n lives at index n. With 2 total pages this
        // gives "x" plus 70 zeros, length 71.
        defaultPageState = "x" + new String(new char[pageLength]).replace("\0", "0"); // "x" = reserved for indexing by 1
        // The "x11" prefix puts milestone 1 at index 3, which is why the milestone readers below
        // add 2 to the index.
        defaultMilestoneState = "x11" + new String(new char[milestoneLength]).replace("\0", "0");

        // Stored states may be shorter than the defaults built above, so both are extended below
        // instead of being used as loaded.
        pageState = SoodexApp.getSPMgr().getString("sp_us024", defaultPageState);
        milestoneState = SoodexApp.getSPMgr().getString("sp_us027", defaultMilestoneState);

        // update the page state value with any length changes
        if(pageState.length() < defaultPageState.length())
            pageState += defaultPageState.substring(pageState.length(), defaultPageState.length());

        // update the milestone state value with any length changes
        if(milestoneState.length() < defaultMilestoneState.length())
            milestoneState += defaultMilestoneState.substring(milestoneState.length(), defaultMilestoneState.length());
    }
    ///******** GETTERS AND SETTERS ********///
    // get profile ID
    public static String getProfileId()
    {
        return SoodexApp.getSPMgr().getString("sp_us001", null);
    }

    // gets the player id the game server handed out, 0 before the first sync
    public static int getUserId()
    {
        return SoodexApp.getSPMgr().getInt("spus_0600", 0);
    }

    // stores the player id the game server handed out
    public static void setSoodexUserId(int userId)
    {
        SoodexApp.getSPMgr().putInt("spus_0600", userId);
    }

    // pro mode option switching
    public static void applyProMode(int proMode)
    {
        switch(proMode)
        {
            case 0:
            case 1:
            case 3:
            case 4: setProMode(proMode); break;
            // Removing the key makes getProMode fall back to 0.
            case 2: SoodexApp.getSPMgr().remove("sp_us032"); break;                 // remove pro mode preference
            default: SoodexApp.logException(new InvalidParameterException("Wrong value: " + String.valueOf(proMode)));
        }
    }

    // stores the given pro mode; modes 0 and 1 only replace modes 0 and 1
    public static void setProMode(int proMode)
    {
        // Modes 0 and 1 never overwrite a stored 3 or 4, while 3 and 4 always overwrite.
        int currentProMode = getProMode();
        if(proMode == 0 || proMode == 1)
        {
            if(currentProMode == 0 || currentProMode == 1)
                SoodexApp.getSPMgr().putInt("sp_us032", proMode);
        }
        else if(proMode == 3 || proMode == 4)
            SoodexApp.getSPMgr().putInt("sp_us032", proMode);
        else
            SoodexApp.logException(new InvalidParameterException("Wrong value: " + String.valueOf(proMode)));
    }

    // stores the server's pro flag as mode 1 or 0, which never replaces a stored 3 or 4
    public static void setPro(boolean pro)
    {
        setProMode(pro ? 1 : 0);
    }

    // gets the stored pro mode
    public static int getProMode()
    {
        return SoodexApp.getSPMgr().getInt("sp_us032", 0);
    }

    // tells whether pro mode is active
    public static boolean isPro()
    {
        return isProWithDefault(0);
    }

    // tells whether pro mode is active, using the given mode when none is stored
    public static boolean isProWithDefault(int proMode)
    {
        try
        {
            // If the stored value cannot be read as an int, the key is dropped and the passed
            // default is used.
            proMode = SoodexApp.getSPMgr().getInt("sp_us032", proMode);
        }
        catch(Exception e)
        {
            SoodexApp.getSPMgr().remove("sp_us032");
        }
        switch(proMode)
        {
            case 1:
            case 4: return true;
            case 0:
            case 3: return false;
            default:
                SoodexApp.reportException(new InvalidParameterException(), "Pro case not valid:" + String.valueOf(proMode));
                return false;
        }
    }

    // getter for dificulty preference value
    public static int getDifficulty()
    {
        return SoodexApp.getSPMgr().getInt("sp_us026", 1);
    }

    // gets the current score
    public static int getScore()
    {
        return SoodexApp.getSPMgr().getInt("sp_us004", 40);
    }

    // gets the additional score bonus
    public static int getScoreBonus()
    {
        return SoodexApp.getSPMgr().getInt("sp_us010", 0);
    }

    // tells whether the board flag is set
    public static boolean isBoardFlag()
    {
        return SoodexApp.getSPMgr().getBoolean("sp_us033", false);
    }

    // tells whether the feature switch is on
    public static boolean isFeatureEnabled()
    {
        return SoodexApp.getSPMgr().getBoolean("spus_0321", false);
    }

    // gets the stored feature switch, null if none is stored
    public static Boolean getFeatureSetting()
    {
        return SoodexApp.getSPMgr().getBooleanOrNull("spus_0321");
    }

    // stores the feature switch
    public static void setFeatureEnabled(boolean enabled)
    {
        SoodexApp.getSPMgr().putBoolean("spus_0321", enabled);
    }

    // gets the current level
    public static int getCurrentLevel()
    {
        return SoodexApp.getSPMgr().getInt("sp_us002", 0);
    }

    // sets the current level
    public static void setCurrentLevel(int currentLevel)
    {
        // Zero or negative levels are ignored, which leaves the previous value stored.
        if(currentLevel > 0) SoodexApp.getSPMgr().putInt("sp_us002", currentLevel); // should always be larger than 0
    }

    // removes the stored current level
    public static void clearCurrentLevel()
    {
        SoodexApp.getSPMgr().remove("sp_us002");
    }

    // the stage whose mascot the boards hide: 0 for any mascot, 49 or 51 for one mascot's stage
    public static int getCurrentStage()
    {
        return SoodexApp.getSPMgr().getInt("sp_us034", 0);
    }

    // gets the current max streak
    public static int getMaxStreak()
    {
        return SoodexApp.getSPMgr().getInt("sp_us028", 1);
    }

    // updates max streak value with passed streak value
    public static void updateMaxStreak(int streak) // in: current streak
    {
        int maxStreak = getMaxStreak();

        if(maxStreak < streak)
            SoodexApp.getSPMgr().putInt("sp_us028", streak);
    }

    // gets the stored high score
    public static int getHighScore()
    {
        return SoodexApp.getSPMgr().getInt("sp_us029", 0);
    }

    // stores the given score if it beats the high score
    public static void updateHighScore(int score)
    {
        if(score > getHighScore())
            SoodexApp.getSPMgr().putInt("sp_us029", score);
    }

    // stores the high score and submits it to the leaderboard if it was not submitted yet
    public static void submitHighScore(Context context, int score)
    {
        int highScore = SoodexApp.getSPMgr().getInt("sp_us029", 0);
        int submittedScore = SoodexApp.getSPMgr().getInt("sp_us030", 0);
        // If the new score is not higher, the stored high score is the one considered for
        // submission.
        if(highScore < score)
            SoodexApp.getSPMgr().putInt("sp_us029", score);
        else
            score = highScore;

        if(submittedScore < score)
        {
            try
            {
                String leaderboardId = context.getString(R.string.leaderboard_best_players);
                if(leaderboardId != null && SoodexApp.getSignedInAccount() != null)
                    Games.getLeaderboardsClient(context, SoodexApp.getSignedInAccount()).submitScore(leaderboardId, score);
                // The score is marked as submitted even when no account is signed in. It is
                // skipped only when an exception is thrown before this line.
                SoodexApp.getSPMgr().putInt("sp_us030", score);
            }
            catch(Exception e)
            {
                SoodexApp.logException(e);
            }
        }
    }

    // gets the accumulated extra points
    public static int getExtraPoints()
    {
        return SoodexApp.getSPMgr().getInt("sp_us031", 0);
    }

    // adds to the accumulated extra points
    public static void addExtraPoints(int addBy)
    {
        // No clamp here, unlike coins and score.
        SoodexApp.getSPMgr().putInt("sp_us031", getExtraPoints() + addBy);
    }

    // get current profile name
    public static String getProfileName()
    {
        return SoodexApp.getSPMgr().getString("sp_us003", null);
    }

    // the player's figures sent with the profile: won levels, games, leaderboard score, digit sum, completed cells
    public String getProfileData()
    {
        return SoodexTools.joinIntArray(new int[]{getLevelCount(), getGameCount(), getLeaderboardScore(), getDigitSum(), getCompletedCells()});
    }

    // saves profile name
    public void setProfileName(String name)
    {
        if(getProfileId() != null && name != null) SoodexApp.getSPMgr().putString("sp_us003", name);
    }

    // stores the clue count
    public static void setClues(int clues)
    {
        SoodexApp.getSPMgr().putInt("sp_us007", clues);
    }

    // get the number of available clues
    public static int getClueCount()
    {
        return SoodexApp.getSPMgr().getInt("sp_us007", 0);
    }

    // gets clue bonus number
    public static int getClueBonus()
    {
        return SoodexApp.getSPMgr().getInt("sp_us012", 0);
    }

    // stores the hint count
    public static void setHints(int hints)
    {
        SoodexApp.getSPMgr().putInt("sp_us006", hints);
    }

    // gets the available hints count
    public static int getHints()
    {
        return SoodexApp.getSPMgr().getInt("sp_us006", 0);
    }

    // gets the Word-O-Matic level
    public static int getWomLevel()
    {
        return SoodexApp.getSPMgr().getInt("spus_0602", 1);
    }

    // stores the Word-O-Matic level
    public static void setWomLevel(int womLevel)
    {
        SoodexApp.getSPMgr().putInt("spus_0602", womLevel);
    }

    // gets the coin tree level
    public static int getCoinTreeLevel()
    {
        return SoodexApp.getSPMgr().getInt("spus_0601", 1);
    }

    // stores the coin tree level
    public static void setCoinTreeLevel(int coinTreeLevel)
    {
        SoodexApp.getSPMgr().putInt("spus_0601", coinTreeLevel);
    }

    // gets extra hint bonus number
    public static int getHintBonus()
    {
        return SoodexApp.getSPMgr().getInt("sp_us013", 0);
    }

    // get current stored page map state string
    public static String getPageState()
    {
        String storedString = SoodexApp.getSPMgr().getString("sp_us024", defaultPageState);
        // Pads a shorter stored map with '0' up to the default length so the index for every level
        // exists. The padded value is not written back.
        return (storedString.length() < defaultPageState.length()) ?
                storedString + new String(new char[defaultPageState.length() - storedString.length()]).replace("\0", "0") : storedString;
    }

    // gets the stored cell type
    public static LetterBoardView.BoardCellType getCellType()
    {
        try
        {
            String cellType = SoodexApp.getSPMgr().getString("spus_0500", LetterBoardView.BoardCellType.BORDERLESS.toString());
            // An empty or unknown stored name falls back to BORDERLESS, and an unknown name is
            // also logged.
            if(cellType != null && cellType.length() > 0)
            {
                return LetterBoardView.BoardCellType.valueOf(cellType);
            }
        }
        catch(Exception e)
        {
            SoodexApp.logException(e);
        }
        return LetterBoardView.BoardCellType.BORDERLESS;
    }

    // stores the cell type
    public static void setCellType(LetterBoardView.BoardCellType cellType)
    {
        SoodexApp.getSPMgr().putString("spus_0500", cellType.toString());
    }

    // gets the range marker preferences: [0] start, [1] end
    public static int[] getRangeMarkers()
    {
        int[] markersOut = new int[2];
        // Missing markers read as "0|0", meaning no range yet.
        SoodexTools.parseIntArray(SoodexApp.getSPMgr().getString("sp_us025b", "0|0"), markersOut);
        return markersOut;
    }

    // gets the preference for won levels
    public static int getLevelCount()
    {
        return SoodexApp.getSPMgr().getInt("sp_us020", 0);
    }

    // updates the won levels counter
    public static void incrementLevelCount()
    {
        int levelCount = getLevelCount() + 1;
        SoodexApp.getSPMgr().putInt("sp_us020", levelCount);

        // track the first ten levels and the level milestones
        switch(levelCount)
        {
            // Events fire for levels 1 to 10 and for 25, 50, 100 and 200 only.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 25:
            case 50:
            case 100:
            case 200:
                FirebaseMgr.logEvent("sdx_level" + String.valueOf(levelCount), null);
                break;
            default:
                break;
        }
    }

    // gets previously used dificulty parameters
    public int[] getDifficultyParams()
    {
        int[] diffParams = new int[3];
        // Index 0 is the stored difficulty, and indexes 1 and 2 come from the table below. Unknown
        // values use the difficulty 1 pair.
        int difficulty = diffParams[0] = getDifficulty();
        switch(difficulty)
        {
            case 1:
                diffParams[1] = 1; diffParams[2] = 5; break;
            case 2:
                diffParams[1] = 1; diffParams[2] = 4; break;
            case 3:
                diffParams[1] = 1; diffParams[2] = 3; break;
            case 4:
                diffParams[1] = 2; diffParams[2] = 5; break;
            case 5:
                diffParams[1] = 2; diffParams[2] = 4; break;
            case 6:
                diffParams[1] = 2; diffParams[2] = 3; break;
            case 7:
                diffParams[1] = 3; diffParams[2] = 3; break;
            case 8:
                diffParams[1] = 3; diffParams[2] = 2; break;
            case 9:
                diffParams[1] = 3; diffParams[2] = 1; break;
            default:
                diffParams[1] = 1; diffParams[2] = 5; // default: same as diff 1
        }
        return diffParams;
    }

    // get the number of previous adventure retries
    public static int getRetryCount()
    {
        return SoodexApp.getSPMgr().getInt("sp_us021", 0);
    }

    // returns true if a cell type has been previously stored
    public static boolean hasSavedCellType()
    {
        return SoodexApp.getSPMgr().getString("spus_0500", null) != null;
    }



    ///******** METHODS ********///
    public static boolean consumeLife()
    {
        int lifeCount = getLives();
        if(lifeCount > 0)
        {
            // Lives are never taken below 0. With no lives left this returns false and stores
            // nothing.
            SoodexApp.getSPMgr().putInt("spus_0400", --lifeCount); // removes 1 life
            return true;
        }
        return false;
    }

    // sets the lives to one
    public static void grantSingleLife()
    {
        SoodexApp.getSPMgr().putInt("spus_0400", 1);
    }

    // tells whether the second to last level has been won (sp_us022 set to 1, or 2 once shown)
    public static boolean isGameFinished()
    {
        return SoodexApp.getSPMgr().getInt("sp_us022", 0) > 0;
    }

    // increments the adventure retry counter
    public static void incrementRetryCount()
    {
        SoodexApp.getSPMgr().putInt("sp_us021", getRetryCount()+1);
    }

    // adds coins to both total & spendable values
    public void addCoins(int addBy)
    {
        if(addBy == 0) return;

        int currentCoinValue = getCoins();
        int newCoinValue = currentCoinValue + addBy;

        // max / min coins
        if(newCoinValue > 50000)
        {
            // Clamps coins to 0..50000. Current 49990 plus 20 becomes plus 10. If the current
            // value is already outside the range, addBy becomes 0 and nothing changes.
            addBy = (currentCoinValue < 50000) ? 50000 - currentCoinValue : 0;
        }
        else if(newCoinValue < 0)
        {
            addBy = (currentCoinValue > 0) ? 0 - currentCoinValue : 0;
        }

        // add to total as well:
        SoodexApp.getSPMgr().putInt("sp_us0011", getTotalCoins() + addBy);
        // add to counter and set
        SoodexApp.getSPMgr().putInt("sp_us005", getCoins() + addBy);
    }

    // tries to spend a certain amount of coins
    public static boolean trySpendCoins(int amountToSpend)
    {
        // Zero or negative amounts are refused. A spend larger than the balance leaves both
        // counters untouched.
        if(amountToSpend > 0)
        {
            int remainingCoins = getCoins() - amountToSpend;
            if(remainingCoins < 0) return false;

            // remove from total
            SoodexApp.getSPMgr().putInt("sp_us0011", getTotalCoins() - amountToSpend);
            // set new coin value
            SoodexApp.getSPMgr().putInt("sp_us005", remainingCoins);
            return true;
        }
        return false;
    }

    // adds score to score & score bonus
    public void addScore(int addBy)
    {
        if(addBy == 0) return;

        int scoreTotal = getScore();
        int newScoreValue = scoreTotal + addBy;

        // min / max values for score:
        if(newScoreValue > 100000)
        {
            // Clamps the score to 0..100000. 99950 plus 100 stores 100000 and adds only 50 to the
            // bonus.
            addBy = (scoreTotal < 100000) ? 100000 - scoreTotal : 0;
            newScoreValue = 100000;
        }
        else if(newScoreValue < 0)
        {
            addBy = (scoreTotal  > 0) ? 0 - scoreTotal : 0;
            newScoreValue = 0;
        }

        // add to score bonus
        SoodexApp.getSPMgr().putInt("sp_us010", getScoreBonus() + addBy);
        // add to main counter and set
        SoodexApp.getSPMgr().putInt("sp_us004", newScoreValue);
    }

    // adds sum to digit total and level total, stores update in preferences
    public void addTotals(int addDigitBy, int addLevelBy)
    {
        // digitTotal
        int digitTotal = SoodexApp.getSPMgr().getInt("sp_us008", 0);
        // Neither total is clamped, and negative additions lower them.
        SoodexApp.getSPMgr().putInt("sp_us008", digitTotal + addDigitBy);

        // levelTotal
        int levelTotal = SoodexApp.getSPMgr().getInt("sp_us009", 0);
        SoodexApp.getSPMgr().putInt("sp_us009", levelTotal + addLevelBy);
    }

    // sets the board flag
    public static void setBoardFlag()
    {
        SoodexApp.getSPMgr().putBoolean("sp_us033", true);
    }

    // tries to switch to given profile id, resetting the stored data of a previous profile
    public boolean switchProfile(String profileId)
    {
        if(profileId != null)
        {
            String currProfileId = getProfileId();
            if(!profileId.equals(currProfileId))
            {
                // The previous profile's data is wiped only when one existed. A first login keeps
                // any local progress.
                if(currProfileId != null) resetProfile(); //upon new login or other profile selected
                // Set after the reset, because resetProfile removes sp_us033.
                setBoardFlag();
                SoodexApp.getSPMgr().putString("sp_us001", profileId);
                return true;
            }
        }
        else SoodexApp.logException(new NullPointerException("Profile NULL!"));
        return false;
    }

    // resets profile stored preference values
    public void resetProfile()
    {
        // The cached strings must be reset too, otherwise the next write would store the old
        // profile's map again.
        pageState = defaultPageState;
        milestoneState = defaultMilestoneState;

        SPMgr sp = SoodexApp.getSPMgr();
        // sp_us023, spus_0321 and spus_0326 are not in this list and survive a profile reset.
        sp.remove("sp_us001");
        sp.remove("sp_us002");
        sp.remove("sp_us003");
        sp.remove("sp_us004");
        sp.remove("sp_us005");
        sp.remove("sp_us006");
        sp.remove("sp_us007");
        sp.remove("sp_us008");
        sp.remove("sp_us009");
        sp.remove("sp_us010");
        sp.remove("sp_us0011");
        sp.remove("sp_us012");
        sp.remove("sp_us013");
        sp.remove("sp_us014");
        sp.remove("sp_us015");
        sp.remove("sp_us016");
        sp.remove("sp_us017");
        sp.remove("sp_us018");
        sp.remove("sp_us019");
        sp.remove("sp_us020");
        sp.remove("sp_us021");
        sp.remove("sp_us022");
        sp.remove("sp_us024");
        sp.remove("sp_us025b");
        sp.remove("sp_us026");
        sp.remove("sp_us027");
        sp.remove("sp_us028");
        sp.remove("sp_us029");
        sp.remove("sp_us030");
        sp.remove("sp_us031");
        sp.remove("sp_us032");
        sp.remove("sp_us033");
        sp.remove("spus_0400");
        sp.remove("spus_0500");

        // This runs after the preference keys are removed.
        SoodexApp.getBuildState().reset();
        achievementMgr.reset();
    }

    // function for adding value to leaderboard
    public boolean addLeaderboardScore(int addScoreBy)
    {
        if(addScoreBy > 0)
        {
            int newLeaderboardScore = getLeaderboardScore() + addScoreBy;

            SoodexApp.getSPMgr().putInt("sp_us017", newLeaderboardScore);

            // submit score to the leaderboard if connected
            try
            {
                if(SoodexApp.getApiClient() != null && SoodexApp.getApiClient().isConnected())
                    Games.Leaderboards.submitScore(SoodexApp.getApiClient(), context.getString(R.string.leaderboard_best_players), newLeaderboardScore);
            }
            catch(Exception e)
            {
                SoodexApp.logException(e);
            }
        }
        return false;
    }

    // function for refilling lives
    public static boolean refillLivesWithCoins()
    {
        boolean hasBoughtHealth = trySpendCoins(10);
        // 10 coins refill lives to 7, the upper limit enforced in getLives.
        if(hasBoughtHealth) SoodexApp.getSPMgr().putInt("spus_0400", 7);
        return hasBoughtHealth;
    }

    // increments the played games counter
    public static void incrementGameCount()
    {
        SoodexApp.getSPMgr().putInt("sp_us019", getGameCount() + 1);
    }

    public static void trackUsageMilestone()
    {
        // event tracking for every n-th usage
        try
        {
            int usageCount = SoodexApp.getSPMgr().getInt("spus_0326", 0) + 1;
            SoodexApp.getSPMgr().putInt("spus_0326", usageCount);
            // Fires at usage 50 and 100, at 250, 500 and 750, and then at every multiple of 500.
            if(usageCount <= 100 && SoodexTools.mod(usageCount, 50) == 0 ||
                    usageCount < 1000 && SoodexTools.mod(usageCount, 250) == 0 ||
                    SoodexTools.mod(usageCount, 500) == 0)
                FirebaseMgr.logEvent(FirebaseMgr.E_USAGE_EVENT + String.valueOf(usageCount), null);
        }
        catch(Exception e)
        {
            SoodexApp.logException(e);
        }
    }

    // recreates the achievement manager
    public void resetAchievements()
    {
        achievementMgr = new AchievementMgr(context);
    }

    // handles achievements, coins, levels and page state on a level basis
    public void playAdventureLevel(int levelNo, int resCode, int difCode, int[] scoreAndCoins)
    {
        incrementGameCount();

        LastGame lg = new LastGame(GameLogic.GameType.ADVENTURE);
        lg.reset();
        int[] achievedAchievements;
        // resCode 1 is a win and 2 counts a retry. Other codes still record the game and check
        // achievements.
        switch(resCode)
        {
            case 1:
                incrementLevelCount();

                // flag set once the second to last level is won
                if(levelNo == SoodexApp.getTotalLevels() - 1)
                {
                    if(SoodexApp.getSPMgr().getInt("sp_us022", 0) == 0)
                        SoodexApp.getSPMgr().putInt("sp_us022", 1);
                }

                addLeaderboardScore(GameLogic.getLeaderboardPoints(difCode));
                addScore(scoreAndCoins[0]);
                addCoins(scoreAndCoins[1]);

                // every level except the last one updates the page state
                if(levelNo != SoodexApp.getTotalLevels())
                {
                    // The rewards and first-completion events below are given only while the
                    // level's cell is still 0.
                    if(Character.getNumericValue(pageState.charAt(levelNo)) == 0) // if this level was not completed before
                    {
                        FirebaseMgr.logEvent(FirebaseMgr.D_LEVEL +String.valueOf(levelNo), null);
                        if(SoodexApp.isExtraTrackingEnabled())
                            FirebaseMgr.logEvent(FirebaseMgr.E_LEVEL +String.valueOf(levelNo), null);

                        saveTutorialStep(levelNo);
                        lg.setLevel(SoodexApp.getLevelsMgr().getLevel(levelNo));
                        addCoins(lg.getPrizeBonus()[0]); // reward player

                        addHints(lg.getPrizeBonus()[1]);
                        addClues(lg.getPrizeBonus()[2]);
                        SoodexApp.saveSetting("currentLevel", String.valueOf(levelNo));
                    }
                    // Runs on every win so that a replay at a better difficulty can raise the
                    // cell.
                    updateCell(levelNo, difCode);
                }

                break;
            case 2:
                incrementRetryCount();
                break;
            default:
                break;
        }
        // Achievements are checked after all counters above are updated, so they see this game's
        // result.
        achievedAchievements = achievementMgr.checkAchievements();
        lg.setAchievementCount(achievedAchievements[0]);
        // Keeps the two entries after the count, indexes 1 and 2.
        lg.setAchievements(Arrays.copyOfRange(achievedAchievements, 1, 3));

        lg.save(); // registers last game in preferences
    }

    // raises the stored cell value of a level and widens the range markers to include it
    private void updateCell(int levelNo, int difCode)
    {
        int currentValue = Character.getNumericValue(pageState.charAt(levelNo));
        // difCode 0 gives 3 and difCode 2 gives 1. The stored cell is only raised, never lowered.
        int newValue = 3 - difCode;
        if(newValue > currentValue && newValue <= 3)
        {
            // The digit sum grows only by the raise. A cell going from 1 to 3 adds 2.
            SoodexApp.getSPMgr().putInt("sp_us018", getDigitSum() + (newValue - currentValue));
            char[] cells = pageState.toCharArray();
            cells[levelNo] = Character.forDigit(newValue, 10);
            pageState = new String(cells);
            SoodexApp.getSPMgr().putString("sp_us024", pageState);

            int[] rangeMarkers = getRangeMarkers();
            // A marker of 0 counts as unset, since level indexes start at 1. Markers [5,9] with
            // level 3 become [3,9].
            if(rangeMarkers[0] == 0 || rangeMarkers[0] > levelNo)
                rangeMarkers[0] = levelNo;
            if(rangeMarkers[1] == 0 || rangeMarkers[1] < levelNo)
                rangeMarkers[1] = levelNo;
            SoodexApp.getSPMgr().putString("sp_us025b", SoodexTools.joinIntArray(rangeMarkers));
        }
    }

    // handles progress and achievement details on a practice level basis
    public void playPracticeLevel(int resCode, int[] scoreAndCoins)
    {

        incrementGameCount();
        LastGame lg = new LastGame(GameLogic.GameType.PRACTICE);
        lg.reset();
        int[] achievedAchievements;
        int[] recentParams = getPracticeState();

        switch(resCode)
        {
            case 1:
                incrementLevelCount();
                addScore(scoreAndCoins[0]);
                addCoins(scoreAndCoins[1]);
                // -1 is the starting value of the third practice parameter. While it holds, a win
                // adds nothing to the digit sum.
                if(recentParams[2] != -1) // any other params than starting value
                {
                    // Like the adventure cells, difficulty code 0 adds 3 and code 2 adds 1.
                    int digitImprovementCount = (3 - lg.getMistakes());

                    // add to digit sum
                    SoodexApp.getSPMgr().putInt("sp_us018", getDigitSum() + digitImprovementCount);
                }

                break;
            default:
                // nothing to update.
                break;
        }
        achievedAchievements = achievementMgr.checkAchievements();
        lg.setAchievementCount(achievedAchievements[0]);
        lg.setAchievements(Arrays.copyOfRange(achievedAchievements, 1, 3));

        lg.save(); // registers last game in preferences
    }

    public static int getGameCount()
    {
        return SoodexApp.getSPMgr().getInt("sp_us019", 0);
    }

    // merges the given milestone string into the stored milestone state
    public void saveMilestoneState(String serializedValue)
    {
        if(serializedValue == null || serializedValue.length() <= 0) return;
        // A shorter input is padded with '0' so every stored index can be compared.
        if(serializedValue.length() < milestoneState.length()) // extension
        {
            serializedValue += new String(new char[(milestoneState.length() - serializedValue.length())]).replace("\0", "0");
        }

        // only store the state upon change
        boolean changeFlag = false;
        int specialCount = 0;
        try
        {
            try
            {
                // Starts at 1 to skip the "x" placeholder.
                for(int i = 1; i < serializedValue.length(); i++)
                {
                    // Only indexes from 3 on are real milestones. The count covers those with
                    // value 2 in the incoming string.
                    if(i > 2 && (Character.getNumericValue(serializedValue.charAt(i)) == 2))
                    {
                        specialCount++;
                    }
                    if(Character.getNumericValue(serializedValue.charAt(i)) != Character.getNumericValue(milestoneState.charAt(i)))
                    {                                                           //replace char in milestoneState from value of same index in the given value
                        char milestoneChar[] = milestoneState.toCharArray();
                        milestoneChar[i] =  serializedValue.charAt(i);
                        milestoneState = new String(milestoneChar);

                        changeFlag = true;
                    }
                }
                // set special milestone number
                SoodexApp.getSPMgr().putInt("sp_us016", specialCount);
                // Without a difference nothing is written to sp_us027. The special count above is
                // still stored.
                if(!changeFlag) return;
            }
            catch(Exception e)
            {
                SoodexApp.logException(e);
                // If the comparison fails, the padded incoming string replaces the whole state and
                // is then stored below.
                milestoneState = serializedValue;
            }
        }
        catch(Throwable t)
        {
            // On an error thrown from the catch block, changes already merged are persisted before
            // the error propagates.
            if(changeFlag)
                SoodexApp.getSPMgr().putString("sp_us027", milestoneState);
            throw t;
        }
        SoodexApp.getSPMgr().putString("sp_us027", milestoneState); // update local changes to the actual preference value
    }

    // get the value of a specific milestone
    public int getMilestoneValue(int milestoneIndex)
    {
        if(milestoneIndex < 1) return -1;

        try
        {
            // Milestone indexes start at 1. Index 1 reads character 3, just past the "x11" prefix.
            // Indexes past the end are logged and give -1.
            return Character.getNumericValue(milestoneState.charAt(milestoneIndex + 2)); //3 starting values are irrelevant.
        }
        catch (Exception e)
        {
            SoodexApp.logException(e);
            return -1;
        }
    }

    // returns the number of the currently earned special milestones
    public int getSpecialCount()
    {
        return SoodexApp.getSPMgr().getInt("sp_us016", 0);
    }

    // gets the milestone values from start to end, inclusive
    public String getMilestoneRange(int start, int end)
    {
        // Both ends are inclusive and shifted by the prefix. start 1, end 3 returns characters
        // 3..5 of milestoneState.
        return milestoneState.substring(start + 2, end + 2 + 1);
    }

    // merges the given page map state into the stored page state
    // page 0 covers all pages
    public void updatePageState(String pageMapState, int page)
    {
        int startCell, endCell, i, changesMade = 0;
        int rangeStart = 0, rangeEnd = 0;
        int sum = 0, completedCells = 0;
        if(pageMapState == null) pageMapState = "";
        boolean isRangingFlag = false;

        if(page == 0)
        {
            startCell = 1;
            endCell = pageState.length();
            // For page 0 the incoming string is read with the same indexing as pageState,
            // placeholder included. For a single page, i starts at 0, so its first character maps
            // to startCell.
            i = 1;
        }
        else
        {
            // 35 cells per map page // the numbration of pageMap starts at 1
            startCell = ((page - 1) * 35) + 1;
            // Page p covers cells (p-1)*35+1 up to p*35. Page 2 gives startCell 36 and endCell
            // 71, and the loop below visits 36..70.
            endCell = (page * 35)+1;
            i = 0;
        }

        // This is one more than the cells the loop visits, so the padded input always has at least
        // as many characters as are read.
        int pageLength = endCell - startCell + 1;

        // fill remaining length in case the incoming value is smaller than cell count
        if(pageMapState.length() < pageLength)
            pageMapState = String.format("%1$-" + pageLength + "s", pageMapState).replace(' ', '0');

        for(int cell = startCell; cell < endCell; cell++)
        {
            // Cells are only ever raised. A lower incoming value keeps the stored one and is
            // recorded for the range below.
            if(Character.getNumericValue(pageMapState.charAt(i)) > Character.getNumericValue(pageState.charAt(cell)))
            {                                                           //replace char in pageState from value of same index in pageMap value
                char cells[] = pageState.toCharArray();
                cells[cell] =  pageMapState.charAt(i);
                pageState = new String(cells);
                changesMade = 1;
            }
            else if(Character.getNumericValue(pageMapState.charAt(i)) < Character.getNumericValue(pageState.charAt(cell)))
            {
                if(rangeStart == 0)
                    rangeStart = cell; // first cell lower than the stored one
                rangeEnd = cell;
                isRangingFlag = true;
            }

            // Sums the values after merging, so sp_us018 and sp_us015 reflect the merged map. They
            // are only stored for page 0.
            sum += Character.getNumericValue(pageState.charAt(cell));
            if(Character.getNumericValue(pageState.charAt(cell)) > 0)
                completedCells++;
            i++;
        }
        //-------------------------------------------------------------
        if(page == 0)
        {
            // store the page progress sum value
            SoodexApp.getSPMgr().putInt("sp_us018", sum);
            // store the number of completed cells
            SoodexApp.getSPMgr().putInt("sp_us015", completedCells);
        }
        //-------------------------------------------------------------
        // stores the updated pageState
        if(changesMade == 1)
            SoodexApp.getSPMgr().putString("sp_us024", pageState);
        //-------------------------------------------------------------
        if(isRangingFlag)
        {
            // The range spans the first and last cells where the incoming map was lower than the
            // stored one.
            int[] rangeConfines = new int[2];
            rangeConfines[0] = rangeStart;
            rangeConfines[1] = rangeEnd;

            SoodexApp.getSPMgr().putString("sp_us025b", SoodexTools.joinIntArray(rangeConfines));
        }
        else resetStats();
    }
    //--------------------------------------------------------------------------------------------------------------
    //  Returns the invalid token error message
    public String getErrorToken()
    {
        return "Invalid token";
    }

    // adds clues for the bonus property, too
    public void addClues(int addBy)
    {
        if(addBy == 0) return;

        int clueCount = getClueCount();
        int newClueCount = clueCount + addBy;

        // min / max values for clues
        if(newClueCount > 18)
        {
            addBy = (clueCount < 18) ? 18 - clueCount : 0;
            newClueCount = 18;
        }
        else if(newClueCount < 0)
        {
            addBy = (clueCount  > 0) ? 0 - clueCount : 0;
            newClueCount = 0;
        }

        // add to clue bonus
        SoodexApp.getSPMgr().putInt("sp_us012", getClueBonus() + addBy);
        // add to main counter and set
        SoodexApp.getSPMgr().putInt("sp_us007", newClueCount);
    }

    // adds hints for the bonus property, too
    public void addHints(int addBy)
    {
        if(addBy == 0) return;

        int hintCount = getHints();
        int newHintCount = hintCount + addBy;

        // min / max values for hints
        if(newHintCount > 18)
        {
            addBy = (hintCount < 18) ? 18 - hintCount : 0;
            newHintCount = 18;
        }
        else if(newHintCount < 0)
        {
            addBy = (hintCount  > 0) ? 0 - hintCount : 0;
            newHintCount = 0;
        }

        // add to hint bonus
        SoodexApp.getSPMgr().putInt("sp_us013", getHintBonus() + addBy);
        // add to main counter and set
        SoodexApp.getSPMgr().putInt("sp_us006", newHintCount);
    }

    public AchievementMgr getAchievementMgr()
    {
        return achievementMgr;
    }

    // stores the tutorial step unlocked by the given level
    private void saveTutorialStep(int levelNo)
    {
        int tutorialStep = 0;
        switch(levelNo)
        {
            // Only these levels unlock a tutorial step. Any other level leaves sp_cg013 unchanged.
            case 2: tutorialStep = 1; break;
            case 4: tutorialStep = 2; break;
            case 5: tutorialStep = 7; break;
            case 13:tutorialStep = 3; break;
            case 14:tutorialStep = 8; break;
        }

        if(tutorialStep > 0)
        {
            SoodexApp.getSPMgr().putInt("sp_cg013", tutorialStep);
        }
    }

    public static void setScore(int scoreTotal)
    {
        SoodexApp.getSPMgr().putInt("sp_us004", scoreTotal);
    }

    public static void setCoins(int coinTotal)
    {
        SoodexApp.getSPMgr().putInt("sp_us005", coinTotal);
    }

    // get the current coin count
    public static int getCoins()
    {
        return SoodexApp.getSPMgr().getInt("sp_us005", 10);
    }

    // gets the total coins counter
    public static int getTotalCoins()
    {
        return SoodexApp.getSPMgr().getInt("sp_us0011", 0);
    }

    // gets the number of lives, kept between 0 and 7
    public static int getLives()
    {
        int lifeTotal = SoodexApp.getSPMgr().getInt("spus_0400", 3);

        // Out-of-range stored lives are clamped to 0..7 and written back, so later reads see the
        // fixed value.
        if(lifeTotal < 0)
        {
            lifeTotal = 0;
            SoodexApp.getSPMgr().putInt("spus_0400", lifeTotal);
        }
        if(lifeTotal > 7)
        {
            lifeTotal = 7;
            SoodexApp.getSPMgr().putInt("spus_0400", lifeTotal);
        }

        return lifeTotal;
    }

    // clears the range markers, the bonus counters and the board flag
    public static void resetStats()
    {
        SoodexApp.getSPMgr().remove("sp_us025b");
        SoodexApp.getSPMgr().remove("sp_us010");
        SoodexApp.getSPMgr().remove("sp_us0011");
        SoodexApp.getSPMgr().remove("sp_us013");
        SoodexApp.getSPMgr().remove("sp_us012");
        SoodexApp.getSPMgr().remove("sp_us033");
    }

    // clears the values a server sync replaces: player id, balances and workshop levels
    public static void clearUserData()
    {
        SPMgr sp = SoodexApp.getSPMgr();
        sp.remove("spus_0600");
        sp.remove("sp_us004");
        sp.remove("sp_us005");
        sp.remove("sp_us006");
        sp.remove("sp_us007");
        sp.remove("spus_0601");
        sp.remove("spus_0602");
    }

    // clears the bonus counters
    public static void clearBonusCounters()
    {
        SoodexApp.getSPMgr().remove("sp_us010");
        SoodexApp.getSPMgr().remove("sp_us0011");
        SoodexApp.getSPMgr().remove("sp_us013");
        SoodexApp.getSPMgr().remove("sp_us012");
    }


    public int getCompletedCells()
    {
        return SoodexApp.getSPMgr().getInt("sp_us015", 0);
    }

    public int getLeaderboardScore()
    {
        return SoodexApp.getSPMgr().getInt("sp_us017", 0);
    }

    public int getDigitSum()
    {
        return SoodexApp.getSPMgr().getInt("sp_us018", 0);
    }

    public static void setDifficulty(int difficultyCode)
    {
        SoodexApp.getSPMgr().putInt("sp_us026", difficultyCode);
    }

    // returns current practice state
    public static int[] getPracticeState()
    {
        int[] parsedArray = new int[3];
        SPMgr sp = SoodexApp.getSPMgr();
        // The default stores 'a' as its character code: "97|1|-1".
        SoodexTools.parseIntArray(sp.getString("sp_us023", defaultPracticeState), parsedArray);
        // validate the practice state value:
        if(!isValidPracticeState(parsedArray))
            SoodexTools.parseIntArray(defaultPracticeState, parsedArray); // set default if not

        return parsedArray;
    }

    // stores a valid practice state and resets the saved practice game
    public static void setPracticeState(int[] practiceStateArray)
    {
        if(isValidPracticeState(practiceStateArray))
        {
            SoodexApp.getSPMgr().putString("sp_us023", SoodexTools.joinIntArray(practiceStateArray));
            // A new practice state discards the saved practice game.
            GameLogic.resetSavedGame(GameLogic.GameType.PRACTICE);
        }
    }

    private static boolean isValidPracticeState(int[] practiceStateArray)
    {
        // Expects at least three entries: a code from 'a' to 'd', a value from 1 to 3, and -1 or
        // 1.
        return (practiceStateArray[0] == 'a' || practiceStateArray[0] == 'b' || practiceStateArray[0] == 'c' || practiceStateArray[0] == 'd') &&
                practiceStateArray[1] >= 1 && practiceStateArray[1] <= 3 &&
                (practiceStateArray[2] == -1 || practiceStateArray[2] == 1);
    }

    ///******** PENDING PRIZES ********///
    // the last adventure win, when it paid a level prize (a level's first win) the map has not shown yet
    public static LastGame getPendingPrize()
    {
        LastGame lg = new LastGame(GameLogic.GameType.ADVENTURE);
        int[] prize = lg.getPrizeBonus();
        if(lg.getResult() != 1 || prize[0] + prize[1] + prize[2] == 0 || SoodexApp.getSPMgr().getInt("sp_us035", 0) == lg.getLevel()) return null;
        return lg;
    }

    // gems, WOM parts, fertilizer of the pending prize
    public static int[] getPendingPrizeGems()
    {
        LastGame lg = getPendingPrize();
        return lg == null ? new int[3] : lg.getPrizeBonus();
    }

    // a level prize pays no lives
    public static int getPendingLives()
    {
        return 0;
    }

    // the gold the prize level paid
    public static int getPendingCoins()
    {
        LastGame lg = getPendingPrize();
        return lg == null ? 0 : lg.getCoinsWon()[0];
    }

    public static int getPendingParts()
    {
        return getPendingPrizeGems()[1];
    }

    public static int getPendingFertilizer()
    {
        return getPendingPrizeGems()[2];
    }

    // marks the pending prize as shown (a level pays its prize once)
    public static void collectPendingPrize()
    {
        LastGame lg = getPendingPrize();
        if(lg != null) SoodexApp.getSPMgr().putInt("sp_us035", lg.getLevel());
    }
}
