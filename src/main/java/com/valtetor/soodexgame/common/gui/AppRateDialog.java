/*
 * A rating dialog that asks the user for stars and then steers them to a store page, an email
 * feedback form or a close. The static shouldShow decides from the stored state "sp_ar001", the
 * game count and the last shown time "sp_ar002". Each showing raises the count kept in "sp_ar003".
 * Every button sets rateState and then calls dismiss. onDismiss stores the state and reports it,
 * with the game type, to the host activity. rateState is static, so shouldShow and the dialog
 * instance share it, and onCreateView reloads it from preferences.
 */
package com.valtetor.soodexgame.common.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valtetor.library.views.EditText_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.managers.FirebaseMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

public class AppRateDialog extends SDX_DialogFragment {

    /**
     * Besides the listed codes, this class stores 7 for a three-star rating and 8 on a repeat
     * showing from state 1.
     */
    private static int rateState = 0; //0 - Unknown, 1 - Need to ask, 2 - Later User, 3 - Send mail 4 - reject ask, 5 - Thank You, 6 - No More Asking

    /**
     * The host activity must implement this; onAttach casts its context to it.
     */
    public interface AppRaterDialogCallbacks {
        public void onRateClosed(GameLogic.GameType gameType, int rateState);
    }
    private AppRaterDialogCallbacks callbacks;

    private GameLogic.GameType gameType;
    /**
     * Loaded in onCreateView and raised by one in onViewCreated, so it is 1 on the first showing.
     */
    private int showCount = 0;
    /**
     * Holds the tapped star number, and stays 0 until a star is tapped.
     */
    private int selectedStars = 0;
    /**
     * Kept in a field so the animation listener in showPrize can reach it.
     */
    private TextView_Soodex coinsView;

