package net.risingworld.api;

import net.risingworld.api.objects.Player;
import standin.GameServer;

/**
 * Stand-in for the game's API (net.risingworld.api.Server): only the members the plugin calls.
 * Each call is handed to the running stand-in game server, standin.GameServer.
 */
public class Server {
    /** The running stand-in game server. */
    public static GameServer host;

    public static Player getPlayerByName(String name) {
        return host.online.get(name.toLowerCase());
    }

    public static Player[] getAllPlayers() {
        return host.online.values().toArray(new Player[0]);
    }

    public static int getPlayerCount() {
        return host.online.size();
    }

    public static void broadcastTextMessage(String text) {
        host.print("[game] broadcast: " + text);
    }

    /** Runs a console command on the host's own thread and returns at once. */
    public static void sendInputCommand(String command) {
        host.later(command);
    }

    /** Bans a UID for the given seconds; -1 or less is permanent. */
    public static void banPlayer(String uid, String reason, int seconds) {
        host.ban(uid, reason, seconds);
    }

    public static void unbanPlayer(String uid) {
        host.bans.remove(uid);
        host.print("[game] unbanned UID " + uid);
    }

    public static boolean isPlayerAdmin(String name) {
        return host.admins.contains(name.toLowerCase());
    }

    public static void saveAll() {
        host.print("[game] world saved");
    }

    /** Disables the plugins and ends the host, on the host's own thread; returns at once. */
    public static void shutdown() {
        host.later("shutdown");
    }

    /** Seconds since the server started. */
    public static float getRunningTime() {
        return (System.currentTimeMillis() - host.startTime) / 1000f;
    }

    /** A value of server.properties in the server folder, or null. */
    public static String getOption(String key) {
        return host.serverProperties.getProperty(key);
    }
}
