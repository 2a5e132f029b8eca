/*
 * Shows the outcome of the last adventure level as read from LastGame: stars by mistake count,
 * coins won, prize bonus, achievements, and the buttons that suit a win or a loss. On a loss where
 * continuing is allowed, a countdown offers a paid continue and then swaps it for Restart. Each
 * button stores a result code (1 review, 2 continue, 3 map, 4 restart), sends it to the host
 * activity's GameOverCallbacks and dismisses; a cancel with no choice made reports 1.
 * onViewCreated reads the "ce" argument before showResults and setupButtons, because both depend
 * on canContinue. setContinueBlocked only takes effect if it is called before that point.
 */
package com.valtetor.soodexgame.game.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.SDX_DialogFragment;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.GameOverCallbacks;
import com.valtetor.soodexgame.game.managers.LastGame;
import com.valtetor.soodexgame.game.managers.LevelDataHelper;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

public class GameOverDialog extends SDX_DialogFragment
{
	/* ------------------------------------------------------------------------- */
	/*	VARIABLES																 */
	/* ------------------------------------------------------------------------- */
	GameOverCallbacks callbacks;
	/**
	 * Inflated in onCreateView. showResults, the button handlers and the countdown all look views
	 * up through it.
	 */
	private View rootView;
	
	/**
	 * Set only when LevelDataHelper.isLastLevel is true for a won level.
	 */
	private boolean nextLevelUnlocked = false;
	/**
	 * Code last sent to the callbacks. 0 means no button has been pressed yet, which onCancel uses
	 * to decide whether to report.
	 */
	private int result = 0;
	
	/**
	 * Length of the continue offer: 5 gives a 5000 ms CountDownTimer with 1000 ms ticks.
	 */
	private int continueSeconds = 5;
	/**
	 * Read from the "ce" argument in onViewCreated. When false, a loss skips the countdown and the
	 * continue row gets no listener.
	 */
	private boolean canContinue = false;
	private CountDownTimer continueTimer;
	/**
	 * Coins charged by the continue button. It is loaded from LastGame in showResults and also
	 * shown on the button.
	 */
	private int continueCost;
	/**
	 * Set from outside through setContinueBlocked. When true, a loss shows Restart even if
	 * canContinue is true.
	 */
	private boolean continueBlocked = false;
	
	/* ------------------------------------------------------------------------- */
	/*	SHOW RESULTS															 */
	/* ------------------------------------------------------------------------- */
	private void showResults()
	{
		// Every value shown below comes from this one load of the stored adventure result.
		LastGame lastGame = new LastGame(GameLogic.GameType.ADVENTURE);
		lastGame.load();
		
		continueCost = lastGame.getContinueCost();

		// STARS
		if (lastGame.getMistakes() < 3)
			((ImageView) rootView.findViewById(R.id.dial_gameOver_ivStar1)).setImageResource(R.drawable.ic_star);
		// The thresholds cascade: 0 mistakes fills all three stars, 1 fills two, 2 fills one, and
		// 3 or more fills none. Unfilled stars keep the layout's own image.
		if (lastGame.getMistakes() < 2)
			((ImageView) rootView.findViewById(R.id.dial_gameOver_ivStar2)).setImageResource(R.drawable.ic_star);
		if (lastGame.getMistakes() < 1)
			((ImageView) rootView.findViewById(R.id.dial_gameOver_ivStar3)).setImageResource(R.drawable.ic_star);
		
		// TITLE AND BUTTONS
		switch(lastGame.getResult())
		{
			// On a win, coins appear only when above 0; otherwise the row is made INVISIBLE so it
			// keeps its space. Map replaces Restart and the continue parts are hidden.
			case 1: // WON
                if (lastGame.getCoinsWon()[0] > 0) {
                    ((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_tvCoinsWon)).setText(String.valueOf(lastGame.getCoinsWon()[0]));
                }
                else {
                	rootView.findViewById(R.id.dial_gameOver_layCoinsWon).setVisibility(View.INVISIBLE);
                }
				((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_tvTitle)).setText(getString(R.string.GAME_levelWon));				
				SoodexApp.getSoundMgr().playWin();
			
				if (LevelDataHelper.isLastLevel(lastGame.getLevel()))
					nextLevelUnlocked = true;
			
				rootView.findViewById(R.id.dial_gameOver_layBtnMap).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.dial_gameOver_layBtnRestart).setVisibility(View.GONE);
			
				rootView.findViewById(R.id.dial_gameOver_layTextContinue).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.dial_gameOver_layBtnContinue).setVisibility(View.GONE);			
			break;
		// On a loss, the continue cost is written first because the countdown path shows that
		// button. A result other than 1 or 2 matches neither case and leaves the buttons as laid
		// out.
		case 2: // LOST
			rootView.findViewById(R.id.dial_gameOver_layCoinsWon).setVisibility(View.INVISIBLE);			
			((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_tvTitle)).setText(getString(R.string.GAME_levelLost));
			SoodexApp.getSoundMgr().playLose();

