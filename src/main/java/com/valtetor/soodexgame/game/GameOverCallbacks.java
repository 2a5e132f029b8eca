package com.valtetor.soodexgame.game;

// the host of a game-over dialog hears the player's choice: 1 review, 2 continue, 3 map, 4 restart
public interface GameOverCallbacks {
    /**
     * result takes the codes listed above, 1 to 4.
     */
    void onGameOverResult(int result);
}
