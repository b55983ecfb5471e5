package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;

/**
 * Stand-in for the game's API: a player's chat line.
 */
public class PlayerChatEvent {
    private final Player player;
    private final String text;

    public PlayerChatEvent(Player player, String text) {
        this.player = player;
        this.text = text;
    }

    public Player getPlayer() {
        return player;
    }

    public String getChatMessage() {
        return text;
    }
}
