/*
 * Fills the shared message dialog with a title, the profile name and up to three buttons. Each
 * button dismisses this dialog before the activity opens the next step. The sign-in button is only
 * added while no account is signed in, and it checks for a connection before showing the login
 * screen.
 */
package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.common.gui.SetupLanguageDialog;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * The settings the game has: signing in to a profile (while signed out), the language and the
 * board's cell type.
 */
public class SetupDialog extends MessageDialog {
    public static String dialogTag = "SD";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MainActivity activity = (MainActivity) getActivity();
        String profile = UserMgr.getProfileName();
        // With no profile name stored, the subtitle falls back to the no-profile text.
        setTexts(getString(R.string.SETUP_title), profile != null ? profile : getString(R.string.SETUP_noProfile));
        if (SoodexApp.getSignedInAccount() == null)
            setButton(0, getString(R.string.SETUP_signIn), () -> {
                dismiss();
                // Offline, an error message is shown in place of the login screen.
                if (SoodexApp.isOnline()) activity.showLogin(true);
                else activity.showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
            });
        setButton(1, getString(R.string.SETUP_language), () -> {
            dismiss();
            activity.showDialog(new SetupLanguageDialog(), SetupLanguageDialog.dialogTag, false, true);
        });
        setButton(2, getString(R.string.SETUP_cellType), () -> {
            dismiss();
            activity.showDialog(new BoardCellTypeDialog(), "csws2.gg_BCTD", false, true);
        });
    }
}
