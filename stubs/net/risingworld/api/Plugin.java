package net.risingworld.api;

import net.risingworld.api.events.Listener;

/**
 * Stand-in for the game's API (net.risingworld.api.Plugin), the base class of a plugin's main class.
 */
public abstract class Plugin {
    public abstract void onEnable();

    public abstract void onDisable();

    /** The plugin's own folder, Plugins/NAME/ in the server folder. */
    public String getPath() {
        return Server.host.pluginPath;
    }

    public void registerEventListener(Listener listener) {
        Server.host.listeners.add(listener);
    }
}