    /**
     * Sets the static rateState as a side effect. State 1 or 2, or state 0 with at least 5 games,
     * passes only if a day has passed since the last showing. Example: state 2 shown 23 hours ago
     * gives false, and 25 hours ago gives true.
     */
    public static boolean shouldShow(Context context) {

        rateState = SoodexApp.getSPMgr().getInt("sp_ar001", 0);
        if (rateState <= 2 && SoodexApp.canShowRate()) {
            // a new user with enough games is asked; otherwise only "ask" or "later" states are
            if (rateState != 0 || UserMgr.getGameCount() < 5) {
                if (rateState != 2 && rateState != 1) {
                    return false;
                }
            }
            final long lastShownTime = SoodexApp.getSPMgr().getLong("sp_ar002", 0);
            // A dialog never shown reads 0, so the time check passes at once.
            if (System.currentTimeMillis() >= lastShownTime + DateUtils.DAY_IN_MILLIS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each star view's tag holds its number as text. Choosing a star enables the Rate button.
     */
    View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClick();

            getView().findViewById(R.id.appRate_btnRate).setEnabled(true);
            selectedStars = Integer.valueOf(v.getTag().toString());
            updateStars();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (AppRaterDialogCallbacks) context;
        } catch (ClassCastException e) {
            // The error is thrown again with a message naming the context.
            throw new ClassCastException(context.toString() + " must implement AppRaterDialogCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.dial_rate, container, false);

        // With both off, the back key and outside taps don't close the dialog, so only its buttons
        // end it.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);


        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // GET CURRENT RATE STATE FROM SHARED PREF
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        rateState = SoodexApp.getSPMgr().getInt("sp_ar001", 0);

        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // GET TIMES SHOWN FROM SHARED PREF
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        showCount = SoodexApp.getSPMgr().getInt("sp_ar003", 0);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stored state 0 becomes 1 here, so closing with no choice means the user is asked again
        // later.
        if (rateState <= 0) rateState = 1;//No action = NO

        //Save Rate Status
        SoodexApp.getSPMgr().putInt("sp_ar001", rateState);
        // The state is saved before the host is told, so the host can read it from preferences.
        if (callbacks != null)
            callbacks.onRateClosed(gameType, rateState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every showing starts on the star step with both follow-up panels hidden.
        getView().findViewById(R.id.appRate_layBackground_step1).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.appRate_layBackground_step2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.appRate_layBackground_step2b).setVisibility(View.INVISIBLE);

        // The arguments must carry a "gameType" entry.
        gameType = (GameLogic.GameType) getArguments().get("gameType");

        setupListeners();

        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // Save time shown to shared pref
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

        SoodexApp.getSPMgr().putLong("sp_ar002", System.currentTimeMillis());

        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // increase times shown
        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        showCount++;

        // From the third showing on, the no-more option appears. Example: a stored count of 2
        // becomes 3, which shows it. State 1 then becomes 8.
        if (showCount > 2){
            if(rateState == 1)
                rateState = 8;
            getView().findViewById(R.id.appRate_layNoMore).setVisibility(View.VISIBLE);
        }


        // A user who chose Later before skips the star step and sees the step2 panel with the
        // stars layout and no prize.
        if (rateState == 2) { //Later button
            getView().findViewById(R.id.appRate_layBackground_step1).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.appRate_layPrize).setVisibility(View.GONE);
            getView().findViewById(R.id.appRate_layStars).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.appRate_layBackground_step2).setVisibility(View.VISIBLE);
        }

        // Stored after the increment, so the next showing reads the new count.
        SoodexApp.getSPMgr().putInt("sp_ar003", showCount);
    }

    private void setupListeners() {

        getView().findViewById(R.id.appRate_ivStar1).setOnClickListener(starClickListener);
        getView().findViewById(R.id.appRate_ivStar2).setOnClickListener(starClickListener);
        getView().findViewById(R.id.appRate_ivStar3).setOnClickListener(starClickListener);
        getView().findViewById(R.id.appRate_ivStar4).setOnClickListener(starClickListener);
        getView().findViewById(R.id.appRate_ivStar5).setOnClickListener(starClickListener);

        getView().findViewById(R.id.appRate_btnRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClick();
                try {
                    // The chosen star count is saved before the branch below runs.
                    SoodexApp.saveSetting("starsRate", String.valueOf(selectedStars));
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
                // Four or five stars go to the step2 panel, with a prize only on the first
                // showing. Below three stars opens the feedback panel. Exactly three stores 7 and
                // closes.
                if (selectedStars > 3) { //Thanks for good rate
                    FirebaseMgr.logEvent("sdx_goodRate", null);
                    if (showCount == 1) { //First time the user got the popup
                        getView().findViewById(R.id.appRate_layPrize).setVisibility(View.VISIBLE); //Show thanks for stars icon
                        showPrize(); //display and give the amount of coins
                    } else {
                        getView().findViewById(R.id.appRate_layPrize).setVisibility(View.GONE);
                        getView().findViewById(R.id.appRate_layStars).setVisibility(View.VISIBLE);
                    }
                    getView().findViewById(R.id.appRate_layBackground_step2).setVisibility(View.VISIBLE);
                } else if (selectedStars < 3) { //Send Email + Feedback
                    getView().findViewById(R.id.appRate_layBackground_step2b).setVisibility(View.VISIBLE);

                    // simulate a tap on the feedback field to open the keyboard
                    getView().findViewById(R.id.appRate_etvFeedback).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A down and up pair at (0, 0) stands in for a tap on the feedback
                            // field, posted 200 ms later.
                            getView().findViewById(R.id.appRate_etvFeedback).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                            getView().findViewById(R.id.appRate_etvFeedback).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        }
                    }, 200);

                } else { //Don't rate - close
                    rateState = 7;
                    dismiss();
                }
                getView().findViewById(R.id.appRate_layBackground_step1).setVisibility(View.INVISIBLE);
            }
        });
        getView().findViewById(R.id.appRate_btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: link is tried first; if no activity handles it, the https store
                    // page is tried. If both fail, the dialog closes without setting 5.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackage())));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackage())));
                    } catch (Exception ex) {
                        SoodexApp.logException(ex);
                        dismiss();
                        return;
                    }
                }
                rateState = 5;//Thanks for rate
                dismiss();
            }
        });
        // Later, No and No more each store their code (2, 4 and 6) and close, and onDismiss saves
        // the code.
        getView().findViewById(R.id.appRate_btnLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateState = 2;
                dismiss();
            }
        });
        getView().findViewById(R.id.appRate_btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateState = 4;
                dismiss();
            }
        });
        getView().findViewById(R.id.appRate_btnNoMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateState = 6;
                dismiss();
            }
        });
        getView().findViewById(R.id.appRate_btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email holds the star count and the typed feedback, and is sent through a
                // chooser of mail apps before the dialog closes.
                rateState = 3;
                String subject = String.format(getString(R.string.AR_subject), SoodexApp.getAppName());
                String body = String.format(getString(R.string.AR_body), selectedStars, ((EditText_Soodex) getView().findViewById(R.id.appRate_etvFeedback)).getText());

                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.AR_mailTo), null));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(sendIntent, "Send email"));
                dismiss();
            }
        });

        ((EditText_Soodex) getView().findViewById(R.id.appRate_etvFeedback)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {
                // Send is enabled only while the feedback field has text: on when text is added,
                // off once the field is empty.
                if (before == 0 && count > 0)
                    getView().findViewById(R.id.appRate_btnSend).setEnabled(true);
                if (chars.length() == 0)
                    getView().findViewById(R.id.appRate_btnSend).setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });
    }

    /**
     * Star n shows as lit when selectedStars is n or more, and the first star is always lit.
     * Example: 3 lights stars 1 to 3 and dims 4 and 5.
     */
    private void updateStars() {
        //Set Stars Image
        ((ImageView) getView().findViewById(R.id.appRate_ivStar1)).setImageResource(R.drawable.ic_star);
        if (selectedStars >= 2)
            ((ImageView) getView().findViewById(R.id.appRate_ivStar2)).setImageResource(R.drawable.ic_star);
        else
            ((ImageView) getView().findViewById(R.id.appRate_ivStar2)).setImageResource(R.drawable.ic_star_off);


        if (selectedStars >= 3)
            ((ImageView) getView().findViewById(R.id.appRate_ivStar3)).setImageResource(R.drawable.ic_star);
        else
            ((ImageView) getView().findViewById(R.id.appRate_ivStar3)).setImageResource(R.drawable.ic_star_off);


        if (selectedStars >= 4)
            ((ImageView) getView().findViewById(R.id.appRate_ivStar4)).setImageResource(R.drawable.ic_star);
        else
            ((ImageView) getView().findViewById(R.id.appRate_ivStar4)).setImageResource(R.drawable.ic_star_off);


        if (selectedStars >= 5)
            ((ImageView) getView().findViewById(R.id.appRate_ivStar5)).setImageResource(R.drawable.ic_star);
        else
            ((ImageView) getView().findViewById(R.id.appRate_ivStar5)).setImageResource(R.drawable.ic_star_off);
    }

    /**
     * Only 4 and 5 stars map to a coin amount, read from string resources. Any other count adds 0
     * and shows "+0". The coins are added before the activity updates its display.
     */
    public void showPrize() {
        SoodexApp.getSoundMgr().playRewardSound();

        //Get Prize
        int prize = 0;
        switch (selectedStars) {
            case 4:
                prize = Integer.valueOf(getString(R.string.AR_prizeCoins4));
                break;
            case 5:
                prize = Integer.valueOf(getString(R.string.AR_prizeCoins5));
                break;
        }
        SoodexApp.getUserMgr().addCoins(prize);
        ((MainActivity) getActivity()).updateCoins();


        coinsView = getView().findViewById(R.id.appRate_tvCoinsCollected);
        if (coinsView != null) {
            // The label appears when the animation starts. When it ends, the label is hidden and
            // its animation cleared, so it can run again.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_up_and_fade);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    coinsView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        coinsView.setVisibility(View.INVISIBLE);
                        coinsView.setAnimation(null);
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            coinsView.setText("+" + String.valueOf(prize));
            coinsView.startAnimation(animation);
        }
    }
}
