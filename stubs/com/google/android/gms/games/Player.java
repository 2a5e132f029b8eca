/* Stand-in for Play Games' Player (see Games): the local player, named after the start of its id. */
package com.google.android.gms.games;

public class Player {
    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return "Player " + playerId.substring(0, 4);
    }
}
