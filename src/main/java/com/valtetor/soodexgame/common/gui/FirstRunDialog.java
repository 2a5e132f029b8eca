package com.valtetor.soodexgame.common.gui;

import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.utils.AdPartners;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * The first-run screen: the game is free with ads from these partners (each with its privacy
 * policy); accepting makes the app ready and opens the main menu.
 */
public class FirstRunDialog extends MessageDialog {
    /**
     * MainActivity shows this dialog under this tag and replaces any copy already shown.
     */
    public static String dialogTag = "FRD";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AdPartners partners = new AdPartners();
        StringBuilder policies = new StringBuilder(getString(R.string.FR_description));
        for (String partner : getResources().getStringArray(R.array.FR_partners))
            policies.append("\n").append(partner).append(": ").append(partners.getPrivacyPolicy(partner));
        setTexts(getString(R.string.FR_title), policies);
        setButton(0, getString(R.string.FR_accept), () -> {
            // The app is marked ready before the menu opens, so the menu starts in the accepted
            // state.
            SoodexApp.setReady();
            // Read before dismiss so the activity reference is held once the dialog is going away.
            MainActivity activity = (MainActivity) getActivity();
            dismiss();
            activity.showMainMenu(0);
        });
    }
}
