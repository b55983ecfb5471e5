/*
 * Builds and reads the plugin's properties files through one ConfigMigrationManager created in the
 * constructor, and every load and save method here delegates to it. Each load method hands the
 * migration manager a file name, a kind label, true and one of the private creator methods as a
 * callback taking the Properties object and the target File. The creators write a default file,
 * and the main one also fills the Properties object in memory. The two mapping loaders copy loaded
 * entries into a caller's map, leaving out config.version, and the savers rebuild a Properties
 * object from such a map before passing it back for storage. The typed getters read values from
 * any Properties object with a fallback default.
 */
package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * ConfigManager
 * Manages loading, saving, and migration of configuration files
 * Supports versioned configuration and migration
 */
public class ConfigManager {
    /**
     * Plugin directory as given to the constructor; the migration manager receives the same
     * string.
     */
    private final String pluginPath;
    /**
     * Logger for warnings, info and severe errors from every method here; the migration manager is
     * built with the same instance.
     */
    private final PluginLogger logger;
    /**
     * Created once in the constructor and returned as-is by getMigrationManager, so outside
     * callers work with the very instance that all loads and saves here use.
     */
    private final ConfigMigrationManager migrationManager;

    /**
     * Constructor for ConfigManager
     * @param pluginPath Path to the plugin directory
     * @param logger Logger instance
     */
    public ConfigManager(String pluginPath, PluginLogger logger) {
        this.pluginPath = pluginPath;
        this.logger = logger;
        // Built from the constructor arguments, so the migration manager's messages go to the same
        // logger and its files are based on the same path string.
        this.migrationManager = new ConfigMigrationManager(pluginPath, logger);
    }

    /**
     * Load the main plugin configuration with migration support
     * @return Properties object with the configuration
     */
    public Properties loadMainConfig() {
        // Returns the migration manager's result directly; createDefaultConfig is passed as a
        // method reference matching its Properties and File parameters, so the callback can both
        // write the file and fill the Properties object it is given.
        return migrationManager.loadAndMigrateConfig("config.properties", "main", true, this::createDefaultConfig);
    }

