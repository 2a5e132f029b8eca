/*
 * Hosts one word-search game for a stage and level: it reads them from the arguments or the saved
 * state, connects the Gameboard and StatusBar callbacks, and switches between the objective panel
 * and the board according to the GameLogic status and objective. Status 0 or 1 lets the board
 * start with intro animations, while status 2 leads to the game-over dialog. Rewarded-ad callbacks
 * write a pending flag to shared preferences, and onResume replays any reward that was not yet
 * applied. For non-pro users a banner is loaded through AppLovin MAX or AdMob, failed or oversized
 * loads are retried with exponential backoff on one Handler, and the in-house banner is shown
 * after repeated failures. The paused flag, set by onPause and cleared by onResume, gates reward
 * UI refreshes and banner retries.
 */
package com.valtetor.soodexgame.game.gui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.valtetor.library.GamesSoodex;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.BannerView_Soodex;
import com.valtetor.library.views.Button_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.gui.EasterEggDialog;
import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.PurchaseFragment;
import com.valtetor.soodexgame.common.managers.AdsMgr;
import com.valtetor.soodexgame.common.managers.FirebaseMgr;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.BoardMaker;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Every interaction with the host casts getActivity() to MainActivity, so the fragment must be
 * attached to a MainActivity. Most helpers also call getView() without a null check, so they
 * expect the view to exist.
 */
public class GameFragment extends Fragment {

    /**
     * Turned on by onGameOver once the game count passes 2, and it stays on for the life of this
     * instance. A new fragment starts with false and decides again on its next game over.
     */
    private boolean adsEnabled = false;
    /**
     * When true, the adventure game-over dialog is created with its continue option blocked. In
     * this class the field is only read.
     */
    private boolean forceGameOverDialog = false;

    /**
     * Starts as true, so callbacks that arrive before the first onResume behave as if paused. It
     * prevents reward UI refreshes and banner retry scheduling while the fragment is not resumed.
     */
    private boolean paused = true;

    /**
     * Taken from the layout in onViewCreated. onDestroy releases it and sets it to null, so
     * callbacks that reach it after destruction would find no board.
     */
    private Gameboard gameboard;
    private int stage;
    private int level;
    private GameLogic.GameType gameType;

    /**
     * Passed to loadRewardedAd to preload a rewarded ad before the hint dialog or the
     * change-objective dialog opens.
     */
    private MainActivity.MainRewardedAd_LoadCallbacks loadCallbacks;
    /**
     * Built in createRewardCallbacks. It is handed to ChangeObjectiveDialog, and onResume calls it
     * again while its pending preference flag is set.
     */
    private MainActivity.MainRewardedAd_ShowCallbacks objectiveRewardCallbacks;
    /**
     * Built in createRewardCallbacks. It is handed to BuyHintsDialog, and onResume calls it again
     * while its pending preference flag is set.
     */
    private MainActivity.MainRewardedAd_ShowCallbacks hintRewardCallbacks;

    private LinearLayout adsBannerLayout;
    private RelativeLayout objectiveBackground;
    private AdView adView;
    private MaxAdView maxAdView;

    /**
     * Assigned only for non-pro users. updateSoodexBanner(false) checks it for null, so hiding the
     * banner for pro users does nothing.
     */
    private View bannerSoodexView;

    /**
     * Created lazily by getHandler. All banner retries are posted here, so onDestroyView can
     * cancel them with one call.
     */
    private Handler handler;

    /**
     * Handles the three status-bar actions. Each one pauses the board or routes through the
     * activity before anything opens on top of it.
     */
    private StatusBar.StatusBarCallbacks statusBarCallbacks = new StatusBar.StatusBarCallbacks() {

        @Override
        public void onStatusClick() {
            // The board is paused before the objective panel covers it. Passing null to
            // showObjective makes it read the current objective from GameLogic.
            gameboard.pauseGame();
            showObjective(null);
        }

        @Override
        public void onMapClick() {
            // Opening the map goes through the activity's back-key handling, the same path as the
            // map button in setupListeners. The null check skips it when the fragment is detached.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        }

        @Override
        public void onShopClick() {
            // Pauses the board before the purchase screen replaces this fragment, so the clock
            // does not run behind it.
            gameboard.pauseGame();
            showPurchaseScreen();
        }
    };

    /**
     * Receives board events and turns them into dialogs, status-bar updates and panel switches.
     * Most events cast getActivity() without a null check.
     */
    private Gameboard.GameBoardCallbacks gameBoardCallbacks = new Gameboard.GameBoardCallbacks() {
        // Asks the activity to load the unlocked stage and level, passing true as the third
        // argument, whereas checkNewGameReady passes false.
        @Override
        public void onLevelUnlocked(int stage, int level) {
            ((MainActivity) getActivity()).loadNewGame(stage, level, true);
        }

        @Override
        public void onMascotFound(int mascotId) {
            // Board timers are stopped before the dialog opens, so time does not run while it is
            // on screen. The mascot id reaches the dialog under the "mascotID" argument key.
            gameboard.stopTimers();
            EasterEggDialog dialog = new EasterEggDialog();
            Bundle dialogArguments = new Bundle();
            dialogArguments.putInt("mascotID", mascotId);
            dialog.setArguments(dialogArguments);
            ((MainActivity) getActivity()).showDialog(dialog, "DIALOG", false, true);
        }

        // Preloads a rewarded ad and opens BuyHintsDialog with hintRewardCallbacks for the ad
        // route and a purchase callback for the paid route.
        @Override
        public void onWarning() {
            ((MainActivity) getActivity()).loadRewardedAd(loadCallbacks, false);
            BuyHintsDialog.BuyHintsDialogCallbacks dialogCallbacks = new BuyHintsDialog.BuyHintsDialogCallbacks() {

                @Override
                public void onHintsPurchased() {
                    // After a purchase, the status bar and hint icon are refreshed only while the
                    // board exists and the fragment is resumed.
                    if (gameboard != null && !paused) {
                        clearStatusBar();
                        gameboard.updateHintIcon();
                    }
                }
            };
            BuyHintsDialog dialog = new BuyHintsDialog();
            dialog.configure(hintRewardCallbacks, dialogCallbacks);
            ((MainActivity) getActivity()).showDialog(dialog, "DIALOG", false, true);
        }

        @Override
        public void onGameOverClicked() {
            // Si el diálogo de fin de juego ya está abierto, traerlo al frente:
            if (isGameOverDialogShown()) {
                // The tag is chosen the same way as in isGameOverDialogShown and checkGameOver:
                // "GO" for adventure stages and "GOP" otherwise, so the dialog that is already
                // open is brought to the front.
                if (GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage))) {
                    ((MainActivity) getActivity()).bringFragmentToFront("GO", true);
                } else {
                    ((MainActivity) getActivity()).bringFragmentToFront("GOP", true);
                }
            } else {
                // When no game-over dialog is open, checkGameOver decides, and it opens one only
                // when the status is 2.
                checkGameOver();
            }
        }

        @Override
        public void onHintApplied() {

        }

        // Refreshes the stats first. Adventure stages reopen the objective panel only while the
        // status is 0 or 1, so a finished game stays as it is, and other stage types go straight
        // back to the board.
        @Override
        public void onBoardReset(int clock, int wordsFound, int score, int bonusTime) {
            updateStatusBarStats(true, clock, wordsFound, score, bonusTime);

            if (GameLogic.GameType.ADVENTURE.equals(gameType)) {

                if (gameboard.getGameLogic().getStatus() == 0 || gameboard.getGameLogic().getStatus() == 1) {
                    showObjective(gameboard.getGameLogic().getObjective());
                }
            } else {
                showGameBoard();
            }
        }

