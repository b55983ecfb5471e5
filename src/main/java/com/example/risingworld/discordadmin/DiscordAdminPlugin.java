/*
 * Rising World plugin entry point that loads its libraries, then builds the managers, wires them
 * together and bridges game player events to a Discord bot. onEnable creates the logger and
 * LibraryLoader. startPlugin then runs at once if the libraries are ready, or later through the
 * loader's callback, and its last step registers this class for game events. Connect and
 * disconnect events feed the player store, the connection log, status tracking and the join or
 * leave messages, whose deletion follows discord.message.delete.mode. onDisable clears held
 * messages for on_restart, then shuts the managers down in a fixed order and skips any that were
 * never created.
 */
package com.example.risingworld.discordadmin;

import java.io.File;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.risingworld.api.Plugin;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.player.PlayerChatEvent;
import net.risingworld.api.events.player.PlayerCommandEvent;
import net.risingworld.api.events.player.PlayerConnectEvent;
import net.risingworld.api.events.player.PlayerDisconnectEvent;
import net.risingworld.api.objects.Player;

/**
 * Main class of the Discord Admin plugin.
 * Creates the managers, joins them to the game's player events and to the Discord bot,
 * and stops them again when the plugin is disabled.
 */
public class DiscordAdminPlugin extends Plugin implements Listener {
    private PluginLogger logger;
    private LibraryLoader libraryLoader;
    private ConfigManager configManager;
    private Properties config;
    private DiscordService discordService;
    private StatusManager statusManager;
    private PlayerManager playerManager;
    private RestartManager restartManager;
    private InviteManager inviteManager;
    private ChatFilter chatFilter;
    private PlayerConnectionLogger connectionLogger;
    private EnhancedScheduler scheduler;

    // Players whose join or leave messages may still be held for deletion
    private final Set<String> playersWithMessages = ConcurrentHashMap.newKeySet();

    /**
     * The callback is set before initialize runs, so a dependency load that finishes later still
     * reaches startPlugin. When initialize returns true, the start happens right here instead.
     */
    @Override
    public void onEnable() {
        logger = new PluginLogger("DiscordAdmin");
        libraryLoader = new LibraryLoader(logger, getPath());
        // When the libraries are still missing, the rest of the start runs once they are loaded
        libraryLoader.setDependencyCallback(this::startPlugin);
        if (libraryLoader.initialize()) {
            startPlugin();
        }
    }

