/*
 * Names the level's current objective in its message. It offers one button that closes the dialog
 * and starts a rewarded video with the given callbacks, plus a close button. configure must be
 * called before the view is created, because onViewCreated reads the objective then.
 */
package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * Offers another objective for the level in exchange for a rewarded video.
 */
public class ChangeObjectiveDialog extends MessageDialog {
    /**
     * Null or NONE leaves the objective name empty in the description.
     */
    private GameLogic.GameObjective objective;
    private MainActivity.MainRewardedAd_ShowCallbacks rewardCallbacks;

    public void configure(GameLogic.GameObjective objective, MainActivity.MainRewardedAd_ShowCallbacks rewardCallbacks) {
        this.objective = objective;
        this.rewardCallbacks = rewardCallbacks;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the objective texts are GAME_obj1..8, in the objectives' order after NONE
        String current = objective == null || objective == GameLogic.GameObjective.NONE ? ""
                : getString(getResources().getIdentifier("GAME_obj" + objective.ordinal() + "Title", "string", SoodexApp.getAppPackage()));
        // The objective name is looked up by building the resource name from its ordinal. For
        // example, ordinal 3 reads the string GAME_obj3Title from the app package.
        setTexts(getString(R.string.CO_title), getString(R.string.CO_description, current));
        setButton(0, getString(R.string.BH_watch), () -> {
            // Read before dismiss, as in the hints dialog, since getActivity can return null once
            // the fragment is detached.
            MainActivity activity = (MainActivity) getActivity();
            dismiss();
            activity.showRewardedAd(rewardCallbacks);
        });
        setButton(1, getString(R.string.btn_close), this::dismiss);
    }
}
