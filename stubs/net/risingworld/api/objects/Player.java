/*
 * Records a player's state in this object and in GameServer's admin set, and prints each action on
 * the console instead of acting in a game world; getUID derives a UUID from the lowercased name.
 */
package net.risingworld.api.objects;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.risingworld.api.Server;

/**
 * Stand-in for the game's API (net.risingworld.api.objects.Player): an online player of the
 * stand-in game server. What happens to the player is printed on the server console.
 */
public class Player {
    private final String name;
    private float[] position = {0f, 0f, 0f};

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The same UUID for the same name, in any case. */
    public String getUID() {
        return UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
    }

    public void sendTextMessage(String text) {
        Server.host.print("[game] to " + name + ": " + text);
    }

    public boolean isAdmin() {
        return Server.isPlayerAdmin(name);
    }

    public void setAdmin(boolean admin) {
        if (admin) {
            Server.host.admins.add(name.toLowerCase());
        } else {
            Server.host.admins.remove(name.toLowerCase());
        }
        Server.host.print("[game] " + name + " admin: " + admin);
    }

    public void setPermissionGroup(String group) {
        Server.host.print("[game] " + name + " permission group: " + group);
    }

    public void kick(String reason) {
        Server.host.print("[game] kicked " + name + ": " + reason);
        Server.host.disconnect(this);
    }

    public void ban(String reason) {
        ban(reason, -1);
    }

    public void ban(String reason, int seconds) {
        Server.banPlayer(getUID(), reason, seconds);
    }

    public void setPosition(float x, float y, float z) {
        setPosition(new float[] {x, y, z});
    }

    public void setPosition(float[] position) {
        this.position = position.clone();
        Server.host.print("[game] " + name + " moved to " + Arrays.toString(this.position));
    }

    public float[] getPosition() {
        return position.clone();
    }

    public void connectToDiscord(String url) {
        Server.host.print("[game] " + name + " is invited to Discord: " + url);
    }
}
