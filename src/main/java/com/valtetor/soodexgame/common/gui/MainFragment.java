/*
 * Runs the game's main menu: it wires each menu button to open dialogs or fragments through the
 * hosting MainActivity, and keeps icons, currency counters, the workshop badge and the coin tree
 * in step with state read from UserMgr, CoinTreeMgr and the shared build state. onViewCreated sets
 * up listeners, sign-in buttons and the play glow. onResume refreshes icons, currency and the
 * workshop button and restarts any glow animators that onPause ended. Tapping a sign-in button
 * sets a pending flag, so a later updateSignInButtons call made once an account exists opens the
 * requested screen. refreshMenuIcons, updateCoinTree and updateSignInButtons use getView() without
 * a null check, so they need the view to exist.
 */
package com.valtetor.soodexgame.common.gui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.Button_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.library.views.TutorialView_Soodex;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.gui.BoardCellTypeDialog;
import com.valtetor.soodexgame.game.gui.BuildCompletedDialog;
import com.valtetor.soodexgame.game.gui.GameFragment;
import com.valtetor.soodexgame.game.gui.GameOptionsDialog;
import com.valtetor.soodexgame.game.gui.MapLevelsFragment;
import com.valtetor.soodexgame.game.gui.SetupDialog;
import com.valtetor.soodexgame.game.gui.WorkshopFragment;
import com.valtetor.soodexgame.game.managers.BuildMgr;
import com.valtetor.soodexgame.game.managers.CoinTreeMgr;
import com.valtetor.soodexgame.game.managers.WorkshopMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

public class MainFragment extends Fragment {

	public static String TAG = "MF";

	/**
	 * View references shared with pre-draw listeners; playGlow and coinTreeGlow are set to null
	 * once their animator has been built.
	 */
	private ImageView coinTreeView, playGlow, coinTreeGlow;
	private TextView_Soodex goldText, gemsText;
	/**
	 * Kept as fields so onPause can end the pulsing glows and onResume can start them again.
	 */
	private AnimatorSet playGlowAnimator, coinTreeGlowAnimator;
	/**
	 * Looked up lazily the first time showCoinsCollected runs, then reused.
	 */
	TextView_Soodex coinsCollectedText;

	/**
	 * Set when a sign-in button is tapped while online; updateSignInButtons reads them after login
	 * and clears each one once its screen is opened.
	 */
	private boolean leaderboardSignInPending = false, achievementsSignInPending = false;
	/**
	 * Loaded from preferences in onCreateView with a default of true; startPractice clears it
	 * after showing the options dialog once.
	 */
	public boolean showOptionsOnStart = false;

	private AnimationDrawable sparkleAnimation;
	private ImageView sparkleView;
	/**
	 * Stored in onAttach and used to build the Play Games leaderboard and achievement clients.
	 */
	private Context context;

	/**
	 * Reads the practice state array, where index 0 is the difficulty stage, 1 the direction and 2
	 * the timer (the same order startPractice passes to the game), and shows a matching icon for
	 * each.
	 */
	public void refreshMenuIcons() {
		int[] practiceState = UserMgr.getPracticeState();

		// Stage 100 is kept only for pro users: a non-pro user stored at 100 is written back as
		// 99, so the icon below becomes expert instead of master.
		if ( (practiceState[0] == 100) && !UserMgr.isPro() ) {
			practiceState[0] = 99;
			UserMgr.setPracticeState(practiceState);
		}

		// Any stage other than 100, 99 or 98 falls through to the normal icon.
		int iconRes = R.drawable.icb_difficulty_normal;
		switch (practiceState[0]) {
		case 100: {
			iconRes = R.drawable.icb_difficulty_master;
			break;
		}
		case 99: {
			iconRes = R.drawable.icb_difficulty_expert;
			break;
		}
		case 98: {
			iconRes = R.drawable.icb_difficulty_advanced;
			break;
		}
		}
		((ImageView) getView().findViewById(R.id.main_ivDifficulty)).setImageResource(iconRes);

		// Direction 3 shows expert, 2 shows advanced, and every other value shows normal.
		iconRes = R.drawable.icb_direction_normal;
		switch (practiceState[1]) {
		case 3: {
			iconRes = R.drawable.icb_direction_expert;
			break;
		}
		case 2: {
			iconRes = R.drawable.icb_direction_advanced;
			break;
		}
		}

		((ImageView) getView().findViewById(R.id.main_ivDirection)).setImageResource(iconRes);

		iconRes = R.drawable.icb_timer_off;
		Button_Soodex btn = getView().findViewById(R.id.main_btnPractice);

		// A timer value of -1 means untimed: the practice button then reads relax, while any other
		// value gives the tournament label and the timer-on icon.
		if (practiceState[2] != -1) {
			iconRes = R.drawable.icb_timer_on;
			btn.setCompoundDrawablesWithIntrinsicBounds(null, SoodexTools.loadDrawable(getActivity().getResources(), R.drawable.ic_tournament), null, null);
			btn.setText(getText(R.string.MM_tournament));
		} else {
			btn.setCompoundDrawablesWithIntrinsicBounds(null, SoodexTools.loadDrawable(getActivity().getResources(), R.drawable.ic_relax), null, null);
			btn.setText(getText(R.string.MM_relax));
		}

		((ImageView) getView().findViewById(R.id.main_ivTimer)).setImageResource(iconRes);
	}

