/*
 * Builds the message from a BuildMgr made for the completed build type and the current milestone.
 * It shows the message with a single OK button and forgets the completed build when the dialog
 * goes away.
 */
package com.valtetor.soodexgame.game.gui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.game.managers.BuildMgr;
import com.valtetor.soodexgame.game.managers.WorkshopMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * Announces what the workshop finished building; once closed, it is not announced again.
 */
public class BuildCompletedDialog extends MessageDialog {
    public static String dialogTag = "BCD";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the title of this BuildMgr is used, as the name of what was built.
        String built = new BuildMgr(getActivity(), 0, WorkshopMgr.getCompletedBuildType(), SoodexApp.getBuildState().getMilestoneId()).getTitle();
        setTexts(getString(R.string.BC_title), getString(R.string.BC_description, built));
        setButton(0, getString(R.string.btn_ok), this::dismiss);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing here rather than in the OK button also covers closing by back or by a tap
        // outside, since onDismiss runs after a cancel too.
        WorkshopMgr.clearCompletedBuild();
    }
}
