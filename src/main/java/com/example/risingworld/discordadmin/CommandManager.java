/*
 * Connects a Discord bot to the game server. It registers a fixed set of slash commands with
 * Discord and checks each caller against a local admin list, guild permissions or a linked in-game
 * admin account. It then routes the command to a handler that calls the player, restart, status,
 * invite or history managers and answers with ephemeral follow-up messages. Per-command Discord
 * visibility comes from command_permissions.properties, which the constructor loads (or creates
 * with defaults) before a background thread registers the commands two seconds later. Registration
 * is retried with growing, jittered delays, and a success resets the retry counter. Ordinary
 * messages posted in the admin channel are optionally filtered, formatted and broadcast into the
 * game chat.
 */
package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.requests.RestAction;
import net.risingworld.api.Server;
import net.risingworld.api.objects.Player;

/**
 * Manages Discord slash commands for server administration and Discord-to-game chat
 * 
 * <p>The CommandManager provides a Discord interface for server management and player
 * moderation. It handles registration of slash commands, processing of command executions,
 * and implementations of all admin functionality. It also relays messages from the
 * Discord admin channel into the game.</p>
 * 
 * <p>Key features:</p>
 * <ul>
 *   <li>Slash command registration and permission management</li>
 *   <li>Command processing for player management</li>
 *   <li>Chat relay from Discord to the game</li>
 *   <li>Role invitation system for Discord integration</li>
 *   <li>Server restart scheduling and control</li>
 * </ul>
 */
public class CommandManager extends ListenerAdapter {
    private final PluginLogger logger;
    private final DiscordService discordService;
    private final PlayerManager playerManager;
    private final RestartManager restartManager;
    private final StatusManager statusManager;
    private final ConfigManager configManager;
    private final InviteManager inviteManager;
    private ScheduledExecutorService commandScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Counts retries scheduled since the last successful registration. retryCommandRegistration
     * increments it before each wait, and the success callback in registerCommands sets it back to
     * 0.
     */
    private int commandRegistrationRetries = 0;
    /**
     * Upper bound for commandRegistrationRetries. Once it is reached, no further attempt is
     * scheduled and an error notice goes to the admin channel instead.
     */
    private static final int MAX_REGISTRATION_RETRIES = 5;
    /**
     * Maps a Discord user ID to a flag. isAuthorized accepts an ID only when its value is "true"
     * in any letter case. The promote and demote handlers change this same object and persist it
     * through the config manager.
     */
    private final Properties authorizedAdmins;
    
    /**
     * Per-command overrides read by createCommand, keyed as name.enabled and name.roles. The
     * object is replaced whole on each load and when defaults are created.
     */
    private Properties commandPermissions;
    private static final String PERMISSIONS_FILENAME = "command_permissions.properties";
    /**
     * Directory holding the permissions file. It is combined with PERMISSIONS_FILENAME for both
     * loading and saving.
     */
    private final String pluginPath;

    /**
     * Backs the warn, note, history and delete_note handlers.
     */
    private PlayerHistoryManager playerHistoryManager;
    /**
     * Starts as true, so admin-channel messages reach the game until setRelayDiscordToGame(false)
     * is called.
     */
    private boolean relayDiscordToGame = true;
    /**
     * Optional. When it is null or reports itself disabled, relayed text goes through unchanged.
     */
    private ChatFilter chatFilter;
    /**
     * Must be set before the first relayed message arrives, because onMessageReceived calls
     * replace on it directly.
     */
    private String discordToGameFormat;
    
    /**
     * Sets the chat filter for Discord-to-game messages
     *
     * @param chatFilter The chat filter to use for message filtering
     */
    public void setChatFilter(ChatFilter chatFilter) {
        this.chatFilter = chatFilter;
    }

    /**
     * Sets whether admin channel messages are relayed to the game
     *
     * @param relay true to relay Discord messages into the game chat
     */
    public void setRelayDiscordToGame(boolean relay) {
        this.relayDiscordToGame = relay;
    }

    /**
     * Sets the format for Discord-to-game messages
     * <p>Format string can include %author% for the Discord username and
     * %message% for the message content.</p>
     *
     * @param format The format string for Discord messages in game
     */
    public void setDiscordToGameFormat(String format) {
        // onMessageReceived substitutes placeholders with String.replace, so every occurrence of
        // each placeholder in the format is filled in.
        this.discordToGameFormat = format;
    }
        