    /**
     * Create a default configuration file
     * @param config Properties object to populate with defaults
     * @param configFile File object for config.properties
     */
    private void createDefaultConfig(Properties config, File configFile) {
        // The whole body sits in one try, so an unexpected exception, for example from the
        // directory helpers, is logged as severe rather than propagating to the loader. The inner
        // IOException handler below keeps a failed write from skipping the in-memory defaults.
        try {
            // A false result only logs a warning; execution continues and still tries to create
            // and write the file at its given path.
            if (!FileUtils.ensureParentDirectoryExists(configFile)) {
                logger.warning("Failed to create parent directories for config file. Using current directory instead.");
            }
            // Called before opening the writer; the FileWriter below opens without append, so
            // whatever this helper leaves in the file is replaced by the full default text.
            FileUtils.createEmptyFile(configFile, logger);

            // Try-with-resources closes and flushes the writer even if a write throws; each
            // setting is written as a commented key=value line that java.util.Properties can read
            // back.
            try (FileWriter writer = new FileWriter(configFile)) {
                // Write header with comments explaining each section
                writer.write("# Discord Admin Plugin Configuration v3.6\n");
                writer.write("# This file contains all configuration settings for the Discord Admin Plugin.\n");
                writer.write("# Settings are grouped by function for easier navigation.\n\n");

                // Discord Bot Configuration
                writer.write("# =========================================================================\n");
                writer.write("# Discord Bot Configuration\n");
                writer.write("# =========================================================================\n");
                writer.write("# Required settings for Discord bot functionality\n");
                writer.write("# Your Discord bot token (required) - Get this from the Discord Developer Portal\n");
                // Written with an empty value; reading it back gives an empty string rather than a
                // missing key, so getConfigString returns empty text instead of its default, and
                // validateConfig checks for blank text.
                writer.write("discord.token=\n\n");
                writer.write("# Discord channel ID for admin communications (required)\n");
                writer.write("discord.admin.channel=\n\n");
                writer.write("# Bot activity status shown in Discord (e.g. \"Watching Rising World\")\n");
                writer.write("discord.bot.activity=Rising World\n\n");

                // Chat Relay Settings
                writer.write("# =========================================================================\n");
                writer.write("# Chat Relay Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure communication between Discord and the game\n\n");
                writer.write("# Enable chat relay from game to Discord\n");
                writer.write("chat.relay.game_to_discord=true\n\n");
                writer.write("# Enable chat relay from Discord to game\n");
                writer.write("chat.relay.discord_to_game=true\n\n");
                writer.write("# Format for messages sent from Discord to game\n");
                writer.write("# Available placeholders: %author%, %message%\n");
                // The percent-sign placeholders have no meaning to Properties and pass through as
                // literal text in both directions.
                writer.write("chat.format.discord_to_game=[Discord] %author%: %message%\n\n");
                writer.write("# Format for messages sent from game to Discord\n");
                writer.write("# Available placeholders: %player%, %message%\n");
                writer.write("chat.format.game_to_discord=[Game] %player%: %message%\n\n");

                // Chat Filter Settings
                writer.write("# =========================================================================\n");
                writer.write("# Chat Filter Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure filtering of inappropriate content in chat\n\n");
                writer.write("# Enable the chat filter (true/false)\n");
                writer.write("chat.filter.enabled=false\n\n");
                writer.write("# Comma-separated list of words to filter from chat\n");
                writer.write("chat.filter.words=badword1,badword2\n\n");

                // Server Status Settings
                writer.write("# =========================================================================\n");
                writer.write("# Server Status Display Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure how server status is displayed in Discord\n\n");
                writer.write("# Enable automatic status updates\n");
                writer.write("status.updates.enabled=true\n\n");
                writer.write("# Status update interval in minutes\n");
                // Stored as text; read through getConfigInt, a value of 10 parses to 10, while
                // non-numeric text falls back to the caller's default with a warning.
                writer.write("status.updates.interval=10\n\n");
                writer.write("# Embed colors for different server states (hex format)\n");
                writer.write("status.embed.online.color=#00FF00\n");
                writer.write("status.embed.offline.color=#FF0000\n");
                writer.write("status.embed.restart.color=#FFA500\n\n");
                writer.write("# Maximum number of players to display in status message\n");
                writer.write("status.embed.max_players=15\n\n");
                writer.write("# Show admin status in player list (true/false)\n");
                writer.write("status.embed.show_admin=false\n\n");
                writer.write("# Show player connection time in player list (true/false)\n");
                writer.write("status.embed.show_player_time=false\n\n");
                writer.write("# Always recreate status message on startup instead of reusing existing one (true/false)\n");
                writer.write("status.embed.recreate_on_startup=false\n\n");

                // Restart Settings
                writer.write("# =========================================================================\n");
                writer.write("# Automatic Restart Configuration\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure scheduled server restarts\n\n");
                writer.write("# Enable daily automatic restarts (true/false)\n");
                writer.write("restart.daily.enabled=true\n\n");
                writer.write("# Daily restart time in 24-hour format (HH:MM)\n");
                // Stored as the plain text 04:00; nothing in this class parses it, so its HH:MM
                // form is not checked here.
                writer.write("restart.daily.time=04:00\n\n");
                writer.write("# Timezone for restart scheduling (e.g. UTC, America/New_York)\n");
                // The JVM default zone ID is written here and read again for the in-memory defaults
                // below. The file and the in-memory value agree unless the default zone changes in
                // between.
                String timezone = TimeZone.getDefault().getID();
                writer.write("restart.timezone=" + timezone + "\n\n");
                writer.write("# Warning countdown in minutes before restart\n");
                writer.write("restart.countdown.minutes=30\n\n");
                writer.write("# Warning times in minutes (comma-separated)\n");
                // Properties keeps the whole comma list 20,15,10,5,3,1 as one string value;
                // nothing in this class splits it.
                writer.write("restart.warning.times=20,15,10,5,3,1\n\n");
                writer.write("# Prefix for restart warning messages\n");
                // The doubled backslashes put the escape sequences into the file as text;
                // Properties.load decodes them into the same characters that the in-memory default
                // further down holds as Java literals.
                writer.write("restart.broadcast.prefix=\\u26a0\\ufe0f **SERVER RESTART**\n\n");
                writer.write("# Create backup before restart (true/false)\n");
                writer.write("restart.pre_shutdown.backup=true\n\n");
                writer.write("# Action to take when immediate restart is triggered: \"lock\" or \"kick\"\n");
                writer.write("restart.immediate_action=lock\n\n");
                writer.write("# Server restart command\n");

                // Add platform-specific comment for restart command
                String osName = System.getProperty("os.name").toLowerCase();
                // Trace: an os.name of Windows 10 lowercases to windows 10, which contains
                // windows, so the file gets an empty restart.command; any name without that text,
                // such as Linux or Mac OS X, takes the bash branch.
                if (osName.contains("windows")) {
                    writer.write("# Windows example: start cmd /c start_server.bat\n");
                    writer.write("restart.command=\n\n");
                } else {
                    writer.write("# Linux example: bash -c \"./rwserver restart > /Home/RWserver/log/command_output.log 2>&1 &\"\n");
                    // The inner quotes are escaped for Java only, so the file gets plain double
                    // quotes; Properties treats neither quotes nor the redirection characters
                    // specially, so the value reads back as the in-memory default set later in
                    // this method.
                    writer.write("restart.command=bash -c \"./rwserver restart > /Home/RWserver/log/command_output.log 2>&1 &\"\n\n");
                }

                // Discord Message Management
                writer.write("# =========================================================================\n");
                writer.write("# Discord Message Management\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure how plugin messages are handled in Discord\n\n");
                writer.write("# Delay (in seconds) before deleting messages\n");
                writer.write("discord.message.delete.delay=300\n\n");
                writer.write("# Message deletion mode: \"always\", \"on_restart\", or \"never\"\n");
                writer.write("discord.message.delete.mode=always\n\n");
                writer.write("# Send notifications about errors (true/false)\n");
                writer.write("discord.error.notification.enabled=true\n\n");
                writer.write("# Send notification when plugin starts (true/false)\n");
                writer.write("discord.startup.notification=true\n\n");

                // Player Management
                writer.write("# =========================================================================\n");
                writer.write("# Player Management\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure player connection settings\n\n");
                writer.write("# Enable logging of player connections (true/false)\n");
                writer.write("player.connection.log.enabled=true\n\n");
                writer.write("# Directory for player connection logs\n");
                writer.write("player.connection.log.directory=player_connections\n\n");
                writer.write("# Track time between player rejoins (true/false)\n");
                writer.write("player.rejoin.time.track=true\n\n");
                writer.write("# Enable player history tracking (true/false)\n");
                writer.write("player.history.enabled=true\n\n");
                writer.write("# Maximum number of notes per player\n");
                writer.write("player.history.max_notes=50\n\n");
                writer.write("# Enable welcome message for new players (true/false)\n");
                writer.write("player.welcome.message.enabled=true\n\n");
                writer.write("# Welcome message text (placeholder: %player%)\n");
                writer.write("player.welcome.message=Welcome to the server, %player%!\n\n");

                // Message Format Settings
                writer.write("# =========================================================================\n");
                writer.write("# Message Format Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Format for various system messages\n\n");
                writer.write("# Player join message format (placeholder: %player%)\n");
                // The file holds surrogate-pair escapes with upper-case hex and the in-memory
                // value uses lower-case Java escapes, but Properties.load accepts hex digits in
                // either case, so both give the same characters.
                writer.write("message.join.format=\\uD83D\\uDFE2 **%player% joined the server**\n\n");
                writer.write("# Player leave message format (placeholder: %player%)\n");
                writer.write("message.leave.format=\\uD83D\\uDD34 **%player% left the server**\n\n");

                // Invite Management
                writer.write("# =========================================================================\n");
                writer.write("# Discord Invite Management\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure automatic role assignments and Discord invites\n\n");
                writer.write("# Automatically assign roles based on invite used\n");
                writer.write("invite.auto_assign_role=true\n\n");
                writer.write("# Tracking window (in seconds) for invite usage detection\n");
                writer.write("invite.tracking_window=15\n\n");
                writer.write("# Discord welcome message for new members (placeholder: %user%)\n");
                writer.write("invite.welcome_message=Welcome, %user%! Join our game server with /link\n\n");

                // Backup Settings
                writer.write("# =========================================================================\n");
                writer.write("# Backup Configuration\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure automatic backups\n\n");
                writer.write("# Directory for backups\n");
                writer.write("backup.directory=backups\n\n");
                writer.write("# Maximum number of backups to keep\n");
                writer.write("backup.max_count=10\n\n");

                // Logging Settings
                writer.write("# =========================================================================\n");
                writer.write("# Plugin Logging\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure plugin logging behavior\n\n");
                writer.write("# Maximum number of log files to keep\n");
                writer.write("logs.max_files=30\n\n");
                writer.write("# Directory for log files\n");
                writer.write("logs.directory=logs\n\n");
                writer.write("# Log level (DEBUG, INFO, WARNING, SEVERE, CRITICAL)\n");
                writer.write("logs.level=INFO\n\n");
                writer.write("# Enable console output for debug logs (true/false)\n");
                writer.write("logs.console.debug=false\n\n");

                // Command Settings
                writer.write("# =========================================================================\n");
                writer.write("# Command Cooldown Settings\n");
                writer.write("# =========================================================================\n");
                writer.write("# Configure cooldowns for commands to prevent spam\n\n");
                writer.write("# Enable command cooldowns (true/false)\n");
                writer.write("command.cooldown.enabled=false\n\n");
                writer.write("# Cooldown period in seconds\n");
                writer.write("command.cooldown.seconds=5\n\n");
                writer.write("# Enable command permissions (true/false)\n");
                writer.write("command.permissions.enabled=true\n\n");

                // System Info Section
                writer.write("# =========================================================================\n");
                writer.write("# System Information\n");
                writer.write("# =========================================================================\n");
                writer.write("# Internal version tracking (do not modify)\n");
                // This version string must match the one in the header and the in-memory config.version below.
                writer.write("config.version=3.6\n");
            } catch (IOException e) {
                // Only the write is abandoned here; control falls through to the setProperty calls
                // below, so the caller still receives the in-memory defaults even when the file is
                // partial or missing.
                logger.log(Level.SEVERE, "Error writing configuration file", e);
            }

            // Set defaults in the config object for immediate use
            config.setProperty("discord.token", "");
            // The in-memory defaults in this block repeat the values written to the file above, so
            // a first run starts from the same settings the new file holds; a changed default has
            // to be changed in both places to keep them equal.
            config.setProperty("discord.admin.channel", "");
            config.setProperty("discord.message.delete.delay", "300");
            config.setProperty("discord.message.delete.mode", "always");
            config.setProperty("discord.error.notification.enabled", "true");
            config.setProperty("discord.bot.activity", "Rising World");
            config.setProperty("discord.startup.notification", "true");

            config.setProperty("chat.relay.game_to_discord", "true");
            config.setProperty("chat.relay.discord_to_game", "true");
            config.setProperty("chat.format.discord_to_game", "[Discord] %author%: %message%");
            config.setProperty("chat.format.game_to_discord", "[Game] %player%: %message%");
            config.setProperty("chat.filter.enabled", "false");
            config.setProperty("chat.filter.words", "badword1,badword2");

            // The Windows test is repeated for the in-memory restart.command; both checks read
            // os.name during the same call, so they pick the same branch.
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.contains("windows")) {
                config.setProperty("restart.command", "");
            } else {
                config.setProperty("restart.command", "bash -c \"./rwserver restart > /Home/RWserver/log/command_output.log 2>&1 &\"");
            }

            config.setProperty("restart.daily.time", "04:00");
            config.setProperty("restart.daily.enabled", "true");
            config.setProperty("restart.countdown.minutes", "30");
            // Read again from the JVM default zone; on a host whose default is UTC, for example,
            // both the file line and this value are UTC.
            config.setProperty("restart.timezone", TimeZone.getDefault().getID());
            config.setProperty("restart.broadcast.prefix", "\u26a0\ufe0f **SERVER RESTART**");
            config.setProperty("restart.warning.times", "20,15,10,5,3,1");
            config.setProperty("restart.pre_shutdown.backup", "true");
            config.setProperty("restart.immediate_action", "lock");

            config.setProperty("backup.directory", "backups");
            config.setProperty("backup.max_count", "10");

            config.setProperty("status.updates.enabled", "true");
            config.setProperty("status.updates.interval", "10");
            config.setProperty("status.embed.online.color", "#00FF00");
            config.setProperty("status.embed.offline.color", "#FF0000");
            config.setProperty("status.embed.restart.color", "#FFA500");
            config.setProperty("status.embed.max_players", "15");
            config.setProperty("status.embed.show_admin", "false");
            config.setProperty("status.embed.show_player_time", "false");
            config.setProperty("status.embed.recreate_on_startup", "false");

            config.setProperty("error.retry.max", "3");
            config.setProperty("error.retry.delay", "1000");
            config.setProperty("error.log.verbose", "false");

            config.setProperty("logs.max_files", "30");
            config.setProperty("logs.directory", "logs");
            config.setProperty("logs.level", "INFO");
            config.setProperty("logs.console.debug", "false");

            config.setProperty("player.connection.log.enabled", "true");
            config.setProperty("player.connection.log.directory", "player_connections");
            config.setProperty("player.welcome.message.enabled", "true");
            config.setProperty("player.welcome.message", "Welcome to the server, %player%!");
            config.setProperty("player.rejoin.time.track", "true");
            config.setProperty("player.history.enabled", "true");
            config.setProperty("player.history.max_notes", "50");

            config.setProperty("command.permissions.enabled", "true");
            config.setProperty("command.cooldown.enabled", "false");
            config.setProperty("command.cooldown.seconds", "5");

            config.setProperty("invite.auto_assign_role", "true");
            config.setProperty("invite.tracking_window", "15");
            config.setProperty("invite.welcome_message", "Welcome, %user%! Join our game server with /link");

            config.setProperty("message.join.format", "\ud83d\udfe2 **%player% joined the server**");
            config.setProperty("message.leave.format", "\ud83d\udd34 **%player% left the server**");

            config.setProperty("config.version", "3.6");

            // Logged even when the file write failed, because that error is caught above and does
            // not end this method.
            logger.info("Default configuration created. Please edit the config.properties file.");
            logger.info("Note: You MUST update the restart.command property with the correct path for your system.");
        } catch (Exception e) {
            // An exception raised before the defaults are set, such as from a directory helper,
            // leaves the Properties object without them; it is only logged and the caller gets no
            // exception.
            logger.log(Level.SEVERE, "Error creating configuration", e);
        }
    }

    /**
     * Validate configuration and log warnings for missing critical settings
     * @param config The configuration to validate
     */
    private void validateConfig(Properties config) {
        // Both checks run before reporting, so a config missing both token and channel logs two
        // specific warnings followed by one summary warning.
        boolean configValid = true;
        // With an empty default, a missing key and an empty value are treated alike, and the trim
        // below makes a whitespace-only value count as empty too.
        String token = getConfigString(config, "discord.token", "");
        String adminChannelId = getConfigString(config, "discord.admin.channel", "");

        if (token.trim().isEmpty()) {
            logger.warning("Discord token is not set in configuration!");
            configValid = false;
        }

        if (adminChannelId.trim().isEmpty()) {
            logger.warning("Discord admin channel ID is not set in configuration!");
            configValid = false;
        }

        if (!configValid) {
            logger.warning("Configuration has issues - please check config.properties");
        }
    }

    /**
     * Load the authorized admins list with migration support
     * @return Properties object with admin IDs
     */
    public Properties loadAuthorizedAdmins() {
        // Load and migrate admins file if needed
        return migrationManager.loadAndMigrateConfig("admins.properties", "admins", true, this::createDefaultAdmins);
    }

    /**
     * Create default admins file
     * @param authorizedAdmins Properties object to populate
     * @param adminsFile File object for admins.properties
     */
    private void createDefaultAdmins(Properties authorizedAdmins, File adminsFile) {
        // Unlike createDefaultConfig, nothing is set or written when the parent directory cannot
        // be made; the Properties object stays empty and only a severe message is logged.
        try {
            if (FileUtils.ensureParentDirectoryExists(adminsFile)) {
                // Create example entry
                authorizedAdmins.setProperty("example_discord_id", "true");

                // Save to file
                try (FileOutputStream fos = new FileOutputStream(adminsFile)) {
                    // Properties.store writes the comment line, a timestamp comment and the
                    // entries, so the new file holds one placeholder ID mapped to true, which the
                    // log message asks the admin to edit; the same entry also stays in the
                    // in-memory Properties object.
                    authorizedAdmins.store(fos, "Authorized Discord Admin IDs");
                    logger.info("Default admins file created. Please edit the admins.properties file.");
                }
            } else {
                logger.severe("Failed to create parent directories for admin file: " + adminsFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Failures opening or writing the stream end up here and are only logged; by then the
            // example entry is already in the Properties object even though the file may not
            // exist.
            logger.log(Level.SEVERE, "Error creating admins file", e);
        }
    }

    /**
     * Save the authorized admins list
     * @param authorizedAdmins Properties object with admin IDs
     */
    public void saveAuthorizedAdmins(Properties authorizedAdmins) {
        // Uses the same file name as loadAuthorizedAdmins, so a save followed by a load goes
        // through the same file.
        migrationManager.saveConfig(authorizedAdmins, "admins.properties", "Authorized Discord Admin IDs");
    }

    /**
     * Load Discord ID to game username mappings with migration support
     * @param discordToGameMap Map to populate with mappings
     */
    public void loadDiscordMappings(Map<String, String> discordToGameMap) {
        // Load and migrate mappings file if needed
        Properties discordMappings = migrationManager.loadAndMigrateConfig(
                "discord_mappings.properties", "mappings", true, this::createEmptyMappingsFile);

        // Add to map
        for (String key : discordMappings.stringPropertyNames()) {
            // Each key except config.version is copied with put, so an existing map entry with the
            // same key is replaced, and entries already in the map but absent from the file
            // remain.
            if (!key.equals("config.version")) { // Skip version key
                discordToGameMap.put(key, discordMappings.getProperty(key));
            }
        }

        // The count is the map's size after copying, so it also includes any entries the map held
        // before this call.
        logger.info("Loaded " + discordToGameMap.size() + " Discord to game account mappings.");
    }

    /**
     * Save Discord ID to game username mappings
     * @param discordToGameMap Map with mappings to save
     */
    public void saveDiscordMappings(Map<String, String> discordToGameMap) {
        // A fresh Properties object is built on each save, so keys removed from the map are absent
        // from what is saved; Properties, being a Hashtable, rejects null keys and values, so each
        // map entry needs a non-null key and value.
        Properties mappings = new Properties();
        for (String key : discordToGameMap.keySet()) {
            mappings.setProperty(key, discordToGameMap.get(key));
        }

        // Uses the same file name as loadDiscordMappings, so saved entries are what the next load
        // copies back into a map.
        migrationManager.saveConfig(mappings, "discord_mappings.properties", "Discord ID to Game Username Mappings");
    }

    /**
     * Load player name to UID mappings with migration support
     * @param playerNameToUidMap Map to populate with mappings
     */
    public void loadPlayerUidMappings(Map<String, String> playerNameToUidMap) {
        // Load and migrate mappings file if needed
        Properties playerUidMappings = migrationManager.loadAndMigrateConfig(
                "player_uid_mappings.properties", "mappings", true, this::createEmptyMappingsFile);

        // Add to map
        for (String key : playerUidMappings.stringPropertyNames()) {
            // Same copying rule as the Discord mappings: config.version is skipped, matching keys
            // are overwritten and existing map entries are kept.
            if (!key.equals("config.version")) { // Skip version key
                playerNameToUidMap.put(key, playerUidMappings.getProperty(key));
            }
        }

        // As with the Discord mappings, the logged count is the whole map size, including entries
        // present before the call.
        logger.info("Loaded " + playerNameToUidMap.size() + " player name to UID mappings.");
    }

    /**
     * Save player name to UID mappings
     * @param playerNameToUidMap Map with mappings to save
     */
    public void savePlayerUidMappings(Map<String, String> playerNameToUidMap) {
        // Rebuilt from scratch on each save, so the saved set is exactly the map's current
        // entries; null keys or values would be rejected by Properties.
        Properties mappings = new Properties();
        for (String key : playerNameToUidMap.keySet()) {
            mappings.setProperty(key, playerNameToUidMap.get(key));
        }

        // Same file name as loadPlayerUidMappings, pairing this save with that load.
        migrationManager.saveConfig(mappings, "player_uid_mappings.properties", "Player Name to UID Mappings");
    }

    /**
     * Create an empty mappings file
     * @param properties Properties object to populate
     * @param file File object for the mappings file
     */
    private void createEmptyMappingsFile(Properties properties, File file) {
        try {
            // The Properties object is stored as given, so an empty one produces a file holding
            // only the Mappings File comment and the timestamp comment that store adds.
            if (FileUtils.ensureParentDirectoryExists(file)) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    properties.store(fos, "Mappings File");
                    logger.info("Empty " + file.getName() + " file created.");
                }
            } else {
                // Without a parent directory no file is written; the Properties object is left as
                // it was passed in.
                logger.severe("Failed to create parent directory for file: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            // Stream and write failures are only logged here, so the loader receives no exception
            // from this callback.
            logger.log(Level.SEVERE, "Error creating " + file.getName() + " file", e);
        }
    }

    /**
     * Gets a string configuration value with a default fallback
     * @param props Properties object to get value from
     * @param key Key to look up
     * @param defaultValue Default value if key not found
     * @return Configuration value or default
     */
    public String getConfigString(Properties props, String key, String defaultValue) {
        // Properties.getProperty returns the default only when the key is absent; a key present
        // with an empty value, such as discord.token= in a new file, returns the empty string.
        return props.getProperty(key, defaultValue);
    }

    /**
     * Gets an integer configuration value with a default fallback
     * @param props Properties object to get value from
     * @param key Key to look up
     * @param defaultValue Default value if key not found
     * @return Configuration value or default
     */
    public int getConfigInt(Properties props, String key, int defaultValue) {
        try {
            // The default is turned into text and parsed back, so a missing key returns
            // defaultValue; 15 gives 15, while abc, a value with trailing spaces, or 2147483648,
            // which exceeds the int range, throws and falls into the catch.
            return Integer.parseInt(props.getProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            // Only the key and the default are logged, not the rejected text; on any parse failure
            // the caller gets defaultValue.
            logger.warning("Invalid integer value for " + key + " in config, using default: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Gets a boolean configuration value with a default fallback
     * @param props Properties object to get value from
     * @param key Key to look up
     * @param defaultValue Default value if key not found
     * @return Configuration value or default
     */
    public boolean getConfigBoolean(Properties props, String key, boolean defaultValue) {
        String value = props.getProperty(key);
        // A missing key is the only case that yields defaultValue; a present value, even an empty
        // one, is parsed below.
        if (value == null) {
            return defaultValue;
        }
        // Boolean.parseBoolean returns true only for true in any letter case, so TRUE gives true,
        // while yes, 1 or an empty value give false rather than the default.
        return Boolean.parseBoolean(value);
    }

    /**
     * Get the migration manager for external access to migration features
     * @return The ConfigMigrationManager instance
     */
    public ConfigMigrationManager getMigrationManager() {
        // Returns the instance held in the field, not a copy, so callers act on the same manager
        // that every load and save here uses.
        return migrationManager;
    }
}