        // An interstitial is attempted only for users who are neither pro nor have the feature
        // enabled, and only from a game count of 3 onwards. For example, a count of 2 leaves ads
        // off and a count of 3 turns them on. Any exception from showInterstitial is logged, so
        // checkGameOver still runs.
        @Override
        public void onGameOver(int stage, int clock
                , int[] results, int wordNum
                , int score, int bonusTime) {
            if (!UserMgr.isPro() && !UserMgr.isFeatureEnabled()) {

                // Activar anuncios a partir del 3er juego:
                if (!adsEnabled && UserMgr.getGameCount() > 2) {
                    adsEnabled = true;
                }

                if (adsEnabled) {
                    try {
                        ((MainActivity) getActivity()).showInterstitial();

                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            }

            checkGameOver();
        }

        @Override
        public void onProgressUpdated(int clock, int wordsFound, int score, int bonusTime) {
            updateStatusBarStats(true, clock, wordsFound, score, bonusTime);
        }

        // Runs when a requested board has finished loading. It hides the progress overlay from
        // checkNewGameReady, shows the objective panel when there is an objective or the board
        // otherwise, and re-enables the OK button that checkNewGameReady disabled.
        @Override
        public void onBoardLoaded(int clock, int wordsFound, int score, int bonusTime) {
            getView().findViewById(R.id.game_layNewGameProgress).setVisibility(View.INVISIBLE);
            if (!GameLogic.GameObjective.NONE.equals(gameboard.getGameLogic().getObjective())) {
                showObjective(null);
            } else {
                showGameBoard();
            }
            getView().findViewById(R.id.game_btnOk).setEnabled(true);
            // With status 0 the change-objective button is disabled here, after the panel has been
            // shown.
            if (gameboard.getGameLogic().getStatus() == 0) {
                getView().findViewById(R.id.game_layBtnChangeObjective).setEnabled(false);
            }

            // Stats are pushed last, after the panels have been switched.
            updateStatusBarStats(true, clock, wordsFound, score, bonusTime);
        }
    };


    /**
     * Kept as fields, not locals, because the fade-out listener in showObjective applies them only
     * when the animation ends. Each call to showObjective overwrites them.
     */
    private String objectiveTitle = "";
    private String objectiveDescription = "";
    private String reward3Star = "";
    private String reward2Star = "";
    private String reward1Star = "";

    /**
     * Current value of the new-game progress bar. updateProgress multiplies it by 100 to get the
     * ClipDrawable level, and the animator updates it frame by frame.
     */
    private int progress = 0;


    public GameFragment() {
    }

    /**
     * Sets the window to fullscreen with keep-screen-on, which onDestroy clears, and sets the
     * theme before inflating. Stage and level come from the arguments on first creation and from
     * the saved state after recreation.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Pantalla completa y mantener pantalla encendida:
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getActivity().setTheme(R.style.SDX_LetterViewTheme);
        View fragmentRootView = inflater.inflate(R.layout.frag_game, container, false);

        // Obtener variables guardadas:
        if (savedInstanceState == null) {
            // On first creation the arguments must be present. A missing "stage" or "level" key
            // reads as 0 from getInt.
            stage = getArguments().getInt("stage");
            level = getArguments().getInt("level");
        } else {
            stage = savedInstanceState.getInt("stage");
            level = savedInstanceState.getInt("level");
        }

        // gameType is derived from the stage alone, so it is recomputed correctly after recreation
        // from the saved stage.
        gameType = GameLogic.getStageType(stage);
        // Must run before onResume, which may call both reward callbacks to replay pending
        // rewards.
        createRewardCallbacks();

        return fragmentRootView;
    }

    /**
     * Releases the board and drops its reference, then clears keep-screen-on. The empty catch
     * swallows any failure there, such as a null activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (gameboard != null) {
            gameboard.release();
        }
        gameboard = null;

        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        System.gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pending banner retries are cancelled with the view, because they touch views and the
        // fragment, and the banners go with it; the next view loads its own.
        getHandler().removeCallbacksAndMessages(null);
        // Both banner views are destroyed with the view. Their fields are not set to null here, so
        // the next view creation builds new ones.
        if (adView != null) adView.destroy();
        if (maxAdView != null) maxAdView.destroy();

        // Desmontar vistas:
        try {
            // Unbinds drawables from the whole root to free the images it holds. Any exception,
            // including a null view, is ignored.
            SoodexTools.unbindDrawables(getView().findViewById(R.id.game_rootView));
        } catch (Exception e) {
        }
    }

    /**
     * Sets paused first, then pauses the board, so callbacks that arrive during the pause already
     * see the paused state.
     */
    @Override
    public void onPause() {
        super.onPause();

        paused = true;

        // gameboard must still be set here. It is cleared only in onDestroy, which comes after
        // onPause.
        gameboard.pauseGame();
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // Music resumes before the board does.
        SoodexApp.getSoundMgr().resumeMusic();

        // resumeGame returning false means nothing was handled for this stage and level. The
        // fragment then checks whether a new board is ready, or requests one.
        if (!gameboard.resumeGame(stage, level)) {
            checkNewGameReady();
        }

        // Without an objective the status bar is reset at once. With an objective it is set up
        // later, when showGameBoard runs.
        if (gameboard.getGameLogic().getObjective().equals(GameLogic.GameObjective.NONE)) {
            resetStatusBar();
        }

        // These flags are set when a rewarded ad's reward is earned and are removed once the
        // reward is applied. If the reward could not be applied before the fragment paused, it is
        // applied here on resume.
        if (SoodexApp.getSPMgr().getBoolean("spgf002", false)) {
            // The hint reward is replayed before the objective reward. Each callback sets and
            // clears its own flag, so a replay that succeeds removes the flag.
            hintRewardCallbacks.onUserEarnedReward();
        }

        if (SoodexApp.getSPMgr().getBoolean("spgf001", false)) {
            objectiveRewardCallbacks.onUserEarnedReward();
        }
    }

    /**
     * Only stage and level are saved. Board state is not kept in the bundle, so after recreation
     * onResume asks the board to resume or requests a new game.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("stage", stage);
        outState.putInt("level", level);

        super.onSaveInstanceState(outState);
    }

    /**
     * Hides every panel at the start. The board-loaded callback, checkNewGameReady or
     * showObjective later decides what becomes visible.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().findViewById(R.id.game_layObjective).setVisibility(View.GONE);
        getView().findViewById(R.id.game_statusBar).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.game_board).setVisibility(View.GONE);
        getView().findViewById(R.id.game_layNewGameProgress).setVisibility(View.INVISIBLE);

        // gameboard must be assigned before setupListeners, which registers gameBoardCallbacks on
        // it.
        gameboard = getView().findViewById(R.id.game_board);
        setupListeners(view);

        // Only non-pro users get a banner load and the in-house banner. If parsing the game id
        // fails, the error is logged and the in-house banner keeps its defaults.
        if (!UserMgr.isPro()) {
            adsBannerLayout = getView().findViewById(R.id.game_layAdsBanner);
            loadBannerAds();

            // Banner Soodex:
            bannerSoodexView = getView().findViewById(R.id.game_bannerSoodex);
            try {
                ((BannerView_Soodex) bannerSoodexView).setFromGameID(Integer.parseInt(SoodexApp.getGameId()));
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        } else {
            getView().findViewById(R.id.game_layAdsBanner).setVisibility(View.GONE);
            getView().findViewById(R.id.game_bannerSoodex).setVisibility(View.GONE);
        }
    }

    /**
     * The Handler is created on first use and is bound to the looper of the thread that first
     * calls this method.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    /**
     * Wires the root, the board, the status bar, and the change-objective and map buttons. It
     * expects gameboard to be set already.
     */
    private void setupListeners(View view) {

        // Consumir pulsaciones en la vista raíz:
        view.findViewById(R.id.game_rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        gameboard.setGameBoardCallbacks(gameBoardCallbacks);

        // Respuestas en barra de estado:
        StatusBar statusBar = view.findViewById(R.id.game_statusBar);
        statusBar.setStatusBarCallbacks(statusBarCallbacks);

        // Boton Cambiar objetivo:
        view.findViewById(R.id.game_layBtnChangeObjective).setOnClickListener(new View.OnClickListener() {
            // Plays the click, preloads a rewarded ad, then opens ChangeObjectiveDialog with the
            // current objective and objectiveRewardCallbacks.
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClick();
                ((MainActivity) getActivity()).loadRewardedAd(loadCallbacks, false);
                ChangeObjectiveDialog dialog = new ChangeObjectiveDialog();
                dialog.configure(gameboard.getGameLogic().getObjective(), objectiveRewardCallbacks);
                ((MainActivity) getActivity()).showDialog(dialog, "DIALOG", false, true);
            }
        });

        // Boton Mapa:
        view.findViewById(R.id.game_btnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Simular el boton Atrás.
                SoodexApp.getSoundMgr().playClick();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).onKeyDown(KeyEvent.KEYCODE_BACK, null);
                }
            }
        });
    }

    /**
     * Forwards the stats to the StatusBar. Unlike updateStatusBar, it does not check getView() for
     * null.
     */
    private void updateStatusBarStats(boolean trackProgress, int clock, int wordsFound, int score, int bonusTime) {
        StatusBar statusBar =  getView().findViewById(R.id.game_statusBar);
        statusBar.updateStats(trackProgress, clock, wordsFound, score, bonusTime);
    }

    private void resetStatusBar() {
        updateStatusBar(-1);
    }

    /**
     * A negative mode means the mode is derived here: practice gives 3; an objective with
     * starTime(0) equal to -1 gives 1; any other objective gives 2; and no objective gives 6. For
     * example, a TIME objective with a first star time of 45 gives mode 2. A mode of zero or more
     * is passed through unchanged.
     */
    private void updateStatusBar(int mode) {
        if (getView() == null) {
            return;
        }

        if (mode < 0) {

            if (GameLogic.GameType.PRACTICE.equals(gameType)) {
                ((StatusBar) getView().findViewById(R.id.game_statusBar)).setMode(3);

            } else {

                if (!GameLogic.GameObjective.NONE.equals(gameboard.getGameLogic().getObjective())) {

                    if (gameboard.getGameLogic().getStarTime(0) == -1) {
                        ((StatusBar) getView().findViewById(R.id.game_statusBar)).setMode(1);
                    } else {
                        ((StatusBar) getView().findViewById(R.id.game_statusBar)).setMode(2);
                    }
                } else {
                    ((StatusBar) getView().findViewById(R.id.game_statusBar)).setMode(6);
                }
            }

        } else {
            ((StatusBar) getView().findViewById(R.id.game_statusBar)).setMode(mode);
        }
    }

    /**
     * Builds the two rewarded-ad callbacks. Each writes its pending flag first and removes it only
     * after the reward is applied, so onResume can replay a reward that was interrupted.
     */
    private void createRewardCallbacks() {

        objectiveRewardCallbacks = new MainActivity.MainRewardedAd_ShowCallbacks() {

            @Override
            public void onAdStarted() {

            }

            @Override
            public void onAdClosed() {
                // A close, with or without the reward, marks nothing: the pending flag is set by
                // onUserEarnedReward alone.
            }

            @Override
            public MainActivity.RewardOrigin getRewardOrigin() {
                return MainActivity.RewardOrigin.OBJECTIVE;
            }

            @Override
            public void onUserEarnedReward() {
                // The flag marks an earned objective reward; it is cleared only after the
                // objective actually changes. A result of 0 or less means no new objective was
                // assigned. The pending flag is then kept, so onResume retries the reward.
                SoodexApp.getSPMgr().putBoolean("spgf001", true);
                // changeObjective picks the new objective inside GameLogic, so it has already
                // changed before showObjective reads it.
                if (gameboard.getGameLogic().changeObjective() > 0) {
                    SoodexApp.getSPMgr().remove("spgf001");
                    // While paused, only the panel refresh is skipped. The objective change itself
                    // still stands.
                    if (!paused) {
                        showObjective(gameboard.getGameLogic().getObjective());
                    }
                } else {
                    ((MainActivity) getActivity())
                            .showMessage(MainActivity.MsgType.ERROR, getString(R.string.unknown_error));
                }
            }
        };

        hintRewardCallbacks = new MainActivity.MainRewardedAd_ShowCallbacks() {

            @Override
            public void onAdStarted() {

            }

            @Override
            public void onAdClosed() {
                // A close, with or without the reward, marks nothing: the pending flag is set by
                // onUserEarnedReward alone.
            }

            @Override
            public MainActivity.RewardOrigin getRewardOrigin() {
                return MainActivity.RewardOrigin.HINT;
            }

            @Override
            public void onUserEarnedReward() {
                // The flag marks an earned hint reward; onResume replays it until it is removed
                // here. A hint reward grants a life through UserMgr. The hint icon is refreshed to
                // reflect it.
                SoodexApp.getSPMgr().putBoolean("spgf002", true);
                // A life is granted and the icon refreshed before the flag is removed. If either
                // call throws, the flag stays set and onResume grants the life again.
                UserMgr.grantSingleLife();
                gameboard.updateHintIcon();
                SoodexApp.getSPMgr().remove("spgf002");
            }
        };
    }

    /**
     * Public entry points for the activity; each one delegates to the board.
     */
    public void pauseGame() {
        gameboard.pauseGame();
    }

    public void resumeGame() {
        // Delegates to Gameboard.restart, not to resumeGame.
        gameboard.restart();
    }

    /**
     * Status codes used in this class: 0 and 1 allow the objective panel and intro animations, 0
     * also allows changing the objective, and 2 triggers the game-over dialog.
     */
    public int getGameStatus() {
        return gameboard.getGameLogic().getStatus();
    }

    public GameLogic.GameType getGameType() {
        return gameType;
    }


    /**** INTERNAL FUNCTIONS ****/

    private void showGameBoard() {
        // Hides the objective panel, shows the status bar, starts the timers, then reveals the
        // board. Intro animations play only while the status is 0 or 1, so a finished board is not
        // animated again.
        getView().findViewById(R.id.game_layObjective).setVisibility(View.GONE);
        showStatusBar();
        gameboard.startTimers();
        getView().findViewById(R.id.game_board).setVisibility(View.VISIBLE);

        if (getGameStatus() == 0 || getGameStatus() == 1) {
            gameboard.playIntroAnimations();
        }
    }

    /**
     * A null objective means the current one from GameLogic. NONE hides the background, and its
     * default branch may go straight to the board and return early.
     */
    private void showObjective(final GameLogic.GameObjective objective) {
        // Without a view the panel cannot be built. The failure is reported, and the activity
        // reloads its main screen when one is available.
        if (getView() == null) {
            String reason = "showObjective: GetView()=NULL ";

            reason += "\nGameobjective ordinal:" + String.valueOf(objective.ordinal());

            MainActivity main = (MainActivity) getActivity();
            if (main != null) {
                main.reloadMainScreen();
            } else {
                reason += "\n\nMain Activity NULL!";
            }

            SoodexApp.reportException(new NullPointerException(), reason);

            return;
        }

        // Mostrar/ocultar el fondo:
        final GameLogic.GameObjective gameObjectiveToShow;

        if (objective == null) {
            gameObjectiveToShow = gameboard.getGameLogic().getObjective();
        } else {
            gameObjectiveToShow = objective;
        }
        objectiveBackground = getView().findViewById(R.id.game_layObjectiveBG);

        // The background image is built only for a real objective. NONE hides it.
        if (gameObjectiveToShow != GameLogic.GameObjective.NONE) {
            objectiveBackground.setVisibility(View.VISIBLE);

            // Waits until the background is measured so the nine-patch can be built at its real
            // size. The listener removes itself, so it runs once, and returning true lets the
            // frame draw.
            objectiveBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
                @Override
                public boolean onPreDraw() {
                    objectiveBackground.getViewTreeObserver().removeOnPreDrawListener(this);

                    int expectedWidth = objectiveBackground.getWidth();
                    int expectedHeight = objectiveBackground.getHeight();
                    NinePatchDrawable bg = null;

                    try {
                        bg = SoodexTools.getNinePatch(getResources(), R.drawable.bg_objective, expectedWidth, expectedHeight);

                    } catch (OutOfMemoryError e) {

                        String errorReason = "Fallo con (" + String.valueOf(expectedWidth)
                                + "x" + String.valueOf(expectedHeight) + ") ";

                        errorReason += "Intentando con la 1/4 del size!";
                        SoodexApp.reportException(e, errorReason);

                        expectedWidth /= 4;
                        expectedHeight  /= 4;

                        try {
                            bg = SoodexTools.getNinePatch(getResources(), R.drawable.bg_objective, expectedWidth, expectedHeight);

                        } catch (OutOfMemoryError e2) {

                            errorReason = "Fallo con (" + String.valueOf(expectedWidth)
                                    + "x" + String.valueOf(expectedHeight) + ") ";

                            errorReason += "Sale fondo de color";
                            SoodexApp.reportException(e2, errorReason);
                        }
                    }


                    if (bg != null) {
                        objectiveBackground.setBackground(bg);

                        int contentScaleX = 1;
                        int contentScaleY = 1;

                        Rect contentPadding = new Rect();
                        bg.getPadding(contentPadding);

                        // The nine-patch padding is multiplied by integer factors: ceil(width /
                        // 277) and ceil(height / 402). For example, bounds of 600x900 give factors
                        // 3 and 3, so 10 px of left padding becomes 30 px.
                        contentScaleX = (int) Math.ceil((double) bg.getBounds().right / 277d);
                        contentScaleY = (int) Math.ceil((double) bg.getBounds().bottom / 402d);

                        objectiveBackground.setPadding(
                                contentPadding.left * contentScaleX,
                                contentPadding.top * contentScaleY,
                                contentPadding.right * contentScaleX,
                                contentPadding.bottom * contentScaleY);
                    } else {
                        // Could not set the background image, display a colour.
                        objectiveBackground.setBackgroundResource(R.drawable.frame_brown);
                    }
                    return true;
                }
            });
        } else {
            objectiveBackground.setVisibility(View.GONE);
        }

        // The status bar is hidden while the objective panel is up. showGameBoard brings it back.
        getView().findViewById(R.id.game_statusBar).setVisibility(View.INVISIBLE);

        // Each case fills the five text fields from its own set of strings. TIME and CATEGORY
        // build formatted text, and the default branch covers NONE.
        switch (gameObjectiveToShow) {
            case ORDER_WORDS_ASC:
                objectiveTitle = getString(R.string.GAME_obj2Title);
                objectiveDescription = getString(R.string.GAME_obj2Description);
                reward3Star = getString(R.string.GAME_obj2_3Stars);
                reward2Star = getString(R.string.GAME_obj2_2Stars);
                reward1Star = getString(R.string.GAME_obj2_1Stars);
                break;

            case ORDER_WORDS_DESC:
                objectiveTitle = getString(R.string.GAME_obj3Title);
                objectiveDescription = getString(R.string.GAME_obj3Description);
                reward3Star = getString(R.string.GAME_obj3_3Stars);
                reward2Star = getString(R.string.GAME_obj3_2Stars);
                reward1Star = getString(R.string.GAME_obj3_1Stars);
                break;

            case ORDER_SIZE_ASC:
                objectiveTitle = getString(R.string.GAME_obj4Title);
                objectiveDescription = getString(R.string.GAME_obj4Description);
                reward3Star = getString(R.string.GAME_obj4_3Stars);
                reward2Star = getString(R.string.GAME_obj4_2Stars);
                reward1Star = getString(R.string.GAME_obj4_1Stars);
                break;

            case ORDER_SIZE_DESC:
                objectiveTitle = getString(R.string.GAME_obj5Title);
                objectiveDescription = getString(R.string.GAME_obj5Description);
                reward3Star = getString(R.string.GAME_obj5_3Stars);
                reward2Star = getString(R.string.GAME_obj5_2Stars);
                reward1Star = getString(R.string.GAME_obj5_1Stars);
                break;

            case TIME_FADE:
                objectiveTitle = getString(R.string.GAME_obj8Title);
                objectiveDescription = getString(R.string.GAME_obj8Description);
                reward3Star = getString(R.string.GAME_obj8_3Stars);
                reward2Star = getString(R.string.GAME_obj8_2Stars);
                reward1Star = getString(R.string.GAME_obj8_1Stars);
                break;

            case TIME_CHAIN:
                objectiveTitle = getString(R.string.GAME_obj7Title);
                objectiveDescription = getString(R.string.GAME_obj7Description);
                reward3Star = getString(R.string.GAME_obj7_3Stars);
                reward2Star = getString(R.string.GAME_obj7_2Stars);
                reward1Star = getString(R.string.GAME_obj7_1Stars);
                break;

            // Builds one "-title-" line per category id. The string resource name comes from a
            // format and is resolved at runtime with getIdentifier in the app package. When the
            // category data is missing, a single placeholder line is used.
            case CATEGORY:
                objectiveTitle = getString(R.string.GAME_obj6Title);
                StringBuilder categoriesTitles = new StringBuilder();

                if (gameboard.getGameLogic() != null && gameboard.getGameLogic().getCategoryData() != null) {
                    ArrayList<Integer> categories = gameboard.getGameLogic().getCategoryData().getCategoryIds();
                    for (Integer id : categories) {
                        String titleKey = String.format(getString(R.string.GAME_cat_title_base), id);
                        categoriesTitles
                                .append("-")
                                .append(getString(getResources().getIdentifier(titleKey, "string", SoodexApp.getAppPackage())))
                                .append("-")
                                .append("\n");
                    }
                } else {
                    categoriesTitles.append("-???-\n");
                }

                // The builder is empty only when the category list exists but has no ids. For
                // example, ids [3, 7] give two lines, and the trailing newline is cut before
                // formatting.
                boolean hasTitles = categoriesTitles.length() > 0;

                if (hasTitles) {
                    objectiveDescription = String.format(getString(R.string.GAME_obj6Description)
                            , categoriesTitles.substring(0, categoriesTitles.length() - 1));
                } else {
                    objectiveDescription = String.format(getString(R.string.GAME_obj6Description)
                            , categoriesTitles);
                    SoodexApp.logException(new Exception("Categories:"
                            + gameboard.getGameLogic().getCategoryData().getCategoryIds().toString()
                            + "\nDescription: " + objectiveDescription
                            + "\nLang: " + LanguageMgr.getLanguage(getContext())));
                }


                reward3Star = getString(R.string.GAME_obj6_3Stars);
                reward2Star = getString(R.string.GAME_obj6_2Stars);
                reward1Star = getString(R.string.GAME_obj6_1Stars);
                break;

            // The star texts are cumulative. With star times 60, 30 and 30, the three-, two- and
            // one-star texts get 60, 90 and 120.
            case TIME:
                objectiveTitle = getString(R.string.GAME_obj1Title);
                objectiveDescription = getString(R.string.GAME_obj1Description);
                reward3Star = String.format(getString(R.string.GAME_obj1_3Stars), gameboard.getGameLogic().getStarTime(0));
                reward2Star = String.format(getString(R.string.GAME_obj1_2Stars), gameboard.getGameLogic().getStarTime(0) + gameboard.getGameLogic().getStarTime(1));
                reward1Star = String.format(getString(R.string.GAME_obj1_1Stars), gameboard.getGameLogic().getStarTime(0) + gameboard.getGameLogic().getStarTime(1) + gameboard.getGameLogic().getStarTime(2));
                break;

            // Reached for NONE or any case not listed. With status 0 or 1 it shows the board
            // directly and returns without showing the panel. Otherwise it hides the OK button and
            // still shows the panel.
            default:
                if (gameboard.getGameLogic().getStatus() == 0 || gameboard.getGameLogic().getStatus() == 1) {
                    getView().findViewById(R.id.game_layObjective).setVisibility(View.GONE);
                    getView().findViewById(R.id.game_statusBar).setVisibility(View.VISIBLE);
                    showGameBoard();
                    return;
                } else {
                    getView().findViewById(R.id.game_btnOk).setVisibility(View.INVISIBLE);
                }
                break;
        }

        // Aplicar textos:
        if (gameObjectiveToShow != GameLogic.GameObjective.NONE && objectiveTitle != null) {
            String title = ((TextView_Soodex) getView().findViewById(R.id.game_tvObjectiveTitle)).getText().toString();

            // If a different title is already shown, the text block fades out over one second, the
            // new texts are applied when the fade ends, and the block fades back in over one
            // second. The first display, or a repeat of the same title, sets the texts at once.
            if (title != null && title.length() > 0 && !objectiveTitle.equals(title)) {

                AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(1000);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) { }
                    @Override public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        ((TextView_Soodex) getView().findViewById(R.id.game_tvObjectiveTitle)).setText(objectiveTitle);
                        ((TextView_Soodex) getView().findViewById(R.id.game_tvObjectiveDescription)).setText(objectiveDescription);
                        ((TextView_Soodex) getView().findViewById(R.id.game_tvReward3Star)).setText(reward3Star);
                        ((TextView_Soodex) getView().findViewById(R.id.game_tvReward2Star)).setText(reward2Star);
                        ((TextView_Soodex) getView().findViewById(R.id.game_tvReward1Star)).setText(reward1Star);

                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(1000);
                        fadeIn.setFillAfter(true);
                        getView().findViewById(R.id.game_layObjectiveText).startAnimation(fadeIn);
                    }
                });

                getView().findViewById(R.id.game_layObjectiveText).startAnimation(fadeOut);


            } else {
                ((TextView_Soodex) getView().findViewById(R.id.game_tvObjectiveTitle)).setText(objectiveTitle);
                ((TextView_Soodex) getView().findViewById(R.id.game_tvObjectiveDescription)).setText(objectiveDescription);
                ((TextView_Soodex) getView().findViewById(R.id.game_tvReward3Star)).setText(reward3Star);
                ((TextView_Soodex) getView().findViewById(R.id.game_tvReward2Star)).setText(reward2Star);
                ((TextView_Soodex) getView().findViewById(R.id.game_tvReward1Star)).setText(reward1Star);
            }

            // Mostrar el botón OK:
            getView().findViewById(R.id.game_btnOk).setVisibility(View.VISIBLE);

            // A board with no elapsed time gets the Play label, and a board already in progress
            // gets Resume.
            if (gameboard.getGameLogic().getElapsedTime() <= 0) {
                ((Button_Soodex) getView().findViewById(R.id.game_btnOk)).setText(getString(R.string.GAME_btnPlay));
            } else {
                ((Button_Soodex) getView().findViewById(R.id.game_btnOk)).setText(getString(R.string.GAME_btnResume));
            }

            // OK plays a click and calls hideObjective, which resets the status bar and starts the
            // board.
            getView().findViewById(R.id.game_btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playClick();
                    hideObjective();
                }
            });

            // Mostrar el botón Change Objective:
            if (gameboard.getGameLogic().getStatus() == 0) {
                // The change-objective button is visible only while the status is 0. Otherwise it
                // is made invisible but keeps its space.
                getView().findViewById(R.id.game_layBtnChangeObjective).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.game_layBtnChangeObjective).setVisibility(View.INVISIBLE);
            }
        }

        // Except for the early return in the default branch, every path ends with the panel shown
        // and the board hidden.
        getView().findViewById(R.id.game_layObjective).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.game_board).setVisibility(View.GONE);
    }

    /**
     * Time of the last in-house banner display. It limits updateSoodexBanner(true) to one display
     * every 60 seconds.
     */
    private long lastBannerShowTime = 0;
    /**
     * With check true and a game count above 2, the in-house banner is shown and its click handler
     * attached, at most once per 60 seconds. For example, a call 30 s after a display changes
     * nothing on screen but still logs the event. With check false the banner is hidden and its
     * listener removed.
     */
    private void updateSoodexBanner(boolean check) {

        if (check) {

            // Comprobar si se debe mostrar:
            if (UserMgr.getGameCount() > 2) {
                if (System.currentTimeMillis() - 60000 > lastBannerShowTime) {
                    lastBannerShowTime = System.currentTimeMillis();
                    if (getView().findViewById(R.id.game_bannerSoodex) != null) {
                        getView().findViewById(R.id.game_bannerSoodex)
                                .setVisibility(View.VISIBLE);

                        getView().findViewById(R.id.game_bannerSoodex)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The game to promote comes from the banner's own id. If
                                        // building GamesSoodex fails, the click ends before the
                                        // sound and the event log.
                                        BannerView_Soodex banner = ((BannerView_Soodex) v);
                                        int mySoodxID = banner.getGameID();
                                        GamesSoodex game;

                                        try {
                                            game = new GamesSoodex(getContext(), mySoodxID
                                                    , Integer.parseInt(SoodexApp.getGameId()));
                                        } catch (Exception e) {
                                            SoodexApp.logException(e);
                                            return;
                                        }

                                        SoodexApp.getSoundMgr().playClick();
                                        String url = "";

                                        try {

                                            // The language defaults to "na" when it cannot be
                                            // read, so the URL can still be formatted.
                                            String lang = "na";
                                            try {
                                                lang = LanguageMgr.getLanguage(getContext());
                                            } catch (Exception e) {
                                                SoodexApp.logException(e);
                                            }

                                            // The store URL is formatted from the target package,
                                            // a source tag, the tracking id and a
                                            // source-plus-language tag.
                                            url = getString(R.string.MG_googlePlay_URI
                                                    , game.getStorePackage()
                                                    , "sdx_"+getString(R.string.MG_source)
                                                    , AdsMgr.getTrackingId()
                                                    , getString(R.string.MG_source)+"_"+lang);
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            // The intent is limited to one store package. If
                                            // starting it throws, the fallback opens the same URL
                                            // without that limit, or a fixed developer page when
                                            // the URL is still empty.
                                            i.setPackage("com.android.vending");
                                            startActivity(i);

                                        } catch (Exception e) {

                                            try {
                                                if (url == null || (url != null && url.length() <= 0)) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW
                                                            , Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")));
                                                } else {
                                                    startActivity(new Intent(Intent.ACTION_VIEW
                                                            , Uri.parse(url)));
                                                }
                                            } catch (Exception e2) {
                                                SoodexApp.reportException(e2, url);
                                            }
                                        }

                                        // The click event name carries the promoted game's id, so
                                        // clicks can be told apart per game.
                                        FirebaseMgr.logEvent("ownAds_banner_click_g"+game.getGameId(), null);
                                    }
                                });
                    }
                }

                // Logged on every check once the game count is above 2, including calls that the
                // 60-second limit skipped.
                FirebaseMgr.logEvent("ownAds_banner", null);
            }

        } else {
            // Ocultar el banner si está a la vista:
            if (bannerSoodexView != null) {
                bannerSoodexView.setOnClickListener(null);
                bannerSoodexView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A mode of -1 lets updateStatusBar derive the mode from the game type and objective.
     */
    private void showStatusBar() {
        showStatusBarAt(-1);
    }

    private void showStatusBarAt(int specificMode) {
        View statusBar = getView().findViewById(R.id.game_statusBar);
        updateStatusBar(specificMode);

        // The slide-in animation runs only when the bar was not already visible, so repeated calls
        // do not replay it.
        if (statusBar.getVisibility() != View.VISIBLE) {

            statusBar.setVisibility(View.VISIBLE);
            statusBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.ani_top_in));
        }
    }

    /**
     * Uses the same tag choice as checkGameOver: "GO" for adventure stages and "GOP" otherwise.
     */
    private boolean isGameOverDialogShown() {
        if (GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage))) {
            return ((MainActivity) getActivity()).isFragmentShown("GO");
        } else {
            return ((MainActivity) getActivity()).isFragmentShown("GOP");
        }
    }



    /*** LÓGICA DEL JUEGO ***/

    public void hideObjective() {

        // Mostrar el controlador de estado:
        resetStatusBar();

        // Mostrar el gameboard:
        showGameBoard();

        // The large nine-patch is dropped once the panel is gone. showObjective builds it again
        // the next time it shows a real objective.
        getView().findViewById(R.id.game_layObjectiveBG).setBackground(null);
    }

    /**
     * Hands the generated board to GameLogic. With an objective, OK is enabled, and the
     * change-objective button is also shown and enabled at status 0. Without one, the board is
     * shown at once.
     */
    public void applyBoardMaker(BoardMaker boardMaker) {
        // Cargar el tablero en Gameboard junto con otros ajustes del BoardMaker:
        gameboard.getGameLogic().setBoardMaker(boardMaker);

        // Mostrar los objetivos:
        if (gameboard.getGameLogic().getObjective() != GameLogic.GameObjective.NONE) {
            getView().findViewById(R.id.game_btnOk).setEnabled(true);
            if (gameboard.getGameLogic().getStatus() == 0) {
                getView().findViewById(R.id.game_layBtnChangeObjective).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.game_layBtnChangeObjective).setEnabled(true);
            }
        } else {
            hideObjective();
        }
    }

    /**
     * If a board for this stage and level is ready, the progress overlay is hidden. Adventure
     * stages enable objective changes at status 0, and other types go straight to the board.
     */
    public void checkNewGameReady() {
        if (gameboard.getGameLogic().isNewGameReady(stage, level)) {

            // Objetivo listo:
            getView().findViewById(R.id.game_layNewGameProgress).setVisibility(View.INVISIBLE);

            // Revisar si el tipo de juego no necesita objetivos:
            if (GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage))) {
                if (gameboard.getGameLogic().getStatus() == 0) {
                    getView().findViewById(R.id.game_layBtnChangeObjective).setEnabled(true);
                }
            } else {
                hideObjective();
            }

        } else {

            // Generando nuevo Tablero / Objetivo:
            getView().findViewById(R.id.game_layNewGameProgress).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.game_btnOk).setEnabled(false);
            getView().findViewById(R.id.game_layBtnChangeObjective).setVisibility(View.INVISIBLE);

            // Mostrar estado del tablero:
            if (GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage))) {
                showObjective(gameboard.getGameLogic().getObjective());
            } else {
                // Non-adventure stages pass NONE, so showObjective shows the board directly when
                // the status is 0 or 1, and otherwise leaves a bare panel with OK hidden.
                showObjective(GameLogic.GameObjective.NONE);
            }

            ((MainActivity) getActivity()).loadNewGame(stage, level, false);
        }
    }

    public void continueGame() {
        // Replays the intro animations and clears the status bar without touching the objective
        // panel.
        gameboard.playIntroAnimations();

        clearStatusBar();
    }

    public void restartLevel() {
        // The objective panel is hidden and the board shown before all words are revealed.
        hideObjective();
        gameboard.revealAllWords();
    }

    public void checkGameOver() {
        // Acts only when the status is 2. Any other status leaves the screen unchanged.
        if (gameboard.getGameLogic().getStatus() == 2) {
            hideObjective();

            // Mostrar el cuadro de dialogo con el Game Over:
            if (!isGameOverDialogShown()) {

                ((MainActivity) getActivity()).removeFragment("DIALOG");

                if (GameLogic.GameType.ADVENTURE.equals(GameLogic.getStageType(stage))) {

                    GameOverDialog dialog = new GameOverDialog();
                    Bundle dialogArguments = new Bundle();
                    // "ce" is true while the continue option has not yet been used in this game.
                    dialogArguments.putBoolean("ce", !gameboard.getGameLogic().isContinueUsed());
                    dialog.setArguments(dialogArguments);

                    if (forceGameOverDialog) {
                        dialog.setContinueBlocked(true);
                    }

                    ((MainActivity) getActivity()).showDialog(dialog, "GO", false, true);
                } else {
                    ((MainActivity) getActivity()).showDialog(new GameOverPracticeDialog(), "GOP", false, true);
                }
            }
        }
    }

    /**
     * An increase is animated over 100 ms, and a decrease or equal value is applied at once. The
     * level is progress × 100, within ClipDrawable's 0–10000 range, so a progress of 40 gives
     * level 4000 and shows 40% of the image.
     */
    public void updateProgress(int newProgressCount) {
        final ImageView progressImage = getView().findViewById(R.id.game_pbNewGame);

        if (progress < newProgressCount) {

            ValueAnimator progressAnimator = new ValueAnimator();
            progressAnimator.setObjectValues(progress, newProgressCount);
            progressAnimator.setDuration(100);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated value is read back through its string form as an int and stored
                    // in progress, so a later call starts from the last value drawn.
                    progress = Integer.valueOf(animation.getAnimatedValue().toString());
                    ClipDrawable imageDrawable = (ClipDrawable) progressImage.getDrawable();
                    imageDrawable.setLevel(progress * 100);
                }
            });

            progressAnimator.start();

        } else {
            progress = newProgressCount;
            ClipDrawable imageDrawable = (ClipDrawable) progressImage.getDrawable();
            imageDrawable.setLevel(progress * 100);
        }
    }

    /**
     * Resets the StatusBar. Like most helpers here, it needs the view to exist.
     */
    public void clearStatusBar() {
        ((StatusBar) getView().findViewById(R.id.game_statusBar)).reset();
    }


    /*** ADS ***/
    private final String bannerPrefKey = "spga_05481";
    /**
     * 16% of the screen height, rounded up, set by computeAdSize. For example, 1920 px gives 308.
     * While it is 0, onBannerLoaded cannot reject a banner for its height, and loadBannerAd does
     * not raise the layout height.
     */
    private int maxBannerHeight = 0;
    /**
     * Text form of the last requested AdMob size, used only in the logs and error reports.
     */
    private String requestedAdSize = "N/A";
    /**
     * Width in dp of the last requested AdMob size. onBannerLoaded stores it in preferences when a
     * banner passes the height check.
     */
    private int adWidth = 0;
    private String screenSizeInfo = "N/A";
    /**
     * Read in loadBannerAd. Only landscape combined with error code 1 turns on the size fallback.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Turned on by handleBannerLoadFailure and turned off by onBannerLoaded. While on,
     * computeAdSize tries other widths.
     */
    private boolean adSizeFallback = false;
    /**
     * The attempt count from which the fallback steps are measured. -1 means it has not been set.
     */
    private int adAttempt = -1;
    /**
     * Load success goes to onBannerLoaded and load failure to handleBannerLoadFailure. A display
     * failure is only logged and does not trigger a retry.
     */
    MaxAdViewAdListener maxAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(MaxAd ad) {
            SoodexApp.log("ADS_BAN", "MaxBanner_onAdExpanded");
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            SoodexApp.log("ADS_BAN", "MaxBanner_onAdCollapsed");
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            SoodexApp.log("ADS_BAN", "MaxBanner_onAdLoaded");
            onBannerLoaded();
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {

        }

        @Override
        public void onAdHidden(MaxAd ad) {

        }

        @Override
        public void onAdClicked(MaxAd ad) {
            SoodexApp.log("ADS_BAN", "MaxBanner_onAdClicked");
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Newlines are removed and the text cut to at most 160 characters so the error fits in
            // a single log line.
            String errorText = error.toString().replace("\n", "");
            SoodexApp.log("ADS_BAN", "MaxBanner_onAdFailedToLoad #" + AdsMgr.getBannerAttempts() + " Error: "
                    + errorText.substring(0, Math.min(160, errorText.length())) + "...(Descomentar para ver +)");

            handleBannerLoadFailure(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            String errorText = error.toString().replace("\n", "");
            SoodexApp.log("ADS_BAN", "MaxBanner_onAdDisplayFailed #" + AdsMgr.getBannerAttempts() + " Error: "
                    + errorText.substring(0, Math.min(160, errorText.length())) + "...(Descomentar para ver +)");

            SoodexApp.logException(new Exception(error.getMessage()));
        }
    };

    /**
     * Builds a new MaxAdView for every attempt and replaces whatever the banner layout holds. The
     * listener is set before the load, so it receives the result.
     */
    void loadMaxBanner() {
        SoodexApp.log("ADS_BAN", "Max Banner_loadAttempt #" + AdsMgr.getBannerAttempts());
        //   1. Initialize the MaxAdView.
        maxAdView = new MaxAdView(getString(R.string.APPLOVIN_BANNER_ID), getActivity());

        //   2. Add an AdListener.
        maxAdView.setListener(maxAdListener);

        //   3. Set the width and height.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height comes from a dimension resource, whereas the AdMob path computes its size in
        // computeAdSize.
        int height = getResources().getDimensionPixelSize(R.dimen.applovin_max_banner_height);
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        //   4. Add it to the banner layout
        adsBannerLayout.removeAllViews();
        adsBannerLayout.addView(maxAdView);

        //   5. Load
        maxAdView.loadAd();
    }

    /**
     * Chooses the AdMob banner width: the measured layout width, or the screen width if the layout
     * has none yet. While the fallback is on, the width depends on how many attempts were made
     * since adAttempt.
     */
    private AdSize computeAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = adsBannerLayout.getWidth();

        // If the ad hasn't been laid out, default to the full screen width
        if (widthPixels == 0) {
            widthPixels = outMetrics.widthPixels;
        }

        // The baseline is set on first use, and again when the attempt count has dropped below it,
        // for example after resetBannerAttempts on a successful load.
        if (adAttempt < 0 || adAttempt > AdsMgr.getBannerAttempts()) {
            adAttempt = AdsMgr.getBannerAttempts();
        }

        // Tratar distintos tamaños:
        if (adSizeFallback) {

            // Steps after the baseline: 1 uses the screen width, 2 uses the screen height, 3 uses
            // the stored dp width times density, or a random 10–90% of the width if nothing is
            // stored, and any other step uses a random fraction. For example, a baseline of 2 with
            // 4 attempts is step 2, which uses the screen height.
            switch (AdsMgr.getBannerAttempts() - adAttempt) {
                case 1:
                    widthPixels = outMetrics.widthPixels;
                    break;
                case 2:
                    widthPixels = outMetrics.heightPixels;
                    break;
                case 3:
                    if (SoodexApp.getSPMgr().getInt(bannerPrefKey, 0) > 0) {
                        widthPixels = SoodexApp.getSPMgr().getInt(bannerPrefKey, 0) * outMetrics.density;
                    } else {
                        widthPixels = widthPixels
                                * (new Random().nextInt(9) + 1) / 10f;
                    }
                    break;
                default:
                    // nextInt(9) + 1 gives 1 to 9, so the width is scaled by 0.1 to 0.9.
                    widthPixels = widthPixels
                            * (new Random().nextInt(9) + 1) / 10f;
                    break;
            }

            SoodexApp.log("ADS_BAN", "Attempt #" + AdsMgr.getBannerAttempts()
                    + " trying width: " + widthPixels);

        }

        // Pixels are converted to dp, because the adaptive size takes its width in dp. For
        // example, 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (widthPixels / outMetrics.density);

        // Crear un infoScreenSize informativo.
        try {
            screenSizeInfo = String.valueOf((int) widthPixels) +"x"+String.valueOf(outMetrics.heightPixels);
            // Computed here so that loadBannerAd and onBannerLoaded can compare banner heights
            // against it.
            maxBannerHeight = (int) Math.ceil((double) outMetrics.heightPixels * 0.16d);
            SoodexApp.log("ADS_BAN", "ScreenSize: "+screenSizeInfo
                    +" MaxHeight:"+String.valueOf(maxBannerHeight));
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        // We return the responsive-size
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * A successful load resets the attempt count and the size fallback and hides the in-house
     * banner. A banner more than twice maxBannerHeight tall is then discarded and retried. For
     * example, with a limit of 308, a height of 700 is over 616 and is rejected.
     */
    private void onBannerLoaded() {
        if (getActivity() == null) { return; }

        // Evitar tamaños molestos:
        int h = 0;

        // After this reset the attempt count falls below adAttempt, so computeAdSize starts a new
        // baseline.
        AdsMgr.resetBannerAttempts();

        // Reset sizeFallback
        adSizeFallback = false;

        String sizeCheck = "N/A";
        try {
            updateSoodexBanner(false);

            sizeCheck = "MaxHeight:"+String.valueOf(maxBannerHeight)+"px"
                    +"\nRequested: "+requestedAdSize;
            // The height is read only from the AdMob view. When adView is null, as after a load
            // through MAX, h stays 0 and the height check cannot reject the banner.
            if (adView != null && adView.getAdSize() != null) {
                sizeCheck += "\nReceived : "+adView.getAdSize();
                sizeCheck += "(";

                sizeCheck += String.valueOf(adView
                        .getAdSize()
                        .getWidthInPixels(getActivity()));
                h = adView
                        .getAdSize()
                        .getHeightInPixels(getActivity());

            } else {
                sizeCheck += "\nReceived : GetAdSize->null";
            }

            sizeCheck += "x"+String.valueOf(h)+"px)";

        } catch (Exception e) {
            SoodexApp.reportException(e, sizeCheck);
        } finally {
            SoodexApp.log("ADS_BAN", "Banner_Loaded! "+sizeCheck);
        }

        // A banner is rejected only when maxBannerHeight has been computed and the received height
        // exceeds twice that value.
        if (maxBannerHeight != 0 && (maxBannerHeight * 2) < h) {

            if (adView != null) {
                adView.removeAllViews();
            }
            if (maxAdView != null) {
                maxAdView.removeAllViews();
            }
            // The rejected banner counts as a failed attempt, so the backoff grows and the
            // in-house banner follows after more than 6 attempts.
            AdsMgr.addBannerAttempt();

            if (!paused) {
                // Crear un retraso progresivo de 2^n segundos, hasta n=6.
                long milis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, AdsMgr.getBannerAttempts())));
                // The delay is 2^min(6, n) seconds, for example 2 s after one attempt, 8 s after
                // three, and 64 s from six attempts on. The retry is posted on the shared handler,
                // so onDestroyView can cancel it.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        loadBannerAds();
                    }
                }, milis);

                // Cargar el banner propio si se ha intentado más de 6 veces.
                if (AdsMgr.getBannerAttempts() > 6) {
                    // After more than 6 attempts the in-house banner is shown as well, subject to
                    // its 60-second limit.
                    updateSoodexBanner(true);
                }
            }

            SoodexApp.reportException(new Throwable("Banner Height out of bounds"), sizeCheck);

        } else {
            // The width is stored only for a banner within the height limit. Fallback step 3 in
            // computeAdSize reads it back. adWidth is the dp width from the requested AdSize, so
            // the stored value is dp, which step 3 turns back into pixels.
            SoodexApp.getSPMgr().putInt(bannerPrefKey, adWidth);
        }
    }

    private void handleBannerLoadFailure(int errorCode, String errorMessage) {
        // The AdMob view is destroyed and its reference dropped before retrying. onBannerLoaded
        // checks adView for null, so a later Max load does not read a stale AdMob size.
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        // The MAX view is cleared in the same way, so each retry starts from new views.
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        maxAdView = null;

        // Siguiente intento:
        AdsMgr.addBannerAttempt();

        // Con el error 1 en horizontal, probar otros tamaños:
        if (errorCode == 1) {
            // The fallback is turned on only for error code 1 in landscape. A failure of any other
            // kind leaves the current fallback state as it is.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adSizeFallback = true;
            }
        }

        // While paused, no retry is scheduled for this failure.
        if (!paused) {
            // Crear un retraso progresivo de 2^n segundos, hasta n=6.
            long milis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, AdsMgr.getBannerAttempts())));
            // Same backoff as in onBannerLoaded: 2^min(6, n) seconds, so 4 s after two attempts
            // and 64 s at six or more.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    loadBannerAds();
                }
            }, milis);
        }

        // Cargar el banner propio si no hay conexión o se ha intentado más de 6 veces.
        if (!SoodexApp.isOnline() || AdsMgr.getBannerAttempts() > 6) {
            // This check runs even while paused: with no connection, or after more than 6
            // attempts, the in-house banner is shown.
            updateSoodexBanner(true);
        }
    }

    /**
     * Builds a new AdView for each attempt and replaces the layout's children with it. The size is
     * computed after the view is added, and the layout's minimum height is raised for banners
     * within the limit before the request is made.
     */
    private void loadBannerAd() {
        if (getActivity() == null) { return; }

        String adUnitId = "";

        SoodexApp.log("ADS_BAN","Banner_loadAttempt #"+AdsMgr.getBannerAttempts());

        try {
            // Orientation is stored for handleBannerLoadFailure. If reading it fails, portrait is
            // assumed, which keeps the size fallback off.
            orientation = getResources().getConfiguration().orientation;
        } catch (Exception e) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        adView = new AdView(getActivity());

        try {
            // Blocking focus for descendants keeps the ad's child views from taking focus.
            adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }

        adUnitId = getString(R.string.ADMOB_BANNER_ID);

        try {
            // In test mode the unit id is replaced by the test banner id. If that lookup throws,
            // the error is logged and the regular id is kept.
            if (SoodexApp.isTestMode()) {
                adUnitId = SoodexApp.getTestBannerId(getActivity());
            }
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }

        adView.setAdUnitId(adUnitId);
        adsBannerLayout.removeAllViews();
        adsBannerLayout.addView(adView);

        AdSize adSize = computeAdSize();

        // Notificar tamaño for debug:
        requestedAdSize = adSize.toString();
        // Stored so onBannerLoaded can save it when this size passes the height check.
        adWidth = adSize.getWidth();

        try {
            int newHeight = adSize.getHeightInPixels(getActivity());
            if (newHeight != 0) {
                // computeAdSize has just set maxBannerHeight, so a height above it does not raise
                // the layout height. For example, with a limit of 308, a height of 150 raises a
                // smaller minimum to 150.
                if (newHeight <= maxBannerHeight) {
                    if (adsBannerLayout.getMinimumHeight() < newHeight) {
                        adsBannerLayout.setMinimumHeight(newHeight);
                    }
                    // The accepted height is recorded in AdsMgr per orientation.
                    AdsMgr.setBannerHeight(getResources().getConfiguration().orientation, newHeight);
                }
            }
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }

        adView.setAdSize(adSize);

        final AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                try {
                    // The adapter class name is logged only for diagnostics. Failures are ignored,
                    // so onBannerLoaded still runs.
                    SoodexApp.log("ADS_BAN","Banner adapter class name: "
                            + adView.getResponseInfo().getMediationAdapterClassName());
                } catch (Exception e) {
                }

                onBannerLoaded();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);

                String errorText = adError.toString().replace("\n", "");
                SoodexApp.log("ADS_BAN", "Banner_onAdFailedToLoad #" + AdsMgr.getBannerAttempts() + " Error: "
                        + errorText.substring(0, Math.min(160, errorText.length())) + "...(Descomentar para ver +)");

                // The AdMob error code and message go through the same failure path as MAX errors.
                handleBannerLoadFailure(adError.getCode(), adError.getMessage());
            }
        });

        SoodexApp.log("ADS_BAN", "Banner_LoadRequest ("+requestedAdSize+")");
        adView.loadAd(adRequest);
    }

    /**
     * AppLovin MAX is loaded directly. The AdMob load is posted to the banner layout so it runs on
     * a later pass of the main loop, when the layout may already have a width for computeAdSize.
     */
    private void loadBannerAds() {
        if (AdsMgr.useApplovin()) {
            loadMaxBanner();
        } else {
            // Mostrar el banner en el layout
            try {
                adsBannerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAd();
                    }
                });
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    }

    private void onPurchaseResult() {
    }

    private void showPurchaseScreen() {
        ((MainActivity) getActivity()).replaceFragment(new PurchaseFragment(), "cs.ws.cg_PF", true);
    }

    /**
     * Registered when the fragment is constructed, as registerForActivityResult requires, before
     * the fragment is created. A result refreshes the ads state and then calls onPurchaseResult.
     */
    ActivityResultLauncher activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    AdsMgr.refreshAdsState();
                    onPurchaseResult();
                }
            });
}
