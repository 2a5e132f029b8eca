package com.valtetor.soodexgame.game.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.GameOverCallbacks;
import com.valtetor.soodexgame.game.managers.LastGame;
import com.valtetor.wordsearch2.R;

/**
 * The result of a practice game, read from the last practice game; its buttons report through
 * GameOverCallbacks as GameOverDialog's do (1 review, 3 map, 4 restart).
 */
public class GameOverPracticeDialog extends MessageDialog {
    private GameOverCallbacks callbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (GameOverCallbacks) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LastGame lastGame = new LastGame(GameLogic.GameType.PRACTICE);
        setTexts(getString(lastGame.getResult() == 1 ? R.string.GAME_youWin : R.string.GAME_youLose),
                getString(R.string.GOP_result, lastGame.getMistakes()));
        setButton(0, getString(R.string.GAME_btnRestart), () -> close(4));
        setButton(1, getString(R.string.GAME_btnMap), () -> close(3));
        setButton(2, getString(R.string.GAME_btnReview), () -> close(1));
    }

    private void close(int result) {
        dismiss();
        callbacks.onGameOverResult(result);
    }
}
