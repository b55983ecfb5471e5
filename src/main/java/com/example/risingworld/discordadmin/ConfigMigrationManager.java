package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.logging.Level;

/**
 * Manages configuration versioning and migration for all plugin config files.
 * Automatically detects old config versions and migrates them to the current version.
 */
public class ConfigMigrationManager {

    private final String pluginPath;
    private final PluginLogger logger;

    // Current configuration version
    private static final String CURRENT_VERSION = "3.6";

    // Migration strategies for different config versions
    private final Map<String, Map<String, BiConsumer<Properties, String>>> migrationStrategies = new HashMap<>();

    // Config version keys
    private static final String VERSION_KEY = "config.version";

    /**
     * Creates a new configuration migration manager.
     *
     * @param pluginPath The plugin's config directory path
     * @param logger Logger instance for logging migration activities
     */
    public ConfigMigrationManager(String pluginPath, PluginLogger logger) {
        this.pluginPath = pluginPath;
        this.logger = logger;
        initializeMigrationStrategies();
    }

    /**
     * Adds new properties introduced in version 3.1.
     */
    private void addVersion31Properties(Properties config) {
        // Enhanced chat formatting
        setIfMissing(config, "chat.format.discord_to_game", "[Discord] %author%: %message%");
        setIfMissing(config, "chat.format.game_to_discord", "[Game] %player%: %message%");

        // Enhanced status embed settings
        setIfMissing(config, "status.embed.online.color", "#00FF00");
        setIfMissing(config, "status.embed.offline.color", "#FF0000");
        setIfMissing(config, "status.embed.restart.color", "#FFA500");
        setIfMissing(config, "status.embed.max_players", "15");

        // Enhanced restart settings
        setIfMissing(config, "restart.broadcast.prefix", "\u26a0\ufe0f **SERVER RESTART**");
        setIfMissing(config, "restart.warning.times", "20,15,10,5,3,1");

        // Enhanced player join/leave embed content messages
        setIfMissing(config, "message.join.format", "\ud83d\udfe2 **%player% joined the server**");
        setIfMissing(config, "message.leave.format", "\ud83d\udd34 **%player% left the server**");

        // Player connection logging
        setIfMissing(config, "player.connection.log.enabled", "true");
        setIfMissing(config, "player.connection.log.directory", "player_connections");

        // Enhanced invite settings
        setIfMissing(config, "invite.auto_assign_role", "true");
        setIfMissing(config, "invite.tracking_window", "15");

        setIfMissing(config, "logs.directory", "logs");

        logger.fine("Added new v3.1 configuration properties");
    }

