package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;

/**
 * Stand-in for the game's API: a player's command line.
 */
public class PlayerCommandEvent {
    private final Player player;
    private final String text;

    public PlayerCommandEvent(Player player, String text) {
        this.player = player;
        this.text = text;
    }

    public Player getPlayer() {
        return player;
    }

    public String getCommand() {
        return text;
    }
}