    /**
     * Default permission levels for all commands
     * Maps command names to their default Discord permission requirements
     */
    private static final Map<String, DefaultMemberPermissions> DEFAULT_COMMAND_PERMISSIONS = 
        new HashMap<String, DefaultMemberPermissions>() {{
            // Fallback table, used only by createCommand when its caller passes null permissions.
            // ENABLED lets any member see the command by default, while enabledFor limits default
            // visibility to members holding the listed permissions. The registration list in
            // registerCommands passes explicit values, and those take precedence over these
            // entries.
            put("players", DefaultMemberPermissions.ENABLED);
            put("link", DefaultMemberPermissions.ENABLED);
            put("kick", DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR));
            put("ban", DefaultMemberPermissions.enabledFor(Permission.BAN_MEMBERS, Permission.ADMINISTRATOR));
            put("unban", DefaultMemberPermissions.enabledFor(Permission.BAN_MEMBERS, Permission.ADMINISTRATOR));
            put("teleport", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
            put("broadcast", DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR));
            put("promote", DefaultMemberPermissions.enabledFor(Permission.MANAGE_ROLES, Permission.ADMINISTRATOR));
            put("demote", DefaultMemberPermissions.enabledFor(Permission.MANAGE_ROLES, Permission.ADMINISTRATOR));
            put("restart", DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR));
            put("refresh_status", DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR));
            put("reload_config", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
            put("reset_discord_connection", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
            put("send_discord_invite", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
            put("create_invite", DefaultMemberPermissions.enabledFor(Permission.CREATE_INSTANT_INVITE, Permission.ADMINISTRATOR));
            put("link_invite", DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR));
            put("delete_invite", DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR));
            put("list_invites", DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR));
            // Commands registered elsewhere but missing from this table, such as warn or
            // restart_time, would resolve to DISABLED in createCommand if they were ever passed
            // null permissions.
            put("set_default_invite", DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));
        }};
    
    /**
     * Creates a new CommandManager instance
     * 
     * Initializes all components and manager dependencies, loads command
     * permissions from configuration, and schedules command registration.
     * 
     * @param logger Logger for reporting command activities
     * @param discordService Discord service for command handling
     * @param playerManager Player manager for player operations
     * @param restartManager Restart manager for server restarts
     * @param statusManager Status manager for status updates
     * @param configManager Configuration manager for settings
     * @param authorizedAdmins List of authorized admin Discord IDs
     * @param pluginPath Path to the plugin directory
     * @param inviteManager Invite manager for Discord invites
     * @param playerHistoryManager Player history manager for player history tracking
     */
    public CommandManager(PluginLogger logger, DiscordService discordService, 
                        PlayerManager playerManager, RestartManager restartManager,
                        StatusManager statusManager, ConfigManager configManager, 
                        Properties authorizedAdmins, String pluginPath, 
                        InviteManager inviteManager, PlayerHistoryManager playerHistoryManager) {
        // The dependencies are stored before the registration thread starts, because that thread
        // reads discordService and commandPermissions.
        this.logger = logger;
        this.discordService = discordService;
        this.playerManager = playerManager;
        this.restartManager = restartManager;
        this.statusManager = statusManager;
        this.configManager = configManager;
        this.authorizedAdmins = authorizedAdmins;
        this.pluginPath = pluginPath;
        this.inviteManager = inviteManager;
        this.playerHistoryManager = playerHistoryManager;
        
        // Permissions must be loaded before registration, since createCommand consults
        // commandPermissions for every command; until this call the field is null.
        loadCommandPermissions();
        
        // Registration runs on its own named thread after a two-second pause, so the constructor
        // returns at once. If JDA is still not connected after the pause, registerCommands takes
        // the retry path instead of failing outright.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                registerCommands();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so it stays visible. No registration or retry is
                // attempted after an interrupt.
                Thread.currentThread().interrupt();
                logger.warning("Initial command registration was interrupted");
            }
        }, "CommandRegistration-Initial").start();
    }

    /**
     * Loads command permissions configuration from file
     * 
     * If the permissions file doesn't exist, creates a default one.
     */
    private void loadCommandPermissions() {
        // A fresh Properties object is created on every call. If reading fails it stays empty, and
        // createCommand then uses each command's passed-in default.
        commandPermissions = new Properties();
        File permissionsFile = new File(pluginPath, PERMISSIONS_FILENAME);
        
        // Only a missing file triggers creation of a default file. An existing file that cannot be
        // read is left alone, and the error is only logged.
        if (permissionsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(permissionsFile)) {
                commandPermissions.load(fis);
                logger.info("Loaded command permissions configuration");
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to load command permissions", e);
            }
        } else {
            createDefaultCommandPermissions(permissionsFile);
        }
    }

    /**
     * Creates default command permissions configuration
     * 
     * Sets up default permission settings for common commands.
     * 
     * @param file The file to write the default configuration to
     */
    private void createDefaultCommandPermissions(File file) {
        try {
            // Creates the plugin directory when needed. If it cannot be made, the failure shows up
            // as the IOException from opening the output stream below.
            file.getParentFile().mkdirs();
            
            // The defaults are set in memory before writing, so they apply for this run even if
            // storing them fails.
            commandPermissions = new Properties();
            
            // Role lists hold JDA Permission enum names separated by commas. createCommand turns
            // this entry into enabledFor(ADMINISTRATOR, KICK_MEMBERS).
            commandPermissions.setProperty("kick.enabled", "true");
            commandPermissions.setProperty("kick.roles", "ADMINISTRATOR,KICK_MEMBERS");
            
            commandPermissions.setProperty("ban.enabled", "true");
            commandPermissions.setProperty("ban.roles", "ADMINISTRATOR,BAN_MEMBERS");
            
            // An empty roles value makes createCommand enable the command for everyone.
            commandPermissions.setProperty("players.enabled", "true");
            commandPermissions.setProperty("players.roles", "");
            
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Properties.store writes the comment line and a timestamp header before the
                // key=value pairs.
                commandPermissions.store(fos, "Discord Command Permissions Configuration");
                logger.info("Created default command permissions configuration");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to create command permissions file", e);
        }
    }

    /**
     * Saves current command permissions to configuration file
     */
    public void saveCommandPermissions() {
        // Overwrites the whole file with the in-memory map. Saved changes reach Discord only when
        // registerCommands runs again, because permissions are applied at registration time.
        File permissionsFile = new File(pluginPath, PERMISSIONS_FILENAME);
        
        try (FileOutputStream fos = new FileOutputStream(permissionsFile)) {
            commandPermissions.store(fos, "Discord Command Permissions Configuration");
            logger.info("Saved command permissions configuration");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to save command permissions", e);
        }
    }  

    /**
     * Registers all Discord slash commands
     * 
     * Creates and queues registration of all administrative and general commands
     * with the Discord API. Retries registration when JDA is not ready or
     * the request fails.
     */
    private void registerCommands() {
        // Any exception thrown while building or queueing the command list is caught below and
        // counted as a failed attempt.
        try {
            JDA jda = discordService.getJDA();
            // A null JDA counts as a failed attempt and uses up one retry.
            if (jda == null) {
                logger.warning("Cannot register commands: JDA is null");
                retryCommandRegistration();
                return;
            }
            
            // Commands are sent only once JDA reports CONNECTED. Any other status, such as still
            // loading or reconnecting, is treated like a failure and retried later.
            if (jda.getStatus() != JDA.Status.CONNECTED) {
                logger.warning("JDA not fully connected yet, scheduling command registration for later");
                retryCommandRegistration();
                return;
            }
            
            // Built once and attached to the ban command's time option, so Discord offers only
            // these values for that option.
            List<Command.Choice> timeChoices = createTimeChoices();
            
            // updateCommands replaces the bot's whole global command set with this list. A command
            // left out here disappears from Discord, and a case handled in
            // onSlashCommandInteraction is callable only if it appears here. Each entry goes
            // through createCommand, so the permissions file can override the visibility passed
            // in. Options marked true are required and Discord enforces them; the others may
            // arrive as null, and handlers must check for that.
            jda.updateCommands().addCommands(
                createCommand("players", "List all online players", DefaultMemberPermissions.ENABLED),
                createCommand("refresh_status", "Refresh the server status message", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR)),
                createCommand("kick", "Kick a player from the server", 
                    DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "reason", "Reason for kick", false),
                createCommand("ban", "Ban a player from the server", 
                    DefaultMemberPermissions.enabledFor(Permission.BAN_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "reason", "Reason for ban", false)
                    .addOptions(new OptionData(OptionType.INTEGER, "time", "Ban duration in minutes (-1 for permanent)")
                        .addChoices(timeChoices)
                        .setRequired(false)),
                createCommand("unban", "Unban a player from the server", 
                    DefaultMemberPermissions.enabledFor(Permission.BAN_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true),
                createCommand("teleport", "Teleport a player", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.NUMBER, "x", "X coordinate", false)
                    .addOption(OptionType.NUMBER, "y", "Y coordinate", false)
                    .addOption(OptionType.NUMBER, "z", "Z coordinate", false)
                    .addOption(OptionType.STRING, "target", "Target player", false),
                createCommand("broadcast", "Broadcast a message to all players", 
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "message", "Message to broadcast", true),
                createCommand("restart", "Schedule server restart", 
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER, Permission.ADMINISTRATOR)),
                createCommand("reload_config", "Reload plugin configuration files", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR)),
                createCommand("link", "Link your Discord account to your game account", 
                    DefaultMemberPermissions.ENABLED)
                    .addOption(OptionType.STRING, "username", "Your in-game username", true),
                createCommand("promote", "Promote a player to admin", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true),
                createCommand("demote", "Demote a player from admin", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true),
                createCommand("reset_discord_connection", "Reset Discord connection status for a player", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true),
                createCommand("send_discord_invite", "Send Discord invite to a specific player", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "invite_code", "Discord invite code (without discord.gg/)", false),
                createCommand("create_invite", "Create an invite link that assigns a role", 
                    DefaultMemberPermissions.enabledFor(Permission.CREATE_INSTANT_INVITE, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "channel", "Channel ID to create invite for", true)
                    .addOption(OptionType.STRING, "role", "Role ID to assign", true)
                    .addOption(OptionType.INTEGER, "max_uses", "Maximum number of uses (0 for unlimited)", false)
                    .addOption(OptionType.INTEGER, "expiration_hours", "Hours until expiration (0 for never)", false),
                createCommand("link_invite", "Link an existing invite with a role", 
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "channel", "Channel ID where the invite exists", true)
                    .addOption(OptionType.STRING, "code", "Invite code to link", true)
                    .addOption(OptionType.STRING, "role", "Role ID to assign", true),
                createCommand("delete_invite", "Delete a role invite", 
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "code", "Invite code to delete", true),
                createCommand("restart_enable", "Enable or disable automatic server restarts", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.BOOLEAN, "enabled", "Whether restarts should be enabled", true),
                createCommand("restart_time", "Set the daily restart time", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "time", "Time in HH:MM format (24-hour)", true),
                createCommand("restart_timezone", "Set the timezone for restarts", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "timezone", "Timezone ID", true),
                createCommand("list_timezones", "List available timezones", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.BOOLEAN, "common_only", "Show only common timezones", false),
                createCommand("warn", "Add a warning to a player", 
                    DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "reason", "Warning reason", true),
                createCommand("note", "Add a note to a player's history", 
                    DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "note", "Note text", true),
                createCommand("history", "View a player's history", 
                    DefaultMemberPermissions.enabledFor(Permission.KICK_MEMBERS, Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true),
                createCommand("delete_note", "Delete a note from a player's history", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "player", "Player name", true)
                    .addOption(OptionType.STRING, "note_id", "Note ID to delete", true),
                createCommand("list_invites", "List all role invites", 
                    DefaultMemberPermissions.enabledFor(Permission.MANAGE_CHANNEL, Permission.ADMINISTRATOR)),
                createCommand("set_default_invite", "Set the default Discord invite for automatic player invites", 
                    DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR))
                    .addOption(OptionType.STRING, "invite_code", "Discord invite code (without discord.gg/)", true)
            ).queue(
                success -> {
                    // Resets the counter so that a later registration failure gets the full number
                    // of retries again.
                    commandRegistrationRetries = 0;
                    logger.info("Successfully registered slash commands");
                },
                error -> {
                    // Errors reported by Discord for this request arrive in this callback on a JDA
                    // thread and enter the same retry path as the readiness checks above.
                    logger.log(Level.SEVERE, "Failed to register slash commands: " + error.getMessage(), error);
                    retryCommandRegistration();
                }
            );
        } catch (Exception e) {
            // Synchronous failures, such as an exception while building the command data, also use
            // up a retry.
            logger.log(Level.SEVERE, "Error registering commands", e);
            retryCommandRegistration();
        }
    }

    /**
     * Retry registration with exponential backoff
     * Uses a separate daemon scheduler for each retry
     */
    private void retryCommandRegistration() {
        // The counter is checked before it is incremented, so at most five retries follow the
        // first attempt, six registration calls in total, before giving up.
        if (commandRegistrationRetries >= MAX_REGISTRATION_RETRIES) {
            logger.severe("Failed to register commands after " + MAX_REGISTRATION_RETRIES + " attempts. Giving up.");
            
            // The failure notice is sent only when an admin channel exists. If sending fails, the
            // error is logged and swallowed, so nothing is thrown back to the caller.
            if (discordService != null && discordService.getAdminChannel() != null) {
                discordService.sendAdminMessage("\u274c **ERROR**: Failed to register Discord commands after multiple attempts. " +
                                            "Please check bot permissions and try restarting the server or using `/reload_config`.")
                    .exceptionally(e -> {
                        logger.warning("Could not send command registration failure notification: " + e.getMessage());
                        return null;
                    });
            }
            return;
        }
        
        // The delay grows with the attempt number: the base is 2 to the power of the attempt, plus
        // random jitter below min(30, base). Attempt 1 waits 2 to 3 seconds, attempt 3 waits 8 to
        // 15, and attempt 5 waits 32 to 61.
        commandRegistrationRetries++;
        int baseDelay = (int)Math.pow(2, commandRegistrationRetries);
        int jitter = (int)(Math.random() * Math.min(30, baseDelay));
        int delaySeconds = baseDelay + jitter;
        // The 120-second cap only takes effect from attempt 7, where the base alone is 128.
        // Attempt 6 peaks at 64 plus 29, which is 93.
        delaySeconds = Math.min(delaySeconds, 120);
        
        logger.info("Will retry command registration in " + delaySeconds + " seconds " + 
                "(attempt " + commandRegistrationRetries + " of " + MAX_REGISTRATION_RETRIES + ")");
        
        // A new single-thread scheduler is created for each retry, and its thread name carries the
        // attempt number. The thread is a daemon, so a pending retry does not keep the JVM running
        // at shutdown.
        ScheduledExecutorService retryScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CommandRegistration-Retry-" + commandRegistrationRetries);
            t.setDaemon(true);
            return t;
        });
        
        // registerCommands handles its own errors and schedules the next retry itself, so this
        // catch only covers failures that escape it. The finally block shuts this scheduler down
        // once its single task has run; any further retry creates a fresh scheduler of its own.
        retryScheduler.schedule(() -> {
            try {
                registerCommands();
            } catch (Exception e) {
                logger.warning("Command registration retry " + commandRegistrationRetries + " failed: " + e.getMessage());
                retryCommandRegistration();
            } finally {
                retryScheduler.shutdown();
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }
    
    /**
     * Creates a list of time choices for ban durations
     * 
     * @return List of time choices for ban commands
     */
    private List<Command.Choice> createTimeChoices() {
        // Values are minutes. -1 is the permanent choice, and it is also the value
        // handleBanCommand uses when no time is given.
        List<Command.Choice> timeChoices = new ArrayList<>();
        timeChoices.add(new Command.Choice("1 minute", 1));
        timeChoices.add(new Command.Choice("5 minutes", 5));
        timeChoices.add(new Command.Choice("15 minutes", 15));
        timeChoices.add(new Command.Choice("30 minutes", 30));
        timeChoices.add(new Command.Choice("1 hour", 60));
        timeChoices.add(new Command.Choice("6 hours", 360));
        timeChoices.add(new Command.Choice("12 hours", 720));
        timeChoices.add(new Command.Choice("1 day", 1440));
        timeChoices.add(new Command.Choice("1 week", 10080));
        timeChoices.add(new Command.Choice("Permanent", -1));
        return timeChoices;
    }
    
    /**
     * Creates a command with configurable permissions
     * 
     * Builds a slash command with the specified name, description, and options,
     * applying permissions from the command permissions configuration.
     * 
     * @param name The name of the command
     * @param description The description of the command
     * @param defaultPermissions Default permissions to use if not configured
     * @return A configured SlashCommandData instance
     */
    private SlashCommandData createCommand(String name, String description, DefaultMemberPermissions defaultPermissions) {
        // The property keys come from the command name, for example kick.enabled and kick.roles.
        String enabledKey = name + ".enabled";
        String rolesKey = name + ".roles";
        
        // A null default is resolved only here: commands missing from DEFAULT_COMMAND_PERMISSIONS
        // get DISABLED, and listed ones get their table value. A non-null argument is kept as
        // given.
        if (!DEFAULT_COMMAND_PERMISSIONS.containsKey(name) && defaultPermissions == null) {
            defaultPermissions = DefaultMemberPermissions.DISABLED;
        } else if (defaultPermissions == null) {
            defaultPermissions = DEFAULT_COMMAND_PERMISSIONS.get(name);
        }
        
        // Overrides apply only when name.enabled is present. If it is absent, the roles key is
        // ignored entirely and the resolved default is used.
        if (commandPermissions.containsKey(enabledKey)) {
            // parseBoolean accepts only "true" in any letter case. Any other value, such as "yes"
            // or "1", disables the command.
            boolean isEnabled = Boolean.parseBoolean(commandPermissions.getProperty(enabledKey, "false"));
            if (!isEnabled) {
                defaultPermissions = DefaultMemberPermissions.DISABLED;
                logger.info("Command disabled by configuration: " + name);
                return Commands.slash(name, description)
                        .setDefaultPermissions(defaultPermissions);
            }
            
            // An enabled command with no roles key keeps the default that was passed in.
            if (commandPermissions.containsKey(rolesKey)) {
                String rolesString = commandPermissions.getProperty(rolesKey, "");
                String[] roles = rolesString.split(",");
                
                // An empty roles value, as in the default players.roles entry, opens the command
                // to every member, whatever default was passed.
                if (rolesString.isEmpty()) {
                    defaultPermissions = DefaultMemberPermissions.ENABLED;
                    logger.info("Command enabled for everyone: " + name);
                    return Commands.slash(name, description)
                            .setDefaultPermissions(defaultPermissions);
                }
                
                List<Permission> parsedPermissions = new ArrayList<>();
                
                // Each comma-separated entry is trimmed and matched against Permission enum names
                // with case-sensitive valueOf. "ADMINISTRATOR, BAN_MEMBERS" yields both
                // permissions, while "admin" is logged as invalid and skipped.
                for (String role : roles) {
                    role = role.trim();
                    if (!role.isEmpty()) {
                        try {
                            Permission permission = Permission.valueOf(role);
                            parsedPermissions.add(permission);
                            logger.fine("Added permission " + permission + " for command: " + name);
                        } catch (IllegalArgumentException e) {
                            logger.warning("Invalid permission '" + role + "' for command: " + name);
                        }
                    }
                }
                
                // If every entry is invalid, for example roles=foo,bar, the command is registered
                // DISABLED instead of falling back to the passed default.
                if (!parsedPermissions.isEmpty()) {
                    defaultPermissions = DefaultMemberPermissions.enabledFor(parsedPermissions.toArray(new Permission[0]));
                    logger.info("Applied custom permissions for command: " + name);
                } else {
                    defaultPermissions = DefaultMemberPermissions.DISABLED;
                    logger.warning("No valid permissions for command: " + name + ", defaulting to DISABLED");
                }
            }
        }
        
        // Reached when no override applied, or when the roles key produced at least one valid
        // permission.
        return Commands.slash(name, description)
                .setDefaultPermissions(defaultPermissions);
    }

    /**
     * Handles messages from Discord and relays them to the game
     * 
     * <p>This method is called for every message received in Discord. It ignores
     * bot messages and messages outside the admin channel, relaying the remaining
     * non-command messages to the game.</p>
     * 
     * @param event The message event containing the Discord message
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Only human messages in the configured admin channel are relayed. Bot messages are
        // dropped, which also stops the bot from relaying its own posts, and nothing is relayed
        // when no admin channel is configured.
        if (event.getAuthor().isBot() || discordService.getAdminChannel() == null || 
            !event.getChannel().getId().equals(discordService.getAdminChannel().getId())) {
            return;
        }
        
        // Raw content starting with a slash is skipped, so command-like text is not echoed into
        // the game. setRelayDiscordToGame can switch relaying off entirely.
        if (relayDiscordToGame && !event.getMessage().getContentRaw().startsWith("/")) {
            // Uses the Discord username from the User object, not a server nickname.
            String author = event.getAuthor().getName();
            String content = event.getMessage().getContentRaw();
            
            // Filtering runs on the content alone, before formatting, so the format text itself is
            // never filtered.
            if (chatFilter != null && chatFilter.isEnabled()) {
                content = chatFilter.filterMessage(content);
            }
            
            // With the format "[Discord] %author%: %message%", author user1 and content hi, the
            // broadcast reads "[Discord] user1: hi". The author is substituted first and the
            // message text second.
            String formattedMessage = discordToGameFormat
                    .replace("%author%", author)
                    .replace("%message%", content);
                    
            // Sent to every connected player.
            Server.broadcastTextMessage(formattedMessage);
        }
    }
    
    /**
     * Handles all slash command interactions
     * 
     * <p>This method is called when a user uses any slash command. It checks
     * the user's authorization before dispatching to the command handler.</p>
     * 
     * @param event The slash command interaction event
     */
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // The reply is deferred as ephemeral straight away, so Discord's short acknowledgement
        // window is met even when a handler is slow. Every later answer therefore goes out as an
        // ephemeral follow-up through event.getHook().
        event.deferReply(true).queue();
        
        try {
            String commandName = event.getName();
            logger.fine("Received slash command: " + commandName);
            
            // Every command passes this check, including players and link, which Discord shows to
            // all members. A member who is not on the admin list, not a guild admin and not a
            // linked game admin is refused here.
            if (!isAuthorized(event.getUser().getId())) {
                event.getHook().sendMessage("You are not authorized to use this command.").setEphemeral(true).queue();
                logger.warning("Unauthorized command attempt: " + commandName + " by " + event.getUser().getName());
                return;
            }
            
            // Handlers return false for failures they report to the user. Only a true result is
            // logged as an executed command.
            boolean success = false;
            
            // Each case must match a name registered in registerCommands exactly. A name without a
            // case here reaches the default branch.
            switch (commandName) {
                case "players":
                    success = handlePlayersCommand(event);
                    break;
                case "refresh_status":
                    success = handleRefreshStatusCommand(event);
                    break;
                case "kick":
                    success = handleKickCommand(event);
                    break;
                case "ban":
                    success = handleBanCommand(event);
                    break;
                case "unban":
                    success = handleUnbanCommand(event);
                    break;
                case "teleport":
                    success = handleTeleportCommand(event);
                    break;
                case "broadcast":
                    success = handleBroadcastCommand(event);
                    break;
                case "restart":
                    success = handleRestartCommand(event);
                    break;
                case "reload_config":
                    success = handleReloadConfigCommand(event);
                    break;
                case "link":
                    success = handleLinkCommand(event);
                    break;
                case "promote":
                    success = handlePromoteCommand(event);
                    break;
                case "demote":
                    success = handleDemoteCommand(event);
                    break;
                case "reset_discord_connection":
                    success = handleResetDiscordConnectionCommand(event);
                    break;
                case "send_discord_invite":
                    success = handleSendDiscordInviteCommand(event);
                    break;
                case "create_invite":
                    success = handleCreateInviteCommand(event);
                    break;
                case "link_invite":
                    success = handleLinkInviteCommand(event);
                    break;
                case "delete_invite":
                    success = handleDeleteInviteCommand(event);
                    break;
                case "list_invites":
                    success = handleListInvitesCommand(event);
                    break;
                case "set_default_invite":
                    success = handleSetDefaultInviteCommand(event);
                    break;
                case "restart_enable":
                    success = handleRestartEnableCommand(event);
                    break;
                case "restart_time":
                    success = handleRestartTimeCommand(event);
                    break;
                case "restart_timezone":
                    success = handleRestartTimezoneCommand(event);
                    break;
                case "list_timezones":
                    success = handleListTimezonesCommand(event);
                    break;
                case "warn":
                    success = handleWarnCommand(event);
                    break;
                case "note":
                    success = handleNoteCommand(event);
                    break;
                case "history":
                    success = handleHistoryCommand(event);
                    break;
                case "delete_note":
                    success = handleDeleteNoteCommand(event);
                    break;
                default:
                    // Reached for any command name that has no handler; the user gets an ephemeral
                    // notice and nothing is logged as executed.
                    event.getHook().sendMessage("Unknown command: " + commandName).setEphemeral(true).queue();
                    break;
            }
            
            if (success) {
                logger.info("User " + event.getUser().getName() + " executed command: " + commandName);
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error processing command: " + event.getName(), e);
            // Sending the error can itself fail, for example once the interaction token has
            // expired, so it is guarded separately.
            try {
                event.getHook().sendMessage("An error occurred: " + e.getMessage()).setEphemeral(true).queue();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to send error message", ex);
            }
        }
    }
    
    /**
     * Handle restart_enable command
     * 
     * Enables or disables automatic server restarts.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleRestartEnableCommand(SlashCommandInteractionEvent event) {
        // The enabled option is registered as required, so getOption is used without a null check.
        boolean enabled = event.getOption("enabled").getAsBoolean();
        
        restartManager.setRestartEnabled(enabled);
        
        String status = enabled ? "enabled" : "disabled";
        event.getHook().sendMessage("Automatic server restarts have been " + status + ".").setEphemeral(true).queue();
        
        return true;
    }
    
    /**
     * Handle restart_time command
     * 
     * Sets the time for daily server restarts.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleRestartTimeCommand(SlashCommandInteractionEvent event) {
        String time = event.getOption("time").getAsString();
        
        // Accepts one- or two-digit hours from 0 to 23 and two-digit minutes. "7:05", "07:05" and
        // "23:59" pass; "24:00", "12:60" and "7:5" are rejected before the restart manager is
        // called.
        if (!time.matches("^([0-1]?[0-9]|2[0-3]):[0-5][0-9]$")) {
            event.getHook().sendMessage("Invalid time format. Please use HH:MM format (24-hour).").setEphemeral(true).queue();
            return false;
        }
        
        boolean success = restartManager.setRestartTime(time);
        
        if (success) {
            // The confirmation adds the restart manager's current timezone, for example "04:00 UTC
            // (Coordinated Universal Time)".
            TimeZone tz = restartManager.getTimeZone();
            event.getHook().sendMessage("Daily restart time set to: " + time + " " + 
                tz.getID() + " (" + tz.getDisplayName() + ")").setEphemeral(true).queue();
            
            // A second follow-up reminds the user when the time was saved but automatic restarts
            // are switched off.
            if (!restartManager.isRestartEnabled()) {
                event.getHook().sendMessage("Note: Automatic restarts are currently disabled. " + 
                    "Use `/restart_enable enabled:true` to enable them.").setEphemeral(true).queue();
            }
        } else {
            event.getHook().sendMessage("Failed to set restart time.").setEphemeral(true).queue();
        }
        
        return success;
    }
    
    /**
     * Handle restart_timezone command
     * 
     * Sets the timezone for daily restarts.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleRestartTimezoneCommand(SlashCommandInteractionEvent event) {
        String timezoneId = event.getOption("timezone").getAsString();
        
        // The restart manager validates the ID. A false result produces the hint to run
        // /list_timezones.
        boolean success = restartManager.setRestartTimezone(timezoneId);
        
        if (success) {
            // The ID shown is read back from the restart manager, not echoed from the input.
            TimeZone tz = restartManager.getTimeZone();
            event.getHook().sendMessage("Restart timezone set to: " + tz.getID() + " " + 
                "(" + tz.getDisplayName() + ")").setEphemeral(true).queue();
            
            if (!restartManager.isRestartEnabled()) {
                event.getHook().sendMessage("Note: Automatic restarts are currently disabled. " + 
                    "Use `/restart_enable enabled:true` to enable them.").setEphemeral(true).queue();
            }
        } else {
            event.getHook().sendMessage("Invalid timezone ID: " + timezoneId + "\n" + 
                "Use `/list_timezones` to see available timezones.").setEphemeral(true).queue();
        }
        
        return success;
    }

    /**
     * Handles the warn command for adding warnings to players
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleWarnCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        String reason = event.getOption("reason").getAsString();
        // The invoker's Discord username is recorded as the staff member.
        String staffName = event.getUser().getName();
        
        boolean success = playerHistoryManager.addPlayerWarning(playerName, staffName, reason);
        
        if (success) {
            // The in-game notice is sent only to an online player. An offline player still gets
            // the history entry but no message.
            Player player = Server.getPlayerByName(playerName);
            if (player != null) {
                player.sendTextMessage("\u00a7c[WARNING] \u00a7f" + reason);
            }
            
            event.getHook().sendMessage("Warning added to " + playerName + "'s history.")
                  .setEphemeral(true).queue();
        } else {
            event.getHook().sendMessage("Failed to add warning to player: " + playerName)
                  .setEphemeral(true).queue();
        }
        
        return success;
    }

    /**
     * Handles the note command for adding notes to a player's history
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleNoteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        String note = event.getOption("note").getAsString();
        String staffName = event.getUser().getName();
        
        boolean success = playerHistoryManager.addPlayerNote(playerName, staffName, note, "note");
        
        if (success) {
            event.getHook().sendMessage("Note added to " + playerName + "'s history.")
                  .setEphemeral(true).queue();
        } else {
            event.getHook().sendMessage("Failed to add note to player: " + playerName)
                  .setEphemeral(true).queue();
        }
        
        return success;
    }

    /**
     * Handles the history command for viewing a player's history
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleHistoryCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        
        // The report is sent as a single follow-up, and the handler always returns true, whatever
        // the report contains.
        String report = playerHistoryManager.generateModerationReport(playerName);
        event.getHook().sendMessage(report).setEphemeral(true).queue();
        return true;
    }

    /**
     * Handles the delete_note command for removing notes from a player's history
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleDeleteNoteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        String noteId = event.getOption("note_id").getAsString();
        String staffName = event.getUser().getName();
        
        // The staff name is passed along with the note ID. A false result is reported to the user
        // as an unknown note ID.
        boolean success = playerHistoryManager.deleteNote(playerName, noteId, staffName);
        
        if (success) {
            event.getHook().sendMessage("Note deleted from " + playerName + "'s history.")
                  .setEphemeral(true).queue();
        } else {
            event.getHook().sendMessage("Failed to delete note. Make sure the note ID exists.")
                  .setEphemeral(true).queue();
        }
        
        return success;
    }
    
    /**
     * Handle list_timezones command
     * 
     * Lists available timezones, optionally filtered to common timezones.
     * Handles messages over Discord's 2000 character limit by splitting into multiple messages.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleListTimezonesCommand(SlashCommandInteractionEvent event) {
        // common_only is optional, so a missing option counts as false and the full list is shown.
        boolean commonOnly = event.getOption("common_only") != null && 
                            event.getOption("common_only").getAsBoolean();
        
        String[] timezones;
        if (commonOnly) {
            timezones = restartManager.getCommonTimezones();
        } else {
            timezones = restartManager.getAvailableTimezones();
        }
        
        StringBuilder sb = new StringBuilder();
        // The two branches close the bold header differently, so both produce balanced ** pairs.
        sb.append("**Available Timezones");
        if (commonOnly) {
            sb.append(" (Common)**");
        } else {
            sb.append("**");
        }
        sb.append("\n");
        
        // The current wall-clock time in the configured restart timezone is computed once and
        // shown in both layouts.
        TimeZone currentTz = restartManager.getTimeZone();
        SimpleDateFormat currentFormat = new SimpleDateFormat("HH:mm");
        currentFormat.setTimeZone(currentTz);
        String currentTime = currentFormat.format(new Date());
        
        if (commonOnly) {
            // One formatter is reused for every listed zone; its timezone is reset before each
            // format call.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sb.append("Current timezone: ").append(currentTz.getID());
            sb.append(" (").append(currentTz.getDisplayName()).append(")");
            sb.append(" - Current time: ").append(currentTime).append("\n\n");
            
            for (String tzId : timezones) {
                // TimeZone.getTimeZone returns GMT for an unknown ID instead of failing, so such
                // an entry is listed with GMT's name and time.
                TimeZone tz = TimeZone.getTimeZone(tzId);
                sdf.setTimeZone(tz);
                String tzTime = sdf.format(new Date());
                
                sb.append("\u2022 `").append(tzId).append("` - ");
                sb.append(tz.getDisplayName()).append(" - ");
                sb.append("Current time: ").append(tzTime);
                
                // Marks the entry whose ID exactly equals the configured zone's ID.
                if (tzId.equals(currentTz.getID())) {
                    sb.append(" (current)");
                }
                sb.append("\n");
            }
            
            sb.append("\nUse `/restart_timezone timezone:\"timezone_id\"` to set timezone.");
        } else {
            sb.append("Current timezone: ").append(currentTz.getID());
            sb.append(" - Current time: ").append(currentTime).append("\n\n");
            
            // Groups IDs by the text before the first slash. America/New_York and
            // America/Argentina/Salta both go under America, and an ID without a slash, such as
            // UTC, goes under Other.
            Map<String, List<String>> regionMap = new HashMap<>();
            
            for (String tzId : timezones) {
                String region = tzId.contains("/") ? tzId.substring(0, tzId.indexOf('/')) : "Other";
                regionMap.computeIfAbsent(region, k -> new ArrayList<>()).add(tzId);
            }
            
            // HashMap iteration order is unspecified, so regions appear in no fixed order. IDs
            // inside a region keep the order in which the restart manager returned them.
            for (String region : regionMap.keySet()) {
                sb.append("**").append(region).append("**:\n");
                
                // IDs are written three per line. A newline follows every third ID, and one more
                // is added after a partial last line, so 7 IDs give lines of 3, 3 and 1.
                int count = 0;
                for (String tzId : regionMap.get(region)) {
                    sb.append("`").append(tzId).append("` ");
                    count++;
                    
                    if (count % 3 == 0) {
                        sb.append("\n");
                    }
                }
                
                if (count % 3 != 0) {
                    sb.append("\n");
                }
                
                // An empty line separates each region block from the next.
                sb.append("\n");
            }
            
            sb.append("For a shorter list, use `/list_timezones common_only:true`\n");
            sb.append("Use `/restart_timezone timezone:\"timezone_id\"` to set timezone.");
        }
        
        String fullMessage = sb.toString();
        
        // Discord's maximum length for a single message's content.
        int maxLength = 2000;
        
        if (fullMessage.length() <= maxLength) {
            event.getHook().sendMessage(fullMessage).setEphemeral(true).queue();
        } else {
            // Leave room for the "Part X of Y" header so each message stays within the limit
            int chunkLength = maxLength - 50;
            // chunkLength is 1950, so a 4500-character list gives ceil(4500 / 1950) = 3 parts,
            // covering offsets 0-1950, 1950-3900 and 3900-4500.
            int totalParts = (int) Math.ceil((double) fullMessage.length() / chunkLength);
            
            for (int i = 0; i < totalParts; i++) {
                int startIdx = i * chunkLength;
                int endIdx = Math.min(startIdx + chunkLength, fullMessage.length());
                
                // Slices are cut at fixed character offsets, so a line or a backtick-quoted ID can
                // be split across two parts.
                String part = fullMessage.substring(startIdx, endIdx);
                
                // Always true in this branch, since text over 2000 characters needs at least two
                // chunks. The header "**Part 1 of 3**" plus two newlines is 17 characters, well
                // within the 50 reserved.
                if (totalParts > 1) {
                    part = "**Part " + (i + 1) + " of " + totalParts + "**\n\n" + part;
                }
                
                // Parts are queued in order, but each one is a separate request.
                event.getHook().sendMessage(part).setEphemeral(true).queue();
            }
        }
        
        return true;
    }
    
    /**
     * Checks if a Discord user is authorized to use admin commands
     * 
     * Authorization is granted if:
     * 1. The user's Discord ID is in the authorized admins list
     * 2. The user has admin/manage permissions in the Discord server
     * 3. The user's linked game account is an admin
     * 
     * @param discordId The Discord ID of the user
     * @return true if authorized, false otherwise
     */
    private boolean isAuthorized(String discordId) {
        // A null or blank ID is refused before any lookup.
        if (discordId == null || discordId.trim().isEmpty()) {
            return false;
        }
        
        // First source is the admin list. Only an entry whose value is "true" in any letter case
        // counts; any other value falls through to the later checks rather than denying access.
        if (authorizedAdmins.containsKey(discordId)) {
            String value = authorizedAdmins.getProperty(discordId);
            if (value != null && value.equalsIgnoreCase("true")) {
                return true;
            }
        }
        
        try {
            // Second source is the member's permissions in the admin channel's guild.
            // getMemberById reads JDA's member cache, so an uncached member yields null and this
            // check is skipped.
            if (discordService != null && discordService.getJDA() != null && discordService.getAdminChannel() != null) {
                Guild guild = discordService.getAdminChannel().getGuild();
                Member member = guild.getMemberById(discordId);
                
                if (member != null) {
                    // Either ADMINISTRATOR or MANAGE_SERVER is enough on its own.
                    if (member.hasPermission(Permission.ADMINISTRATOR) || 
                        member.hasPermission(Permission.MANAGE_SERVER)) {
                        logger.fine("User " + member.getUser().getName() + " authorized via Discord server permissions");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // A failed guild lookup is logged only at fine level and does not deny access; the
            // linked-account check still runs.
            logger.fine("Error checking Discord permissions: " + e.getMessage());
        }
        
        // Third source is the game account linked through /link. An online player's isAdmin flag
        // decides; an offline player is checked by name on the server.
        String gameUsername = playerManager.getLinkedGameAccount(discordId);
        if (gameUsername != null && !gameUsername.trim().isEmpty()) {
            Player player = Server.getPlayerByName(gameUsername);
            if (player != null) {
                return player.isAdmin();
            }
            
            return Server.isPlayerAdmin(gameUsername);
        }
        
        return false;
    }
    
    /**
     * Handle players command
     * 
     * Displays a list of all currently online players.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handlePlayersCommand(SlashCommandInteractionEvent event) {
        StringBuilder playerList = new StringBuilder("**Online players:**\n");
        int count = 0;
        
        // The count grows as names are appended, so the total matches the list. An empty server
        // yields only the header and "Total: 0 players".
        for (Player player : playerManager.getOnlinePlayers()) {
            playerList.append("- ").append(player.getName()).append("\n");
            count++;
        }
        
        playerList.append("**Total: ").append(count).append(" players**");
        event.getHook().sendMessage(playerList.toString()).setEphemeral(true).queue();
        return true;
    }
    
    /**
     * Handle refresh_status command
     * 
     * Refreshes the server status message.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleRefreshStatusCommand(SlashCommandInteractionEvent event) {
        if (statusManager != null) {
            // The refresh works by calling the status manager's initialize again.
            statusManager.initialize();
            event.getHook().sendMessage("Server status message refreshed.").setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage("Status manager is not initialized.").setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle kick command
     * 
     * Kicks a player from the server.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleKickCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        // A missing reason falls back to a fixed text, which also appears in the confirmation.
        String reason = event.getOption("reason") != null ? 
            event.getOption("reason").getAsString() : "Kicked by admin";
        
        // A false result from the player manager is reported to the user as player not found.
        boolean success = playerManager.kickPlayer(playerName, reason);
        
        if (success) {
            event.getHook().sendMessage("Kicked player: " + playerName + " for: " + reason).setEphemeral(true).queue();
        } else {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
        }
        
        return success;
    }
    
    /**
     * Handle ban command
     * 
     * Bans a player from the server.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleBanCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        String reason = event.getOption("reason") != null ? 
            event.getOption("reason").getAsString() : "Banned by admin";
        // A missing time means permanent (-1). Any value that is provided must be one of the
        // choices from createTimeChoices.
        int banTime = event.getOption("time") != null ? 
            event.getOption("time").getAsInt() : -1;
        
        boolean success = playerManager.banPlayer(playerName, reason, banTime);
        
        if (success) {
            // Any non-positive duration, which in practice is only -1, is reported as permanent. A
            // value of 60 is shown as "for 60 minutes".
            if (banTime > 0) {
                event.getHook().sendMessage(
                    "Banned player: " + playerName + " for " +
                    banTime + " minutes. Reason: " + reason).setEphemeral(true).queue();
            } else {
                event.getHook().sendMessage(
                    "Permanently banned player: " + playerName +
                    ". Reason: " + reason).setEphemeral(true).queue();
            }
        } else {
            // The failure text ties a false result to the player records kept while the plugin
            // runs.
            event.getHook().sendMessage(
                "Player not found: " + playerName +
                ". They need to have connected at least once while this plugin was active.").setEphemeral(true).queue();
        }
        
        return success;
    }
    
    /**
     * Handle unban command
     * 
     * Removes a ban from a player.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleUnbanCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        
        // The unban is done by name through the player manager. A false result gets the same
        // explanation as a failed ban.
        boolean success = playerManager.unbanPlayer(playerName);
        
        if (success) {
            event.getHook().sendMessage("Unbanned player: " + playerName).setEphemeral(true).queue();
        } else {
            event.getHook().sendMessage(
                "Player not found in UID mapping: " + playerName +
                ". They need to have connected at least once while this plugin was active.").setEphemeral(true).queue();
        }
        
        return success;
    }
    
    /**
     * Handle teleport command
     * 
     * Teleports a player to specified coordinates or to another player.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleTeleportCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        // The player must be found by the player manager before any position is changed.
        Player player = playerManager.getPlayer(playerName);
        
        if (player == null) {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
            return false;
        }
        
        OptionMapping xOption = event.getOption("x");
        OptionMapping yOption = event.getOption("y");
        OptionMapping zOption = event.getOption("z");
        OptionMapping targetOption = event.getOption("target");
        
        // Coordinates win when all three are given, even if target is also set. With only some of
        // x, y and z, the target is tried next; with neither, the user is asked for input.
        if (xOption != null && yOption != null && zOption != null) {
            // Discord NUMBER options arrive as double and are narrowed to float for setPosition.
            float x = (float) xOption.getAsDouble();
            float y = (float) yOption.getAsDouble();
            float z = (float) zOption.getAsDouble();
            
            player.setPosition(x, y, z);
            event.getHook().sendMessage("Teleported " + playerName + " to coordinates: " + x + ", " + y + ", " + z).setEphemeral(true).queue();
            return true;
        } else if (targetOption != null) {
            String targetName = targetOption.getAsString();
            Player target = playerManager.getPlayer(targetName);
            
            if (target == null) {
                event.getHook().sendMessage("Target player not found: " + targetName).setEphemeral(true).queue();
                return false;
            }
            
            // Moves the player to the target's position at this moment; the target stays where it
            // is.
            player.setPosition(target.getPosition());
            event.getHook().sendMessage("Teleported " + playerName + " to " + targetName).setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage("Please provide either coordinates (x, y, z) or a target player.").setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle broadcast command
     * 
     * Broadcasts a message to all players in the game.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleBroadcastCommand(SlashCommandInteractionEvent event) {
        String message = event.getOption("message").getAsString();
        // A fixed "[Admin] " prefix is added. Unlike relayed chat, this text does not go through
        // the chat filter or the Discord-to-game format.
        Server.broadcastTextMessage("[Admin] " + message);
        event.getHook().sendMessage("Broadcast message sent to all players.").setEphemeral(true).queue();
        return true;
    }
    
    /**
     * Handle restart command
     * 
     * Schedules a server restart.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleRestartCommand(SlashCommandInteractionEvent event) {
        if (restartManager != null) {
            restartManager.scheduleRestart();
            event.getHook().sendMessage("Server restart sequence initiated.").setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage("Restart manager is not initialized.").setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle reload_config command
     * 
     * Reloads the plugin configuration files.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleReloadConfigCommand(SlashCommandInteractionEvent event) {
        try {
            // The reload works by issuing the server's reloadplugins console command. Success is
            // reported as soon as the command is submitted; only an exception thrown by this call
            // counts as failure.
            Server.sendInputCommand("reloadplugins");
            event.getHook().sendMessage("Configuration reloaded successfully.").setEphemeral(true).queue();
            return true;
        } catch (Exception e) {
            event.getHook().sendMessage("Error reloading configuration: " + e.getMessage()).setEphemeral(true).queue();
            logger.log(Level.SEVERE, "Error reloading configuration", e);
            return false;
        }
    }
    
    /**
     * Handle link command
     * 
     * Links a Discord account to a game username for administration.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleLinkCommand(SlashCommandInteractionEvent event) {
        String username = event.getOption("username").getAsString();
        String discordId = event.getUser().getId();
        
        // Links the caller's own Discord ID, never another user's, to the given name. isAuthorized
        // later uses this link for its game-admin check. The name is not checked against known
        // players here.
        playerManager.linkDiscordAccount(discordId, username);
        
        event.getHook().sendMessage("Linked Discord account to game username: " + username).setEphemeral(true).queue();
        return true;
    }
    
    /**
     * Handle promote command
     * 
     * Promotes a player to admin status.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handlePromoteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        boolean success = playerManager.setPlayerAdmin(playerName, true);
        
        if (success) {
            event.getHook().sendMessage("Promoted " + playerName + " to admin").setEphemeral(true).queue();
            
            // After the game-side promotion, the first Discord ID linked to this name (compared
            // case-insensitively) is added to the admin list, and the list is saved, so that user
            // passes isAuthorized directly. If several IDs link to the name, only the first one
            // found is updated; if none do, only the game side changes.
            for (Map.Entry<String, String> entry : playerManager.getDiscordToGameMappings().entrySet()) {
                if (entry.getValue().equalsIgnoreCase(playerName)) {
                    authorizedAdmins.setProperty(entry.getKey(), "true");
                    configManager.saveAuthorizedAdmins(authorizedAdmins);
                    break;
                }
            }
            
            return true;
        } else {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle demote command
     * 
     * Removes admin status from a player.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleDemoteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        boolean success = playerManager.setPlayerAdmin(playerName, false);
        
        if (success) {
            event.getHook().sendMessage("Demoted " + playerName + " from admin").setEphemeral(true).queue();
            
            // Mirror of promote: the first linked Discord ID is removed from the admin list and
            // the list is saved. Guild permissions can still authorize that user afterwards.
            for (Map.Entry<String, String> entry : playerManager.getDiscordToGameMappings().entrySet()) {
                if (entry.getValue().equalsIgnoreCase(playerName)) {
                    authorizedAdmins.remove(entry.getKey());
                    configManager.saveAuthorizedAdmins(authorizedAdmins);
                    break;
                }
            }
            
            return true;
        } else {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle reset_discord_connection command
     * 
     * Resets a player's Discord connection status so they'll receive an invite again.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleResetDiscordConnectionCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        // Resetting is delegated to the player manager. A false result is reported as no matching
        // Discord connection record.
        boolean success = playerManager.resetDiscordConnection(playerName);
        
        if (success) {
            event.getHook().sendMessage("Reset Discord connection status for player: " + playerName + 
                ". They will receive an invite next time they connect.").setEphemeral(true).queue();
        } else {
            event.getHook().sendMessage("Player not found in Discord connection records: " + playerName)
                .setEphemeral(true).queue();
        }
        
        return success;
    }
    
    /**
     * Handle send_discord_invite command
     * 
     * Sends a Discord invite to a specific player.
     * The invite code to send is resolved by the invite manager from the optional one given.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleSendDiscordInviteCommand(SlashCommandInteractionEvent event) {
        String playerName = event.getOption("player").getAsString();
        
        // The target must be found by the player manager, because the invite is delivered to the
        // Player object.
        Player player = playerManager.getPlayer(playerName);
        if (player == null) {
            event.getHook().sendMessage("Player not found: " + playerName).setEphemeral(true).queue();
            return false;
        }

        // Without an invite_code, null is passed, and the invite manager decides which code to
        // use.
        String inviteCode = event.getOption("invite_code") != null ? 
            event.getOption("invite_code").getAsString() : null;
        
        String resolvedInviteCode = inviteManager.getDiscordInviteCode(inviteCode);
        if (resolvedInviteCode == null) {
            event.getHook().sendMessage("No valid invite available. Please create an invite with /create_invite first.")
                .setEphemeral(true).queue();
            return false;
        }
        
        // The player is marked as connected only after a successful send; a failed send leaves
        // their status unchanged.
        boolean success = discordService.sendDiscordInvite(player, resolvedInviteCode);
        
        if (success) {
            playerManager.markDiscordConnected(playerName);
            
            event.getHook().sendMessage("Discord invite sent to player: " + playerName).setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage("Failed to send Discord invite to player: " + playerName).setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle create_invite command
     * 
     * Creates a role invite that assigns a specific role when users join.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleCreateInviteCommand(SlashCommandInteractionEvent event) {
        String channelId = event.getOption("channel").getAsString();
        String roleId = event.getOption("role").getAsString();
        
        // Both optional numbers default to 0, which the option descriptions define as unlimited
        // uses and no expiry.
        int maxUses = event.getOption("max_uses") != null ? 
            event.getOption("max_uses").getAsInt() : 0;
        int expirationHours = event.getOption("expiration_hours") != null ? 
            event.getOption("expiration_hours").getAsInt() : 0;
        
        // A null action means the invite manager rejected the input before sending any request.
        // Otherwise the result arrives asynchronously.
        RestAction<String> action = 
            inviteManager.createRoleInvite(channelId, roleId, maxUses, expirationHours);
        
        if (action != null) {
            // The handler returns true as soon as the request is queued, so the command is logged
            // as executed even if Discord later rejects it. The real outcome reaches the user
            // through one of these callbacks.
            action.queue(
                inviteCode -> {
                    String inviteUrl = "https://discord.gg/" + inviteCode;
                    event.getHook().sendMessage("Created role invite: " + inviteUrl).setEphemeral(true).queue();
                },
                error -> {
                    event.getHook().sendMessage("Failed to create invite: " + error.getMessage()).setEphemeral(true).queue();
                    logger.warning("Error creating invite: " + error.getMessage());
                }
            );
            return true;
        } else {
            event.getHook().sendMessage("Failed to create invite. Check channel and role IDs.").setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle link_invite command
     * 
     * Links an existing invite with a role.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleLinkInviteCommand(SlashCommandInteractionEvent event) {
        String channelId = event.getOption("channel").getAsString();
        String inviteCode = event.getOption("code").getAsString();
        String roleId = event.getOption("role").getAsString();
        
        // All three required strings are passed unchanged to the invite manager, which decides
        // whether they are valid.
        boolean success = inviteManager.linkExistingInvite(channelId, inviteCode, roleId);
        
        if (success) {
            event.getHook().sendMessage(
                "Linked existing invite `" + inviteCode + "` with specified role. " +
                "Users joining with this invite will now receive the role."
            ).setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage(
                "Failed to link invite. Please check that the channel ID, invite code, " +
                "and role ID are all valid."
            ).setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle delete_invite command
     * 
     * Deletes a role invite mapping.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleDeleteInviteCommand(SlashCommandInteractionEvent event) {
        String inviteCode = event.getOption("code").getAsString();
        
        // Removing the mapping is up to the invite manager. A false result is reported as a bad
        // invite code.
        boolean success = inviteManager.deleteRoleInvite(inviteCode);
        
        if (success) {
            event.getHook().sendMessage("Deleted invite: " + inviteCode).setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage("Failed to delete invite. Check the invite code.").setEphemeral(true).queue();
            return false;
        }
    }
    
    /**
     * Handle list_invites command
     * 
     * Lists all role invites with their associated roles.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleListInvitesCommand(SlashCommandInteractionEvent event) {
        // Maps each invite code to its role value as returned by the invite manager. An empty map
        // gets a short reply and still counts as success.
        Map<String, String> invites = inviteManager.listRoleInvites();
        
        if (invites.isEmpty()) {
            event.getHook().sendMessage("No role invites found.").setEphemeral(true).queue();
            return true;
        }
        
        StringBuilder response = new StringBuilder("**Role Invites:**\n");
        
        // Each entry is shown as a link, an arrow and the role value, in the order of the returned
        // map.
        for (Map.Entry<String, String> entry : invites.entrySet()) {
            response.append("- https://discord.gg/")
                   .append(entry.getKey())
                   .append(" \u2192 ")
                   .append(entry.getValue())
                   .append("\n");
        }
        
        // A null or empty default is reported as not set.
        String defaultInvite = inviteManager.getDefaultInviteCode();
        if (defaultInvite != null && !defaultInvite.isEmpty()) {
            response.append("\nDefault invite for automatic player invites: **")
                   .append(defaultInvite)
                   .append("**");
        } else {
            response.append("\nNo default invite set.");
        }
        
        event.getHook().sendMessage(response.toString()).setEphemeral(true).queue();
        return true;
    }
    
    /**
     * Handle set_default_invite command
     * 
     * Sets the default Discord invite code used when auto-inviting new players.
     * 
     * @param event The command event
     * @return true if successful, false otherwise
     */
    private boolean handleSetDefaultInviteCommand(SlashCommandInteractionEvent event) {
        String inviteCode = event.getOption("invite_code").getAsString();
        
        if (inviteCode.startsWith("https://discord.gg/")) {
            inviteCode = inviteCode.substring(19);
        } else if (inviteCode.startsWith("discord.gg/")) {
            inviteCode = inviteCode.substring(11);
        }
        
        // The invite manager decides whether the code is accepted. The failure text points the
        // user to the managed invite list.
        boolean success = inviteManager.setDefaultInviteCode(inviteCode);
        
        if (success) {
            event.getHook().sendMessage(
                "Default Discord invite set to: " + inviteCode + " (https://discord.gg/" + inviteCode + ")")
                .setEphemeral(true).queue();
            return true;
        } else {
            event.getHook().sendMessage(
                "Failed to set default invite. Make sure the invite exists in managed invites (check with /list_invites).")
                .setEphemeral(true).queue();
            return false;
        }
    }
}
