package com.valtetor.soodexgame.common.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * A dialog made of a title, a description and up to three buttons (layout dial_message); each
 * subclass fills them in onViewCreated.
 */
public abstract class MessageDialog extends SDX_DialogFragment {
    /**
     * setButton picks its button from this array, so only indexes 0, 1 and 2 are valid; any other
     * index throws.
     */
    private static final int[] buttonIds = {R.id.dialMessage_btn1, R.id.dialMessage_btn2, R.id.dialMessage_btn3};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (false), because the dialog fragment attaches it itself.
        return inflater.inflate(R.layout.dial_message, container, false);
    }

    protected void setTexts(CharSequence title, CharSequence description) {
        ((TextView_Soodex) getView().findViewById(R.id.dialMessage_tvTitle)).setText(title);
        ((TextView_Soodex) getView().findViewById(R.id.dialMessage_tvDescription)).setText(description);
    }

    // shows button 0..2 with the text; a click plays the click sound, then runs the action
    protected View setButton(int index, CharSequence text, final Runnable action) {
        // Call this only from onViewCreated or later, because getView() returns null before the
        // view exists.
        View button = getView().findViewById(buttonIds[index]);
        ((TextView) button).setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound plays before the action runs, so it is heard even when the action
                // dismisses the dialog.
                SoodexApp.getSoundMgr().playClick();
                action.run();
            }
        });
        return button;
    }
}
