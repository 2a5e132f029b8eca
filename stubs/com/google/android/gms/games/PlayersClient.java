/* Stand-in for Play Games' players client (see Games): hands back the signed-in local player. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final String playerId;

    PlayersClient(String playerId) {
        this.playerId = playerId;
    }

    public Task<Player> getCurrentPlayer() {
        return playerId == null ? Tasks.forException(new IllegalStateException("not signed in")) : Tasks.forResult(new Player(playerId));
    }
}
