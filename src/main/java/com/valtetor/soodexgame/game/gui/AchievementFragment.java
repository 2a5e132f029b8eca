/*
 * Inflates one text view and fills it from the fragment's arguments. refresh re-reads the
 * arguments on every call, so it works both from onViewCreated and when called again later. It
 * hides the view when no achievement was reached.
 */
package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetor.wordsearch2.R;

/**
 * The achievements reached in the last game (arguments achCoun, achCoWo coins won, achGeWo gems
 * won), shown inside the game-over dialog.
 */
public class AchievementFragment extends Fragment {
    public static String fragmentTag = "AF";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_achievement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    public void refresh() {
        Bundle args = getArguments();
        // Before the view exists or without arguments, refresh does nothing; onViewCreated calls
        // it again once the view is there.
        if (getView() == null || args == null) return;
        int count = args.getInt("achCoun");
        // A count of zero, or a missing achCoun key (Bundle.getInt then gives 0), hides the view
        // with GONE, so it takes no space in the dialog.
        getView().setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        ((TextView) getView()).setText(getString(R.string.ACH_text, count, args.getInt("achCoWo"), args.getInt("achGeWo")));
    }
}