    /**
     * Migration strategies are keyed first by config type, then by the version read from the file.
     * Each entry has to bring a file of that version all the way to CURRENT_VERSION in one call.
     * When CURRENT_VERSION changes, append the new addVersion step to every main chain, add an
     * entry for the version being retired, and update the "to v3.6" log texts.
     */
    private void initializeMigrationStrategies() {
        // Main config migrations
        Map<String, BiConsumer<Properties, String>> mainConfigMigrations = new HashMap<>();

        // Files with no config.version key are read as "1.0" and land here, so this chain must
        // cover every step from the oldest layout upward.
        mainConfigMigrations.put("1.0", (config, type) -> {
            // Renames run before the defaults. If the new key already exists, the old key's value
            // overwrites it and the old key is removed.
            migrateProperty(config, "discord.bot.token", "discord.token");
            migrateProperty(config, "discord.channel", "discord.admin.channel");
            setIfMissing(config, "discord.message.delete.delay", "300");
            setIfMissing(config, "chat.relay.game_to_discord", "true");
            setIfMissing(config, "chat.relay.discord_to_game", "true");
            setIfMissing(config, "restart.countdown.minutes", "30");
            setIfMissing(config, "status.updates.enabled", "true");
            setIfMissing(config, "status.updates.interval", "10");
            // Steps run oldest to newest. Each step only fills absent keys, so values already in
            // the file always win and re-running a chain changes nothing.
            addVersion3Properties(config);
            addVersion31Properties(config);
            addVersion32Properties(config);
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            logger.info("Migrated " + type + " from v1.0 to v3.6");
        });

        mainConfigMigrations.put("2.0", (config, type) -> {
            addVersion3Properties(config);
            addVersion31Properties(config);
            addVersion32Properties(config);
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            logger.info("Migrated " + type + " from v2.0 to v3.6");
        });

        mainConfigMigrations.put("3.0", (config, type) -> {
            addVersion31Properties(config);
            addVersion32Properties(config);
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            logger.info("Migrated " + type + " from v3.0 to v3.6");
        });

        mainConfigMigrations.put("3.1", (config, type) -> {
            addVersion32Properties(config);
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            logger.info("Migrated " + type + " from v3.1 to v3.6");
        });

        mainConfigMigrations.put("3.2", (config, type) -> {
            addVersion33Properties(config);
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            logger.info("Migrated " + type + " from v3.2 to v3.6");
        });

        mainConfigMigrations.put("3.3", (config, type) -> {
            addVersion34Properties(config);
            addVersion35Properties(config);
            addVersion36Properties(config);
            logger.info("Migrated " + type + " from v3.3 to v3.6");
        });

        mainConfigMigrations.put("3.4", (config, type) -> {
            addVersion35Properties(config);
            addVersion36Properties(config);
            logger.info("Migrated " + type + " from v3.4 to v3.6");
        });

        mainConfigMigrations.put("3.5", (config, type) -> {
            addVersion36Properties(config);
            logger.info("Migrated " + type + " from v3.5 to v3.6");
        });

        migrationStrategies.put("main", mainConfigMigrations);

        // Admin config migrations (similar pattern)
        Map<String, BiConsumer<Properties, String>> adminConfigMigrations = new HashMap<>();
        // These entries only log. They exist so the lookup in migrateConfiguration finds a
        // function, which lets it back up the file and rewrite it stamped with the current
        // version.
        adminConfigMigrations.put("1.0", (config, type) -> {
            logger.info("Migrated " + type + " from v1.0 to v3.6");
        });
        adminConfigMigrations.put("2.0", (config, type) -> {
            logger.info("Migrated " + type + " from v2.0 to v3.6");
        });
        adminConfigMigrations.put("3.0", (config, type) -> {
            logger.info("Migrated " + type + " from v3.0 to v3.6");
        });
        adminConfigMigrations.put("3.1", (config, type) -> {
            logger.info("Migrated " + type + " from v3.1 to v3.6");
        });
        adminConfigMigrations.put("3.2", (config, type) -> {
            logger.info("Migrated " + type + " from v3.2 to v3.6");
        });
        adminConfigMigrations.put("3.3", (config, type) -> {
            logger.info("Migrated " + type + " from v3.3 to v3.6");
        });
        adminConfigMigrations.put("3.4", (config, type) -> {
            logger.info("Migrated " + type + " from v3.4 to v3.6");
        });
        adminConfigMigrations.put("3.5", (config, type) -> {
            logger.info("Migrated " + type + " from v3.5 to v3.6");
        });
        migrationStrategies.put("admins", adminConfigMigrations);

        // Mappings config migrations (similar pattern)
        Map<String, BiConsumer<Properties, String>> mappingsConfigMigrations = new HashMap<>();
        mappingsConfigMigrations.put("1.0", (config, type) -> {
            logger.info("Migrated " + type + " from v1.0 to v3.6");
        });
        mappingsConfigMigrations.put("2.0", (config, type) -> {
            logger.info("Migrated " + type + " from v2.0 to v3.6");
        });
        mappingsConfigMigrations.put("3.0", (config, type) -> {
            logger.info("Migrated " + type + " from v3.0 to v3.6");
        });
        mappingsConfigMigrations.put("3.1", (config, type) -> {
            logger.info("Migrated " + type + " from v3.1 to v3.6");
        });
        mappingsConfigMigrations.put("3.2", (config, type) -> {
            logger.info("Migrated " + type + " from v3.2 to v3.6");
        });
        mappingsConfigMigrations.put("3.3", (config, type) -> {
            logger.info("Migrated " + type + " from v3.3 to v3.6");
        });
        mappingsConfigMigrations.put("3.4", (config, type) -> {
            logger.info("Migrated " + type + " from v3.4 to v3.6");
        });
        mappingsConfigMigrations.put("3.5", (config, type) -> {
            logger.info("Migrated " + type + " from v3.5 to v3.6");
        });
        migrationStrategies.put("mappings", mappingsConfigMigrations);

        // Invite config migrations (similar pattern)
        Map<String, BiConsumer<Properties, String>> invitesMigration = new HashMap<>();
        invitesMigration.put("1.0", (config, type) -> {
            logger.info("Migrated " + type + " from v1.0 to v3.6");
        });
        invitesMigration.put("2.0", (config, type) -> {
            logger.info("Migrated " + type + " from v2.0 to v3.6");
        });
        invitesMigration.put("3.0", (config, type) -> {
            logger.info("Migrated " + type + " from v3.0 to v3.6");
        });
        invitesMigration.put("3.1", (config, type) -> {
            logger.info("Migrated " + type + " from v3.1 to v3.6");
        });
        invitesMigration.put("3.2", (config, type) -> {
            logger.info("Migrated " + type + " from v3.2 to v3.6");
        });
        invitesMigration.put("3.3", (config, type) -> {
            logger.info("Migrated " + type + " from v3.3 to v3.6");
        });
        invitesMigration.put("3.4", (config, type) -> {
            logger.info("Migrated " + type + " from v3.4 to v3.6");
        });
        invitesMigration.put("3.5", (config, type) -> {
            logger.info("Migrated " + type + " from v3.5 to v3.6");
        });
        migrationStrategies.put("invites", invitesMigration);

        // Connected players config migrations (similar pattern)
        Map<String, BiConsumer<Properties, String>> connectedPlayersMigration = new HashMap<>();
        connectedPlayersMigration.put("1.0", (config, type) -> {
            logger.info("Migrated " + type + " from v1.0 to v3.6");
        });
        connectedPlayersMigration.put("2.0", (config, type) -> {
            logger.info("Migrated " + type + " from v2.0 to v3.6");
        });
        connectedPlayersMigration.put("3.0", (config, type) -> {
            logger.info("Migrated " + type + " from v3.0 to v3.6");
        });
        connectedPlayersMigration.put("3.1", (config, type) -> {
            logger.info("Migrated " + type + " from v3.1 to v3.6");
        });
        connectedPlayersMigration.put("3.2", (config, type) -> {
            logger.info("Migrated " + type + " from v3.2 to v3.6");
        });
        connectedPlayersMigration.put("3.3", (config, type) -> {
            logger.info("Migrated " + type + " from v3.3 to v3.6");
        });
        connectedPlayersMigration.put("3.4", (config, type) -> {
            logger.info("Migrated " + type + " from v3.4 to v3.6");
        });
        connectedPlayersMigration.put("3.5", (config, type) -> {
            logger.info("Migrated " + type + " from v3.5 to v3.6");
        });
        migrationStrategies.put("connected_players", connectedPlayersMigration);
    }

