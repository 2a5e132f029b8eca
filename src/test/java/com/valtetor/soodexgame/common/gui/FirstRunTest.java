/*
 * Starts the app without marking it ready, so the splash ends on the first-run dialog and not on
 * the menu. The dialog text must carry the ad partner's privacy link, and the menu must not be up
 * yet. Its first button accepts: the app becomes ready and the menu replaces the dialog. A second
 * MainActivity, launched later in the same test, then opens straight on the menu with no first-run
 * dialog added.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// job 1: the first run asks to accept the ads, then the menu; later starts go straight to the menu
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Test
    public void acceptingOpensTheMenuAndTheNextStartSkipsTheFirstRun() {
        MainActivity activity = MenuTests.start();
        DialogFragment firstRun = MenuTests.shown(activity, FirstRunDialog.dialogTag);
        String text = ((TextView) MenuTests.view(firstRun, R.id.dialMessage_tvDescription)).getText().toString();
        assertTrue(text, text.contains("AppLovin Corp.: https://www.applovin.com/privacy"));
        assertTrue(!SoodexApp.isReady() && !(MenuTests.screen(activity) instanceof MainFragment));

        MenuTests.click(firstRun, R.id.dialMessage_btn1);
        MenuTests.waitFor(() -> MenuTests.screen(activity) instanceof MainFragment);
        assertNull(MenuTests.shown(activity, FirstRunDialog.dialogTag));
        assertTrue(SoodexApp.isReady());

        MainActivity next = MenuTests.start();
        assertTrue(MenuTests.screen(next) instanceof MainFragment);
        assertNull(next.getSupportFragmentManager().findFragmentByTag(FirstRunDialog.dialogTag));
    }
}
