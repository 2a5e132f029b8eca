/*
 * Offers three choices: a paid refill through UserMgr, a rewarded video, or close. configure must
 * run before a button is pressed, because the buttons read both callback fields only then. The
 * purchase path notifies BuyHintsDialogCallbacks. The video path hands rewardCallbacks to the
 * activity's showRewardedAd.
 */
package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MainActivity;
import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;

/**
 * Offered when the lives (hints) run out: buy a full set of lives with gems, or watch a rewarded
 * video for one life.
 */
public class BuyHintsDialog extends MessageDialog {
    public interface BuyHintsDialogCallbacks {
        void onHintsPurchased();
    }

    /**
     * Passed to showRewardedAd as it is; null if configure was never called.
     */
    private MainActivity.MainRewardedAd_ShowCallbacks rewardCallbacks;
    private BuyHintsDialogCallbacks callbacks;

    public void configure(MainActivity.MainRewardedAd_ShowCallbacks rewardCallbacks, BuyHintsDialogCallbacks callbacks) {
        this.rewardCallbacks = rewardCallbacks;
        this.callbacks = callbacks;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTexts(getString(R.string.BH_title), getString(R.string.BH_description));
        setButton(0, getString(R.string.BH_buy), () -> {
            // On a false result the dialog stays open and shows an error, so the player can still
            // pick the video or close.
            if (UserMgr.refillLivesWithCoins()) {
                dismiss();
                if (callbacks != null) callbacks.onHintsPurchased();
            } else {
                ((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.GAME_notEnoughGems));
            }
        });
        setButton(1, getString(R.string.BH_watch), () -> {
            // The activity is read before dismiss, since getActivity can return null once the
            // fragment is detached.
            MainActivity activity = (MainActivity) getActivity();
            dismiss();
            activity.showRewardedAd(rewardCallbacks);
        });
        setButton(2, getString(R.string.btn_close), this::dismiss);
    }
}
