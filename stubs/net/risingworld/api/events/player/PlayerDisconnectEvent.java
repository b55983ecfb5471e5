package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;

/**
 * Stand-in for the game's API: a player disconnects.
 */
public class PlayerDisconnectEvent {
    private final Player player;

    public PlayerDisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
