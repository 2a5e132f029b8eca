/*
 * Shows YesNoDialog for each dialogType and checks its title and what Yes does. Type 2 opens the
 * store page; type 3 needs a network and stays open without one; type 9 leaves no dialog shown.
 * The back key in a game brings up the leave-game question, and on the menu it brings up the exit
 * question, whose Yes finishes the activity. The second test checks that the dialog window stays
 * focusable, and so receives keys, after the activity is recreated and when it is shown through
 * DialogFragment.show rather than the activity.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.gui.GameFragment;
import com.valtetor.soodexgame.game.gui.LetterBoardView;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// job 4: the Yes/No dialog of each type (1 exit, 2 update, 3 rate, 4 leave game); others close
@RunWith(RobolectricTestRunner.class)
public class YesNoDialogTest {
    /**
     * Passes the type in the "dialogType" argument and shows the dialog under the tag "YND".
     * Idling the main looper lets the fragment transaction commit, and the method returns whatever
     * is shown under that tag, or null.
     */
    private static DialogFragment ask(MainActivity activity, int type) {
        YesNoDialog dialog = new YesNoDialog();
        Bundle args = new Bundle();
        args.putInt("dialogType", type);
        dialog.setArguments(args);
        activity.showDialog(dialog, "YND", false, true);
        shadowOf(activity.getMainLooper()).idle();
        return MenuTests.shown(activity, "YND");
    }

    private static boolean focusable(DialogFragment dialog) {
        // The window can take focus and key events only while FLAG_NOT_FOCUSABLE is clear.
        return (dialog.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    private static String title(DialogFragment dialog) {
        return ((TextView) MenuTests.view(dialog, R.id.dial_yes_no_tvTitle)).getText().toString();
    }

    @Test
    public void eachTypeAsksAndActsOnYes() {
        // practice goes straight to a board
        UserMgr.setCellType(LetterBoardView.BoardCellType.SQUARE);
        SoodexApp.getSPMgr().putBoolean("sp_cg012", false);
        MainActivity activity = MenuTests.startAtMenu();

        DialogFragment update = ask(activity, 2);
        assertEquals(activity.getString(R.string.NV_title), title(update));
        MenuTests.click(update, R.id.dial_yes_no_btnYes);
        // The shadow records the started intent: ACTION_VIEW on the market URI for this package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // Yes on the update question also dismisses it.
        assertNull(MenuTests.shown(activity, "YND"));

        // the rate question offline: the message, and the question stays
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DialogFragment rate = ask(activity, 3);
        assertEquals(activity.getString(R.string.NPN_title), title(rate));
        MenuTests.click(rate, R.id.dial_yes_no_btnYes);
        assertEquals(activity.getString(R.string.ws_no_internet), ShadowToast.getTextOfLatestToast());
        // Offline, no intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(MenuTests.shown(activity, "YND"));
        MenuTests.click(rate, R.id.dial_yes_no_btnNo);
        assertNull(MenuTests.shown(activity, "YND"));

        // Type 9 leaves no dialog shown.
        assertNull(ask(activity, 9));

        // back in a game asks to leave it; yes goes back to the menu
        MenuTests.click(MenuTests.screen(activity), R.id.main_btnPractice);
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof GameFragment && MenuTests.screen(activity).isResumed());
        // The back key in a game shows the leave question under the "DIALOG" tag, not "YND".
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        MenuTests.waitFor(() -> MenuTests.shown(activity, "DIALOG") != null);
        assertEquals(activity.getString(R.string.EXITGAME_title), title(MenuTests.shown(activity, "DIALOG")));
        MenuTests.click(MenuTests.shown(activity, "DIALOG"), R.id.dial_yes_no_btnYes);
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof MainFragment && MenuTests.screen(activity).isResumed());

        // back on the menu asks to exit; yes closes the app
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        MenuTests.waitFor(() -> MenuTests.shown(activity, "YND") != null);
        assertEquals(activity.getString(R.string.EXITAPP_title), title(MenuTests.shown(activity, "YND")));
        MenuTests.click(MenuTests.shown(activity, "YND"), R.id.dial_yes_no_btnYes);
        // Yes on the exit question finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDialogTakesKeysAfterARebuildAndWhenShownByItsManager() {
        SoodexApp.setReady();
        LanguageMgr.setLanguage("en");
        ActivityController<MainActivity> controller = MenuTests.launch();
        assertTrue(focusable(ask(controller.get(), 1)));
        // recreate destroys and rebuilds the activity; the dialog comes back with its arguments,
        // so it still asks the exit question.
        controller.recreate();
        MainActivity rebuilt = controller.get();
        MenuTests.waitFor(() -> MenuTests.shown(rebuilt, "YND") != null);
        assertEquals(rebuilt.getString(R.string.EXITAPP_title), title(MenuTests.shown(rebuilt, "YND")));
        assertTrue(focusable(MenuTests.shown(rebuilt, "YND")));

        YesNoDialog direct = new YesNoDialog();
        // Reuses the restored arguments, so this dialog is the same type 1 shown under a second
        // tag.
        direct.setArguments(MenuTests.shown(rebuilt, "YND").getArguments());
        direct.show(rebuilt.getSupportFragmentManager(), "YND2");
        MenuTests.waitFor(() -> MenuTests.shown(rebuilt, "YND2") != null);
        assertTrue(focusable(direct));
    }
}
