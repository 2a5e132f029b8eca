/*
 * Builds its message from the fragment arguments "dialogType", "extraP" and "price" on top of
 * MessageDialog, with a buy button and a close button. Only the buy button changes the result
 * before dismissing. Every way the dialog closes passes through onDismiss, which hands that result
 * to the callbacks. The callbacks must be set before the dialog closes, or no result is reported.
 */
package com.valtetor.soodexgame.common.gui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * Asks to pay gems ("price") for: 1 a gold pack ("extraP" = pack 1..3), 3 finishing the
 * Word-O-Matic, 4 finishing the coin tree, 5 finishing a milestone ("extraP" = its id). The
 * callbacks get 1 when the player buys and 0 on any other close.
 */
public class BuyWithGemsDialog extends MessageDialog {
    public interface BuyWithGemsCallbacks {
        void onResult(int result);
    }

    private BuyWithGemsCallbacks callbacks;
    private int result = 0;

    public void setCallbacks(BuyWithGemsCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        int extraP = args.getInt("extraP");
        String item;
        switch (args.getInt("dialogType")) {
            case 1:
                int[] quantities = {R.string.PU_goldPack1_Quantity, R.string.PU_goldPack2_Quantity, R.string.PU_goldPack3_Quantity};
                // extraP 1..3 maps to index 0..2; for example extraP 2 picks
                // PU_goldPack2_Quantity. A value outside 1..3 throws
                // ArrayIndexOutOfBoundsException.
                item = getString(R.string.BWG_goldPack, getString(quantities[extraP - 1]));
                break;
            case 3: item = getString(R.string.BWG_finishWom); break;
            case 4: item = getString(R.string.BWG_finishCoinTree); break;
            case 5: item = getString(R.string.BWG_finishMilestone, SoodexApp.getMilestonesMgr().getTitle(extraP)); break;
            // Type 2 or any unknown type leaves the item text empty.
            default: item = "";
        }
        setTexts(getString(R.string.BWG_title), item);
        setButton(0, getString(R.string.BWG_buy, args.getInt("price")), () -> {
            // Set before dismiss so that onDismiss reports 1.
            result = 1;
            dismiss();
        });
        setButton(1, getString(R.string.btn_close), this::dismiss);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The close button, a cancel or any other dismissal leaves result at 0.
        if (callbacks != null) callbacks.onResult(result);
    }
}
