/*
 * Shows a workshop panel with three tabs, build types 1, 2 and 3, where the user starts a build or
 * finishes a running one with gems. onCreateView restores stage, milestoneID, upgTutorial and
 * landingCT from the arguments or the saved state. When the active build type is 3, it instead
 * takes only the milestone id from the build state. onViewCreated binds the listeners, sets up the
 * status bar, picks a tab and calls setupTab, which creates a BuildMgr and sets every spec, cost
 * and button view from it and the global build state. The click listeners read that BuildMgr and
 * hand build start and gem finishing to MainActivity.
 */
package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.gui.BuyWithGemsDialog;
import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.PurchaseFragment;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.managers.BuildMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

public class WorkshopFragment extends Fragment {
    public static String TAG = "WF";

    /**
     * Passed to every BuildMgr that setupTab creates; it stays 0 when the active build type is 3,
     * because onCreateView then skips the arguments.
     */
    private int stage;
    /**
     * 0 means no milestone. A positive value makes onViewCreated open tab 3, and setupTab passes
     * it as the tab-3 item id.
     */
    private int milestoneID = 0;
    /**
     * While nonzero, tabClickListener ignores taps, so the user cannot switch tabs. The value 8
     * opens tab 2 when there is no milestone and no running build.
     */
    private int upgTutorial = 0;
    /**
     * Replaced on each setupTab call for tabs 1 to 3. While null, the build and finish buttons
     * fall back to setupTab(1).
     */
    private BuildMgr buildMgr = null;
    private String dayLetter;
    private String hourLetter;
    private String minuteLetter;
    private String secondLetter;
    /**
     * When true, and there is no milestone and no running build, the screen opens on tab 2.
     */
    private boolean landingCT = false;

    /**
     * The finish button disabled while the gem dialog is open; the dialog callback re-enables it
     * and clears this field.
     */
    View pendingButton;
    /**
     * Fixed when Finish is tapped, so the dialog shows the same price that its callback later
     * checks against UserMgr.getCoins().
     */
    int gemPrice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flags go on the hosting activity's window, so they stay in effect after this
        // fragment is gone.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LanguageMgr.applyLanguage(getActivity());

        View view = inflater.inflate(R.layout.frag_workshop, container, false);

