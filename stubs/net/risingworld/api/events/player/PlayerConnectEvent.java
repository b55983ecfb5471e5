package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;

/**
 * Stand-in for the game's API: a player connects.
 */
public class PlayerConnectEvent {
    private final Player player;

    public PlayerConnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
