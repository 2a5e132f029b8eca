package com.valtetor.soodexgame.game.gui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.library.views.TutorialView_Soodex;
import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.PurchaseFragment;
import com.valtetor.soodexgame.common.managers.PageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.managers.MatchMgr;
import com.valtetor.soodexgame.game.managers.WorkshopMgr;
import com.valtetor.soodexgame.utils.OpenGLHelper;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.util.ArrayList;
import java.util.Iterator;

public class MapLevelsFragment extends Fragment
{
	private View rootView;
	private ScrollView scrollView;
	private RelativeLayout gameFinishedLayout;
	private TextView_Soodex scrollTargetView;
	private float scale;
	private ValueAnimator scrollAnimator;
	private AnimationDrawable buildAnimation;
	private ImageView portalView;
	private AnimatorSet portalAnimator;
	private ArrayList levelIds = new ArrayList();
	private ArrayList animatorSets = new ArrayList();
	private int stage = 0;
	private boolean needsRefresh = false;
	private boolean scrollListenerAdded = false;
	private boolean levelListenerAdded = false;
	private boolean wasPaused = false;
	private boolean portalListenerAdded = false;

	private StatusBar.StatusBarCallbacks statusBarCallbacks = new StatusBar.StatusBarCallbacks()
	{
		@Override
		public void onStatusClick()
		{

		}

		@Override
		public void onMapClick()
		{
			if (getActivity() != null)
				((MainActivity)getActivity()).showMenu();
		}

		@Override
		public void onShopClick()
		{
			if (getActivity() != null)
				((MainActivity)getActivity()).showFragment(new PurchaseFragment(), "cs.ws.cg_PF", true);
		}
	};
	private View.OnClickListener gameFinishedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (gameFinishedLayout != null)
			{
				SoodexApp.getSoundMgr().playClick();
				// Ponemos el flag a 2, no queremos volver a mostrarlo!
				SoodexApp.getSPMgr().putInt("sp_us022", 2);
				gameFinishedLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.ani_left_out));
				gameFinishedLayout.setVisibility(View.GONE);
				gameFinishedLayout = null;
			}
		}
	};
	private View.OnClickListener levelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			SoodexApp.getSoundMgr().playClick();

			// Tags are built as a three-letter prefix plus the id, "lvl" for levels and "mil" for
			// milestones. substring(3) leaves only the number, so "lvl12" gives 12.
			int levelId = Integer.valueOf(v.getTag().toString().substring(3));
			if (levelId > 0)
			{
				// The board cell type must be chosen before a level opens. The dialog's callback
				// opens the same level once a type is picked.
				if (UserMgr.hasSavedCellType())
				{
					openLevel(levelId);
				}
				else
				{
					BoardCellTypeDialog dialog = new BoardCellTypeDialog();
					dialog.setCallbacks(new BoardCellTypeDialog.BoardCellTypeDialogCallbacks()
					{
						@Override
						public void onCellTypeSelected()
						{
							openLevel(levelId);
						}
					});
					((MainActivity)getActivity()).showDialog(dialog, "csws2.gg_BCTD", false, true);
				}
			}
			else
			{
				// An id that is not positive opens nothing. Instead the current page is rebuilt
				// and the case is reported.
				needsRefresh = loadPageBackground(false);
				SoodexApp.reportException(new Exception(), "LEVELID < 0!");
			}
		}
	};
	private View.OnClickListener milestoneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			SoodexApp.getSoundMgr().playClick();

			if (((MainActivity)getActivity()).isFragmentShown(TutorialDialog.TAG))
				((MainActivity)getActivity()).closeDialog(TutorialDialog.TAG, true);
			// Cogemos el ID de la milestone del tag del view, y cargamos el Workshop.
			int milestoneId = Integer.valueOf(v.getTag().toString().substring(3));

			Bundle args = new Bundle();
			args.putInt("stage", stage);
			args.putInt("milestoneID", milestoneId);

			WorkshopFragment workshopFragment = new WorkshopFragment();
			workshopFragment.setArguments(args);
			((MainActivity)getActivity()).showFragment(workshopFragment, WorkshopFragment.TAG, true);
		}
	};
	private View.OnClickListener previousClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			SoodexApp.getSoundMgr().playClick();

			// The stage stays between 1 and getStageCount(). At either end the button is hidden
			// instead of changing the page.
			if (stage > 1)
			{
				stage--;
				PageMgr.setLastPage(stage);
				try
				{
					SoodexApp.getLevelsMgr().loadPageLevels(stage);
					SoodexApp.getMilestonesMgr().loadPageMilestones(stage);
				}
				catch (Exception ex)
				{
					SoodexApp.logException(ex);
				}
				// Going back starts the new page scrolled to the top. Going forward (nextClickListener) starts
				// it at the bottom.
				needsRefresh = loadPageBackground(true);
			}
			else
			{
				rootView.findViewById(R.id.MapLevels_ivBtnPrevious).setVisibility(View.GONE);
			}
		}
	};
	private View.OnClickListener nextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			SoodexApp.getSoundMgr().playClick();

			if (stage < SoodexApp.getMapMgr().getStageCount())
			{
				stage++;
				PageMgr.setLastPage(stage);
				try
				{
					SoodexApp.getLevelsMgr().loadPageLevels(stage);
					SoodexApp.getMilestonesMgr().loadPageMilestones(stage);
				}
				catch (Exception ex)
				{
					SoodexApp.logException(ex);
				}
				needsRefresh = loadPageBackground(false);
			}
			else
			{
				rootView.findViewById(R.id.MapLevels_ivBtnNext).setVisibility(View.GONE);
			}
		}
	};
	/**
	 * The portal spin is started in pre-draw so the view is attached. The listener then removes
	 * itself and clears portalListenerAdded, so onResume can add it again.
	 */
	ViewTreeObserver.OnPreDrawListener portalPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw()
		{
			try
			{
				// Mostramos animación de rotación con el portal
				ObjectAnimator anim = ObjectAnimator.ofFloat(portalView, "rotation", 0.0f, 360.0f);
				anim.setDuration(2000);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatMode(ValueAnimator.RESTART);
				anim.setRepeatCount(ValueAnimator.INFINITE);
				portalAnimator = new AnimatorSet();
				portalAnimator.play(anim);
				portalAnimator.start();

				// Ya está listo, removemos el listener
				portalView.getViewTreeObserver().removeOnPreDrawListener(this);
				portalListenerAdded = false;
			}
			catch (Exception xx)
			{
			}

			return true;
		}
	};
	/** Carga la página cuando el Scroll de la vista de niveles ya está dibujado y después se quita a sí mismo */
	ViewTreeObserver.OnPreDrawListener scrollPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

		@Override
		public boolean onPreDraw()
		{
			try
			{
				needsRefresh = loadPageBackground(true);
				showTutorialHighlight();
			}
			catch (Exception ex)
			{
				SoodexApp.logException(ex);
			}
			finally
			{
				// Quitamos el listener del OnPreDrawListener
				scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
				scrollListenerAdded = false;
			}
			return true;
		}
	};
	/** Anima los niveles marcados (pulso o rotación del portal) cuando ya están dibujados y después se quita a sí mismo */
	ViewTreeObserver.OnPreDrawListener levelPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

		@Override
		public boolean onPreDraw()
		{
			try
			{
				// levelIds holds the target levels from addLevelViews. Each gets a pulse, except
				// the portal level, which rotates endlessly.
				for (int idx = 0; idx < levelIds.size(); idx++)
				{
					int levelId = (int)levelIds.get(idx);
					TextView_Soodex tvLevel = rootView.findViewWithTag("lvl" + levelId);
					if (tvLevel != null)
					{
						// The pivot is set to the centre so that scaling and rotation stay in
						// place. Width and height are only known at pre-draw time.
						tvLevel.setPivotX(tvLevel.getWidth() / 2);
						tvLevel.setPivotY(tvLevel.getHeight() / 2);

						AnimatorSet animatorSet = new AnimatorSet();

						if (levelId != SoodexApp.getPortalLevel())
						{
							// Nivel siguiente, hacemos pulsación
							startPulse(tvLevel);
						}
						else
						{
							// Mostramos animación de rotación con el puente
							ObjectAnimator anim = ObjectAnimator.ofFloat(tvLevel, "rotation", 0.0f, 360.0f);
							anim.setDuration(2000);
							anim.setInterpolator(new LinearInterpolator());
							anim.setRepeatMode(ValueAnimator.RESTART);
							anim.setRepeatCount(ValueAnimator.INFINITE);
							animatorSet.play(anim);
							animatorSet.start();
							animatorSets.add(animatorSet);
						}
					}
				}

				// Ya están todos los datos cargados!
				// Desactivamos el listener!
				scrollTargetView.getViewTreeObserver().removeOnPreDrawListener(this);
				levelListenerAdded = false;
			}
			catch (Exception xx)
			{
			}

			return true;
		}
	};

	private void startPulse(View view)
	{
		AnimatorSet animatorSet = new AnimatorSet();

		// With one value, the animator runs from the current scale to 0.8. REVERSE with INFINITE
		// makes it pulse back and forth between 1.0 and 0.8, with each half taking one second.
		ObjectAnimator pulseX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f);
		pulseX.setDuration(1000);
		pulseX.setRepeatMode(ValueAnimator.REVERSE);
		pulseX.setRepeatCount(ValueAnimator.INFINITE);

		ObjectAnimator pulseY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f);
		pulseY.setDuration(1000);
		pulseY.setRepeatMode(ValueAnimator.REVERSE);
		pulseY.setRepeatCount(ValueAnimator.INFINITE);

		animatorSet.playTogether(pulseX, pulseY);
		animatorSet.start();

		// Every pulse is kept in animatorSets so setAnimating can stop it and start it again. buildMap
		// clears the list when it removes the views of an earlier build.
		animatorSets.add(animatorSet);
	}
	//*** Fin Listeners *********************************************************************************************************************************************************************************************
	private void setAnimating(boolean animate)
	{
		// true restarts only the animations that are not already running. false stops everything,
		// including the automatic scroll. These are called in pairs around rebuilds and
		// pause/resume.
		if (animate == true)
		{
			// Cargamos la animación del botón
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_updown_loop);
			// Añadimos la animación al botón Next
			View ivNext = rootView.findViewById(R.id.MapLevels_ivBtnNext);
			if (ivNext != null && ivNext.getVisibility() == View.VISIBLE)
			{
				// The arrows bounce only when there is a page in that direction, so not on the
				// last stage for Next or stage 1 for Previous.
				if (stage != SoodexApp.getMapMgr().getStageCount())
					ivNext.startAnimation(anim);
			}
			// Hacemos lo mismo para el botón Previous
			View ivPrevious = rootView.findViewById(R.id.MapLevels_ivBtnPrevious);
			if (ivPrevious != null && ivPrevious.getVisibility() == View.VISIBLE)
			{
				if (stage != 1)
					ivPrevious.startAnimation(anim);
			}

			// Animamos los niveles
			if (!animatorSets.isEmpty())
			{
				Iterator<AnimatorSet> iterator = animatorSets.iterator();
				while (iterator.hasNext())
				{
					AnimatorSet animatorSet = iterator.next();
					if (!animatorSet.isRunning())
					{
						animatorSet.start();
					}
				}
			}

			// Animamos el portal
			try
			{

				if (portalAnimator != null && !portalAnimator.isRunning())
					portalAnimator.start();
			}
			catch (Exception xx)
			{
			}

			try
			{
				// Animamos la construcción
				if (buildAnimation != null && !buildAnimation.isRunning())
					buildAnimation.start();
			}
			catch (Exception ex)
			{
			}
		}
		else
		{
			if (scrollAnimator != null)
			{
				try
				{
					// Listeners are dropped before cancel so no callback runs on a fragment that
					// is being torn down. The null reference then lets scheduleScrollAnimation
					// start a new one.
					scrollAnimator.removeAllListeners();
					scrollAnimator.cancel();
				}
				catch (Exception ex)
				{
				}
				scrollAnimator = null;
			}

			// Si tiene animación se la quitamos al botón
			try
			{
				// getAnimation() returns null when nothing is attached. The resulting exception is
				// swallowed on purpose.
				rootView.findViewById(R.id.MapLevels_ivBtnNext).getAnimation().cancel();
				rootView.findViewById(R.id.MapLevels_ivBtnNext).setAnimation(null);
			}
			catch (Exception ex)
			{
			}
			// Hacemos lo mismo para el botón Previous
			try
			{
				rootView.findViewById(R.id.MapLevels_ivBtnPrevious).getAnimation().cancel();
				rootView.findViewById(R.id.MapLevels_ivBtnPrevious).setAnimation(null);
			}
			catch (Exception ex)
			{
			}

			// Removemos las animaciones de los niveles
			try
			{
				if (!animatorSets.isEmpty())
				{
					Iterator<AnimatorSet> iterator = animatorSets.iterator();
					while (iterator.hasNext())
					{
						AnimatorSet animatorSet = iterator.next();
						if (animatorSet.isRunning())
						{
							// end() moves the animators to their final values, unlike cancel().
							animatorSet.end();
						}
					}
				}
			}
			catch (Exception ex)
			{
			}

			try
			{
				// Removemos la animación del portal
				if (portalAnimator != null && portalAnimator.isRunning())
					portalAnimator.end();
			}
			catch (Exception xx)
			{
			}

			// Removemos la animación de la construcción
			try
			{
				if (buildAnimation != null && buildAnimation.isRunning())
				{
					// Paramos la animación en curso de construir la imagen
					buildAnimation.stop();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	private void scheduleScrollAnimation()
	{
		// ScrollAnimator - Animamos el scroll para que se mueva directamente al último nivel desbloqueado
		rootView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (rootView != null && scrollAnimator == null)
				{
					SoodexApp.logDebug("Map", "Starting Animator");
					animateScroll();
				}
			}
		});
	}

	private void showTutorialHighlight()
	{
		int tutorialLevel = SoodexApp.getSPMgr().getInt("sp_cg013", 0);

		// This only runs once the scroll view has a width. Before that, scale and positions would
		// give a highlight at the wrong spot.
		if (tutorialLevel > 0 && scrollView != null && scrollView.getWidth() > 0)
		{
			int diameter = 0;
			float posX = 0;
			float posY = 0;
			// Each tutorial step points at a fixed milestone or level, shown in map units times
			// scale. Steps 7 and 8 move no circle but still show the tutorial. Unknown steps
			// return and show nothing.
			switch (tutorialLevel)
			{
				case 1:
					diameter = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_map_milestone_valley_locked, null).getIntrinsicWidth();
					posX = SoodexApp.getMilestonesMgr().getMilestoneX(1) * scale;
					posY = SoodexApp.getMilestonesMgr().getMilestoneY(1) * scale;
					break;
				case 2:
					diameter = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_level_unlocked_gems, null).getIntrinsicWidth();
					posX = SoodexApp.getLevelsMgr().getLevelPosition(5).getX() * scale;
					posY = SoodexApp.getLevelsMgr().getLevelPosition(5).getY() * scale;
					break;
				case 3:
					// Buscamos el diamantito
					diameter = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_level_unlocked_gems, null).getIntrinsicWidth();
					posX = SoodexApp.getLevelsMgr().getLevelPosition(14).getX() * scale;
					posY = SoodexApp.getLevelsMgr().getLevelPosition(14).getY() * scale;
					break;
				case 7:
				case 8:
					break;
				case 9:
					diameter = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_build_1, null).getIntrinsicWidth();
					posX = SoodexApp.getMilestonesMgr().getMilestoneX(1) * scale;
					posY = SoodexApp.getMilestonesMgr().getMilestoneY(1) * scale;
					break;
				default:
					return;
			}

			// Any zero here means there is no target, so the circle keeps its previous place.
			if (diameter > 0 && posX > 0 && posY > 0)
			{
				TutorialView_Soodex circle = getView().findViewById(R.id.MapLevels_layTutorial);
				// The radius is 60% of the icon width. For a 100 px icon that gives a 60 px
				// radius, a little more than the icon's own 50 px half-width.
				circle.setRadius(diameter * 0.6f);
				circle.setCenter(posX, posY);
			}

			if (!((MainActivity)getActivity()).isFragmentShown(TutorialDialog.TAG))
				((MainActivity)getActivity()).showTutorial(tutorialLevel);
		}
	}

	private void animateScroll()
	{
		// ScrollAnimator - Animamos el scroll para que se mueva directamente al último nivel desbloqueado
		if (rootView == null || scrollView == null || scrollTargetView == null || (scrollAnimator != null && scrollAnimator.isRunning()))
			return;

		// Valor actual del scroll
		int currentScroll = scrollView.getScrollY();
		// Posición del target
		int targetScroll;
		try
		{
			// The target's Y inside the container is used as the scroll offset, so the target ends
			// up at the top of the view. If it is already there, nothing is animated.
			targetScroll = (int)scrollTargetView.getY();
			if (currentScroll == targetScroll)
				return;
		}
		catch (Exception ex)
		{
			return;
		}

		scrollAnimator = new ValueAnimator();
		scrollAnimator.setObjectValues(currentScroll, targetScroll);
		scrollAnimator.setDuration(1800);
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{

			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				// The view scrolls from the current offset to the target over 1.8 s. A touch on
				// the map cancels it (see onViewCreated).
				scrollView.setScrollY((int)animation.getAnimatedValue());
			}
		});
		scrollAnimator.start();
	}

	private int getPageLastLevel()
	{
		// This is the last level on the page and is inclusive, so stage 1 ends at 35 and stage 2
		// at 70.
		return getPageFirstLevel() + 34;
	}

	private int getPageFirstLevel()
	{
		// Pages hold 35 levels each, so stage 1 starts at level 1 and stage 2 at level 36. The
		// first level is ((stage - 1) * 35) + 1.
		return ((stage - 1) * 35) + 1;
	}

	private void openLevel(int levelId)
	{
		// El fragmento de juego, carga del SP la posición del último nivel jugado
		Bundle args = new Bundle();
		args.putInt("stage", MatchMgr.getStage(levelId));
		args.putInt("level", levelId);
		GameFragment gameFragment = new GameFragment();
		gameFragment.setArguments(args);
		((MainActivity)getActivity()).showFragment(gameFragment, "GF", true);
	}

	private void restoreStage()
	{
		// Recuperamos la última página
		stage = PageMgr.getLastPage();

		// Cargamos los datos de los niveles de la página
		try
		{
			SoodexApp.getLevelsMgr().loadPageLevels(stage);
		}
		catch (Exception ex)
		{
			SoodexApp.logException(ex);
		}
	}

	/**
	 * Añadimos los views de los niveles del mapa.
	 */
	private void addLevelViews(FrameLayout flLevels, ViewGroup.LayoutParams layoutParams)
	{
		float iconWidth;
		float iconHeight;
		float posX;
		float posY;

		Drawable dwLevelGraphic = SoodexTools.loadDrawable(getContext().getResources(), R.drawable.ic_level_locked);
		iconWidth = dwLevelGraphic.getIntrinsicWidth();
		// The height keeps the locked icon's aspect ratio. A 90x120 drawable gives an iconHeight
		// of 120.
		iconHeight = (int)(((float)dwLevelGraphic.getIntrinsicHeight() / dwLevelGraphic.getIntrinsicWidth()) * iconWidth);

		// Creamos los views de nivel programáticamente
		String tfBtnLevel;
		TypedArray typedArray = this.getContext().obtainStyledAttributes(R.style.SDX_btn_level, new int[]{R.attr.sdx_typeface});
		tfBtnLevel = typedArray.getString(0);
		typedArray.recycle();

		// Get game progress string (the segment of the page)
		SoodexApp.getDatabase();
		// The progress string holds one character per level. The substring from the page's first
		// level up to last + 1 gives the 35 characters for this page. For stage 1 that is
		// substring(1, 36).
		String strGameProgress = UserMgr.getPageState().substring(this.getPageFirstLevel(), this.getPageLastLevel() + 1);
		// If the segment is not exactly 35 characters, the page falls back to a string where every
		// level is '0'. This keeps charAt(idx) inside bounds for all 35 buttons.
		if (strGameProgress == null || strGameProgress.length() != 35)
		{
			SoodexApp.logDebug("Map", "ERROR GameProgress");
			// A new char[35] is filled with '\0' characters. Replacing them gives "000…0", 35
			// characters long.
			strGameProgress = new String(new char[35]).replace("\0", "0");
		}

		for (int idx = 0; idx < 35; idx++)
		{
			int levelId = this.getPageFirstLevel() + idx;
			// 0=nivel bloqueado / 1 = nivel terminado con 1 estrella / 2 = nivel terminado con 2 estrellas / 3 = nivel terminado con 3 estrellas
			int levelStatus = Character.getNumericValue(strGameProgress.charAt(idx));
			// Calculamos las posiciones según el multiplicador
			posX = (SoodexApp.getLevelsMgr().getLevelPosition(levelId).getX() * scale) - (iconWidth / 2);
			posY = (SoodexApp.getLevelsMgr().getLevelPosition(levelId).getY() * scale) - (iconHeight / 2);

			TextView_Soodex btnLevel = new TextView_Soodex(getActivity(), tfBtnLevel);
			btnLevel.setLayoutParams(layoutParams);
			btnLevel.setTextColor(Color.WHITE);
			btnLevel.setGravity(Gravity.CENTER);
			// The portal level shows no number, only its portal graphic.
			if (levelId != SoodexApp.getPortalLevel())
				btnLevel.setText(String.valueOf(levelId));
			btnLevel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			btnLevel.setTag("lvl" + String.valueOf(levelId));

			ArrayList layers = new ArrayList();
			if (!SoodexApp.getLevelsMgr().isLevelUnlocked(levelId))
			{
				if (levelId != SoodexApp.getPortalLevel())
				{
					// Comprobamos si tiene recompensa
					int[] levelPrize = SoodexApp.getLevelsMgr().getLevelPrizes(levelId);
					// Prize index 1 and index 2 add overlay layers. Index 0 decides which base
					// icon is used. Since a base icon is always added, layers is never empty.
					if (levelPrize[1] > 0)
						layers.add(SoodexTools.loadDrawable(getResources(), R.drawable.ic_level_prize_womparts));
					if (levelPrize[2] > 0)
						layers.add(SoodexTools.loadDrawable(getResources(), R.drawable.ic_level_prize_fertilizer));
					// Si tiene recompensa de gemas, mostramos el gem
					if (levelPrize[0] > 0)
						layers.add(SoodexTools.loadDrawable(getResources(), R.drawable.ic_level_locked_gems));
					else
						layers.add(SoodexTools.loadDrawable(getResources(), R.drawable.ic_level_locked));

					// toArray with a one-slot array returns a correctly sized Drawable array for
					// any number of layers.
					btnLevel.setBackground(new LayerDrawable((Drawable[])layers.toArray(new Drawable[1])));
					// Si es api 23 obtenemos el color con theme, si no es así con la función anterior.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
						btnLevel.setTextColor(getResources().getColor(R.color.sdx_text_locked_level));
					else
						btnLevel.setTextColor(getResources().getColor(R.color.sdx_text_locked_level, null));
				}
				else
				{
					// Misma sitación, pero es el nivel siguiente, le ponemos el puente
					btnLevel.setBackgroundResource(R.drawable.ic_portal_disabled);
					// The locked portal still goes into levelIds so it gets its rotation once
					// drawn.
					levelIds.add(levelId);
				}
				btnLevel.setEnabled(false);
			}
			else
			{
				btnLevel.setOnClickListener(levelClickListener);

				switch (levelStatus)
				{
					case 1:
						// 1s
						btnLevel.setBackgroundResource(R.drawable.ic_level_finished_1s);
						break;
					case 2:
						// 2s
						btnLevel.setBackgroundResource(R.drawable.ic_level_finished_2s);
						break;
					case 3:
						// 3s
						btnLevel.setBackgroundResource(R.drawable.ic_level_finished_3s);
						break;
					// Status 0 on an unlocked level is the current target. Its id is added to
					// levelIds, and the last one added becomes the scroll target.
					default:
						// 0s (target)
						levelIds.add(levelId);
						if (levelId != SoodexApp.getPortalLevel())
						{
							// Comprobamos si tiene recompensa
							int[] levelPrize = SoodexApp.getLevelsMgr().getLevelPrizes(levelId);
							if (levelPrize[1] > 0)
								layers.add(SoodexTools.loadDrawable(getResources(), R.drawable.ic_level_prize_womparts));
							if (levelPrize[2] > 0)
								layers.add(SoodexTools.loadDrawable(getResources(), R.drawable.ic_level_prize_fertilizer));
							// Si tiene recompensa de gemas, mostramos el gem
							if (levelPrize[0] > 0)
								layers.add(SoodexTools.loadDrawable(getResources(), R.drawable.ic_level_unlocked_gems));
							else
								layers.add(SoodexTools.loadDrawable(getResources(), R.drawable.ic_level_unlocked));

							btnLevel.setBackground(new LayerDrawable((Drawable[])layers.toArray(new Drawable[1])));
						}
						else
						{
							// Le ponemos el puente
							btnLevel.setBackgroundResource(R.drawable.ic_portal);
						}
						break;
				}
			}

			flLevels.addView(btnLevel);

			// Colocamos el view
			btnLevel.setX(posX);
			btnLevel.setY(posY);
		}
	}

	private void addMilestoneViews(FrameLayout flLevels, ViewGroup.LayoutParams layoutParams)
	{
		// Cargamos los textos del Workshop de los hitos de la página
		try
		{
			SoodexApp.getMilestonesMgr().loadPageMilestones(stage);
		}
		catch (Exception ex)
		{
			SoodexApp.logException(ex);
		}

		Resources resources = getResources();
		float px = 0;
		float py = 0;
		int milestoneType = -1;
		int milestoneId;
		String milestoneTypes = null;
		int btnMilestoneWidth = ResourcesCompat.getDrawable(resources, R.drawable.ic_map_milestone_valley_locked, null).getIntrinsicWidth();

		// Añadimos las milestones (si tenemos)
		try
		{
			milestoneTypes = SoodexApp.getDatabase().getMilestones(SoodexApp.getMilestonesMgr().getFirstMilestoneId(), SoodexApp.getMilestonesMgr().getLastMilestoneId());
		}
		catch (Exception ex)
		{
			SoodexApp.reportException(ex, "ActualPage:" + String.valueOf(stage));
			((MainActivity)getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
		}

		if (milestoneTypes != null && milestoneTypes.length() > 0)
		{
			for (int idx = 0; idx < milestoneTypes.length(); idx++)
			{
				milestoneId = SoodexApp.getMilestonesMgr().getFirstMilestoneId() + idx;
				milestoneType = SoodexApp.getDatabase().getMilestoneType(milestoneId);

				// Calculamos las posiciones según el multiplicador
				px = (SoodexApp.getMilestonesMgr().getMilestoneX(milestoneId) * scale) - (btnMilestoneWidth / 2f);
				py = (SoodexApp.getMilestonesMgr().getMilestoneY(milestoneId) * scale) - (btnMilestoneWidth / 2f);

				ImageView ivMilestone = new ImageView(getActivity());
				ivMilestone.setLayoutParams(layoutParams);
				ivMilestone.setTag("mil" + String.valueOf(milestoneId));

				// 0=Hito de valle, 1=hito en construcción, 2=hito construido
				switch (milestoneType)
				{
					case 0:
						ivMilestone.setBackgroundResource(SoodexApp.getMilestonesMgr().getValleyImageRes(milestoneId));
						break;
					case 1:
						// Tipo1 = Hito en construcción
						addBuildInProgress(ivMilestone, px, py, btnMilestoneWidth);
						break;
					case 2:
						ivMilestone.setBackgroundResource(SoodexApp.getMilestonesMgr().getBuiltImageRes(milestoneId));
						break;
				}

				// Si el HITO está desbloqueado y no está completado se puede hacer clic
				if (SoodexApp.getMilestonesMgr().isMilestoneUnlocked(milestoneId) && milestoneType != 2)
				{
					ivMilestone.setOnClickListener(milestoneClickListener);
					// Animamos la aparición con un "pulse"
					startPulse(ivMilestone);
				}
				else
				{
					ivMilestone.setEnabled(false);
				}
				flLevels.addView(ivMilestone);

				// Colocamos el view
				ivMilestone.setX(px);
				ivMilestone.setY(py);
			}
		}
	}

	private void addBuildInProgress(ImageView imageView, float px, float py, int imageSize)
	{
		// Paramos la animación en curso de construir la imagen
		if (buildAnimation != null && buildAnimation.isRunning())
			buildAnimation.stop();

		imageView.setImageDrawable(SoodexTools.loadDrawable(getActivity().getResources(), R.drawable.ani_build_in_progress));
		buildAnimation = (AnimationDrawable)imageView.getDrawable();

		// Añadimos los segundos para el tiempo de construcción restante
		final TypedArray typedArray = this.getContext().obtainStyledAttributes(R.style.SDX_text_statusBar, new int[]{R.attr.sdx_typeface});
		final String tfStatusBar = typedArray.getString(0);
		typedArray.recycle();

		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView_Soodex tv = new TextView_Soodex(getActivity(), tfStatusBar);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
		tv.setLayoutParams(viewParams);
		tv.setGravity(Gravity.CENTER);
		tv.setForceTextFit(true);
		tv.setLines(1);
		tv.setTextColor(getResources().getColor(R.color.sdx_text_common));
		tv.setTag("tv_TR");

		FrameLayout flLevels = getView().findViewById(R.id.MapLevels_flLevelContainer);
		flLevels.addView(tv);

		// Lo colocamos
		double textHeight = imageSize * 0.20d;
		tv.setX(px);
		tv.setY(py + imageSize - (int)textHeight);
		tv.setWidth(imageSize);

		((MainActivity)getActivity()).startWorkshopTimer();
	}

	/**
	 * Observamos para detectar cuándo ha terminado de cargarse la vista para poder determinar las dimensiones de impresión del mapa.<br>
	 * En el listener cargaremos el fondo de pantalla y el resto de graficos
	 */
	private void observeScroll()
	{
		if (scrollView == null)
			scrollView = rootView.findViewById(R.id.MapLevels_svScroll);
		if (scrollListenerAdded)
			return;

		ViewTreeObserver vto = scrollView.getViewTreeObserver();
		// Removing before adding keeps the listener from being registered twice on the same
		// observer. scrollListenerAdded blocks repeat calls until the listener removes itself.
		vto.removeOnPreDrawListener(scrollPreDrawListener);
		vto.addOnPreDrawListener(scrollPreDrawListener);
		scrollListenerAdded = true;
	}

	/**
	 * Construye el mapa de niveles. Hitos, portal, niveles...<br>
	 * NECESITA QUE LA VISTA SCROLLVIEW ESTÉ DIBUJADA PARA PODER LEER LAS DIMENSIONES DE LA VISTA!<br>
	 * Si el escalado no es superior a 0 se calculará su valor!
	 *
	 * @param multiplier Escalado de las posiciones del mapa.
	 * @return Devuelve true si se construyó el mapa, false si la vista todavía no está lista.
	 */
	public boolean buildMap(float multiplier)
	{
		// It returns false until the view exists. Callers keep that result in needsRefresh.
		if (rootView == null)
			return false;

		if (multiplier <= 0f)
		{
			if (scrollView == null)
			{
				// Volvemos a observar el scroll view y no procedemos
				observeScroll();
				return false;
			}
			// Map coordinates are designed for a 400-wide layout. A 1080 px wide scroll view gives
			// a multiplier of 2.7.
			multiplier = scrollView.getWidth() / 400f;
		}

		// Cargamos las posiciones de los botones de página
		float[] pageButtonPositions = SoodexApp.getMapMgr().getPageButtonPositions(stage);

		// Vaciamos el array de los niveles
		levelIds.clear();

		((StatusBar)rootView.findViewById(R.id.MapLevels_statusBar)).refreshCounters();
		((StatusBar)rootView.findViewById(R.id.MapLevels_statusBar)).refreshLayout();

		// Ponemos el frame de carga
		getView().findViewById(R.id.MapLevels_loadingLayer).setVisibility(View.VISIBLE);

		// Obtenemos el layout de la página
		FrameLayout flLevels = rootView.findViewById(R.id.MapLevels_flLevelContainer);
		// Limpiamos las vistas del layout...
		flLevels.removeAllViews();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Running animations are stopped before the old views are removed, and dropped with them.
		// The new page's are started once it is in place.
		setAnimating(false);
		animatorSets.clear();

		addMilestoneViews(flLevels, layoutParams);
		addLevelViews(flLevels, layoutParams);

		ImageView ivPreviousButton = getView().findViewById(R.id.MapLevels_ivBtnPrevious);
		float previousWidth = ivPreviousButton.getWidth();
		// The Previous button's measured size is used to centre both page buttons.
		float previousHeight = ivPreviousButton.getHeight();
		// Si la página actual no es la 1... ponemos el botón previous
		if (stage == 1)
		{
			// Ocultamos el botón Previous
			ivPreviousButton.setVisibility(View.GONE);
		}
		else
		{
			// Cargamos la posición del botón de "atrás"
			float posX = (pageButtonPositions[0] * multiplier) - (previousWidth / 2);
			float posY = (pageButtonPositions[1] * multiplier) - (previousHeight / 2);
			ivPreviousButton.setX(posX);
			ivPreviousButton.setY(posY);
			ivPreviousButton.setVisibility(View.VISIBLE);
		}

		ImageView ivNextButton = getView().findViewById(R.id.MapLevels_ivBtnNext);
		if (stage == SoodexApp.getMapMgr().getStageCount())
		{
			ivNextButton.setVisibility(View.GONE);
		}
		else
		{
			// Cargamos la posición del botón de "siguiente"
			float posX = (pageButtonPositions[2] * multiplier) - (previousWidth / 2);
			float posY = (pageButtonPositions[3] * multiplier) - (previousHeight / 2);
			ivNextButton.setX(posX);
			ivNextButton.setY(posY);
			ivNextButton.setVisibility(View.VISIBLE);
		}

		// Quitamos el frame de carga
		getView().findViewById(R.id.MapLevels_loadingLayer).setVisibility(View.GONE);

		// Scroll automático
		scheduleScrollAnimation();
		setAnimating(true);

		if (!levelIds.isEmpty())
		{
			// Hacemos el pulso con el último nivel
			scrollTargetView = rootView.findViewWithTag("lvl" + levelIds.get(levelIds.size() - 1));

			// levelListenerAdded keeps the pre-draw listener from being attached twice before it
			// removes itself.
			if (scrollTargetView != null && !levelListenerAdded)
			{
				scrollTargetView.getViewTreeObserver().addOnPreDrawListener(levelPreDrawListener);
				levelListenerAdded = true;
			}
		}

		return true;
	}

	/**
	 * Carga el fondo de pantalla de la página.<br>
	 * 1) Valida que el scrollview tenga dimensiones; si no, vuelve a observarlo.<br>
	 * 2) Si la imagen supera el tamaño máximo de textura (OpenGL), ajusta su tamaño.<br>
	 * 3) Carga la imagen con ancho del scrollview o lo que se ha calculado con el OpenGL.<br>
	 * 4) Calcula el escalado para que el mapa se redimensione entre los diferentes modelos (400 de ancho = multiplicador 1).<br>
	 * 5) Coloca el scroll: si goBack=true se inicia arriba, si goBack=false se inicia abajo del todo.<br>
	 * 6) Carga el mapa con el escalado.
	 *
	 * @param goBack Especifica si se accedió a esta página hacia atrás o /ir hacia delante (al colocar el scroll).
	 * @return Devuelve true si se construyó el mapa, false si ocurrió algún error al cargar la textura o la vista todavía no está lista.
	 */
	public boolean loadPageBackground(boolean goBack)
	{
		// The flag is cleared first, so any early return below leaves it false.
		needsRefresh = false;

		// Si no se ha recuperado el stage todavía
		if (stage == 0)
			restoreStage();

		// Cargamos el fondo del nivel actual
		if (scrollView == null || scrollView.getWidth() == 0)
		{
			// Volvemos a observar el scroll view y no procedemos
			observeScroll();
			return false;
		}

		int textureMaxSize = 0;
		int imageWidth = scrollView.getWidth();
		// The background is three times as tall as it is wide. A 1080 px wide view asks for a
		// 1080x3240 image.
		int imageHeight = scrollView.getWidth() * 3;
		textureMaxSize = new OpenGLHelper().getMaxTextureSize();
		// If the image would go over the GL texture limit, the height is clamped to that limit and
		// the width is set to a third of it. With a 4096 limit and a 1440 px width, 1440x4320
		// becomes 1365x4096. A limit of 0 means it is unknown, and then no clamp is applied.
		if (textureMaxSize > 0)
			if (imageWidth > textureMaxSize || imageHeight > textureMaxSize)
			{
				imageHeight = textureMaxSize;
				imageWidth = imageHeight / 3;
			}

		// Creamos la imagen desde el gráfico
		Drawable pageDrawable = null;
		try
		{
			pageDrawable = SoodexTools.decodeDrawable(getResources(), SoodexApp.getMapMgr().getBackgroundRes(stage), imageWidth, imageHeight, false);
		}
		catch (OutOfMemoryError ex)
		{
			((MainActivity)getActivity()).showMessage(MainActivity.MsgType.ERROR, "LOW MEMORY!");
			SoodexApp.reportException(ex, "Fallo con (" + String.valueOf(imageWidth) + "x" + String.valueOf(imageHeight) + ") Intentando con la 1/4 del size!");
			try
			{
				// After an OutOfMemoryError the decode is tried once more at a quarter of each
				// side, about 1/16 of the pixels. If that also fails, the activity restarts.
				pageDrawable = SoodexTools.decodeDrawable(getResources(), SoodexApp.getMapMgr().getBackgroundRes(stage), imageWidth / 4, imageHeight / 4, false);
			}
			catch (OutOfMemoryError ex1)
			{
				SoodexApp.reportException(ex1, "Fallo con (" + String.valueOf(imageWidth / 4) + "x" + String.valueOf(imageHeight / 4) + ") Sale restart");
				((MainActivity)getActivity()).restart();
				return false;
			}
			catch (Exception ex1)
			{
				SoodexApp.logException(ex1);
				return false;
			}
		}
		catch (Exception ex)
		{
			SoodexApp.logException(ex);
			((MainActivity)getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.unknown_error));
			return false;
		}

		ImageView levelsBackground = rootView.findViewById(R.id.MapLevels_ivBackgroundImage);
		levelsBackground.setImageDrawable(pageDrawable);

		// The scale always comes from the real view width, even when the bitmap was shrunk. This
		// way level positions still line up with the ImageView.
		scale = scrollView.getWidth() / 400f;

		if (goBack)
			scrollView.setScrollY(0);
		else
			scrollView.setScrollY(scrollView.getHeight());

		// The result is stored in needsRefresh by the callers. It is true only when the whole map
		// was built.
		return buildMap(scale);
	}

	public void updateTimer(long millis)
	{
		if (getView() == null)
			return;

		TextView_Soodex tvTimeRemaining = getView().findViewWithTag("tv_TR");
		if (tvTimeRemaining != null)
		{
			try
			{
				// Milliseconds are turned into seconds for formatting. A negative value shows the
				// idle text instead.
				if (millis >= 0)
					tvTimeRemaining.setText(SoodexTools.formatTime(millis / 1000, getString(R.string.WORKSHOP_dayLetter)));
				else
					tvTimeRemaining.setText(getText(R.string.GAME_timerIdle));
			}
			catch (Exception ex)
			{
				SoodexApp.logException(ex);
			}
		}
	}

	//*********************************************************************************************************************************************************************************************************
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Se hincha la vista. Esto se ejecuta antes que el ViewCreated!!!
		rootView = inflater.inflate(R.layout.frag_map_levels, container, false);

		// The map is shown fullscreen with a transparent window background behind the drawn page.
		this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The stage is restored before the view is created, so loadPageBackground in onViewCreated
		// already knows the page.
		restoreStage();

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The next view has a scroll view of its own, which observeScroll looks up again.
		scrollView = null;
		try
		{
			// Drawables are unbound after the view is destroyed to free the large page bitmaps.
			// Any failure is ignored.
			SoodexTools.unbindDrawables(getView().findViewById(R.id.MapLevels_rootView));
		}
		catch (Exception ex)
		{
		}
		finally
		{
			System.gc();
		}
	}

	@Override
	public void onPause()
	{
		// Animations are stopped before the fragment pauses. onResume restarts them only if the
		// last build succeeded.
		setAnimating(false);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		SoodexApp.getSoundMgr().resumeMusic();

		// The flag is read once and then removed, so the forced reload happens only one time.
		if (SoodexApp.getSPMgr().getBoolean("sp_ml002", false))
		{
			SoodexApp.getSPMgr().remove("sp_ml002");
			needsRefresh = loadPageBackground(true);
		}

		if (UserMgr.getPendingPrize() != null && (UserMgr.getPendingPrizeGems()[0] > 0 || UserMgr.getPendingLives() != 0 || UserMgr.getPendingCoins() != 0 || UserMgr.getPendingParts() != 0 || UserMgr.getPendingFertilizer() != 0))
			((MainActivity)getActivity()).showPendingPrizes();

		// Value 1 shows the game-finished panel and portal spin. The click handler then stores 2
		// so it does not show again.
		if (SoodexApp.getSPMgr().getInt("sp_us022", 0) == 1)
		{
			// Lanzamos animación culle con el portal!
			portalView = rootView.findViewById(R.id.gameFinished_ivPortal);
			// Primero comprobamos si puede encontrar el objeto, y no ponemos en marcha la animación si ya se está ejecutando
			if (portalView != null && !portalListenerAdded)
			{
				ViewTreeObserver vto = portalView.getViewTreeObserver();
				vto.removeOnPreDrawListener(portalPreDrawListener);
				vto.addOnPreDrawListener(portalPreDrawListener);
				portalListenerAdded = true;
			}

			gameFinishedLayout = ((RelativeLayout)rootView.findViewById(R.id.MapLevels_layGameFinished));
			gameFinishedLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.ani_left_in));
			gameFinishedLayout.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.MapLevelsGF_btnOK).setOnClickListener(gameFinishedClickListener);
			rootView.findViewById(R.id.MapLevels_layGameFinished).setOnClickListener(gameFinishedClickListener);
		}

		if (needsRefresh)
			setAnimating(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (WorkshopMgr.hasCompletedBuild())
			((MainActivity)getActivity()).showDialog(new BuildCompletedDialog(), BuildCompletedDialog.dialogTag, false, true);

		// Comprobamos si hay que resaltar algo del tutorial
		showTutorialHighlight();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		StatusBar sbStatusBar = ((StatusBar)getView().findViewById(R.id.MapLevels_statusBar));
		sbStatusBar.setMode(7);
		sbStatusBar.setStatusBarCallbacks(statusBarCallbacks);

		// Comprobamos si hay stage guardado del último juego que se jugó
		// En dicho caso... iremos al fragmento de juego directamente
		int[] gameStageAndLevel = GameLogic.getSavedGame(GameLogic.GameType.ADVENTURE);
		// A -1 stage means there is no saved adventure game, so the map is built. Otherwise the
		// saved game opens directly and the map listeners are never attached.
		if (gameStageAndLevel[0] == -1 || gameStageAndLevel[0] == -1)
		{
			needsRefresh = loadPageBackground(true);

			view.findViewById(R.id.MapLevels_ivBtnPrevious).setOnClickListener(previousClickListener);
			view.findViewById(R.id.MapLevels_ivBtnNext).setOnClickListener(nextClickListener);

			// Cancelamos el scroll animator si se detecta un touch en el mapa
			view.findViewById(R.id.MapLevels_ivBackgroundImage).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Any touch on the map stops the automatic scroll. Returning false lets the
					// ScrollView still handle the gesture.
					if (scrollAnimator != null)
					{
						SoodexApp.logDebug("Map", "Cancelling Animator");
						try
						{
							scrollAnimator.cancel();
						}
						catch (Exception ex)
						{
							Log.e(SoodexApp.getLogTag(), ex.getMessage());
						}
						scrollAnimator = null;
					}

					// The event is not consumed, so normal scrolling still works.
					return false;
				}
			});
		}
		else
		{
			Bundle args = new Bundle();
			args.putInt("stage", gameStageAndLevel[0]);
			args.putInt("level", gameStageAndLevel[1]);
			GameFragment gameFragment = new GameFragment();
			gameFragment.setArguments(args);
			((MainActivity)getActivity()).showFragment(gameFragment, "GF", true);
		}
	}
	//*********************************************************************************************************************************************************************************************************
}