        // The tab-3 build takes its milestone id from the build state, and the other values keep
        // their defaults.
        if (SoodexApp.getBuildState().getActiveBuildType() != 3) {
            // On fresh creation the launch arguments are used. On recreation the bundle from
            // onSaveInstanceState is used, where an absent key reads as 0 or false.
            if (savedInstanceState == null) {
                if (getArguments() != null) {
                    stage = getArguments().getInt("stage");
                    milestoneID = getArguments().getInt("milestoneID");
                    upgTutorial = getArguments().getInt("upgTutorial");
                    landingCT = getArguments().getBoolean("landingCT");
                }
            } else {
                stage = savedInstanceState.getInt("stage");
                milestoneID = savedInstanceState.getInt("milestoneID");
                upgTutorial = savedInstanceState.getInt("upgTutorial");
                landingCT = savedInstanceState.getBoolean("landingCT");
            }
        } else {
            milestoneID = SoodexApp.getBuildState().getMilestoneId();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any failure while releasing the drawables is swallowed, so view teardown never throws
        // from here.
        try {
            SoodexTools.unbindDrawables(getView().findViewById(R.id.workshop_rootView));
        } catch (Exception ex) {
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only positive or true values are written. A missing key restores as 0 or false, which
        // matches the field defaults.
        if (stage > 0) {
            outState.putInt("stage", stage);
        }
        if (milestoneID > 0) {
            outState.putInt("milestoneID", milestoneID);
        }
        if (upgTutorial > 0) {
            outState.putInt("upgTutorial", upgTutorial);
        }
        if (landingCT) {
            outState.putBoolean("landingCT", landingCT);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Reached when score or coins fall short for a build, when coins fall short for a gem finish,
     * and from the status bar shop button.
     */
    private void showPurchaseScreen() {
        ((MainActivity) getActivity()).showFragment(new PurchaseFragment(), "cs.ws.cg_PF", true, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bound before setupTab runs, because setupTab only changes the enabled state and
        // visibility of these views.
        bindClickListeners(view);

        // Cached before setupTab runs, because setupTab formats the build-time cost with these
        // unit letters.
        dayLetter = getString(R.string.WORKSHOP_dayLetter);
        hourLetter = getString(R.string.WORKSHOP_hourLetter);
        minuteLetter = getString(R.string.WORKSHOP_minuteLetter);
        secondLetter = getString(R.string.WORKSHOP_secondLetter);

        StatusBar statusBar = view.findViewById(R.id.workshop_statusBar);
        statusBar.setMode(4);
        statusBar.refreshCounters();
        statusBar.refreshLayout();
        statusBar.setStatusBarCallbacks(statusBarCallbacks);

        // A milestone id forces tab 3. Otherwise a running build opens its own type's tab.
        // Otherwise tutorial step 8 or landingCT opens tab 2, else tab 1. Example: milestoneID 0
        // with active type 2 gives tab 2, even when upgTutorial is 1.
        int tab = 0;
        if (milestoneID > 0) {
            tab = 3;
        } else {
            if (SoodexApp.getBuildState().getActiveBuildType() > 0) {
                tab = SoodexApp.getBuildState().getActiveBuildType();
            } else {
                if (upgTutorial == 8 || landingCT) {
                    tab = 2;
                } else {
                    tab = 1;
                }
            }
        }

        setupTab(tab);

        ((MainActivity) getActivity()).getScreenMgr().setScreen(1);
    }

    /**
     * A status tap does nothing, a map tap opens the map, and a shop tap opens the purchase
     * screen.
     */
    private StatusBar.StatusBarCallbacks statusBarCallbacks = new StatusBar.StatusBarCallbacks() {
        @Override
        public void onStatusClick() {
        }

        @Override
        public void onMapClick() {
            ((MainActivity)getActivity()).showMap();
        }

        @Override
        public void onShopClick() {
            showPurchaseScreen();
        }
    };


    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tabs are locked during a tutorial step.
            if (upgTutorial != 0) return;
            SoodexApp.getSoundMgr().playClick();
            // The tab number is the view's tag parsed as an integer, so each tab view's tag must
            // be "1", "2" or "3".
            setupTab(Integer.valueOf(v.getTag().toString()));
        }
    };

    View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClick();
            ((MainActivity)getActivity()).showMap();
        }
    };

