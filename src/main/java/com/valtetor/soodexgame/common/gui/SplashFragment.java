/*
 * Runs the app's startup screen: each resume schedules a LoadingProcess timer task, which on the
 * UI thread starts a SplashTask unless one is already running. The task upgrades stored
 * preferences and opens the database in the background. It publishes triples of percent, message
 * index and error flag, which animate the progress bar, show errors in red and swap the logos once
 * past 50 percent. When the task ends, MainActivity gets the result code; if the fragment is
 * paused or its activity is gone or finishing, the code is kept in pendingResultCode for onResume
 * to hand over. The fragment fields messages, startTime and stepCount are shared with the task.
 */
package com.valtetor.soodexgame.common.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.managers.DBMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SplashFragment extends Fragment {
    public static String className = "com.valtetor.soodexgame.common.gui.SplashFragment";
    private static final String idPrefix = className + "_001";
    private SplashTask splashTask;
    private Context context;
    /**
     * Slots 1 to 5 hold the text for each loading step and are read by the index in the progress
     * triples; slot 0 is never filled.
     */
    private String[] messages = new String[6];
    private View rootView;
    private View logoView;
    /**
     * Set when each task starts; pauseUntil measures elapsed time from it.
     */
    private Long startTime;
    /**
     * Counts pauseUntil calls; it lives on the fragment, so the count carries on into any later
     * task on the same instance.
     */
    private int stepCount = 0;
    private boolean paused = false;
    /**
     * Result code kept by onPostExecute when it could not hand it over; -1 until then.
     */
    private int pendingResultCode = -1;
    private Timer timer;

    /**
     * Writes starting values for the level, ad, account and rating settings; called on a first run
     * and when an upgrade passes through version 5.
     */
    private void resetPreferences() {
        SoodexApp.saveSetting("currentLevel", "0");
        SoodexApp.saveSetting("useRewardedAds", "False");
        SoodexApp.saveSetting("usesPlayAccount", "False");
        SoodexApp.saveSetting("starsRate", "0");
    }

    /**
     * Called on every resume that starts loading, so it rebuilds the messages and drops any error
     * detail a previous task appended to slot 1.
     */
    private void loadMessages() {
        messages[1] = (String) getText(R.string.splash_msg10Error);
        messages[2] = (String) getText(R.string.splash_msg20Error);
        messages[3] = (String) getText(R.string.splash_msg25Error);
        messages[4] = (String) getText(R.string.splash_msg30Error);
        messages[5] = (String) getText(R.string.splash_msg40Error);
        // A missing version key reads as -1 here, so it also shows the upgrade text whenever the
        // app version is not negative; the next task's onPreExecute then replaces this text with a
        // hint.
        if (SoodexApp.getSPMgr().getInt("sp_cg002", -1) < SoodexApp.getAppVersion()) {
            ((TextView_Soodex) rootView.findViewById(R.id.splash_tvLoadDescription)).setText(getString(R.string.splash_msg01Upgrade));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Retaining the instance keeps splashTask, the timer and pendingResultCode when the
        // activity is recreated, so a running task is found again instead of lost.
        setRetainInstance(true);
        context = getActivity();
        getActivity().getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // rootView is kept because the task's callbacks look up every view through it.
        return rootView = inflater.inflate(R.layout.frag_splash, container,
                false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Failures here, such as a null rootView, are ignored so destruction always completes.
            SoodexTools.unbindDrawables(rootView.findViewById(R.id.splash_rootView));
        } catch (Exception ex) {
            // NO EFFECT
        }
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPostExecute reads this flag to choose between handing over the result and storing it.
        paused = true;
        // a loading pass not started yet is scheduled again by onResume
        if (timer != null) timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // A task that finished while paused left its code in pendingResultCode; if the app is not
        // ready, the else branch starts loading again instead.
        if (splashTask != null
                && splashTask.getStatus() == AsyncTask.Status.FINISHED
                && SoodexApp.isReady()) {
            // The task ended while paused: hand over the stored result
            ((MainActivity) getActivity()).showMainMenu(pendingResultCode);
        } else {
            SoodexApp.getSoundMgr().resumeMusic();
            loadMessages();
            timer = new Timer();
            // The timer fires on its own thread after 10 ms, and LoadingProcess then posts back to
            // the UI thread to start the task.
            timer.schedule(new LoadingProcess(), 10L);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logoView = rootView.findViewById(R.id.splash_ivCompanyLogo);
        // The finally block makes the logo visible even if loading the animation fails, so it
        // never stays hidden.
        if (logoView != null) {
            try {
                logoView.setVisibility(View.INVISIBLE);
                Animation fadeIn = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.ani_fade_in);
                fadeIn.setDuration(2500L);
                logoView.startAnimation(fadeIn);
            } catch (Exception ex) {
                SoodexApp.logException(ex);
            } finally {
                logoView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SplashTask extends AsyncTask<Void, Integer, SplashTaskResult> {
        // Runs the startup steps in the background and drives the progress bar
        private ClipDrawable progressDrawable;
        private int progress;
        private boolean fadeStarted = false;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            try {
                // Set here, so the one-second step pacing in pauseUntil counts from the moment
                // this task begins.
                startTime = System.currentTimeMillis();
                progress = 0;
                // We will show a random hint in this Splash stage
                // 1-Hint1,2-Hint2, ...,N-HintN ==> value 1 to N
                int totalHints = Integer.valueOf(context
                        .getString(R.string.splash_hintTotal));
                // nextInt(totalHints) gives 0 to N-1, so hintId runs from 1 to N; with N = 6, a
                // draw of 0 gives hint 1.
                int hintId = new Random().nextInt(totalHints) + 1;
                // We exclude the hint related to upgrading with Pro
                // version if the user has already upgraded
                if (hintId == 1 && UserMgr.isPro()) {
                    hintId++;
                }
                // The text is set through a resource id looked up by name: hintId 3 resolves the
                // string named splash_hint3 in the app package. Exceptions, such as a non-numeric
                // hint total, are only logged, so the task still runs.
                if (rootView != null
                        && rootView.findViewById(R.id.splash_tvLoadDescription) != null)
                    ((TextView_Soodex) rootView
                            .findViewById(R.id.splash_tvLoadDescription))
                            .setText(getResources().getIdentifier(
                                    "splash_hint" + String.valueOf(hintId),
                                    "string", SoodexApp.getAppPackage()));
            } catch (Exception ex) {
                SoodexApp.logException(ex);
            }
        }

        @Override
        protected SplashTaskResult doInBackground(Void... params) {
            // Each progress step carries {percent, message index, error flag};
            // a non-zero error flag shows messages[index] in red
            SplashTaskResult splashTaskResult = new SplashTaskResult();
            // loadingInProgress is set back to false only on the success path, just before the
            // final step.
            SoodexApp.loadingInProgress = true;
            publishProgress(20, 1, 0);
            pauseBriefly();
            try {
                // Apply the preference upgrades between versions
                upgradeData();
            } catch (Exception ex) {
                // Result code 10 marks a failed preference upgrade, and the exception is kept in
                // the result.
                splashTaskResult.resultCode = 10;
                splashTaskResult.error = ex;
                SoodexApp.reportException(ex, "Splashtask opening database");
                String msg = ex.getMessage();
                if (msg == null) msg = ex.toString();
                // Caps the appended detail at 24 characters: a 30-character message keeps only its
                // first 24.
                if (msg.length() > 25) {
                    msg = msg.substring(0, 24);
                }
                messages[1] = messages[1] + "\n" + msg;
                publishProgress(20, 1, 1);
                pauseUntil(true, 5000L); // keep the error 5 seconds in the screen
                return splashTaskResult;
            }
            publishProgress(40, 2, 0);
            pauseBriefly();
            // Now that the preferences are into place we will create the database
            try {
                DBMgr.init(context);
            } catch (Exception ex) {
                SoodexApp.logException(ex);
                publishProgress(40, 2, 1);
                pauseUntil(true, 5000L); // keep the error 5 seconds in the screen
                // Result code 20 marks a failed database init; unlike the upgrade failure, no
                // detail is appended to the message.
                splashTaskResult.resultCode = 20;
                return splashTaskResult;
            }
            publishProgress(60, 3, 0);
            pauseBriefly();
            publishProgress(80, 4, 0);
            pauseBriefly();
            SoodexApp.loadingInProgress = false;
            publishProgress(100, 5, 0);
            pauseFor(true); // we keep the Complete step 500 ms in the screen
            // 0 means every step completed.
            splashTaskResult.resultCode = 0;
            return splashTaskResult;
        }

        @Override
        protected void onProgressUpdate(Integer[] steps) {
            try {
                ImageView progressBar = (ImageView) rootView
                        .findViewById(R.id.splash_ivProgressBar);
                if (steps[2] != 0) {
                    final TextView_Soodex message = (TextView_Soodex) rootView
                            .findViewById(R.id.splash_tvLoadDescription);
                    message.setText(messages[steps[1]]);
                    message.setTextColor(Color.RED);
                }
                // The bar only moves forward, animating from the current progress to the target
                // over 500 ms; a target at or below the current value, such as the repeated 20
                // after an upgrade error, leaves it unchanged.
                if (progress < steps[0]) {
                    final ValueAnimator ani = new ValueAnimator();
                    ani.setObjectValues(progress, steps[0]);
                    ani.setDuration(500L);

                    // assigning the listener that helps to calculate
                    // the value on each step of the animation
                    ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            try {
                                progress = Integer.valueOf(valueAnimator
                                        .getAnimatedValue().toString());
                                progressDrawable = (ClipDrawable) progressBar
                                        .getDrawable();
                                // ClipDrawable levels run from 0 to 10000, so progress 40 gives
                                // level 4000 and shows 40 percent of the bar. progress is updated
                                // on every frame, so a later step animates from where the bar
                                // actually is.
                                progressDrawable.setLevel(progress * 100);
                            } catch (Exception ex) {
                                // NO NEED TO LOG THIS EXCEPTION
                            }
                        }
                    });
                    ani.start();
                }
                // Runs once per task, on the first step above 50 percent, which is the 60 percent
                // step in doInBackground. The same fadeOut animation object is started on both the
                // company logo and the background.
                if (steps[0] > 50 && fadeStarted == false) {
                    // Creating the animations and assigning a duration
                    final Animation fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setDuration(500L);
                    fadeOut.setFillAfter(true);
                    final Animation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(500L);
                    fadeIn.setFillAfter(true);

                    // Starting the fade out animations on the background
                    logoView.startAnimation(fadeOut);
                    rootView.findViewById(R.id.splash_ivBackground)
                            .startAnimation(fadeOut);
                    // Initializing the fade in animation
                    rootView.findViewById(R.id.splash_ivGameLogo)
                            .startAnimation(fadeIn);
                    rootView.findViewById(R.id.splash_ivGameLogo).setVisibility(View.VISIBLE);
                    // Changing the progress bar to cyan
                    progressBar.setImageResource(R.drawable.clip_progressbar_cyan);
                    ((TextView_Soodex) rootView
                            .findViewById(R.id.splash_tvLoadDescription))
                            .setTextColor(getResources().getColor(
                                    R.color.sdx_text_common_highlighted));
                    fadeStarted = true;
                }
            } catch (Exception ex) {
                // NO NEED TO SAVE THE EXCEPTION
            }

        }

        @Override
        protected void onPostExecute(SplashTaskResult result) {
            SoodexApp.logDebug("Splash", "Splash onPostExecute");
            // The result is handed over only while the activity exists, is not finishing and the
            // fragment is not paused.
            if (getActivity() != null
                    && getActivity().isFinishing() == false && !paused) {
                // The first-run screen is shown when the feature is disabled and the app is not
                // ready; the result code is not passed on in that case.
                if (!UserMgr.isFeatureEnabled() && SoodexApp.isReady() == false) {
                    ((MainActivity) getActivity()).showFirstRun(false, false);
                } else {
                    ((MainActivity) getActivity()).showMainMenu(result.resultCode);
                }
            } else {
                // If the activity is gone, finishing or paused we keep the resultCode
                // for onResume to handle later.
                pendingResultCode = result.resultCode;
            }
        }

        /**
         * An unforced pause with a 500 ms fallback, padded to the next whole second since the task
         * started.
         */
        private void pauseBriefly() {
            pauseFor(false);
        }

        private void pauseFor(boolean forced) {
            // A forced pause always sleeps exactly 500 ms, whatever the elapsed time.
            pauseUntil(forced, 500L);
        }

        // Sleeps so that each step lasts about one second since the start,
        // unless more than 5 seconds have passed; forced pauses always sleep
        private void pauseUntil(boolean forced, long milliseconds) {
            stepCount++;
            long lastProgressAt = System.currentTimeMillis();
            long elapsed = lastProgressAt - startTime;
            long expectedElapsed = stepCount * 1000L;
            // Example: on the second call (stepCount 2) with 1300 ms elapsed, an unforced pause
            // sleeps 700 ms to reach 2000; with 2100 ms elapsed, it keeps the 500 ms default.
            if (!forced && elapsed < expectedElapsed) {
                milliseconds = expectedElapsed - elapsed;
            }
            // Once 5000 ms have passed since the start, unforced pauses are skipped entirely.
            if (elapsed < 5000L || forced) {
                try {
                    Thread.sleep(milliseconds);
                } catch (Exception ex) {
                    // NO NEED TO LOG ANY EXCEPTION
                }
            }
        }
    }

    class LoadingProcess extends TimerTask {
        @Override
        public void run() {
            // The timer runs on its own thread, so the task is created and started on the UI
            // thread, as AsyncTask requires.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (splashTask != null) {
                        // A task still loading is left alone
                        if (splashTask.getStatus() == AsyncTask.Status.RUNNING) {
                            return;
                        }
                        // A pending or finished task is cancelled and replaced, so a resume after
                        // a finished load that left the app not ready runs the load again.
                        splashTask.cancel(true);
                        splashTask = null;
                    }
                    splashTask = new SplashTask();
                    splashTask.execute();
                }
            });
        }
    }

    /**
     * Raises the version stored under sp_cg002 to the app version one step at a time, running each
     * version's migration. It returns true whenever it completes; exceptions reach doInBackground,
     * which reports result code 10.
     */
    public boolean upgradeData() {
        int currentVersion = SoodexApp.getSPMgr().getInt("sp_cg002", 0);
        int newVersion = SoodexApp.getAppVersion();
        // A missing key reads as 0: the app version is stored directly and preferences are reset,
        // so no migration case runs.
        if (currentVersion == 0) {
            currentVersion = newVersion;
            SoodexApp.getSPMgr().putInt("sp_cg002", newVersion);
            resetPreferences();
        }
        // Example: stored 4 and app 15 resets preferences at 5, sets sp_ml001 at 14, and stores
        // each version from 5 to 15 as it goes, so a failure midway resumes from the last stored
        // version.
        while (currentVersion < newVersion) {
            currentVersion++;
            switch (currentVersion) {
                case 14:

                    SoodexApp.getSPMgr().putInt("sp_ml001", 1);
                    break;
                case 5:
                    resetPreferences();
                    break;
            }
            // Store the version reached so far
            SoodexApp.getSPMgr().putInt("sp_cg002", currentVersion);
        }

        return true;
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute; error is set only when the upgrade
     * fails.
     */
    private class SplashTaskResult {
        private Integer resultCode;
        private Exception error;
    }
}
