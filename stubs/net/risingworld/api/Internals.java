package net.risingworld.api;

/**
 * Stand-in for the game's API (net.risingworld.api.Internals): prints to the server console.
 */
public class Internals {
    public static void println(String text, int colour) {
        Server.host.print(text);
    }
}
