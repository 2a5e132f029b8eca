/*
 * Checks the mascot dialog on a real menu. showMascot builds an EasterEggDialog with the mascot id
 * in its "mascotID" argument, shows it through MainActivity.showDialog under the tag "DIALOG" and
 * waits until its view exists. The test then reads the image's source resource, the title and the
 * gold label. It closes the dialog by its close image and checks that the menu's gold label now
 * matches UserMgr's score.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

// job 6: the Easter egg dialog shows the mascot found and reports its close to the activity
@RunWith(RobolectricTestRunner.class)
public class EasterEggTest {
    /**
     * Returns the dialog only after MenuTests.shown sees its view, so callers can look up child
     * views at once.
     */
    private static DialogFragment showMascot(MainActivity activity, int mascotId) {
        EasterEggDialog dialog = new EasterEggDialog();
        Bundle args = new Bundle();
        args.putInt("mascotID", mascotId);
        dialog.setArguments(args);
        activity.showDialog(dialog, "DIALOG", false, true);
        MenuTests.waitFor(() -> MenuTests.shown(activity, "DIALOG") != null);
        return MenuTests.shown(activity, "DIALOG");
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) MenuTests.view(dialog, id)).getText().toString();
    }

    @Test
    public void eachMascotIsShownAndTheCloseIsReported() {
        MainActivity activity = MenuTests.startAtMenu();

        // Id 49 must give Soo's drawable, its title and a gold label of 1000, and id 51 below
        // gives Dex.
        DialogFragment soo = showMascot(activity, 49);
        assertEquals(R.drawable.ic_eegg_soo, shadowOf(((ImageView) MenuTests.view(soo, R.id.dialEasterEgg_ivMascot)).getDrawable()).getCreatedFromResId());
        assertEquals("You found Soo!", text(soo, R.id.dialEasterEgg_tvTitle));
        assertEquals("1000", text(soo, R.id.dialEasterEgg_tvGoldWon));
        // the mascot's gold credited meanwhile shows on the menu once the dialog reports its close
        SoodexApp.getUserMgr().addScore(1000);
        MenuTests.click(soo, R.id.dialEasterEgg_ivClose);
        // One second of main-looper time lets the dismissal and the menu's redraw run before the
        // checks.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(MenuTests.shown(activity, "DIALOG"));
        assertEquals(String.valueOf(UserMgr.getScore()), ((TextView) MenuTests.view(MenuTests.screen(activity), R.id.main_tvGold)).getText().toString());

        DialogFragment dex = showMascot(activity, 51);
        assertEquals(R.drawable.ic_eegg_dex, shadowOf(((ImageView) MenuTests.view(dex, R.id.dialEasterEgg_ivMascot)).getDrawable()).getCreatedFromResId());
        assertEquals("You found Dex!", text(dex, R.id.dialEasterEgg_tvTitle));
    }
}
