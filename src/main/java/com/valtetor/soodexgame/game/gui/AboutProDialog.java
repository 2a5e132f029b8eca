package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.common.gui.PurchaseFragment;
import com.valtetor.wordsearch2.R;

/**
 * Tells what the Pro version gives and opens the purchase screen, with no dialog over it.
 */
public class AboutProDialog extends MessageDialog {
    /**
     * Other code finds or closes this dialog by this tag.
     */
    public static String dialogTag = "APD";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTexts(getString(R.string.PRO_title), getString(R.string.PRO_description));
        setButton(0, getString(R.string.PRO_getPro), () -> {
            // The activity is read before dismiss, while the dialog is still attached.
            MainActivity activity = (MainActivity) getActivity();
            dismiss();
            // the practice options it was opened from close too (on the first practice start that
            // starts the game, and the purchase screen opens over it)
            activity.closeDialog(GameOptionsDialog.dialogTag, false);
            // The tag check keeps a second purchase screen from opening over one already shown.
            if (!activity.isFragmentShown("cs.ws.cg_PF"))
                activity.showFragment(new PurchaseFragment(), "cs.ws.cg_PF", true);
        });
        setButton(1, getString(R.string.btn_close), this::dismiss);
    }
}
