/*
 * Opens a game screen while offline and checks that the house banner is visible and names the
 * advertised game. It also checks that a tap sends a view intent to the store app with a referrer
 * and logs a click event under the Events tag. The GameFragment is added by hand after the
 * activity is built, not through the menu.
 */
package com.valtetor.soodexgame.game.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// the house banner of a practice game: no network banner loads offline, so the house one shows
@RunWith(RobolectricTestRunner.class)
public class HouseBannerTest {
    @Test
    public void houseBannerOpensTheOtherGamesStorePage() {
        SoodexApp.getSPMgr().putInt("sp_us019", 3);  // three games played: the ads are on
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the network banner cannot load, which is why the house banner is
        // already visible after one idle.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // a saved state skips the splash
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        // The fragment reads its stage and level from its arguments; the stage is taken from the
        // stored practice state.
        int[] practice = UserMgr.getPracticeState();
        Bundle args = new Bundle();
        args.putInt("stage", practice[0]);
        args.putInt("level", 1);
        GameFragment game = new GameFragment();
        game.setArguments(args);
        activity.showFragment(game, "GF", true);
        // Runs the queued fragment transaction so game.getView() exists below.
        shadowOf(Looper.getMainLooper()).idle();

        TextView banner = game.getView().findViewById(R.id.game_bannerSoodex);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Letter Bridges"));
        banner.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.letterbridges"
                + "&referrer=utm_source%3Dsdx_wordsearch2%26utm_medium%3Dorganic%26utm_campaign%3Dwordsearch2_en", store.getDataString());
        // ShadowLog keeps the app's Log output, so the click event is checked by its message under
        // the Events tag.
        assertTrue(ShadowLog.getLogsForTag("Events").stream().anyMatch(item -> item.msg.equals("ownAds_banner_click_g3")));
    }
}
