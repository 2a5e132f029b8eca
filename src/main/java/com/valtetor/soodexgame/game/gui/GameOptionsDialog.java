/*
 * Lets the player pick three practice settings (difficulty, word direction and timer) and keeps
 * them in one int array. onViewCreated loads the saved array from UserMgr, wires the click
 * handlers and paints the views. Each option tap steps one slot through its cycle and repaints the
 * whole panel through updateOptionViews. Save writes the array back through UserMgr, starts the
 * game through GameLogic and MainActivity, and locks the close icon by hiding the save button. On
 * dismissal the registered callbacks are notified once and then dropped.
 */
package com.valtetor.soodexgame.game.gui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.library.views.Button_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.SDX_DialogFragment;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

public class GameOptionsDialog extends SDX_DialogFragment {

//region FIELDS
	public static String dialogTag = "GOD";
	/**
	 * Kept from onCreateView because updateOptionViews and the option listener look views up
	 * through it after creation.
	 */
	private View rootView;
	/**
	 * Slots are 0 for difficulty (cycled from 97 to 100), 1 for direction (1 to 3) and 2 for timer
	 * (-1 is off, anything else is on). onViewCreated replaces these three zeros with
	 * UserMgr.getPracticeState, so the dialog shows the stored array, not this one.
	 */
	private int[] options = new int[3];
	GameOptionsDialogCallbacks callbacks;
//endregion


//region LISTENERS
	/* ------------------------------------------------------------------------ */
	/*	CLICK LISTENERS															*/
	/* ------------------------------------------------------------------------ */
	View.OnClickListener optionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// The slot comes from the view tag parsed as text. A non-numeric tag throws
			// NumberFormatException. Any number other than 0, 1 or 2 falls through the switch and
			// only repaints.
			int idx = Integer.valueOf(view.getTag().toString());
			SoodexApp.getSoundMgr().playClick();

			switch(idx)
			{
				case 0:	// DIFFICULTY
					// Cycles 97, 98, 99, 100 and back to 97. A stored value below 97 counts up by
					// one per tap until it enters the cycle, and updateOptionViews shows it as
					// Normal in the meantime.
					if (options[idx] == 100)
						options[idx] = 97;
					else
						options[idx]++;
					break;

				case 1:	// DIRECTION
					// Cycles 1, 2, 3 and back to 1.
					if (options[idx] == 3)
						options[idx] = 1;
					else
						options[idx]++;
					break;

				case 2: // TIMER
					// Toggles the slot: -1 becomes 1, and any other value, including 0, becomes
					// -1.
					if (options[idx] == -1)
						options[idx] = 1;
					else
						options[idx] = -1;
					break;
			}

			// The whole panel is repainted, not just the tapped option, so the Pro lock on the
			// save button follows every difficulty change.
			updateOptionViews();
		}
	};

//endregion
//region UPDATING	
	/* ------------------------------------------------------------------------ */
	/*	UPDATING															*/
	/* ------------------------------------------------------------------------ */
	private void updateOptionViews()
	{
		// DIFFICULTY
		int btnResId = 0, titleId = 0, sizeId = 0, wordsId = 0;
		
		// The default case covers 97 and any value outside 98 to 100, so an unexpected stored
		// value still gets valid Normal resources instead of the zero ids set above.
		switch(options[0]) {
		default: // NORMAL
			btnResId = R.drawable.btn_difficulty_normal;
			titleId = R.string.GAMEOPT_difficultyNormal;
			sizeId = R.string.GAMEOPT_sizeNormal;
			wordsId = R.string.GAMEOPT_wordsNormal;
			break;
		case 98: // ADVANCED
			btnResId = R.drawable.btn_difficulty_advanced;
			titleId = R.string.GAMEOPT_difficultyAdvanced;
			sizeId = R.string.GAMEOPT_sizeAdvanced;
			wordsId = R.string.GAMEOPT_wordsAdvanced;
			break;
		case 99: // EXPERT
			btnResId = R.drawable.btn_difficulty_expert;
			titleId = R.string.GAMEOPT_difficultyExpert;
			sizeId = R.string.GAMEOPT_sizeExpert;
			wordsId = R.string.GAMEOPT_wordsExpert;
			break;
		case 100: // MASTER
			btnResId = R.drawable.btn_difficulty_master;
			titleId = R.string.GAMEOPT_difficultyMaster;
			sizeId = R.string.GAMEOPT_sizeMaster;
			wordsId = R.string.GAMEOPT_wordsMaster;
			break;		
		}

		rootView.findViewById(R.id.dialGameOptions_btnDifficulty).setBackgroundResource(btnResId);
		((TextView_Soodex)rootView.findViewById(R.id.dialGameOptions_tvDifficulty)).setText(getText(titleId));
		((TextView_Soodex)rootView.findViewById(R.id.dialGameOptions_tvSize)).setText(getText(sizeId));
		((TextView_Soodex)rootView.findViewById(R.id.dialGameOptions_tvWords)).setText(getText(wordsId));

		// Master (100) needs Pro. Without it, the save button is disabled and greyed and the lock
		// overlay is shown; tapping the overlay opens AboutProDialog. The save button stays
		// VISIBLE, so the close icon still works while the lock is shown.
		if (options[0] == 100 && !UserMgr.isPro())
		{
			rootView.findViewById(R.id.dialGameOptions_btnSave).setEnabled(false);
			((Button_Soodex)rootView.findViewById(R.id.dialGameOptions_btnSave)).setTextColor(getResources().getColor(R.color.btnMenu_disabled));
			rootView.findViewById(R.id.dialGameOptions_layLockPro).setVisibility(View.VISIBLE);
		}
		else
		{
			rootView.findViewById(R.id.dialGameOptions_btnSave).setEnabled(true);
			((Button_Soodex)rootView.findViewById(R.id.dialGameOptions_btnSave)).setTextColor(getResources().getColor(R.color.btnMenu_normal));
			rootView.findViewById(R.id.dialGameOptions_layLockPro).setVisibility(View.GONE);
		}
			
		
		// DIRECTION
		btnResId = R.drawable.btn_direction_normal;
		// Normal (1) and Advanced (2) share this title and differ only in button and orientation
		// text. Expert (3) changes all three. Any value other than 2 or 3 shows Normal.
		titleId = R.string.GAMEOPT_directionNormalAdvanced;
		sizeId = R.string.GAMEOPT_orientationNormal;
			
		switch(options[1]) {
		case 2: // ADVANCED
			btnResId = R.drawable.btn_direction_advanced;
			sizeId = R.string.GAMEOPT_orientationAdvancedExpert;
			break;
		case 3: // EXPERT
			btnResId = R.drawable.btn_direction_expert;
			titleId = R.string.GAMEOPT_directionExpert;
			sizeId = R.string.GAMEOPT_orientationAdvancedExpert;
			break;
		}
		
		rootView.findViewById(R.id.dialGameOptions_btnDirection).setBackgroundResource(btnResId);
		((TextView_Soodex)rootView.findViewById(R.id.dialGameOptions_tvDirection)).setText(getText(titleId));
		((TextView_Soodex)rootView.findViewById(R.id.dialGameOptions_tvOrientation)).setText(getText(sizeId));
		
		
		// TIMER
		btnResId = R.drawable.btn_timer_on;
		titleId = R.string.GAMEOPT_timerON;	
		
		// Only -1 means off; every other value shows the timer as on.
		if (options[2] == -1) {
			btnResId = R.drawable.btn_timer_off;
			titleId = R.string.GAMEOPT_timerOFF;	
		}
		
		rootView.findViewById(R.id.dialGameOptions_btnTimer).setBackgroundResource(btnResId);
		((TextView_Soodex)rootView.findViewById(R.id.dialGameOptions_tvTimer)).setText(getText(titleId));
	}
