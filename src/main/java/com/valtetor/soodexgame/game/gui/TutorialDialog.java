package com.valtetor.soodexgame.game.gui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * The text of one tutorial step (argument "step"); closing it marks the step as seen and hides
 * the highlight layer of the screen below.
 */
public class TutorialDialog extends MessageDialog {
    public static String TAG = "TD";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the screen's tutorial layer dims it, leaving the thing shown clear
        view.setBackgroundColor(Color.TRANSPARENT);
        // Steps count from 1 and index the array at step - 1. The arguments must hold "step"
        // between 1 and the array's length.
        int step = getArguments().getInt("step");
        setTexts(getString(R.string.TUT_title), getResources().getStringArray(R.array.TUT_steps)[step - 1]);
        setButton(0, getString(R.string.btn_ok), this::dismiss);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // steps 4 and 5 are the workshop tabs' own flags; the map's steps come from sp_cg013
        switch (getArguments().getInt("step")) {
            case 4: SoodexApp.getSPMgr().putBoolean("spw_001", false); break;
            case 5: SoodexApp.getSPMgr().putBoolean("spw_002", false); break;
            // Step 6 clears no flag, so the map's flag stays set.
            case 6: break;
            default: SoodexApp.getSPMgr().remove("sp_cg013");
        }
        // onDismiss can run once the dialog no longer has an activity; the layers are then left
        // alone.
        if (getActivity() != null) {
            for (int id : new int[]{R.id.main_layTutorial, R.id.MapLevels_layTutorial}) {
                View layer = getActivity().findViewById(id);
                // A screen may have either layer or neither, and a missing one is skipped.
                if (layer != null) layer.setVisibility(View.GONE);
            }
        }
    }
}