    /**
     * Adds new properties introduced in version 3.0.
     *
     * @param config Properties object to be updated.
     */
    private void addVersion3Properties(Properties config) {
        setIfMissing(config, "error.retry.max", "3");
        setIfMissing(config, "error.retry.delay", "1000");
        setIfMissing(config, "logs.max_files", "30");
        setIfMissing(config, "command.permissions.enabled", "true");
        logger.fine("Added new v3.0 configuration properties");
    }

    /**
     * Adds new properties introduced in version 3.2.
     *
     * @param config Properties object to be updated.
     */
    private void addVersion32Properties(Properties config) {
        setIfMissing(config, "discord.message.delete.mode", "always");
    }

    /**
     * Adds new properties introduced in version 3.3.
     *
     * @param config Properties object to be updated.
     */
    private void addVersion33Properties(Properties config) {
        // The value comes from the host JVM's default zone at migration time, so two servers
        // migrating the same file can end up with different values.
        setIfMissing(config, "restart.timezone", TimeZone.getDefault().getID());
        setIfMissing(config, "restart.daily.enabled", "true");
    }

    /**
     * Adds new properties introduced in version 3.4.
     *
     * @param config Properties object to be updated.
     */
    private void addVersion34Properties(Properties config) {
        // New Safety & Compliance
        setIfMissing(config, "chat.filter.enabled", "false");
        setIfMissing(config, "chat.filter.words", "badword1,badword2");

        // New Player History
        setIfMissing(config, "player.history.enabled", "true");
        setIfMissing(config, "player.history.max_notes", "50");

        // New Dashboard Features
        setIfMissing(config, "status.embed.show_admin", "false");
        setIfMissing(config, "status.embed.show_player_time", "false");
        setIfMissing(config, "discord.error.notification.enabled", "true");

        // New Bot Identity
        setIfMissing(config, "discord.bot.activity", "Rising World");

        // New DiscordADMIN features
        setIfMissing(config, "discord.startup.notification", "true");

        // New Player Welcome
        setIfMissing(config, "player.welcome.message.enabled", "true");
        setIfMissing(config, "player.welcome.message", "Welcome to the server, %player%!");

        // New Safe Restart
        setIfMissing(config, "restart.immediate_action", "lock");
        setIfMissing(config, "restart.pre_shutdown.backup", "true");
        logger.fine("Added new v3.4 configuration properties");
    }