//endregion

//region SETUP
  /* ------------------------------------------------------------------------ */
  /*	SETUP																	*/
  /* ------------------------------------------------------------------------ */
  private void setupListeners(final View root) {
	  
	  root.findViewById(R.id.dialGameOptions_ivClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save handler sets the save button INVISIBLE once a game is starting. From
				// then on the close icon ignores taps, so the dialog cannot be closed here in the
				// middle of a start.
				if (root.findViewById(R.id.dialGameOptions_btnSave).getVisibility() == View.VISIBLE)
				{
					SoodexApp.getSoundMgr().playClick();
					dismiss();
				}
			}
		});

	  root.findViewById(R.id.dialGameOptions_btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				// Hiding save swaps in the saving indicator and also disables the close icon,
				// through the visibility check in the close handler.
				v.setVisibility(View.INVISIBLE);
				root.findViewById(R.id.dialGameOptions_laySaving).setVisibility(View.VISIBLE);
				// Stores the choices before the game starts, so onViewCreated reads them back the
				// next time this dialog opens.
				UserMgr.setPracticeState(options);

				SoodexApp.getSPMgr().putBoolean("sp_cg012", false);
				// Only the difficulty is passed here, together with 1, both to GameLogic and to
				// MainActivity.startGame. Direction and timer are carried in the array stored just
				// above.
				GameLogic.initGame(options[0], 1);
				((MainActivity)getActivity()).startGame(options[0], 1, true);
			}
		  });

	  
	  // Each button and its surrounding row share one listener, so a tap on either one steps the
	  // slot named by the tapped view's tag.
	  root.findViewById(R.id.dialGameOptions_btnDifficulty).setOnClickListener(optionClickListener);
	  root.findViewById(R.id.dialGameOptions_layDifficulty).setOnClickListener(optionClickListener);
	  
	  root.findViewById(R.id.dialGameOptions_btnDirection).setOnClickListener(optionClickListener);
	  root.findViewById(R.id.dialGameOptions_layDirection).setOnClickListener(optionClickListener);
	  
	  root.findViewById(R.id.dialGameOptions_btnTimer).setOnClickListener(optionClickListener);
	  root.findViewById(R.id.dialGameOptions_layTimer).setOnClickListener(optionClickListener);
	  
	  root.findViewById(R.id.dialGameOptions_layLockPro).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClick();
				((MainActivity)getActivity()).showDialog(new AboutProDialog(), AboutProDialog.dialogTag, false, true);
				
			}
		  });
  }

  /**
   * Must be set before the dialog is dismissed to receive onDismissed. onDismiss clears it after
   * one call, so a reused instance needs it set again.
   */
  public void setCallbacks(GameOptionsDialogCallbacks callbacks) {
	  this.callbacks = callbacks;
  }
//endregion
	/* ------------------------------------------------------------------------ */
	/*	DIALOG OVERRIDES														*/
	/* ------------------------------------------------------------------------ */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.dial_game_options, container, false);
				
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Callbacks are called at most once per setCallbacks and then released.
		if (callbacks != null) {
			callbacks.onDismissed();
		}
		
		callbacks = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Clears this stored flag each time the dialog's view is created; the save handler clears
		// it again before starting.
		SoodexApp.getSPMgr().putBoolean("sp_cg012", false);
		setupListeners(view);		

		// Loads the stored choices before the first paint. updateOptionViews reads both options
		// and rootView, so it must run after this line and after inflation.
		options = UserMgr.getPracticeState();
		updateOptionViews();
	}

    /**********************************************************************************************/
	/*	CALLBACK INTERFACES																		  */
	/**********************************************************************************************/
	public interface GameOptionsDialogCallbacks {
		void onDismissed();
	}
}
