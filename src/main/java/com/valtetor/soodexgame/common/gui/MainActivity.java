package com.valtetor.soodexgame.common.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.games.Games;
import com.valtetor.library.GamesSoodex;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.ScreenMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.common.managers.WSMgr;
import com.valtetor.soodexgame.game.BoardMaker;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.GameOverCallbacks;
import com.valtetor.soodexgame.game.gui.GameFragment;
import com.valtetor.soodexgame.game.gui.GameOptionsDialog;
import com.valtetor.soodexgame.game.gui.MapLevelsFragment;
import com.valtetor.soodexgame.game.gui.TutorialDialog;
import com.valtetor.soodexgame.game.gui.WorkshopFragment;
import com.valtetor.soodexgame.game.managers.LastGame;
import com.valtetor.soodexgame.tasks.TF_wsSyncUser;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.util.function.BooleanSupplier;

// the game's only activity: swaps the screens (fragments) and shows the dialogs
public class MainActivity extends AppCompatActivity implements GameOverCallbacks, AppRateDialog.AppRaterDialogCallbacks {
    public enum MsgType { ERROR }

    /**
     * Main-looper handler for posted dialogs, the balance refresh and the once-a-second build
     * timer.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageMgr.applyLanguage(this);
        setContentView(R.layout.activity_main);
        // Only on a fresh start. After recreation the fragment manager restores the screens
        // itself.
        if (savedInstanceState == null)
            showFragment(new SplashFragment(), "SPLASH", false);
    }

    ///******** FRAGMENTS AND DIALOGS ********///
    // shows a screen in place of the current one; with addToBackStack, back returns to the current one
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        showFragment(fragment, tag, addToBackStack, true);
    }

    // as above; without replace the new screen is laid over the current one, which keeps running
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack, boolean replace) {
        FragmentManager fm = getSupportFragmentManager();
        // A commit after the state is saved throws IllegalStateException, so the change is dropped
        // instead.
        if (fm.isStateSaved()) return;
        FragmentTransaction ts = fm.beginTransaction();
        if (replace) ts.replace(R.id.main_container, fragment, tag);
        else ts.add(R.id.main_container, fragment, tag);
        if (addToBackStack) ts.addToBackStack(tag);
        ts.commit();
    }

    // adds a fragment without a view (a background task)
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) fm.beginTransaction().add(fragment, tag).commit();
    }

    // rebuilds the current screen's views so they show the stored values again; the purchase
    // screen refreshes in place, keeping its lock (a purchase in progress, its message)
    public void refreshViews() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment screen = fm.findFragmentById(R.id.main_container);
        if (screen == null || fm.isStateSaved()) return;
        if (screen instanceof PurchaseFragment) {
            // refreshUi only runs while the purchase screen's views exist.
            if (screen.getView() != null) ((PurchaseFragment) screen).refreshUi();
            return;
        }
        // Detaching destroys the screen's views and attaching inflates them again. commitNow runs
        // both in order at once.
        fm.beginTransaction().detach(screen).commitNow();
        fm.beginTransaction().attach(screen).commitNow();
    }

    // shown from the main looper: SDX dialogs run the pending transactions when shown, which a
    // screen's own lifecycle callbacks (inside a transaction) must not do
    public void showDialog(final DialogFragment dialog, final String tag, final boolean cancelable, final boolean replaceShown) {
        // Posted so the dialog is shown after the transaction now running, never inside it.
        timerHandler.post(() -> {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.isStateSaved() || isFinishing()) return;
            Fragment shown = fm.findFragmentByTag(tag);
            if (shown != null) {
                // Without replaceShown an existing dialog with this tag stays, and the new one is
                // dropped.
                if (!replaceShown) return;
                // commitNow removes the old dialog before the new one takes the same tag.
                fm.beginTransaction().remove(shown).commitNow();
            }
            dialog.setCancelable(cancelable);
            dialog.show(fm.beginTransaction(), tag);
        });
    }

    // true while the fragment or dialog with this tag is added
    public boolean isFragmentShown(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment already being removed counts as not shown.
        return fragment != null && fragment.isAdded() && !fragment.isRemoving();
    }

    public void removeFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null && !fm.isStateSaved()) fm.beginTransaction().remove(fragment).commit();
    }

    // back to the screen under the current one
    public void returnToGame() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous: the screen under this one comes back after this call
        // returns.
        if (!fm.isStateSaved()) fm.popBackStack();
    }

    public void showMessage(MsgType type, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // back: a game is left after a Yes/No (type 4), the menu asks before the app closes (type 1),
    // any other screen goes back to the one under it
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The game screen is handled before any back-stack popping.
            if (askExitGame()) return true;
            FragmentManager fm = getSupportFragmentManager();
            Fragment screen = fm.findFragmentById(R.id.main_container);
            Bundle args = new Bundle();
            if (screen instanceof MainFragment) {
                args.putInt("dialogType", 1);
            } else if (fm.getBackStackEntryCount() > 0) {
                returnToGame();
                return true;
            } else {
                // No back stack and no menu: the activity closes without asking.
                finish();
                return true;
            }
            YesNoDialog dialog = new YesNoDialog();
            dialog.setArguments(args);
            showDialog(dialog, "YND", true, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    ///******** SCREENS ********///
    // the main menu after the splash; a result code other than 0 is a failed start step
    public void showMainMenu(int resultCode) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        // a menu under the screens comes back as they are popped: a second one over it would
        // leave the popped one's layout callbacks running without a view
        boolean menuUnder = fm.getBackStackEntryCount() > 0 && fm.findFragmentByTag(MainFragment.TAG) != null;
        // not popped at once: the splash may call from its onResume, inside a transaction
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (!menuUnder) showFragment(new MainFragment(), MainFragment.TAG, false);
        // The failed step's code goes into the message, after the menu is shown.
        if (resultCode != 0)
            showMessage(MsgType.ERROR, getString(R.string.errmsg_start, resultCode));
    }

    // the first-run screen: the player accepts the ads before the game is ready (the splash opens it)
    public void showFirstRun(boolean fromMenu, boolean fromSettings) {
        // Not cancelable, so the player cannot close it without accepting.
        showDialog(new FirstRunDialog(), FirstRunDialog.dialogTag, false, true);
    }

    // the menu of a screen the player leaves
    public void showMenu() {
        showMainMenu(0);
    }

    // rebuilds the menu when the game screen lost its views
    public void reloadMainScreen() {
        showMainMenu(0);
    }

    // the adventure map
    public void showMap() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        // back to the map if it is in the back stack, else a new one over the menu
        if (!fm.popBackStackImmediate("ML", 0))
            showFragment(new MapLevelsFragment(), "ML", true);
    }

    // starts again from the splash, as after an out-of-memory failure
    public void restart() {
        // The new instance starts without saved state, so it opens on the splash again.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    ///******** MENU ********///
    // signs in to Play Games (a local player, see stubs/), takes the player as the profile and
    // syncs it with the game server; the menu then shows the signed-in buttons
    public void showLogin(boolean interactive) {
        // Only success listeners are set. A failed sign-in or player lookup changes nothing.
        Games.signIn(this).addOnSuccessListener(account -> Games.getPlayersClient(this, account).getCurrentPlayer().addOnSuccessListener(player -> {
            // The profile is switched before the sync task is added.
            SoodexApp.getUserMgr().switchProfile(player.getPlayerId());
            SoodexApp.getUserMgr().setProfileName(player.getDisplayName());
            showFragment(new TF_wsSyncUser(), "TFwsSU");
            MainFragment menu = shownMenu();
            if (menu != null) menu.updateSignInButtons();
        }));
    }

    public void showLeaderboards(Intent intent) {
        startScreen(intent);
    }

    public void showAchievements(Intent intent) {
        startScreen(intent);
    }

    private void startScreen(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing activity for the intent is reported as no internet.
            showMessage(MsgType.ERROR, getString(R.string.errmsg_NoInternet));
        }
    }

    public void showTutorial(int step) {
        TutorialDialog dialog = new TutorialDialog();
        Bundle args = new Bundle();
        args.putInt("step", step);
        dialog.setArguments(args);
        showDialog(dialog, TutorialDialog.TAG, false, true);
    }

    public void closeDialog(String tag, boolean immediately) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog instanceof DialogFragment) {
            // dismissAllowingStateLoss also works after the state is saved, where dismiss throws.
            if (immediately) ((DialogFragment) dialog).dismissAllowingStateLoss();
            else ((DialogFragment) dialog).dismiss();
        }
    }

    // the dialog that changed the language goes, and the screens are rebuilt in the new language
    public void onLanguageChanged(String dialogTag, boolean rebuild) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag(dialogTag);
        // Removed at once, even after the state is saved, so the dialog is gone before the
        // activity is recreated.
        if (dialog != null) fm.beginTransaction().remove(dialog).commitNowAllowingStateLoss();
        LanguageMgr.applyLanguage(this);
        // recreate inflates every view again under the language just applied.
        if (rebuild) recreate();
    }

    // after a rebuild the restored menu resumed before its window was attached and showed no
    // balances: they are shown once the window is there
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so the balances update runs after the attach has finished.
        timerHandler.post(this::updateCoins);
    }

    public void onLanguagePackInstalled() {
        onLanguageChanged(SetupLanguageDialog.dialogTag, true);
    }

    // closing the language dialog keeps the language shown, so it is not asked again
    public void onSetupLanguageClosed() {
        // Stores the language now in effect, so the setup dialog counts as answered.
        if (LanguageMgr.isLanguageUnset()) LanguageMgr.setLanguage(LanguageMgr.getLanguage(this));
    }

    // the game's clocks stopped while the mascot was shown; its gold shows in the status bar
    public void onEasterEggClosed() {
        Fragment game = getSupportFragmentManager().findFragmentByTag("GF");
        // Only a resumed game is restarted. A paused one keeps its clocks stopped.
        if (game instanceof GameFragment && game.isResumed()) {
            ((GameFragment) game).resumeGame();
            ((GameFragment) game).clearStatusBar();
        }
        updateCoins();
    }

    // the balances on the menu
    public void updateCoins() {
        MainFragment menu = shownMenu();
        if (menu != null) menu.updateCurrency(menu.getView(), true);
    }

    // the menu while its views are up, else null
    private MainFragment shownMenu() {
        Fragment menu = getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        // Null when the menu is missing or has no views, so callers never touch views that are
        // gone.
        return menu instanceof MainFragment && menu.getView() != null ? (MainFragment) menu : null;
    }

    // after a won game the player is asked for a rating (AppRateDialog's rules) on the way out of
    // the game; false if not asked
    public boolean showRateDialog(GameLogic.GameType gameType) {
        if (new LastGame(gameType).getResult() != 1 || !AppRateDialog.shouldShow(this)) return false;
        AppRateDialog dialog = new AppRateDialog();
        Bundle args = new Bundle();
        args.putSerializable("gameType", gameType);
        dialog.setArguments(args);
        showDialog(dialog, "ARD", false, true);
        return true;
    }

    // the rating prompt stood between the game and the way out of it
    @Override
    public void onRateClosed(GameLogic.GameType gameType, int rateState) {
        exitGame(gameType);
    }

    ///******** GAME ********///
    public enum RewardOrigin { OBJECTIVE, HINT }

    public interface MainRewardedAd_ShowCallbacks {
        void onAdStarted();
        void onAdClosed();
        RewardOrigin getRewardOrigin();
        void onUserEarnedReward();
    }

    public interface MainRewardedAd_LoadCallbacks {
        void onAdLoaded(boolean loaded);
    }

    // makes the board of the options' practice game ahead, then closes the options
    public void startGame(int stage, int level, boolean preload) {
        loadNewGame(stage, level, preload);
    }

    // makes a board off the main thread; preload keeps it for later, else the game screen gets it
    public void loadNewGame(final int stage, final int level, final boolean preload) {
        // One new thread per call. The board is built off the main thread, and only the UI work
        // goes back to it.
        new Thread(() -> {
            final BoardMaker boardMaker = new BoardMaker(getApplicationContext(), stage, level, new BoardMaker.BoardMakerCallbacks() {
                @Override
                public void onBoardReady() {
                }

                @Override
                public void onProgress(final int percent) {
                    runOnUiThread(() -> {
                        Fragment game = getSupportFragmentManager().findFragmentByTag("GF");
                        // Preloads show no progress. A game screen without views is skipped.
                        if (!preload && game instanceof GameFragment && game.getView() != null) ((GameFragment) game).updateProgress(percent);
                    });
                }
            });
            final boolean made = boardMaker.createBoard();
            // The board is saved only when it was made and it is a preload.
            if (made && preload) boardMaker.saveProgress();
            runOnUiThread(() -> {
                if (preload) {
                    // The options dialog closes even when the board could not be made.
                    closeDialog(GameOptionsDialog.dialogTag, false);
                    // the menu's options panel shows the choice just saved
                    MainFragment menu = shownMenu();
                    if (menu != null) menu.refreshMenuIcons();
                } else if (made) {
                    Fragment game = getSupportFragmentManager().findFragmentByTag("GF");
                    // Dropped when the game screen is gone or has no views.
                    if (game instanceof GameFragment && game.getView() != null) ((GameFragment) game).applyBoardMaker(boardMaker);
                }
            });
        }).start();
    }

    /**
     * Back in a game screen asks before leaving it (Yes/No dialog type 4); a game that is over is
     * left at once. False when no game screen is shown.
     */
    private boolean askExitGame() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (!(screen instanceof GameFragment)) return false;
        GameFragment game = (GameFragment) screen;
        if (game.getGameStatus() == 2) {
            exitGame(game.getGameType());
            return true;
        }
        YesNoDialog dialog = new YesNoDialog();
        Bundle args = new Bundle();
        args.putInt("dialogType", 4);
        args.putSerializable("gameType", game.getGameType());
        dialog.setArguments(args);
        // Not cancelable, so leaving the game takes a Yes or a No.
        showDialog(dialog, "DIALOG", false, true);
        return true;
    }

    // leaves the game the player is in for the screen it came from; the game saves its board as it
    // pauses. The map reopens an adventure level left open, so that one is left for the menu.
    public void exitGame(GameLogic.GameType gameType) {
        // A first saved value of -1 means no adventure level is left open, so the map is shown.
        if (!GameLogic.GameType.ADVENTURE.equals(gameType)) returnToGame();
        else if (GameLogic.getSavedGame(gameType)[0] == -1) showMap();
        else showMenu();
    }

    public void bringFragmentToFront(String tag, boolean show) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // Only shows again a dialog window that already exists. show false does nothing.
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null && show)
            ((DialogFragment) fragment).getDialog().show();
    }

    public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        showFragment(fragment, tag, addToBackStack, true);
    }

    // the house interstitial: no network ad fills here
    public void showInterstitial() {
        // The game id must be numeric. next throws when the catalogue has no other game.
        GamesSoodex game = GamesSoodex.next(this, Integer.parseInt(SoodexApp.getGameId()));
        Intent intent = new Intent(this, SDX_InterstitialActivity.class);
        intent.putExtra("gameID", game.getGameId());
        startActivity(intent);
    }

    // no rewarded video fills here: the load reports no ad
    public void loadRewardedAd(MainRewardedAd_LoadCallbacks callbacks, boolean show) {
        // Answered at once on the calling thread, and show is not read.
        if (callbacks != null) callbacks.onAdLoaded(false);
    }

    // shows the rewarded video when one is loaded; none is, so the player is told
    public void showRewardedAd(MainRewardedAd_ShowCallbacks callbacks) {
        // None of the callbacks is ever called.
        showMessage(MsgType.ERROR, getString(R.string.errmsg_noVideo));
    }

    @Override
    public void onGameOverResult(int result) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GF");
        if (!(fragment instanceof GameFragment)) return;
        GameFragment game = (GameFragment) fragment;
        // Results other than 1 to 4 do nothing.
        switch (result) {
            case 1: game.restartLevel(); break;                   // review: every word shown on the board
            case 2: game.resumeGame(); game.continueGame(); break; // continue (paid): the lost game goes on
            case 3: if (!showRateDialog(game.getGameType())) exitGame(game.getGameType()); break;
            case 4:                                               // restart: a new board of the same stage and level,
                game.pauseGame();                                 // its clock stopped until it is played
                game.checkNewGameReady();
                break;
        }
    }

    ///******** MAP ********///
    public void showPendingPrizes() {
        showDialog(new PendingPrizesDialog(), "PRIZES", false, true);
    }

    ///******** WORKSHOP ********///
    private final Runnable buildTimer = new Runnable() {
        @Override
        public void run() {
            long left = SoodexApp.getBuildState().getTimeLeft();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
            if (fragment instanceof WorkshopFragment) ((WorkshopFragment) fragment).updateTimeLeft(left);
            else if (fragment instanceof MainFragment) ((MainFragment) fragment).updateWorkshopTimer(left);
            else if (fragment instanceof MapLevelsFragment) ((MapLevelsFragment) fragment).updateTimer(left);
            // Ticks once a second while time is left. At zero, an active build is synced once with
            // poll, and the chain stops.
            if (left > 0) timerHandler.postDelayed(this, 1000);
            else if (SoodexApp.getBuildState().getActiveBuildType() > 0)
                syncBuild(SoodexApp.getBuildState().getActiveBuildType(), SoodexApp.getBuildState()::poll);
        }
    };

    // (re)starts the one build timer
    public void startWorkshopTimer() {
        // Removed first so only one tick chain runs. Two chains would tick twice a second.
        timerHandler.removeCallbacks(buildTimer);
        // The first tick runs at once on the calling thread.
        buildTimer.run();
    }

    public void setActiveBuildType(int type) {
        SoodexApp.getBuildState().setActiveBuildType(type);
    }

    // the server reads the workshop type, the item and the map page the workshop came from
    public void startBuild(final int stage, final int type, final int itemId, final int[] costs) {
        syncBuild(type, () -> {
            new WSMgr().syncBuildState(type, itemId, stage, costs);
            return true;
        });
    }

    public void finishBuildWithGems(final int gemPrice) {
        syncBuild(SoodexApp.getBuildState().getActiveBuildType(), () -> {
            new WSMgr().spendOnBuild(gemPrice);
            return true;
        });
    }

    // runs a build call off the main thread; when it says so, the screen shows the balances and
    // the build as stored from the server's reply: the workshop on the build's tab, any other
    // screen rebuilt (the menu and the map announce a finished build as they start). Without a
    // server id nothing is sent and the screen shows the stored build again.
    private void syncBuild(final int type, final BooleanSupplier call) {
        // Checked on the calling thread before the thread starts, since it may show a message or
        // the sign-in.
        final boolean known = hasServerId();
        new Thread(() -> {
            // Without a server id the screen still refreshes. With one it refreshes only when the
            // call returns true, which both callers always do.
            if (!known || call.getAsBoolean()) runOnUiThread(() -> {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
                if (fragment instanceof WorkshopFragment && fragment.getView() != null) {
                    ((WorkshopFragment) fragment).resetStatusBar();
                    ((WorkshopFragment) fragment).setupTab(type);
                } else {
                    refreshViews();
                }
            });
        }).start();
    }

    public void collectCoinTree() {
        // Nothing is fetched without a server id.
        if (!hasServerId()) return;
        new Thread(() -> {
            new WSMgr().fetchCoinTree();
            // The menu and balances update back on the main thread, and only while the menu has
            // views.
            runOnUiThread(() -> {
                MainFragment menu = shownMenu();
                if (menu != null) {
                    menu.showCoinsCollected();
                    updateCoins();
                }
            });
        }).start();
    }

    // the server knows the player by the id the sign-in sync gave: without one the player is
    // signed in (offline, told there is no internet) and the action is not sent
    private boolean hasServerId() {
        // 0 means the sign-in sync has given no id yet.
        if (UserMgr.getUserId() != 0) return true;
        if (SoodexApp.isOnline()) showLogin(true);
        else showMessage(MsgType.ERROR, getString(R.string.errmsg_NoInternet));
        return false;
    }

    /**
     * One per activity instance. A recreated activity gets a new one.
     */
    private final ScreenMgr screenMgr = new ScreenMgr();

    public ScreenMgr getScreenMgr() {
        return screenMgr;
    }
}
