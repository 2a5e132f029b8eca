package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valtetor.wordsearch2.R;

import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.utils.SoodexApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.function.BooleanSupplier;

// the menu tests' way in: the game launched as the README's start command launches it
final class MenuTests {
    /**
     * Holds only static helpers.
     */
    private MenuTests() {
    }

    // runs the main looper until the condition holds, waiting for posts from other threads (the
    // splash's loading task, the web service tasks), at most 20 s
    static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, because work on other threads needs real time to
        // finish.
        long deadline = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
        } while (System.currentTimeMillis() < deadline);
        // The last check fails with "timed out", unless the condition came true on the final poll.
        assertTrue("timed out", condition.getAsBoolean());
    }

    // launches MainActivity and lets the splash finish: the first-run dialog or the menu follows
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Either the resumed menu or the first-run dialog ends the wait. A launch that shows
        // neither fails after 20 s.
        waitFor(() -> screen(activity) instanceof MainFragment && screen(activity).isResumed() || shown(activity, FirstRunDialog.dialogTag) != null);
        return controller;
    }

    static MainActivity start() {
        return launch().get();
    }

    // the menu, past the first run and the language question
    static MainActivity startAtMenu() {
        // Both are set before the launch, so the splash goes straight to the menu.
        SoodexApp.setReady();
        LanguageMgr.setLanguage("en");
        return start();
    }

    static Fragment screen(MainActivity activity) {
        // The current screen is the fragment held in main_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    // the dialog with this tag once its view is up, else null
    static DialogFragment shown(MainActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A dialog that is added but has no view yet counts as not shown, so callers can wait on
        // it.
        return f instanceof DialogFragment && f.getView() != null ? (DialogFragment) f : null;
    }

    static View view(Fragment fragment, int id) {
        // The fragment must already have its view.
        return fragment.getView().findViewById(id);
    }

    static void click(Fragment fragment, int id) {
        view(fragment, id).performClick();
        // Whatever the click handler posted runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
