/*
 * Shows three buttons, one per cell style. Each button stores the chosen style through UserMgr,
 * closes the dialog and then notifies the optional callbacks. A close without a choice leaves the
 * stored style unchanged and calls nothing.
 */
package com.valtetor.soodexgame.game.gui;

import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.wordsearch2.R;

/**
 * Lets the player choose how the board's cells are drawn. The choice is stored before the
 * callbacks run, so the game they start already uses it.
 */
public class BoardCellTypeDialog extends MessageDialog {
    public interface BoardCellTypeDialogCallbacks {
        void onCellTypeSelected();
    }

    /**
     * May stay null. select then only stores the style and closes the dialog.
     */
    private BoardCellTypeDialogCallbacks callbacks;

    public void setCallbacks(BoardCellTypeDialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTexts(getString(R.string.BCT_title), getString(R.string.BCT_description));
        // Button indexes 0, 1 and 2 map to BORDERLESS, SQUARE and CIRCLE, in that order.
        setButton(0, getString(R.string.BCT_borderless), () -> select(LetterBoardView.BoardCellType.BORDERLESS));
        setButton(1, getString(R.string.BCT_square), () -> select(LetterBoardView.BoardCellType.SQUARE));
        setButton(2, getString(R.string.BCT_circle), () -> select(LetterBoardView.BoardCellType.CIRCLE));
    }

    private void select(LetterBoardView.BoardCellType cellType) {
        UserMgr.setCellType(cellType);
        // The dialog is dismissed before the callback runs, so whatever the callback opens or
        // starts does not have this dialog handling it.
        dismiss();
        if (callbacks != null) callbacks.onCellTypeSelected();
    }
}
