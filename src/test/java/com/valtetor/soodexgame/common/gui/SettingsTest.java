/*
 * Drives the settings dialog from the main menu against a local game server. The test picks a
 * board cell shape, signs in so that the server creates a named profile, and then switches the
 * language twice through the language dialog. Each language switch destroys the activity, so later
 * steps read the current instance from the ActivityController and wait for its menu to resume. The
 * server URL is stored in preferences before the launch so the app reaches this server, and the
 * finally block stops the server even when an assertion fails.
 */
package com.valtetor.soodexgame.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.gui.LetterBoardView;
import com.valtetor.soodexgame.game.gui.SetupDialog;
import com.valtetor.soodexgame.server.GameServer;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

// job 3: the settings' choices take effect; the language dialog lists the installed languages and
// a switch rebuilds the screens in the new one
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Clicks the menu's setup button, waits for the settings dialog and then clicks the given
     * button on it; passing 0 only opens the dialog, so the caller can inspect it first.
     */
    private static DialogFragment openSettings(MainActivity activity, int button) {
        MenuTests.click(MenuTests.screen(activity), R.id.main_btnSetup);
        MenuTests.waitFor(() -> MenuTests.shown(activity, SetupDialog.dialogTag) != null);
        DialogFragment settings = MenuTests.shown(activity, SetupDialog.dialogTag);
        if (button != 0) MenuTests.click(settings, button);
        return settings;
    }

    /**
     * Gathers each row's tag in display order; the tags are the language codes the assertions
     * compare against, and List equality depends on that order.
     */
    private static List<Object> languages(DialogFragment dialog, int table) {
        List<Object> tags = new ArrayList<>();
        TableLayout rows = (TableLayout) MenuTests.view(dialog, table);
        for (int i = 0; i < rows.getChildCount(); i++) tags.add(rows.getChildAt(i).getTag());
        return tags;
    }

    @Test
    public void settingsChoicesTakeEffectAndALanguageSwitchRebuildsTheScreens() throws Exception {
        // Port 0 lets the system choose a free port; getPort reads the chosen one back for the
        // stored URL.
        GameServer server = GameServer.start(0);
        try {
            SoodexApp.getSPMgr().putString("sp_ws001", "http://127.0.0.1:" + server.getPort() + "/ws");
            // Marking the app ready before launch means the first-run dialog does not show, since
            // the splash test shows that dialog appearing when the app is not ready.
            SoodexApp.setReady();
            LanguageMgr.setLanguage("en");
            ActivityController<MainActivity> controller = MenuTests.launch();
            MainActivity activity = controller.get();

            DialogFragment settings = openSettings(activity, 0);
            // Nobody has signed in yet, so the description shows the no-profile text.
            assertEquals(activity.getString(R.string.SETUP_noProfile), ((TextView) MenuTests.view(settings, R.id.dialMessage_tvDescription)).getText().toString());
            MenuTests.click(settings, R.id.dialMessage_btn3);
            // The third button opens the dialog held under this tag, and its own third button
            // picks the circle cell shape.
            MenuTests.waitFor(() -> MenuTests.shown(activity, "csws2.gg_BCTD") != null);
            MenuTests.click(MenuTests.shown(activity, "csws2.gg_BCTD"), R.id.dialMessage_btn3);
            assertEquals(LetterBoardView.BoardCellType.CIRCLE, UserMgr.getCellType());

            // signing in makes a profile, named, and the settings then show it without the button
            openSettings(activity, R.id.dialMessage_btn1);
            // Sign-in counts as done only once a name exists and the sync task fragment has
            // removed itself; waiting on the name alone could race the sync.
            MenuTests.waitFor(() -> UserMgr.getProfileName() != null && activity.getSupportFragmentManager().findFragmentByTag("TFwsSU") == null);
            assertEquals(UserMgr.getProfileName(), server.player(UserMgr.getUserId()).name);
            assertEquals(R.drawable.btn_setup, shadowOf(MenuTests.view(MenuTests.screen(activity), R.id.main_btnSetup).getBackground()).getCreatedFromResId());
            settings = openSettings(activity, 0);
            assertEquals(UserMgr.getProfileName(), ((TextView) MenuTests.view(settings, R.id.dialMessage_tvDescription)).getText().toString());
            // Once a profile exists, the sign-in button is hidden.
            assertEquals(View.GONE, MenuTests.view(settings, R.id.dialMessage_btn1).getVisibility());
            MenuTests.click(settings, R.id.dialMessage_btn2);

            // English and Spanish have their texts here; the others are to download
            MenuTests.waitFor(() -> MenuTests.shown(activity, SetupLanguageDialog.dialogTag) != null);
            DialogFragment languages = MenuTests.shown(activity, SetupLanguageDialog.dialogTag);
            // Spanish is listed before English in the active table.
            assertEquals(List.of("es", "en"), languages(languages, R.id.setupLang_tblActiveLanguages));
            assertEquals(List.of("cs", "de", "fr", "pt", "ru"), languages(languages, R.id.setupLang_tblInactiveLanguages));

            ((TableLayout) MenuTests.view(languages, R.id.setupLang_tblActiveLanguages)).getChildAt(0).performClick();
            // Clicking the first active row (Spanish) makes the activity destroy itself, and the
            // controller then holds the recreated one.
            MenuTests.waitFor(activity::isDestroyed);
            MainActivity rebuilt = controller.get();
            // The new menu must be resumed before its views and language are read.
            MenuTests.waitFor(() -> MenuTests.screen(rebuilt) instanceof MainFragment && MenuTests.screen(rebuilt).isResumed());
            assertEquals("es", LanguageMgr.getLanguage(rebuilt));
            assertEquals("Español", rebuilt.getString(R.string.SL_languageDescription));
            // The language dialog is not restored into the rebuilt activity.
            assertNull(rebuilt.getSupportFragmentManager().findFragmentByTag(SetupLanguageDialog.dialogTag));
            // the rebuilt menu shows the stored balances
            MenuTests.waitFor(() -> String.valueOf(UserMgr.getScore()).equals(((TextView) MenuTests.view(MenuTests.screen(rebuilt), R.id.main_tvGold)).getText().toString()));

            // a language to download: without language splits in this build the served
            // SplitInstall reports it installed at once, so it is applied the same way
            openSettings(rebuilt, R.id.dialMessage_btn2);
            MenuTests.waitFor(() -> MenuTests.shown(rebuilt, SetupLanguageDialog.dialogTag) != null);
            languages = MenuTests.shown(rebuilt, SetupLanguageDialog.dialogTag);
            ((TableLayout) MenuTests.view(languages, R.id.setupLang_tblInactiveLanguages)).getChildAt(1).performClick();
            // Row 1 of the inactive table is German, going by the listed order. The condition
            // reads controller.get() on each poll because the activity is replaced during the
            // wait.
            MenuTests.waitFor(() -> "de".equals(LanguageMgr.getLanguage(controller.get())));
            // A different instance from the one rebuilt for Spanish proves a second rebuild
            // happened.
            MenuTests.waitFor(() -> controller.get() != rebuilt && MenuTests.screen(controller.get()) instanceof MainFragment);
            assertNotNull(MenuTests.screen(controller.get()).getView());
        } finally {
            server.stop();
        }
    }
}
