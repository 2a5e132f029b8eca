/*
 * Drives SDX_InterstitialActivity through Robolectric. open builds it from an intent carrying
 * "gameID", sets it up and idles the main looper, and wait moves the paused looper's clock
 * forward. tap sends a real down/up pair through the window, so the views' own touch handling
 * decides. The first test follows the activity from MainActivity.showInterstitial and checks the
 * game shown, the close countdown and that only the final X closes it. The second checks where the
 * image and install taps send the player and which game ids close at once.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// the house interstitial as MainActivity.showInterstitial opens it
@RunWith(RobolectricTestRunner.class)
public class HouseInterstitialTest {
    /**
     * The exact page both store taps must open, with the referrer query already percent-encoded.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.example.letterbridges"
            + "&referrer=utm_source%3Dsdx_wordsearch2%26utm_medium%3Dorganic%26utm_campaign%3Dwordsearch2_en";

    private static ActivityController<SDX_InterstitialActivity> open(int gameId) {
        return open(new Intent(RuntimeEnvironment.getApplication(), SDX_InterstitialActivity.class).putExtra("gameID", gameId));
    }

    private static ActivityController<SDX_InterstitialActivity> open(Intent intent) {
        ActivityController<SDX_InterstitialActivity> controller = Robolectric.buildActivity(SDX_InterstitialActivity.class, intent).setup();
        // Without this idle, tasks posted while the activity is created have not run yet, so the
        // checks would see the views before those tasks fill them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(SDX_InterstitialActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // a finger's tap in the middle of the view, through the window as the screen delivers it
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates: a view at (100, 200) that is 80 by 40 is
        // tapped at (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching at the root, and not calling performClick, lets the view tree accept or
        // ignore the tap as it would a real touch.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches whole messages logged under the "Events" tag, so a longer message that merely
     * contains the name does not count.
     */
    private static boolean eventLogged(String name) {
        return ShadowLog.getLogsForTag("Events").stream().anyMatch(item -> item.msg.equals(name));
    }

    @Test
    public void showsTheGameCountsDownAndClosesOnlyByX() {
        // a saved state skips the splash
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        main.showInterstitial();
        ActivityController<SDX_InterstitialActivity> controller = open(shadowOf(main).getNextStartedActivity());
        SDX_InterstitialActivity activity = controller.get();
        assertEquals("Letter Bridges", text(activity, R.id.ads_tvGameName));
        assertEquals("4.5 ★ (800 reviews)", text(activity, R.id.ads_tvGameReviews));
        assertEquals("Link the letters into words before time runs out.", text(activity, R.id.ads_tvGameShortDescription));
        // The close label counts down by one each second from 6, so two seconds later it reads 4.
        assertEquals("6", text(activity, R.id.ads_tvBtnCloseText));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        wait(2);
        assertEquals("4", text(activity, R.id.ads_tvBtnCloseText));
        controller.pause();
        // Ten seconds pass while paused and the label stays at 4, so the countdown runs only while
        // the activity is in front.
        wait(10);
        assertEquals("4", text(activity, R.id.ads_tvBtnCloseText));
        // back in front, the count starts again
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Each number from 6 down to 1 shows for a second, and a tap on it leaves the activity
        // open. Only after that does the label read X, and then a tap finishes the activity.
        for (int n = 6; n >= 1; n--) {
            assertEquals(String.valueOf(n), text(activity, R.id.ads_tvBtnCloseText));
            tap(activity.findViewById(R.id.ads_tvBtnCloseText));
            assertFalse(activity.isFinishing());
            wait(1);
        }
        assertEquals("X", text(activity, R.id.ads_tvBtnCloseText));
        tap(activity.findViewById(R.id.ads_tvBtnCloseText));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageOrInstallOpensTheStorePageAndABadGameCloses() {
        SDX_InterstitialActivity activity = open(3).get();
        tap(activity.findViewById(R.id.ads_ivGameImage));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(STORE_PAGE, store.getDataString());
        assertTrue(eventLogged("own_adsI_g3_store"));
        assertTrue(activity.isFinishing());

        // without the Play Store app, any viewer of the page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        activity = open(3).get();
        tap(activity.findViewById(R.id.ads_tvBtnInstall));
        store = shadowOf(activity).getNextStartedActivity();
        assertNull(store.getPackage());
        assertEquals(STORE_PAGE, store.getDataString());
        assertTrue(activity.isFinishing());

        // the running game (2) and an id not in the catalogue are not shown
        assertTrue(open(2).get().isFinishing());
        assertTrue(open(99).get().isFinishing());
    }
}