			((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_btnTextContinue)).setText(String.valueOf(continueCost));
			
			// Either flag rules out continuing, so Restart is shown and continue hidden without
			// starting a timer. Otherwise startContinueCountdown sets the same four views the
			// other way.
			if (continueBlocked || !canContinue) {
				rootView.findViewById(R.id.dial_gameOver_layBtnMap).setVisibility(View.GONE);
				rootView.findViewById(R.id.dial_gameOver_layBtnRestart).setVisibility(View.VISIBLE);
				
				rootView.findViewById(R.id.dial_gameOver_layTextContinue).setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.dial_gameOver_layBtnContinue).setVisibility(View.GONE);				
			}
			else {
				startContinueCountdown();				
			}
			break;
		}

		// LEVEL PRIZE BONUS
		if (lastGame.getPrizeBonus()[0] > 0) {		
			((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_tvLevelPrizeBonusGems)).setText(String.valueOf(lastGame.getPrizeBonus()[0]));
		
			// Gems (index 0) gate the whole bonus row: with 0 gems the row is hidden even if spare
			// parts or fertilizer are above 0. Inside the row, spare parts and fertilizer each
			// hide their text and icon when their count is 0.
			if(lastGame.getPrizeBonus()[1] > 0) {
				((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_tvLevelPrizeBonusSpareParts)).setText(String.valueOf(lastGame.getPrizeBonus()[1]));							
			}
			else {
				rootView.findViewById(R.id.dial_gameOver_tvLevelPrizeBonusSpareParts).setVisibility(View.GONE);
				rootView.findViewById(R.id.dial_gameOver_ivLevelPrizeBonusSpareParts).setVisibility(View.GONE);
			}
				
			if(lastGame.getPrizeBonus()[2] > 0) {
				((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_tvLevelPrizeBonusFertilizer)).setText(String.valueOf(lastGame.getPrizeBonus()[2]));						
			}
			else {
				rootView.findViewById(R.id.dial_gameOver_tvLevelPrizeBonusFertilizer).setVisibility(View.GONE);
				rootView.findViewById(R.id.dial_gameOver_ivLevelPrizeBonusFertilizer).setVisibility(View.GONE);
			}
		}
		else {
			rootView.findViewById(R.id.dial_gameOver_layLevelPrizeBonus).setVisibility(View.GONE);
		}
			
		// ACHIEVEMENTS
		if (lastGame.getAchievementCount() > 0){
			// A child AchievementFragment is added only when there is at least one achievement. It
			// is added under its tag so refreshAchievements and onDestroy can find it, and it
			// receives the count and the two reward values as arguments.
			FragmentTransaction ts = getChildFragmentManager().beginTransaction();
			Fragment frag = new AchievementFragment();
			
			Bundle args = new Bundle();
			args.putInt("achCoun", lastGame.getAchievementCount());
			args.putInt("achCoWo", lastGame.getAchievementRewards()[0]);
			args.putInt("achGeWo", lastGame.getAchievementRewards()[1]);

			frag.setArguments(args);
			
			ts.add(R.id.dial_gameOver_fraAchievement, frag, AchievementFragment.fragmentTag);
			ts.commit();		
		}


		// After 600 ms all three stars, filled or not, are made visible and play the same
		// scale-down animation. The null checks skip this if the dialog's view or activity is gone
		// by then.
		new Handler().postDelayed(new Runnable() {
            public void run() {
            	if (getView() != null && getActivity() != null) {
            		Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_down);
            		getView().findViewById(R.id.dial_gameOver_ivStar1).setVisibility(View.VISIBLE);
    				getView().findViewById(R.id.dial_gameOver_ivStar1).startAnimation(ani);
            		getView().findViewById(R.id.dial_gameOver_ivStar2).setVisibility(View.VISIBLE);
    				getView().findViewById(R.id.dial_gameOver_ivStar2).startAnimation(ani);
            		getView().findViewById(R.id.dial_gameOver_ivStar3).setVisibility(View.VISIBLE);
    				getView().findViewById(R.id.dial_gameOver_ivStar3).startAnimation(ani);        		
            	}                   
            }
        }, 600); 
	}
	
	/* ------------------------------------------------------------------------- */
	/*	SETUP BUTTONS															 */
	/* ------------------------------------------------------------------------- */
	private void setupButtons()
	{
		// Each handler stores result before calling the callbacks, so a later onCancel sees a
		// nonzero code. Any exception from dismiss is swallowed after the result has already been
		// sent.
		rootView.findViewById(R.id.dial_gameOver_btnRestart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				result = 4; // RESTART
				callbacks.onGameOverResult(result);
				try {
					dismiss();
				}
				catch(Exception ex) {}
			}
		});
		
		rootView.findViewById(R.id.dial_gameOver_btnMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				result = 3; // MAP
				callbacks.onGameOverResult(result);
				try {
					dismiss();
				}
				catch(Exception ex) {}
			}
		});
		
		rootView.findViewById(R.id.dial_gameOver_btnReview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				result = 1; // REVIEW
				callbacks.onGameOverResult(result);
				// Review stops the countdown so onFinish cannot change the views after the choice;
				// onDestroy cancels it as well.
				if (continueTimer != null) {
					try {
						continueTimer.cancel();
					}
					catch(Exception ex) {}
				}
				
				try {
					dismiss();
				}
				catch(Exception ex) {}
			}
		});
		
		// Without canContinue the continue row gets no listener. With continueBlocked and
		// canContinue both true, the listener is attached but the row stays GONE.
		if (canContinue) {
			rootView.findViewById(R.id.dial_gameOver_layBtnContinue).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClick();
					
					// Continue needs a connection and enough coins. If either fails, an error
					// message is shown and both the dialog and the countdown keep running, so the
					// player can retry until the timer ends.
					if (SoodexApp.isOnline()){
						if (UserMgr.trySpendCoins(continueCost)) {
							result = 2; // CONTINUE
							callbacks.onGameOverResult(result);
							if (continueTimer != null) {
								try {
									continueTimer.cancel();
								}
								catch(Exception ex) {}
							}
							
							try {
								dismiss();
							}
							catch(Exception ex) {}
						}
						else {
							MainActivity activity = (MainActivity) getActivity();
							activity.showMessage(MainActivity.MsgType.ERROR, getString(R.string.GAME_notEnoughGems));
						}						
					}
					else {
						MainActivity activity = (MainActivity) getActivity();
						activity.showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
					}
				}
			});
		}
		
		rootView.findViewById(R.id.dial_gameOver_btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				// Close reports the same code as Review but leaves the timer for onDestroy to
				// cancel.
				result = 1; // REVIEW
				callbacks.onGameOverResult(result);
				try {
					dismiss();
				}
				catch(Exception ex) {}
			}
		});
				
		// The empty handler consumes taps on the dialog root so they are handled here and go no
		// further.
		rootView.findViewById(R.id.sdxDialog_rootView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// JUST CATCHING TOUCH EVENT
			}
		});		
	}


	/* ------------------------------------------------------------------------- */
	/*	COUNTDOWN																 */
	/* ------------------------------------------------------------------------- */
	public void startContinueCountdown()
	{
		// Hides Map and Restart and shows the continue text and button with the full count of
		// seconds.
		rootView.findViewById(R.id.dial_gameOver_layBtnMap).setVisibility(View.GONE);
		rootView.findViewById(R.id.dial_gameOver_layBtnRestart).setVisibility(View.GONE);
		
		rootView.findViewById(R.id.dial_gameOver_layTextContinue).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.dial_gameOver_layBtnContinue).setVisibility(View.VISIBLE);

		((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_tvContinue)).setText(String.format(getString(R.string.GAME_continue), continueSeconds));

		// Cancelling any earlier timer keeps only one countdown running if this method is called
		// again.
		if (continueTimer != null) continueTimer.cancel();
		// Runs the continueSeconds shown with 1000 ms ticks. Each tick shows the seconds left rounded
		// up, for example 4999 ms shows 5. When it finishes, continue is swapped for Restart, not Map.
		continueTimer = new CountDownTimer(continueSeconds * 1000, 1000) {
	        public void onTick(long millisUntilFinished) {
	            // isAdded is checked because getString needs the fragment attached; a tick that
	            // arrives after detachment is dropped.
	            if (rootView != null && isAdded())
	            	((TextView_Soodex)rootView.findViewById(R.id.dial_gameOver_tvContinue)).setText(String.format(getString(R.string.GAME_continue), (millisUntilFinished + 999) / 1000));
	        }

	        public void onFinish() {
	        	// Only rootView is checked here. The swap runs inside a try so an exception is
	        	// printed rather than thrown from the timer callback.
	        	if (rootView != null){
	        		try {
	        			rootView.findViewById(R.id.dial_gameOver_layTextContinue).setVisibility(View.INVISIBLE);
	        			rootView.findViewById(R.id.dial_gameOver_layBtnContinue).setVisibility(View.GONE);
	        			rootView.findViewById(R.id.dial_gameOver_layBtnRestart).setVisibility(View.VISIBLE);
	        		}
	        		catch(Exception ex) {ex.printStackTrace(); }
	        	}
	        }
	    }.start(); 
	}

	/* ------------------------------------------------------------------------- */
	/*	OVERRIDES																 */
	/* ------------------------------------------------------------------------- */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.dial_game_over, container, false);
		
		// The stars start invisible; the delayed runnable in showResults reveals and animates
		// them.
		rootView.findViewById(R.id.dial_gameOver_ivStar1).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.dial_gameOver_ivStar2).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.dial_gameOver_ivStar3).setVisibility(View.INVISIBLE);

		return rootView;		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This has to come before showResults and setupButtons, which both branch on canContinue.
		// The dialog must be created with an arguments bundle, because calling getBoolean on a
		// null getArguments throws NullPointerException.
		canContinue = getArguments().getBoolean("ce");

		showResults();
		setupButtons();
	}

	/**
	 * Only showResults reads this flag, so it has to be set before onViewCreated runs.
	 */
	public void setContinueBlocked(boolean continueBlocked) {
		this.continueBlocked = continueBlocked;
	}

	/**
	 * Does nothing when no achievement fragment was added, for instance when the last game had no
	 * achievements.
	 */
	public void refreshAchievements(){
    	AchievementFragment achFrag = (AchievementFragment) getChildFragmentManager().findFragmentByTag(AchievementFragment.fragmentTag);
    	if (achFrag != null){
    		achFrag.refresh();
    	}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The callbacks come from the host activity. A host that does not implement
			// GameOverCallbacks fails here with a message that names it.
			callbacks = (GameOverCallbacks) context;
		}
		catch(ClassCastException ex) {
			throw new ClassCastException(context.toString() + " must implement GameOverCallbacks");
		}
	}
	
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel with no button chosen still reports 1, the review code, so the host gets a
        // result. After a button press this is skipped, so the host is not told twice.
        if (result == 0) {
            callbacks.onGameOverResult(1);
        }

        SoodexApp.getSoundMgr().playClose();
        
        super.onCancel(dialog);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// The countdown can still be running if the dialog closed another way, such as Close or a
		// cancel; cancelling it stops onTick and onFinish from touching the views.
		if (continueTimer != null) {
			try {
				continueTimer.cancel();
			}
			catch(Exception ex) {}
		}

		FragmentTransaction trans;

		// The achievement child is removed with commitAllowingStateLoss because this may run after
		// state has been saved. Any failure is logged instead of thrown.
		try {
			FragmentManager fm = getChildFragmentManager();
			trans = fm.beginTransaction();
			Fragment frag = fm.findFragmentByTag(AchievementFragment.fragmentTag);
	        if (frag != null) {
	        	trans.remove(frag);
	        	trans.commitAllowingStateLoss();
	        }
		} catch (Exception ex) {
			SoodexApp.logException(ex);
		}
	}

}