    /**
     * Creates and connects every part of the plugin.
     */
    private void startPlugin() {
        // Configuration is read first because every constructor and flag below takes either config
        // or configManager.
        configManager = new ConfigManager(getPath(), logger);
        config = configManager.loadMainConfig();
        logger.configure(config);
        Properties authorizedAdmins = configManager.loadAuthorizedAdmins();

        discordService = new DiscordService(getPath(), logger, config);
        // initialize reports whether the bot connected. When it is false the start still carries
        // on, so the game keeps running without Discord, but the invite manager, its listener and
        // the startup notification are skipped.
        boolean discordConnected = discordService.initialize();

        statusManager = new StatusManager(discordService, logger, config);
        // StatusManager takes the service, and the service takes the status manager back, so the
        // second link is made with a setter once both exist.
        discordService.setStatusManager(statusManager);
        playerManager = new PlayerManager(getPath(), logger, configManager);
        PlayerHistoryManager playerHistoryManager = new PlayerHistoryManager(getPath(), logger);
        // The game's working directory is its server folder
        restartManager = new RestartManager(logger, statusManager, configManager, config,
                new File("").getAbsolutePath());
        // Without a connection inviteManager stays null. CommandManager receives that null, and
        // the code below checks for it before use.
        if (discordConnected) {
            inviteManager = new InviteManager(discordService.getJDA(), getPath(), logger, configManager);
        }

        chatFilter = new ChatFilter(logger);
        // Without these keys the filter gets an empty word list and stays disabled.
        chatFilter.initialize(config.getProperty("chat.filter.words", ""),
                configManager.getConfigBoolean(config, "chat.filter.enabled", false));

        // The filter and relay settings are passed in through setters before the manager is added
        // as a Discord listener, so it is fully set up before any event reaches it.
        CommandManager commandManager = new CommandManager(logger, discordService, playerManager, restartManager,
                statusManager, configManager, authorizedAdmins, getPath(), inviteManager, playerHistoryManager);
        commandManager.setChatFilter(chatFilter);
        commandManager.setRelayDiscordToGame(configManager.getConfigBoolean(config, "chat.relay.discord_to_game", true));
        commandManager.setDiscordToGameFormat(config.getProperty("chat.format.discord_to_game", "[Discord] %author%: %message%"));
        discordService.addEventListener(commandManager);
        if (inviteManager != null) {
            discordService.addEventListener(inviteManager);
        }

        // With connection logging turned off, connectionLogger stays null, and the connect and
        // disconnect handlers test for that.
        if (configManager.getConfigBoolean(config, "player.connection.log.enabled", true)) {
            connectionLogger = new PlayerConnectionLogger(getPath(), logger, config);
        }

        // The scheduler is always created, even with status updates off, because messageSent and
        // refreshStatus use it for delayed tasks.
        scheduler = new EnhancedScheduler(logger, statusManager);
        if (configManager.getConfigBoolean(config, "status.updates.enabled", true)) {
            scheduler.scheduleStatusUpdates(configManager.getConfigInt(config, "status.updates.interval", 10));
        }

        // The startup notice is sent only over a live connection and goes through
        // EnhancedErrorHandler's retry. By default the retry count is 3 and the delay setting is
        // 1000.
        if (discordConnected && configManager.getConfigBoolean(config, "discord.startup.notification", true)) {
            new EnhancedErrorHandler(logger).withRetry("Startup notification",
                    () -> discordService.sendAdminMessage("\u2705 **Server started** - Discord Admin plugin is online."),
                    null,
                    configManager.getConfigInt(config, "error.retry.max", 3),
                    configManager.getConfigInt(config, "error.retry.delay", 1000));
        }

        // In debug mode a FileUtils self-test runs once at start. A false result is only logged
        // and does not halt the start.
        if (logger.isDebugEnabled()) {
            FileUtilsTester tester = new FileUtilsTester(logger, getPath());
            boolean passed = tester.runTests();
            tester.cleanup();
            logger.info("FileUtils self-test " + (passed ? "passed" : "failed"));
        }

        // Registering the listener last means no player event arrives while playerManager,
        // statusManager or discordService are still null.
        registerEventListener(this);
        logger.info("Discord Admin plugin enabled");
    }

    @Override
    public void onDisable() {
        // Held join and leave messages are cleared first, while discordService is still running,
        // since it is shut down near the end. If startPlugin never ran, getDeleteMode returns null
        // and this test is false. Every later step is null-checked for the same reason.
        if ("on_restart".equals(getDeleteMode()) && playerManager != null) {
            for (String playerName : playersWithMessages) {
                playerManager.clearDiscordMessages(playerName);
            }
        }
        // The scheduler goes first, so that no status refresh it still holds runs after the status manager stopped
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (statusManager != null) {
            statusManager.shutdown();
        }
        if (restartManager != null) {
            restartManager.shutdown();
        }
        // Player data is saved before the Discord service stops. The library loader goes last,
        // after every other part.
        if (playerManager != null) {
            playerManager.saveAll();
        }
        if (discordService != null) {
            discordService.shutdown();
        }
        if (libraryLoader != null) {
            libraryLoader.shutdown();
        }
    }