    View.OnClickListener buildClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClick();
            if (buildMgr != null) {
                // Type 1 first needs cost[3] hints and type 2 needs cost[4] clues, each failing
                // with its own error message. After that, cost[0] is checked against score and
                // cost[1] against coins.
                int[] cost = buildMgr.getCosts();
                if (buildMgr.getType() == 1) {
                    if (UserMgr.getHints() < cost[3]) {
                        ((MainActivity)getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.WORKSHOP_notEnoughWOMParts));
                        return;
                    }
                } else if (buildMgr.getType() == 2) {
                    if (UserMgr.getClueCount() < cost[4]) {
                        ((MainActivity)getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.WORKSHOP_notEnoughFertilizer));
                        return;
                    }
                }

                if (UserMgr.getScore() >= cost[0] && UserMgr.getCoins() >= cost[1]) {
                    // Disabled so a second tap cannot start the build twice; setupTab enables it
                    // again.
                    v.setEnabled(false);
                    ((MainActivity)getActivity()).startBuild(buildMgr.getStage(), buildMgr.getType(), buildMgr.getItemId(), buildMgr.getCosts());
                } else {
                    // A shortfall in score or coins opens the purchase screen rather than showing
                    // an error.
                    showPurchaseScreen();
                }
            } else {
                setupTab(1);
            }
        }
    };

    View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClick();
            if (buildMgr != null) {
                // The price comes from the time left on the build at the moment of the tap.
                gemPrice = buildMgr.getGemPrice(SoodexApp.getBuildState().getTimeLeft());
                // The button stays disabled until the dialog callback re-enables it through
                // pendingButton, so repeated taps cannot open several dialogs.
                v.setEnabled(false);
                pendingButton = v;
                BuyWithGemsDialog dialog = new BuyWithGemsDialog();
                Bundle bundle = new Bundle();
                // Build types 1, 2 and 3 map to dialogType 3, 4 and 5, and type 3 also passes its
                // item id as extraP. Any other type leaves dialogType unset.
                switch (buildMgr.getType()) {
                    case 1:
                        bundle.putInt("dialogType", 3);
                        break;
                    case 2:
                        bundle.putInt("dialogType", 4);
                        break;
                    case 3:
                        bundle.putInt("dialogType", 5);
                        bundle.putInt("extraP", buildMgr.getItemId());
                        break;
                }
                bundle.putInt("price", gemPrice);
                dialog.setArguments(bundle);
                dialog.setCallbacks(new BuyWithGemsDialog.BuyWithGemsCallbacks() {
                    @Override
                    public void onResult(int selAction) {
                        // Only selAction 1 spends anything. Every result re-enables the button.
                        if (selAction == 1) {
                            if (UserMgr.getCoins() >= gemPrice) {
                                ((MainActivity)getActivity()).finishBuildWithGems(gemPrice);
                            } else {
                                showPurchaseScreen();
                            }
                        }
                        pendingButton.setEnabled(true);
                        pendingButton = null;
                    }
                });
                ((MainActivity) getActivity()).showDialog(dialog, "DIALOG", false, true);
            } else {
                setupTab(1);
            }
        }
    };

    private void bindClickListeners(View parent) {
        // With a null parent the fragment's own view is used, so it must already exist.
        if (parent == null) parent = getView();
        parent.findViewById(R.id.workshop_layBtnWOM).setOnClickListener(tabClickListener);
        parent.findViewById(R.id.workshop_layBtnCoinTree).setOnClickListener(tabClickListener);
        parent.findViewById(R.id.workshop_layBtnMilestone).setOnClickListener(tabClickListener);
        parent.findViewById(R.id.workshop_btnBuild).setOnClickListener(buildClickListener);
        parent.findViewById(R.id.workshop_btnFinish).setOnClickListener(finishClickListener);
        parent.findViewById(R.id.workshop_btnMap).setOnClickListener(mapClickListener);
    }

    /**
     * Rebuilds the whole panel for one tab. It resets the arrow, next-spec and map views, creates
     * the tab's BuildMgr, then sets the title, specs, costs and buttons. Every later step reads
     * buildMgr, so tab must be 1 to 3 or a BuildMgr must already exist.
     */
    public void setupTab(int tab){
        getView().findViewById(R.id.workshop_layNextSpecs).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.workshop_ivArrow).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.workshop_btnMap).setVisibility(View.GONE);
        boolean womTabEnabled = true;
        boolean coinTreeTabEnabled = true;
        boolean milestoneTabEnabled = true;
        // Each case disables the current tab's button, so tapping it again does nothing, and
        // leaves the other two tappable.
        switch (tab) {
            case 1:
                buildMgr = new BuildMgr(getActivity(), stage, 1, 1);
                // Below MAX_LEVEL the current level is shown. At MAX_LEVEL the next-level specs
                // and arrow are hidden, and the max-level text replaces the level.
                if (UserMgr.getWomLevel() < BuildMgr.MAX_LEVEL) {
                    getView().findViewById(R.id.workshop_tvItemLevel).setVisibility(View.VISIBLE);
                    ((TextView_Soodex) getView().findViewById(R.id.workshop_tvItemLevel)).setText(String.format(getString(R.string.WORKSHOP_level), UserMgr.getWomLevel()));
                } else {
                    getView().findViewById(R.id.workshop_layNextSpecs).setVisibility(View.GONE);
                    getView().findViewById(R.id.workshop_ivArrow).setVisibility(View.GONE);
                    ((TextView_Soodex) getView().findViewById(R.id.workshop_tvItemLevel)).setText(getString(R.string.WORKSHOP_level_max));
                }
                // Tutorial 4 shows whenever preference spw_001 is true, and an unset key counts as
                // true.
                if (SoodexApp.getSPMgr().getBoolean("spw_001", true)) {
                    ((MainActivity) getActivity()).showTutorial(4);
                }

                womTabEnabled = false;
                coinTreeTabEnabled = true;
                milestoneTabEnabled = true;
                break;
            case 2:
                buildMgr = new BuildMgr(getActivity(), stage, 2, 1);
                // Same as tab 1, but using the coin tree level.
                if (UserMgr.getCoinTreeLevel() < BuildMgr.MAX_LEVEL) {
                    getView().findViewById(R.id.workshop_tvItemLevel).setVisibility(View.VISIBLE);
                    ((TextView_Soodex) getView().findViewById(R.id.workshop_tvItemLevel)).setText(String.format(getString(R.string.WORKSHOP_level), UserMgr.getCoinTreeLevel()));
                } else {
                    getView().findViewById(R.id.workshop_layNextSpecs).setVisibility(View.GONE);
                    getView().findViewById(R.id.workshop_ivArrow).setVisibility(View.GONE);
                    ((TextView_Soodex) getView().findViewById(R.id.workshop_tvItemLevel)).setText(getString(R.string.WORKSHOP_level_max));
                }
                // Tutorial 5 is controlled by spw_002, in the same way as tab 1's tutorial.
                if (SoodexApp.getSPMgr().getBoolean("spw_002", true)) {
                    ((MainActivity) getActivity()).showTutorial(5);
                }

                womTabEnabled = true;
                coinTreeTabEnabled = false;
                milestoneTabEnabled = true;
                break;
            case 3:
                // Passes milestoneID as the item id where tabs 1 and 2 pass 1; this tab has no
                // level text.
                buildMgr = new BuildMgr(getActivity(), stage, 3, milestoneID);
                getView().findViewById(R.id.workshop_tvItemLevel).setVisibility(View.GONE);
                womTabEnabled = true;
                coinTreeTabEnabled = true;
                milestoneTabEnabled = false;
                break;
        }
        getView().findViewById(R.id.workshop_layBtnWOM).setEnabled(womTabEnabled);
        getView().findViewById(R.id.workshop_layBtnCoinTree).setEnabled(coinTreeTabEnabled);
        getView().findViewById(R.id.workshop_layBtnMilestone).setEnabled(milestoneTabEnabled);

        // milestoneTabEnabled is false only on the milestone tab, whose title comes from the milestone manager and
        // not from BuildMgr.
        if (milestoneTabEnabled) {
            ((TextView_Soodex) getView().findViewById(R.id.workshop_tvItemTitle)).setText(buildMgr.getTitle());
        } else {
            // If the milestone title cannot be read, the error is logged and the previous title
            // text stays.
            try {
                ((TextView_Soodex) getView().findViewById(R.id.workshop_tvItemTitle)).setText(SoodexApp.getMilestonesMgr().getTitle(milestoneID));
            } catch (Exception ex) {
                SoodexApp.logException(ex);
            }
        }
        ((TextView_Soodex) getView().findViewById(R.id.workshop_tvItemDescription)).setText(buildMgr.getDescription());
        ((ImageView) getView().findViewById(R.id.workshop_ivItemImage)).setImageResource(buildMgr.getImageRes());

        // specs
        if (buildMgr.getType() == SoodexApp.getBuildState().getActiveBuildType()) {
            // This tab's build is running, so the time-left block replaces the specs.
            getView().findViewById(R.id.workshop_laySpecs).setVisibility(View.GONE);
            getView().findViewById(R.id.workshop_layTimeLeft).setVisibility(View.VISIBLE);
        } else {
            if (buildMgr.getType() != 3) {
                buildMgr.getCurrentSpec();
                // INVISIBLE keeps the time-left block's space while types 1 and 2 show their
                // current and next specs.
                getView().findViewById(R.id.workshop_layTimeLeft).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.workshop_laySpecs).setVisibility(View.VISIBLE);
                ((TextView_Soodex) getView().findViewById(R.id.workshop_tvActualLevelSpec)).setText(buildMgr.getCurrentSpec());
                ((TextView_Soodex) getView().findViewById(R.id.workshop_tvNextLevelSpec)).setText(buildMgr.getNextSpec());
            } else {
                // Tab 3 shows neither specs nor time left.
                getView().findViewById(R.id.workshop_laySpecs).setVisibility(View.GONE);
                getView().findViewById(R.id.workshop_layTimeLeft).setVisibility(View.INVISIBLE);
            }
        }

        // costs: [0] coins, [1] gems, [2] time, [3] WOM parts, [4] fertilizer
        int[] cost = new int[5];
        // For the running build only cost[1] is filled, with the gem price for the remaining time,
        // so the coins, parts, fertilizer and time rows hide. Example: tab 2 while type 2 runs
        // gives {0, price, 0, 0, 0}.
        if (SoodexApp.getBuildState().getActiveBuildType() == buildMgr.getType()) {
            cost[1] = buildMgr.getGemPrice(SoodexApp.getBuildState().getTimeLeft());
            getView().findViewById(R.id.workshop_tvTimeLeft).setVisibility(View.VISIBLE);
            updateTimeLeft(SoodexApp.getBuildState().getTimeLeft());
            ((MainActivity)getActivity()).startWorkshopTimer();
        } else {
            getView().findViewById(R.id.workshop_tvTimeLeft).setVisibility(View.INVISIBLE);
            // Replaces the zeroed array; BuildMgr.getCosts() must return at least five entries,
            // because index 4 is read below.
            cost = buildMgr.getCosts();
        }
        // Each cost row shows only when its amount is positive.
        if (cost[0] > 0) {
            getView().findViewById(R.id.workshop_layCostCoins).setVisibility(View.VISIBLE);
            ((TextView_Soodex) getView().findViewById(R.id.workshop_tvCostCoins)).setText(String.valueOf(cost[0]));
        } else {
            getView().findViewById(R.id.workshop_layCostCoins).setVisibility(View.GONE);
        }
        if (cost[3] > 0) {
            getView().findViewById(R.id.workshop_layCostWOMParts).setVisibility(View.VISIBLE);
            ((TextView_Soodex) getView().findViewById(R.id.workshop_tvCostWOMParts)).setText(String.valueOf(cost[3]));
        } else {
            getView().findViewById(R.id.workshop_layCostWOMParts).setVisibility(View.GONE);
        }
        if (cost[4] > 0) {
            getView().findViewById(R.id.workshop_layCostFertilizer).setVisibility(View.VISIBLE);
            ((TextView_Soodex) getView().findViewById(R.id.workshop_tvCostFertilizer)).setText(String.valueOf(cost[4]));
        } else {
            getView().findViewById(R.id.workshop_layCostFertilizer).setVisibility(View.GONE);
        }

        // A positive time shows the formatted duration. INVISIBLE, which keeps the row's space, is
        // used when cost[0] plus cost[1] is not positive. Otherwise the row is GONE. Example: a
        // running build priced at 12 gems has time 0 and a sum of 12, so the row is GONE.
        if (cost[2] > 0) {
            getView().findViewById(R.id.workshop_layCostTime).setVisibility(View.VISIBLE);
            ((TextView_Soodex) getView().findViewById(R.id.workshop_tvCostTime)).setText(SoodexTools.formatDuration(cost[2], dayLetter, hourLetter, minuteLetter, secondLetter));
        } else if (cost[0] + cost[1] <= 0) {
            getView().findViewById(R.id.workshop_layCostTime).setVisibility(View.INVISIBLE);
        } else {
            getView().findViewById(R.id.workshop_layCostTime).setVisibility(View.GONE);
        }

        // Hidden first; only the other-build branch below shows it again.
        getView().findViewById(R.id.workshop_layWorkInProgress).setVisibility(View.GONE);
        // A tab-3 milestone whose user value is 2 shows only the map button. With no build running
        // and a positive coin, gem and time total, Build is enabled. When this tab's build is
        // running, Finish is shown.
        if (tab == 3 && SoodexApp.getUserMgr().getMilestoneValue(milestoneID) == 2) {
            getView().findViewById(R.id.workshop_btnBuild).setVisibility(View.GONE);
            getView().findViewById(R.id.workshop_btnFinish).setVisibility(View.GONE);
            getView().findViewById(R.id.workshop_btnMap).setVisibility(View.VISIBLE);
        } else if (SoodexApp.getBuildState().getActiveBuildType() == 0 &&  (cost[0] + cost[1] + cost[2] > 0)) {
            getView().findViewById(R.id.workshop_btnBuild).setEnabled(true);
            getView().findViewById(R.id.workshop_btnBuild).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.workshop_btnFinish).setVisibility(View.GONE);
        } else if (SoodexApp.getBuildState().getActiveBuildType() == buildMgr.getType()) {
            getView().findViewById(R.id.workshop_btnBuild).setVisibility(View.GONE);
            getView().findViewById(R.id.workshop_btnFinish).setEnabled(true);
            getView().findViewById(R.id.workshop_btnFinish).setVisibility(View.VISIBLE);
        } else {
            // Another type is running, or the type is negative, so both buttons hide and the
            // work-in-progress block shows.
            if (SoodexApp.getBuildState().getActiveBuildType() != 0 && SoodexApp.getBuildState().getActiveBuildType() != buildMgr.getType()) {
                getView().findViewById(R.id.workshop_btnBuild).setVisibility(View.GONE);
                getView().findViewById(R.id.workshop_btnFinish).setVisibility(View.GONE);
                getView().findViewById(R.id.workshop_layWorkInProgress).setVisibility(View.VISIBLE);
            } else {
                // Reached only when no build runs and cost[0] plus cost[1] plus cost[2] is not
                // positive, so Build shows but is disabled.
                getView().findViewById(R.id.workshop_btnBuild).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.workshop_btnBuild).setEnabled(false);
                getView().findViewById(R.id.workshop_btnFinish).setVisibility(View.GONE);
            }
            // A negative active build type is reset to 0 through MainActivity.
            if (SoodexApp.getBuildState().getActiveBuildType() < 0) ((MainActivity)getActivity()).setActiveBuildType(0);
        }
    }

    /**
     * Refreshes the counters and layout; unlike updateTimeLeft, it does not check for a missing
     * view.
     */
    public void resetStatusBar() {
        StatusBar statusBar = getView().findViewById(R.id.workshop_statusBar);
        statusBar.refreshCounters();
        statusBar.refreshLayout();
    }

    /**
     * Requires buildMgr, so setupTab must have run. formatTime gets timeLeft/1000 by integer
     * division, so 90500 gives 90, while getGemPrice gets the undivided value.
     */
    public void updateTimeLeft(long timeLeft) {
        if (getView() != null) {
            if (timeLeft >= 0) {
                ((TextView_Soodex) getView().findViewById(R.id.workshop_tvTimeLeft)).setText(SoodexTools.formatTime(timeLeft/1000, getString(R.string.WORKSHOP_dayLetter)));
                ((TextView_Soodex) getView().findViewById(R.id.workshop_tvCostGems)).setText(String.valueOf(buildMgr.getGemPrice(timeLeft)));
            } else {
                ((TextView_Soodex) getView().findViewById(R.id.workshop_tvTimeLeft)).setText(getText(R.string.GAME_timerIdle));
                // Negative time shows the idle text, and Finish is disabled so there is nothing to
                // pay for.
                getView().findViewById(R.id.workshop_btnFinish).setEnabled(false);
            }
        }
    }
}
