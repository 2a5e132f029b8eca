package com.valtetor.soodexgame.game.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valtetor.soodexgame.common.gui.MessageDialog;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.game.GameOverCallbacks;
import com.valtetor.soodexgame.game.managers.LastGame;
import com.valtetor.wordsearch2.R;

/**
 * The result of a practice game, read from the last practice game: won or lost, the gold and gems
 * won, the stars of a tournament (timed) game and the achievements reached. Its buttons report
 * through GameOverCallbacks as GameOverDialog's do (1 review, 3 leave: back to the menu, 4 restart).
 */
public class GameOverPracticeDialog extends MessageDialog {
    private GameOverCallbacks callbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement GameOverCallbacks, or this cast throws when the
        // dialog attaches.
        callbacks = (GameOverCallbacks) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read from preferences each time the view is built, so the dialog shows what was last
        // saved for the practice game type.
        LastGame lastGame = new LastGame(GameLogic.GameType.PRACTICE);
        String description = getString(R.string.GOP_result, lastGame.getCoinsWon()[0], lastGame.getCoinsWon()[1]);
        if (UserMgr.getPracticeState()[2] != -1)
            description += "\n" + getString(R.string.GOP_stars, lastGame.getResult() == 1 ? 3 - lastGame.getMistakes() : 0);
        if (lastGame.getAchievementCount() > 0)
            description += "\n" + getString(R.string.ACH_text, lastGame.getAchievementCount(), lastGame.getAchievementRewards()[0], lastGame.getAchievementRewards()[1]);
        setTexts(getString(lastGame.getResult() == 1 ? R.string.GAME_youWin : R.string.GAME_youLose), description);
        setButton(0, getString(R.string.GAME_btnRestart), () -> close(4));
        setButton(1, getString(R.string.GOP_menu), () -> close(3));
        setButton(2, getString(R.string.GAME_btnReview), () -> close(1));
    }

    private void close(int result) {
        // The dialog is dismissed before the callback, so the activity acts on the result with the
        // dialog already closing.
        dismiss();
        callbacks.onGameOverResult(result);
    }
}
