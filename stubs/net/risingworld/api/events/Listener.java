package net.risingworld.api.events;

/**
 * Stand-in for the game's API: a class whose @EventMethod methods receive game events.
 */
public interface Listener {
}
