/*
 * Shows a full-screen reward dialog for a found mascot. The mascot id comes from the fragment
 * arguments, and picks both the name put into the title and the mascot image. The amount shown as
 * won is the fixed GameLogic.MASCOT_GOLD. Closing the dialog plays a click and dismisses it, and
 * every dismiss tells the host, which must be a MainActivity, through onEasterEggClosed.
 */
package com.valtetor.soodexgame.common.gui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

public class EasterEggDialog extends SDX_DialogFragment {

    /**
     * Overwritten in onViewCreated from the "mascotID" argument, so this starting value is never
     * used to pick a mascot.
     */
    private int mascotId = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dial_easter_egg, container, false );
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The parent's onDismiss runs first, so its dismiss listener fires before the host is
        // told.
        super.onDismiss(dialog);
        ((MainActivity)getActivity()).onEasterEggClosed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String mascotName = null;
        // The arguments must carry "mascotID"; if the key is missing, getInt returns 0, which
        // matches no case.
        mascotId = getArguments().getInt("mascotID");
        // Only 49 and 51 are handled. Any other id leaves mascotName null for the title format,
        // and the image keeps the layout's default.
        switch (mascotId) {
            case 49:
                mascotName = getString(R.string.EEGG_mascot1);
                ((ImageView)getView().findViewById(R.id.dialEasterEgg_ivMascot)).setImageResource(R.drawable.ic_eegg_soo);
                break;
            case 51:
                mascotName = getString(R.string.EEGG_mascot2);
                ((ImageView)getView().findViewById(R.id.dialEasterEgg_ivMascot)).setImageResource(R.drawable.ic_eegg_dex);
                break;
        }

        ((TextView_Soodex)getView().findViewById(R.id.dialEasterEgg_tvTitle)).setText(String.format(getString(R.string.EEGG_title), mascotName));
        ((TextView_Soodex)getView().findViewById(R.id.dialEasterEgg_tvGoldWon)).setText(String.valueOf(GameLogic.MASCOT_GOLD));

        getView().findViewById(R.id.dialEasterEgg_ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClick();
                dismiss();
            }
        });
    }
}
