package com.valtetor.soodexgame.common.gui;

import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;

/**
 * The prizes the last level won paid (gems, lives, gold, WOM parts, fertilizer), already in the
 * balances; collecting marks them as shown.
 */
public class PendingPrizesDialog extends MessageDialog {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first of the pending gem values goes into the description.
        setTexts(getString(R.string.PP_title), getString(R.string.PP_description, UserMgr.getPendingPrizeGems()[0],
                UserMgr.getPendingLives(), UserMgr.getPendingCoins(), UserMgr.getPendingParts(), UserMgr.getPendingFertilizer()));
        setButton(0, getString(R.string.PP_collect), () -> {
            // The prizes are marked as shown first, so the refresh below reads the state after
            // collection.
            UserMgr.collectPendingPrize();
            dismiss();
            ((MainActivity) getActivity()).refreshViews();
        });
    }
}