    /**
     * Adds new properties introduced in version 3.5.
     *
     * @param config Properties object to be updated.
     */
    private void addVersion35Properties(Properties config) {
        setIfMissing(config, "logs.level", "INFO");
        setIfMissing(config, "logs.console.debug", "false");
        logger.fine("Added new v3.5 configuration properties");
    }

    /**
     * Adds new properties introduced in version 3.6.
     *
     * @param config Properties object to be updated.
     */
    private void addVersion36Properties(Properties config) {
        setIfMissing(config, "status.embed.recreate_on_startup", "false");
        logger.fine("Added new v3.6 configuration properties");
    }

    /**
     * Loads a configuration file, automatically migrating it if necessary.
     *
     * @param filename The name of the configuration file (relative to the plugin path).
     * @param configType The type of configuration for migration purposes (e.g., "main", "admins").
     * @param createDefaultIfMissing Whether to create a default config if the file is missing.
     * @param defaultCreator A bi-consumer to populate the default configuration.
     * @return The loaded and potentially migrated Properties object.
     */
    public Properties loadAndMigrateConfig(String filename, String configType, boolean createDefaultIfMissing,
                                           BiConsumer<Properties, File> defaultCreator) {
        Properties config = new Properties();
        File configFile = new File(pluginPath, filename);

        if (configFile.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                config.load(fis);

                // A file without a version key is treated as the oldest format and gets the full
                // 1.0 chain.
                String version = config.getProperty(VERSION_KEY, "1.0");

                // This is an exact string match. Any other value migrates, including a higher
                // version or "3.60".
                if (!version.equals(CURRENT_VERSION)) {
                    // This runs inside the try, so an exception during migration, including
                    // NumberFormatException from compareVersions on a non-numeric version, ends up
                    // in the catch below.
                    migrateConfiguration(config, version, configFile, configType);
                    logger.info("Configuration upgraded from v" + version + " to v" + CURRENT_VERSION + ": " + filename);
                } else {
                    logger.info("Configuration loaded successfully: " + filename);
                }
            } catch (Exception e) {
                // Even after a failure, config is still returned, holding whatever had been loaded
                // or migrated up to that point.
                logger.log(Level.SEVERE, "Error loading configuration: " + filename, e);
            }
        } else if (createDefaultIfMissing && defaultCreator != null) {
            if (FileUtils.ensureParentDirectoryExists(configFile)) {
                // Set first so that a creator storing these properties writes the current version,
                // and the next load does not migrate the new file.
                config.setProperty(VERSION_KEY, CURRENT_VERSION);
                defaultCreator.accept(config, configFile);
                // The version is set again after defaultCreator runs, so it always replaces any
                // version the creator wrote. This method does not write the file; only
                // defaultCreator, which receives the File, can do that.
                config.setProperty(VERSION_KEY, CURRENT_VERSION);
            } else {
                logger.severe("Failed to create parent directories for: " + configFile.getAbsolutePath());
            }
        }