	/**
	 * Attaches the click listeners for every menu control; most of them play a click and hand
	 * navigation to MainActivity.
	 */
	private void setupButtons(View v) {
		// Setup Button
		v.findViewById(R.id.main_btnSetup).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				((MainActivity) getActivity()).showDialog(new SetupDialog(), SetupDialog.dialogTag, false, true);
			}
		});

		// Play Button
		v.findViewById(R.id.main_btnPlay).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				((MainActivity) getActivity()).showFragment(new MapLevelsFragment(), "ML", true);
			}
		});

		// The vertical menu background's intrinsic size is applied to both the practice and
		// workshop buttons so each matches the image exactly.
		Drawable menuBtnDrawable = getResources().getDrawable(R.drawable.btn_menu_vertical);
		int menuBtnHeight = menuBtnDrawable.getIntrinsicHeight();
		int menuBtnWidth = menuBtnDrawable.getIntrinsicWidth();

		// Practice Button
		((Button_Soodex) v.findViewById(R.id.main_btnPractice)).setWidth(menuBtnWidth);
		((Button_Soodex) v.findViewById(R.id.main_btnPractice)).setHeight(menuBtnHeight);

		v.findViewById(R.id.main_btnPractice).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();

				// With a saved cell type, practice starts at once; otherwise the cell type dialog
				// is shown and its callback resumes startPractice after a choice.
				if (UserMgr.hasSavedCellType())
					startPractice();
				else {
					BoardCellTypeDialog boardTypeDialog = new BoardCellTypeDialog();
					boardTypeDialog.setCallbacks(new BoardCellTypeDialog.BoardCellTypeDialogCallbacks() {

						@Override
						public void onCellTypeSelected() {
							startPractice();
						}
					});
					((MainActivity) getActivity()).showDialog(boardTypeDialog, "csws2.gg_BCTD", false, true);
				}
			}
		});

		v.findViewById(R.id.main_layPracticeOptions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				((MainActivity) getActivity()).showDialog(new GameOptionsDialog(), GameOptionsDialog.dialogTag, false, true);
			}
		});

		// Workshop Button
		((Button_Soodex) v.findViewById(R.id.main_btnWorkshop)).setWidth(menuBtnWidth);
		((Button_Soodex) v.findViewById(R.id.main_btnWorkshop)).setHeight(menuBtnHeight);

		// Opens the workshop after refreshing the shared build state so the fragment sees current
		// data.
		v.findViewById(R.id.main_btnWorkshop).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				SoodexApp.getBuildState().refresh();
				WorkshopFragment workshopFragment = new WorkshopFragment();
				// The "CT" tag is set by updateWorkshopButton when the coin tree build is
				// affordable; it makes the workshop open with the landingCT argument.
				if ((v.getTag() != null) && v.getTag().equals("CT")) {
					Bundle args = new Bundle();
					args.putBoolean("landingCT", true);
					workshopFragment.setArguments(args);
				}
				((MainActivity) getActivity()).showFragment(workshopFragment, WorkshopFragment.TAG, true);
			}
		});

		// Google Play Leaderboard Sign In Button
		v.findViewById(R.id.main_btnSignInLeaderboard).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				// Login is attempted only when online, and the pending flag is set first so
				// updateSignInButtons can open leaderboards once sign-in finishes.
				if (SoodexApp.isOnline()) {
					leaderboardSignInPending = true;
					((MainActivity) getActivity()).showLogin(true);
				} else {
					((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
				}
			}
		});

		// Google Play Achievements Sign In Button
		v.findViewById(R.id.main_btnSignInAchievements).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				if (SoodexApp.isOnline()) {
					achievementsSignInPending = true;
					((MainActivity) getActivity()).showLogin(true);
				} else {
					((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
				}
			}
		});

		// Google Play Leaderboards Button
		v.findViewById(R.id.main_btnLeaderboards).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				if (SoodexApp.isOnline()) {
					// Needs both a signed-in account and an attached context; if either is
					// missing, the buttons are synced back to the sign-in state.
					if ((SoodexApp.getSignedInAccount() != null) && (MainFragment.this.context != null)) {
						try {
							// The leaderboard intent arrives asynchronously: success hands it to
							// the activity, failure is only logged, and errors thrown while
							// building the request are caught and logged.
							Games.getLeaderboardsClient(MainFragment.this.context, SoodexApp.getSignedInAccount()).getAllLeaderboardsIntent()
									.addOnSuccessListener(new OnSuccessListener<Intent>() {
										@Override
										public void onSuccess(Intent intent) {
											try {
												((MainActivity) getActivity()).showLeaderboards(intent);
											} catch (Exception e) {
												SoodexApp.logException(e);
											}
										}
									}).addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											SoodexApp.log("Leaderboards", e.getMessage());
										}
									});
						} catch (Exception e) {
							SoodexApp.logException(e);
						}
					} else {
						MainFragment.this.updateSignInButtons();
					}
				} else {
					((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
				}
			}
		});

		// Google Play Achievements Button
		v.findViewById(R.id.main_btnAchievements).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				if (SoodexApp.isOnline()) {
					if ((SoodexApp.getSignedInAccount() != null) && (MainFragment.this.context != null)) {
						// Same flow as leaderboards: the achievements intent is fetched
						// asynchronously and passed to the activity, and a failure is logged.
						Games.getAchievementsClient(MainFragment.this.context, SoodexApp.getSignedInAccount()).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent) {
								try {
									((MainActivity) getActivity()).showAchievements(intent);
								} catch (Exception e) {
									SoodexApp.logException(e);
								}
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								SoodexApp.log("Achievements", e.getMessage());
							}
						});
					} else {
						MainFragment.this.updateSignInButtons();
					}
				} else {
					((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
				}
			}
		});

		// Coin Tree Button
		v.findViewById(R.id.main_ivCoinTree).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Tapping the tree collects only when it holds at least one coin; no click sound
				// is played here.
				CoinTreeMgr ctm = new CoinTreeMgr();
				if (ctm.getCoins() > 0)
					((MainActivity) getActivity()).collectCoinTree();
			}
		});

		// Add Currencies Button
		v.findViewById(R.id.main_ivPlus).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				((MainActivity) getActivity()).showFragment(new PurchaseFragment(), "cs.ws.cg_PF", true);
			}
		});
	}

	/**
	 * Shows the coin tree tutorial only when the last collect time is below a fixed threshold, at
	 * least one game has been played, the tree is ready, the device is online and the view exists.
	 */
	private void showCoinTreeTutorial() {
		try {
			if ((CoinTreeMgr.getLastCollectTime() < 279676800000l) && (UserMgr.getGameCount() > 0) && (new CoinTreeMgr().isReady()) && SoodexApp.isOnline() && (getView() != null)) {
				coinTreeView = getView().findViewById(R.id.main_ivCoinTree);

				// A width of 0 means the tree has not been laid out yet, so the position below
				// would be wrong.
				if (coinTreeView.getWidth() > 0) {
					int coinDrawableActWidth = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cointree_100, null).getIntrinsicWidth();
					// The drawable's intrinsic width is used for both axes, with integer halving:
					// for width 120 the circle centre is 60 px right of and 60 px below the view's
					// top-left corner, and the radius is 72.
					float circleCenterX = coinTreeView.getX() + (coinDrawableActWidth / 2);
					float circleCenterY = coinTreeView.getY() + (coinDrawableActWidth / 2);

					TutorialView_Soodex tutorialView = getView().findViewById(R.id.main_layTutorial);
					tutorialView.setRadius(coinDrawableActWidth * 0.6f);
					tutorialView.setCenter(circleCenterX, circleCenterY);

					((MainActivity) getActivity()).showTutorial(6);
				} else {
					// Not laid out yet: retry once the view is measured
					coinTreeView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						public boolean onPreDraw() {
							// The listener removes itself so it runs only once, then clears the
							// field and re-enters; if the width is still 0, a new listener is
							// queued.
							coinTreeView.getViewTreeObserver().removeOnPreDrawListener(this);
							coinTreeView = null;
							showCoinTreeTutorial();
							return true;
						}
					});
				}
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Resets the workshop button to its plain background with no tag, then, only when the build
	 * state is 0, checks two candidate builds in order to see whether either can be afforded.
	 */
	private void updateWorkshopButton() {
		try {
			if (getView() != null) {
				Button_Soodex btn = getView().findViewById(R.id.main_btnWorkshop);
				if (btn != null) {
					btn.setBackgroundResource(R.drawable.btn_menu_vertical);
					btn.setTag(null);
					if (SoodexApp.getBuildState().getState() == 0) {
						BuildMgr womBuild = new BuildMgr(getActivity(), 0, 1, 1);
						int[] costs = womBuild.getCosts();
						// The first candidate is highlighted when its costs[0] is positive, score
						// covers costs[0] and hints cover costs[3]; for example, costs[0] = 500
						// with score 600 and enough hints switches on the attention background.
						if ((costs[0] > 0) && (UserMgr.getHints() >= costs[3]) && (UserMgr.getScore() >= costs[0])) {
							btn.setBackgroundResource(R.drawable.btn_menu_vertical_attention);
						} else {
							// Checked only if the first candidate is not affordable: clue count is
							// compared with costs[4], and a match also tags the button "CT" so
							// tapping it opens the workshop on the coin tree.
							BuildMgr coinTreeBuild = new BuildMgr(getActivity(), 0, 2, 1);
							costs = coinTreeBuild.getCosts();
							if ((costs[0] > 0) && (UserMgr.getClueCount() >= costs[4]) && (UserMgr.getScore() >= costs[0])) {
								btn.setBackgroundResource(R.drawable.btn_menu_vertical_attention);
								btn.setTag("CT");
							}
						}
					}
				}
			} else
				SoodexApp.log("NULL", "getviewNUll");
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Waits for the first pre-draw so the glow's size is known, then centres the pivot and starts
	 * an endless pulse; any error is swallowed.
	 */
	private void startPlayGlow() {
		try {
			playGlow = getView().findViewById(R.id.main_ivPlayGlow);
			playGlow.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					try {
						playGlow.getViewTreeObserver().removeOnPreDrawListener(this);
						playGlow.setPivotX(playGlow.getWidth() / 2f);
						playGlow.setPivotY(playGlow.getHeight() / 2f);
						// the glow of a view made before this one is ended for good
						if (playGlowAnimator != null) playGlowAnimator.cancel();
						playGlowAnimator = new AnimatorSet();

						// A single-value ofFloat animates from the current scale to 0.9, and
						// REVERSE with INFINITE repeats turn this into a 1.0 to 0.9 to 1.0 pulse
						// with each leg lasting 1000 ms.
						ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(playGlow, "scaleX", 0.9f);
						scaleXAnimator.setDuration(1000);
						scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
						scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);

						ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(playGlow, "scaleY", 0.9f);
						scaleYAnimator.setDuration(1000);
						scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
						scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);

						playGlowAnimator.playTogether(scaleXAnimator, scaleYAnimator);
						playGlowAnimator.start();

						playGlow = null;
					} catch (Exception e) {
					}
					return true;
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the glow view captured in onCreateView, or looks it up again, and starts the same pulse
	 * on the next pre-draw; the field is cleared afterwards, so the next call looks the view up
	 * again.
	 */
	private void startCoinTreeGlow() {
		if ((coinTreeGlow == null) && (getView() != null))
			coinTreeGlow = getView().findViewById(R.id.main_ivCoinTreeGlow);

		if (coinTreeGlow != null) {
			coinTreeGlow.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					// A second listener queued before the first one ran finds the field already
					// null and does nothing.
					if (coinTreeGlow != null) {
						coinTreeGlow.getViewTreeObserver().removeOnPreDrawListener(this);
						coinTreeGlow.setPivotX(coinTreeGlow.getWidth() / 2);
						coinTreeGlow.setPivotY(coinTreeGlow.getHeight() / 2);
						// the glow started before (and restarted by onResume) is ended for good
						if (coinTreeGlowAnimator != null) coinTreeGlowAnimator.cancel();
						coinTreeGlowAnimator = new AnimatorSet();

						ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(coinTreeGlow, "scaleX", 0.9f);
						scaleXAnimator.setDuration(1000);
						scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
						scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);

						ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(coinTreeGlow, "scaleY", 0.9f);
						scaleYAnimator.setDuration(1000);
						scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
						scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);

						coinTreeGlowAnimator.playTogether(scaleXAnimator, scaleYAnimator);
						coinTreeGlowAnimator.start();

						coinTreeGlow = null;
					}
					return true;
				}
			});
		}
	}

	/**
	 * The setup button shows its attention background until a profile id exists.
	 */
	private void updateSetupButtonBackground() {
		Button_Soodex btnSetup = getView().findViewById(R.id.main_btnSetup);

		if (UserMgr.getProfileId() != null)
			btnSetup.setBackgroundResource(R.drawable.btn_setup);
		else
			btnSetup.setBackgroundResource(R.drawable.btn_setup_attention);
	}

	/**
	 * Shows the tree image for its current state; a ready tree gets a visible, pulsing glow,
	 * otherwise the glow is hidden and its animator dropped so onResume cannot restart it.
	 */
	public void updateCoinTree() {
		CoinTreeMgr ctm = new CoinTreeMgr();
		((ImageView) getView().findViewById(R.id.main_ivCoinTree)).setImageResource(ctm.getImageResource());
		if (ctm.isReady()) {
			getView().findViewById(R.id.main_ivCoinTreeGlow).setVisibility(View.VISIBLE);
			startCoinTreeGlow();
		} else {
			getView().findViewById(R.id.main_ivCoinTreeGlow).setVisibility(View.GONE);
			if (coinTreeGlowAnimator != null) {
				if (coinTreeGlowAnimator.isRunning())
					coinTreeGlowAnimator.cancel();
				coinTreeGlowAnimator = null;
			}
		}
	}

	/**
	 * Swaps each sign-in button with its feature button; INVISIBLE keeps the layout space, so the
	 * other buttons do not move.
	 */
	public void updateSignInButtons() {
		if (SoodexApp.getSignedInAccount() != null) {
			getView().findViewById(R.id.main_btnSignInLeaderboard).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.main_btnLeaderboards).setVisibility(View.VISIBLE);

			getView().findViewById(R.id.main_btnSignInAchievements).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.main_btnAchievements).setVisibility(View.VISIBLE);

			if (leaderboardSignInPending) {
				// callOnClick reruns the normal leaderboard handler, which now finds the account
				// and opens the leaderboards.
				getView().findViewById(R.id.main_btnLeaderboards).callOnClick();
				leaderboardSignInPending = false;
			}
			if (achievementsSignInPending) {
				getView().findViewById(R.id.main_btnAchievements).callOnClick();
				achievementsSignInPending = false;
			}
		} else {
			getView().findViewById(R.id.main_btnSignInLeaderboard).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.main_btnLeaderboards).setVisibility(View.INVISIBLE);

			getView().findViewById(R.id.main_btnSignInAchievements).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.main_btnAchievements).setVisibility(View.INVISIBLE);
		}

		updateSetupButtonBackground();
	}

	/**
	 * Runs only while the fragment is visible; a passed-in view is used first and getView()
	 * otherwise.
	 */
	public void updateCurrency(View v, boolean animate) {
		if (isVisible()) {
			if (v == null)
				v = getView();

			if (v == null)
				return;

			try {
				goldText = v.findViewById(R.id.main_tvGold);
				gemsText = v.findViewById(R.id.main_tvGems);

				// The counters are parsed from their current text; text that is not an integer
				// throws, the exception is logged, and the workshop and coin tree updates below
				// are skipped.
				int shownGold = Integer.valueOf(goldText.getText().toString());
				int shownGems = Integer.valueOf(gemsText.getText().toString());

				// The counters animate only when something nonzero is already shown; two zeros, as
				// on first display, are set directly. For example, gold showing 120 with a score
				// of 150 counts up from 120 to 150 over 500 ms.
				if (animate && ((shownGold != 0) || (shownGems != 0))) {
					ValueAnimator va = new ValueAnimator();

					if (shownGold != UserMgr.getScore()) {
						va.setObjectValues(shownGold, UserMgr.getScore());
						va.setDuration(500);
						va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator anim) {
								goldText.setText(anim.getAnimatedValue().toString());
							}
						});
						va.start();
					}
					// Gems get their own animator, so the two counters can animate independently
					// and at the same time.
					va = new ValueAnimator();
					if (shownGems != UserMgr.getCoins()) {
						va.setObjectValues(shownGems, UserMgr.getCoins());
						va.setDuration(500);
						va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator anim) {
								gemsText.setText(anim.getAnimatedValue().toString());
							}
						});
						va.start();
					}
				} else {
					goldText.setText(String.valueOf(UserMgr.getScore()));
					gemsText.setText(String.valueOf(UserMgr.getCoins()));
				}
				// When the build state is 1, the finish panel shows the time left and the
				// activity's workshop timer is started; any other state hides the panel.
				if (SoodexApp.getBuildState().getState() == 1) {
					v.findViewById(R.id.main_layWorkshopFinish).setVisibility(View.VISIBLE);
					updateWorkshopTimer(SoodexApp.getBuildState().getTimeLeft());
					((MainActivity) getActivity()).startWorkshopTimer();
				} else {
					v.findViewById(R.id.main_layWorkshopFinish).setVisibility(View.GONE);
				}
				updateCoinTree();
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		}
	}

	/**
	 * Shows the remaining workshop time in whole seconds, for example 90500 ms as 90 s formatted
	 * with the day letter; a negative value shows the idle text.
	 */
	public void updateWorkshopTimer(long ms) {
		if (getView() != null) {
			if (ms >= 0) {
				((TextView_Soodex) getView().findViewById(R.id.main_tvWorkshopFinish)).setText(SoodexTools.formatTime((ms / 1000l), getString(R.string.WORKSHOP_dayLetter)));
			} else {
				((TextView_Soodex) getView().findViewById(R.id.main_tvWorkshopFinish)).setText(getText(R.string.GAME_timerIdle));
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained instance survives configuration changes, so fields such as the pending flags
		// and animators are kept when the activity is recreated.
		setRetainInstance(true);
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LanguageMgr.applyLanguage(getActivity());

		View v = inflater.inflate(R.layout.frag_main, container, false);

		// The preference default of true means a user with no stored value sees the options dialog
		// before their first practice.
		showOptionsOnStart = SoodexApp.getSPMgr().getBoolean("sp_cg012", true);
		// Captures the glow from the new view so startCoinTreeGlow targets the current layout and
		// not an earlier one.
		coinTreeGlow = v.findViewById(R.id.main_ivCoinTreeGlow);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			// Errors here are ignored so teardown always reaches the later steps.
			SoodexTools.unbindDrawables(getView().findViewById(R.id.main_rootView));
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Ending the glow animators jumps them to their final values; onResume starts them again from
	 * there.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if ((sparkleAnimation != null) && sparkleAnimation.isRunning())
			try {
				sparkleView.setVisibility(View.GONE);
				sparkleAnimation.stop();
				sparkleAnimation.selectDrawable(0);
				sparkleAnimation = null;
			} catch (Exception e) {
				SoodexApp.logException(e);
			}

		try {
			if ((playGlowAnimator != null) && playGlowAnimator.isRunning())
				playGlowAnimator.end();
		} catch (Exception e) {
			SoodexApp.logException(e);
		}

		try {
			if ((coinTreeGlowAnimator != null) && coinTreeGlowAnimator.isRunning())
				coinTreeGlowAnimator.end();
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Refreshes icons first, then currency, which also updates the workshop panel and the coin
	 * tree, then the workshop button, before restarting any stopped glow.
	 */
	@Override
	public void onResume() {
		super.onResume();

		SoodexApp.getSoundMgr().resumeMusic();

		refreshMenuIcons();

		updateCurrency(null, true);
		updateWorkshopButton();

		try {
			if ((playGlowAnimator != null) && !playGlowAnimator.isRunning())
				playGlowAnimator.start();
		} catch (Exception e) {
			SoodexApp.logException(e);
		}

		try {
			if ((coinTreeGlowAnimator != null) && !coinTreeGlowAnimator.isRunning())
				coinTreeGlowAnimator.start();
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Each time the fragment starts, a finished build is announced with the build completed
	 * dialog.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (WorkshopMgr.hasCompletedBuild())
			((MainActivity) getActivity()).showDialog(new BuildCompletedDialog(), BuildCompletedDialog.dialogTag, false, true);
	}

	/**
	 * Buttons and sign-in state are set up before anything else; a language dialog, if needed,
	 * takes the place of the coin tree tutorial.
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupButtons(view);
		updateSignInButtons();
		startPlayGlow();

		if ((SoodexApp.getSPMgr() != null) && LanguageMgr.isLanguageUnset())
			((MainActivity) getActivity()).showDialog(new SetupLanguageDialog(), SetupLanguageDialog.dialogTag, false, true);
		else
			showCoinTreeTutorial();
	}

	/**
	 * Floats a "+N" label with a sound for coins just collected; the collected count is reset even
	 * when nothing is shown.
	 */
	public void showCoinsCollected() {
		int numCoins = CoinTreeMgr.getCollectedCoins();

		if ((numCoins > 0) && (getView() != null)) {

			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_up_and_fade);

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						coinsCollectedText.setVisibility(View.INVISIBLE);
						coinsCollectedText.setAnimation(null);
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					coinsCollectedText.setVisibility(View.VISIBLE);
				}
			});

			// The label is looked up before the animation starts because the listener's start and
			// end callbacks use the field.
			if (coinsCollectedText == null)
				coinsCollectedText = getView().findViewById(R.id.main_tvCoinsCollected);

			coinsCollectedText.setText("+" + String.valueOf(numCoins));
			coinsCollectedText.startAnimation(anim);

			SoodexApp.getSoundMgr().playCoins();
		}

		CoinTreeMgr.resetCollectedCoins();
	}

	/**
	 * When showOptionsOnStart is set, the options dialog is shown first and the flag cleared, and
	 * dismissing it calls startPractice again, which then launches the game. The game always
	 * starts at level 1 with stage, direction and timer taken from the practice state.
	 */
	public void startPractice() {
		if (showOptionsOnStart) {
			GameOptionsDialog optionsDialog = new GameOptionsDialog();
			optionsDialog.setCallbacks(new GameOptionsDialog.GameOptionsDialogCallbacks() {
				@Override
				public void onDismissed() {
					startPractice();
				}
			});
			((MainActivity) getActivity()).showDialog(optionsDialog, GameOptionsDialog.dialogTag, false, true);
			showOptionsOnStart = false;
		} else {
			int[] practiceState = UserMgr.getPracticeState();
			Bundle args = new Bundle();
			args.putInt("stage", practiceState[0]);
			args.putInt("level", 1);
			args.putInt("direction", practiceState[1]);
			args.putInt("timer", practiceState[2]);
			GameFragment gameFragment = new GameFragment();
			gameFragment.setArguments(args);
			((MainActivity) getActivity()).showFragment(gameFragment, "GF", true);
		}
	}
}