    @EventMethod
    public void onPlayerConnect(PlayerConnectEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();

        // A player is new when no UID has been stored for the name yet
        if (playerManager.getPlayerUid(playerName) == null
                && configManager.getConfigBoolean(config, "player.welcome.message.enabled", true)) {
            player.sendTextMessage(config.getProperty("player.welcome.message", "Welcome to the server, %player%!")
                    .replace("%player%", playerName));
        }

        // The new-player check above has to run before handlePlayerConnect, which stores the
        // name's UID. PlayerEventsTest expects the welcome only on a first join.
        playerManager.handlePlayerConnect(player);
        if (connectionLogger != null) {
            connectionLogger.logPlayerConnect(playerName, player.getUID().toString());
        }
        statusManager.trackPlayerConnect(playerName);
        // The callback stores the sent message so it can be deleted later, then applies the delete
        // mode through messageSent.
        discordService.sendPlayerJoinMessage(playerName).thenAccept(message -> {
            playerManager.storeJoinMessage(playerName, message);
            messageSent(playerName);
        });

        // Players already marked as connected get no invite. The mark is set only when
        // sendDiscordInvite reports success, so a failed send is tried again on the player's next
        // join.
        if (inviteManager != null && !playerManager.hasDiscordConnection(playerName)) {
            String inviteCode = inviteManager.getDiscordInviteCode(null);
            if (inviteCode != null && discordService.sendDiscordInvite(player, inviteCode)) {
                playerManager.markDiscordConnected(playerName);
            }
        }
        // The status refresh comes last, after the player has been tracked.
        refreshStatus();
    }

    @EventMethod
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();

        // The disconnect has no welcome step. Tracking is removed, and the leave message is sent
        // and stored the same way as a join message.
        playerManager.handlePlayerDisconnect(player);
        if (connectionLogger != null) {
            connectionLogger.logPlayerDisconnect(playerName, player.getUID().toString());
        }
        statusManager.removePlayerTracking(playerName);
        discordService.sendPlayerLeaveMessage(playerName).thenAccept(message -> {
            playerManager.storeLeaveMessage(playerName, message);
            messageSent(playerName);
        });
        refreshStatus();
    }

    @EventMethod
    public void onPlayerChat(PlayerChatEvent event) {
        // The filter runs before formatting, and %player% is replaced before the message is
        // inserted, so placeholder text typed in chat stays literal. For example, Alice saying
        // "you darn thing" with darn filtered becomes "[Game] Alice: you **** thing".
        if (configManager.getConfigBoolean(config, "chat.relay.game_to_discord", true)) {
            String message = chatFilter.filterMessage(event.getChatMessage());
            discordService.sendChatMessage(config.getProperty("chat.format.game_to_discord", "[Game] %player%: %message%")
                    .replace("%player%", event.getPlayer().getName())
                    .replace("%message%", message));
        }
    }

    @EventMethod
    public void onPlayerCommand(PlayerCommandEvent event) {
        // Every in-game command is forwarded, with no config switch. Alice running /home shows up
        // as "Command executed in-game by Alice: /home".
        discordService.sendCommandLog(event.getPlayer().getName(), event.getCommand());
    }

    /**
     * Applies discord.message.delete.mode to a join or leave message just sent:
     * "always" deletes it after the delay, "on_restart" when the plugin stops, "never" keeps it.
     */
    private void messageSent(String playerName) {
        // The name set is concurrent because this runs inside send callbacks, which may complete
        // on another thread. Names are only added, so on_restart later clears every player who got
        // a message. Under "always" each message gets its own clear task: 300 seconds later by
        // default, or 1 second with discord.message.delete.delay=1.
        playersWithMessages.add(playerName);
        if ("always".equals(getDeleteMode())) {
            scheduler.scheduleDelayedTask(() -> playerManager.clearDiscordMessages(playerName),
                    configManager.getConfigInt(config, "discord.message.delete.delay", 300), TimeUnit.SECONDS);
        }
    }

    private String getDeleteMode() {
        // A null config, before startPlugin has run, yields null, so every mode comparison fails.
        // A missing key means "always".
        return config == null ? null : config.getProperty("discord.message.delete.mode", "always");
    }

    /**
     * Refreshes the status message off the game's thread.
     */
    private void refreshStatus() {
        // Without an admin channel there is no status message to update, so nothing is scheduled.
        // Otherwise the scheduler runs the refresh one second later, off the game's event call.
        if (discordService.getAdminChannel() != null) {
            scheduler.scheduleDelayedTask(statusManager::updatePlayerStatus, 1, TimeUnit.SECONDS);
        }
    }
}