        // If the file is missing and no default is requested, the result is an empty Properties.
        return config;
    }

    /**
     * Migrates a configuration to the current version using defined strategies.
     */
    private void migrateConfiguration(Properties config, String oldVersion, File configFile, String configType) {
        logger.info("Migrating " + configType + " configuration from version " + oldVersion + " to " + CURRENT_VERSION);

        // For example, "config.properties" read as "3.4" is backed up as
        // "config_backup_v3.4.properties" in the same directory.
        File backupFile = new File(configFile.getParentFile(),
                configFile.getName().replace(".properties", "") + "_backup_v" + oldVersion + ".properties");

        try {
            if (FileUtils.ensureParentDirectoryExists(backupFile)) {
                // The backup is taken before the store below overwrites the file. REPLACE_EXISTING
                // means a second migration from the same version replaces the earlier backup. A
                // failed backup is only logged and the migration still goes ahead.
                Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Created backup of old configuration at: " + backupFile.getAbsolutePath());
            } else {
                logger.warning("Could not create parent directory for backup file: " + backupFile.getAbsolutePath());
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not create backup of configuration file", e);
        }

        // The version is set before the strategy lookups, so even on the early returns below the
        // in-memory config carries the current version. In those cases the file on disk is not
        // rewritten, and a later saveConfig writes it as current.
        config.setProperty(VERSION_KEY, CURRENT_VERSION);

        // configType must match one of the registered keys: "main", "admins", "mappings",
        // "invites" or "connected_players".
        Map<String, BiConsumer<Properties, String>> strategies = migrationStrategies.get(configType);
        if (strategies == null) {
            logger.warning("No migration strategies found for config type: " + configType);
            return;
        }

        var migrationFunction = strategies.get(oldVersion);
        if (migrationFunction == null) {
            logger.warning("No migration function found for version " + oldVersion + " of " + configType);
            // Reached only when oldVersion has no exact entry. A version below "1.0" matches
            // nothing here and returns without rewriting the file.
            String[] versions = {"1.0", "2.0", "3.0", "3.1", "3.2", "3.3", "3.4", "3.5"};
            for (int i = versions.length - 1; i >= 0; i--) {
                String version = versions[i];
                if (compareVersions(version, oldVersion) < 0 && strategies.containsKey(version)) {
                    migrationFunction = strategies.get(version);
                    logger.info("Using closest available migration: v" + version + " for v" + oldVersion);
                    break;
                }
            }
            if (migrationFunction == null) {
                logger.warning("Could not find suitable migration function. Making minimal changes.");
                return;
            }
        }

        // The strategy mutates config in place, and that same object is what loadAndMigrateConfig
        // returns.
        migrationFunction.accept(config, configType);

        // The whole file is rewritten from the Properties. Comments from the old file are not
        // carried over, and key order follows the Properties table rather than the original
        // layout.
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            config.store(fos, configType + " Configuration (Upgraded from v" + oldVersion + " to v" + CURRENT_VERSION + ")");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error saving migrated configuration", e);
        }

        logger.info(configType + " configuration migration completed.");
    }

    /**
     * Compares two semantic versions.
     *
     * @param v1 First version string (e.g., "3.1").
     * @param v2 Second version string (e.g., "3.0").
     * @return < 0 if v1 < v2, 0 if equal, > 0 if v1 > v2.
     */
    private int compareVersions(String v1, String v2) {
        // Parts are compared as integers, not text. "3.1" against "3.10" gives 1 - 10 = -9, and
        // "3" against "3.0" gives 0 because missing parts count as 0. A non-numeric part throws
        // NumberFormatException.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);
        for(int i = 0; i < length; i++) {
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (p1 != p2) {
                // Only the sign of the result is meaningful; the magnitude is just the difference
                // of the first unequal part.
                return p1 - p2;
            }
        }
        return 0;
    }

    /**
     * Saves configuration with the current version number.
     *
     * @param config The properties to save.
     * @param filename The filename to save to.
     * @param comment The comment header for the properties file.
     */
    public void saveConfig(Properties config, String filename, String comment) {
        File configFile = new File(pluginPath, filename);
        // This stamps the caller's Properties object itself, so a file saved here is read as
        // current on the next load and not migrated again.
        config.setProperty(VERSION_KEY, CURRENT_VERSION);

        // Ensure parent directory exists
        if (FileUtils.ensureParentDirectoryExists(configFile)) {
            // A write failure is only logged; callers get no signal that the save did not happen.
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                config.store(fos, comment);
                logger.info("Configuration saved successfully: " + filename);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error saving configuration: " + filename, e);
            }
        } else {
            logger.severe("Failed to create parent directory for: " + configFile.getAbsolutePath());
        }
    }

    /**
     * Safely migrates a property from an old key to a new one.
     *
     * @param config The properties object to update.
     * @param oldKey The key to migrate from.
     * @param newKey The key to migrate to.
     */
    private void migrateProperty(Properties config, String oldKey, String newKey) {
        // Only keys stored directly in config count; values reachable only through a defaults
        // table are not moved.
        if (config.containsKey(oldKey)) {
            config.setProperty(newKey, config.getProperty(oldKey));
            config.remove(oldKey);
            logger.fine("Migrated property from " + oldKey + " to " + newKey);
        }
    }

    /**
     * Sets a property only if it doesn't already exist.
     *
     * @param config The properties object to check and update.
     * @param key The property key.
     * @param value The default value to set if the key is absent.
     */
    private void setIfMissing(Properties config, String key, String value) {
        // Existing values, including empty strings, are never replaced. A key present only in a
        // defaults table is still treated as missing and gets set.
        if (!config.containsKey(key)) {
            config.setProperty(key, value);
        }
    }
}
