/*
 * Drives a practice game through MainActivity with no banner ever filling, and checks three
 * things: the retry schedule that AdsMgr counts, when the house banner in game_bannerSoodex takes
 * over, and which banner class the stored flags pick. Each test first stores a board and counters
 * in SoodexApp's preferences, then starts at the menu and taps Practice, since the banner is set
 * up when the game screen opens. Time moves only through Play.idleFor, so each retry runs exactly
 * when the test advances the main looper by its delay.
 */
package com.valtetor.soodexgame.game.gui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdView;
import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.managers.AdsMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PAUSED mode keeps delayed retries queued until the test idles the looper, which is what lets the
 * loop below step through each wait second by second.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BannerTest {
    private static int houseBanner(MainActivity activity) {
        return activity.findViewById(R.id.game_bannerSoodex).getVisibility();
    }

    // job 5: no banner fills; each failed load waits 2^n seconds (at most 64), after more than 6 the house banner shows
    @Test
    public void failedLoadsBackOffThenTheHouseBannerShows() throws Exception {
        Play.practiceBoard(false);
        SoodexApp.getSPMgr().putInt("sp_us019", 3);
        MainActivity activity = Play.startAtMenu(false).get();
        Play.tapPractice(activity);
        assertTrue(((LinearLayout) activity.findViewById(R.id.game_layAdsBanner)).getChildAt(0) instanceof AdView);
        for (int n = 1; n <= 6; n++) {
            assertEquals(n, AdsMgr.getBannerAttempts());
            assertEquals(View.GONE, houseBanner(activity));
            // Advancing one second short of 2^n shows that no retry comes early, and the next
            // second fires it: for n = 3 the count stays 3 after 7 s and turns 4 at 8 s.
            Play.idleFor((1 << n) - 1);
            assertEquals(n, AdsMgr.getBannerAttempts());
            Play.idleFor(1);
        }
        assertEquals(7, AdsMgr.getBannerAttempts());
        assertEquals(View.VISIBLE, houseBanner(activity));
        assertEquals("Letter Bridges", Play.text(activity, R.id.game_bannerSoodex).split("\n")[0]);
        // The seventh wait would be 128 s if it kept doubling, but the count moves at 64 s, so the
        // delay stays capped.
        Play.idleFor(63);
        assertEquals(7, AdsMgr.getBannerAttempts());
        Play.idleFor(1);
        assertEquals(8, AdsMgr.getBannerAttempts());
    }

    // the house banner needs more than two games played; offline it shows at once; pro shows no banner at all
    @Test
    public void bannerRules() throws Exception {
        Play.practiceBoard(false);
        SoodexApp.getSPMgr().putInt("sp_us019", 2);
        SoodexApp.getSPMgr().putBoolean("sp_ad002", true);
        MainActivity activity = Play.startAtMenu(false).get();
        // AppLovin MAX serves the banners: it backs off the same way
        Play.tapPractice(activity);
        assertTrue(((LinearLayout) activity.findViewById(R.id.game_layAdsBanner)).getChildAt(0) instanceof MaxAdView);
        // 126 s covers the six waits, so the seventh load has run; with 2 stored under sp_us019
        // the house banner still stays hidden.
        Play.idleFor(2 + 4 + 8 + 16 + 32 + 64);
        assertEquals(7, AdsMgr.getBannerAttempts());
        assertEquals(View.GONE, houseBanner(activity));
        Play.leaveGame(activity);

        SoodexApp.getSPMgr().putInt("sp_us019", 3);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The count from the previous game carries over within the process, so it is zeroed before
        // the next game and the assertion below can expect exactly one attempt.
        AdsMgr.resetBannerAttempts();
        Play.tapPractice(activity);
        assertEquals(1, AdsMgr.getBannerAttempts());
        assertEquals(View.VISIBLE, houseBanner(activity));
        Play.leaveGame(activity);

        UserMgr.setPro(true);
        AdsMgr.resetBannerAttempts();
        Play.tapPractice(activity);
        Play.idleFor(10);
        assertEquals(0, AdsMgr.getBannerAttempts());
        assertEquals(View.GONE, activity.findViewById(R.id.game_layAdsBanner).getVisibility());
        assertEquals(View.GONE, houseBanner(activity));
    }
}
