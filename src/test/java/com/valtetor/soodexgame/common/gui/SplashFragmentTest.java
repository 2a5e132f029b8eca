/*
 * Runs MainActivity's splash under Robolectric and checks what it shows and leaves behind. On a
 * plain start it shows the logo, a hint and the progress bar; with an older stored version it runs
 * the upgrade steps; when a step fails it shows the error text and a toast with a result code. The
 * splash work runs off the main thread, so the tests poll through waitFor, which idles the main
 * looper between checks. Tests that must change state before the splash runs build the activity
 * only through create().start(), change preferences, and then resume it.
 */
package com.valtetor.soodexgame.common.gui;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.managers.SPMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashFragmentTest {

    // runs the main looper until the condition holds (the splash steps run on a background thread)
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 30-second deadline turns a hang into a "timed out" failure. The short sleep lets the
        // background thread make progress between looper idles.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The splash has ended either when its fragment is gone or when the first-run dialog is shown.
     */
    private static boolean splashDone(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("SPLASH") == null
                || activity.isFragmentShown(FirstRunDialog.dialogTag);
    }

    private static TextView_Soodex loadText(MainActivity activity) {
        return activity.findViewById(R.id.splash_tvLoadDescription);
    }

    @Test
    public void startShowsLogoHintAndProgressThenTheFirstRun() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_ivCompanyLogo).getVisibility());
        final ImageView bar = activity.findViewById(R.id.splash_ivProgressBar);
        // The text first shows the upgrade message; once it changes, it must be one of the hints.
        waitFor(() -> !activity.getString(R.string.splash_msg01Upgrade).equals(loadText(activity).getText().toString()));
        // splash_hintTotal is parsed as the number of hint strings, which are looked up by name as
        // splash_hint1 to splash_hintN; for example, a total of 3 gives splash_hint1, splash_hint2
        // and splash_hint3.
        String[] hints = new String[Integer.valueOf(activity.getString(R.string.splash_hintTotal))];
        for (int i = 0; i < hints.length; i++)
            hints[i] = activity.getString(activity.getResources().getIdentifier("splash_hint" + (i + 1), "string", activity.getPackageName()));
        assertTrue(Arrays.asList(hints).contains(loadText(activity).getText().toString()));

        // Level 10000 is the top of a ClipDrawable's range, so the bar is full. The wait also ends
        // if the splash finishes before the bar is seen full.
        waitFor(() -> ((ClipDrawable) bar.getDrawable()).getLevel() == 10000 || splashDone(activity));
        waitFor(() -> splashDone(activity));
        // not ready and no ad-free option: the first-run screen
        assertTrue(activity.isFragmentShown(FirstRunDialog.dialogTag));
    }

    @Test
    public void upgradeWalksEachVersionStep() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        // Stores 4 as the last version so that the upgrade runs from step 5 onward.
        SoodexApp.getSPMgr().putInt("sp_cg002", 4);
        SoodexApp.setReady();
        final List<String> texts = new ArrayList<>();
        // Records every text the load label shows, because the upgrade message can be replaced
        // before the test gets to read it.
        loadText(controller.get()).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { texts.add(s.toString()); }
            @Override public void afterTextChanged(Editable s) { }
        });
        MainActivity activity = controller.resume().visible().get();
        waitFor(() -> splashDone(activity));
        // every step from 5 to the current version ran: 5 resets the player's settings, 14 sets the map flag
        assertEquals(SoodexApp.getAppVersion(), SoodexApp.getSPMgr().getInt("sp_cg002", 0));
        assertEquals("0", SoodexApp.getSPMgr().getString("sdx_starsRate", null));
        assertEquals(1, SoodexApp.getSPMgr().getInt("sp_ml001", 0));
        assertTrue(texts.contains(activity.getString(R.string.splash_msg01Upgrade)));
        // No toast means no step reported an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingStepsShowTheirErrorAndResultCode() throws Exception {
        // preferences that cannot be written fail the upgrade: code 10
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        SoodexApp.setReady();
        // Replaces the static preference manager through reflection with one that throws on keys
        // starting with "sdx_", such as the sdx_starsRate key the upgrade writes. The original is
        // kept so it can be restored.
        Field field = SoodexApp.class.getDeclaredField("spMgr");
        field.setAccessible(true);
        final SPMgr prefs = (SPMgr) field.get(null);
        field.set(null, new SPMgr(controller.get()) {
            @Override
            public void putString(String key, String value) {
                if (key.startsWith("sdx_")) throw new IllegalStateException("disk full");
                super.putString(key, value);
            }
        });
        MainActivity activity = controller.resume().visible().get();
        // Red text marks the failure, and the text begins with the step's error message.
        waitFor(() -> loadText(activity).getCurrentTextColor() == Color.RED);
        assertTrue(loadText(activity).getText().toString().startsWith(activity.getString(R.string.splash_msg10Error)));
        waitFor(() -> splashDone(activity));
        // The code 10 is formatted into the start error message.
        assertEquals(activity.getString(R.string.errmsg_start, 10), ShadowToast.getTextOfLatestToast());
        // Restores the working manager so that the second start fails only because of the
        // database.
        field.set(null, prefs);
        controller.pause().stop().destroy();

        // a database that cannot be opened: code 20
        SoodexApp.getSPMgr().remove("sp_cg002");
        File db = activity.getDatabasePath("soodex.db");
        db.delete();
        // A directory at the database file's path keeps the database from being opened, which
        // gives result code 20.
        assertTrue(db.mkdirs());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> splashDone(second));
        assertEquals(second.getString(R.string.errmsg_start, 20), ShadowToast.getTextOfLatestToast());
    }
}
