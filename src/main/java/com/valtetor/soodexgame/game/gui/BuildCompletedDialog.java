package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.wordsearch2.R;

/**
 * Announces that the workshop finished its build.
 */
public class BuildCompletedDialog extends MessageDialog {
    public static String dialogTag = "BCD";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTexts(getString(R.string.BC_title), getString(R.string.BC_description));
        setButton(0, getString(R.string.btn_ok), this::dismiss);
    }
}
