package com.example.risingworld.discordadmin;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.events.session.SessionDisconnectEvent;
import net.dv8tion.jda.api.events.session.SessionRecreateEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.risingworld.api.objects.Player;

/**
 * Class responsible for connecting to Discord and handling communications.
 */
public class DiscordService {
    private final PluginLogger logger;
    private final String pluginPath;
    private final Properties config;
    private JDA jda;
    private TextChannel adminChannel;
    private String token;
    private String adminChannelId;
    private boolean connected = false;
    private ScheduledExecutorService scheduler;
    private StatusManager statusManager;
    /** Completed by the ready listener, which is added before build() so that an early ready event is not missed. */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();

    public DiscordService(String pluginPath, PluginLogger logger, Properties config) {
        // Single thread used only to delay the status manager's reinitialization after a Discord
        // session is recreated.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.pluginPath = pluginPath;
        this.logger = logger;
        this.config = config;
        // The token and channel ID are read once, here. Changing the properties later has no
        // effect on this instance.
        this.token = getConfigValue("discord.token", "");
        this.adminChannelId = getConfigValue("discord.admin.channel", "");
    }

    /**
     * Initializes the connection to Discord.
     * @return True if initialized successfully, false otherwise.
     */
    public boolean initialize() {
        // A missing or blank token returns before any JDA instance is built, so jda stays null and
        // isConnected() stays false.
        if (token == null || token.trim().isEmpty()) {
            logger.warning("Discord token not set. Please configure 'discord.token' in config.properties.");
            return false;
        }
    
        try {
            logger.info("Connecting to Discord...");
            // MESSAGE_CONTENT and GUILD_MEMBERS are privileged intents. They must also be enabled
            // for the bot in the Discord developer portal, or the gateway refuses the login.
            JDABuilder builder = JDABuilder.createDefault(token)
                    .enableIntents(
                        GatewayIntent.MESSAGE_CONTENT,
                        GatewayIntent.GUILD_MESSAGES,
                        GatewayIntent.GUILD_MEMBERS,
                        GatewayIntent.GUILD_INVITES
                    )
                    .setAutoReconnect(true);
            // Other Discord addresses, when set (a stand-in, for example); absent means Discord's own
            String apiUrl = getConfigValue("discord.api.url", "");
            if (!apiUrl.isEmpty()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
            }
            String gatewayUrl = getConfigValue("discord.gateway.url", "");
            if (!gatewayUrl.isEmpty()) {
                builder.setSessionController(new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                });
            }
    
            // If the key is set to an empty value, the bot gets no activity. The default applies
            // only when the key is absent.
            String activityText = getConfigValue("discord.bot.activity", "Rising World");
            if (activityText != null && !activityText.isEmpty()) {
                builder.setActivity(Activity.watching(activityText));
            }
    
            builder.addEventListeners(new ListenerAdapter() {
                @Override
                public void onReady(ReadyEvent event) {
                    ready.complete(null);
                }

                @Override
                public void onSessionDisconnect(SessionDisconnectEvent event) {
                    // Only drops that the server did not close are logged here. Auto-reconnect
                    // handles the retry either way.
                    if (!event.isClosedByServer()) {
                        logger.warning("Discord connection lost. Auto-reconnect is enabled and will attempt to restore connection.");
                    }
                }
    
                @Override
                public void onSessionRecreate(SessionRecreateEvent event) {
                    logger.info("Discord connection has been restored!");
                    // statusManager is read when the event fires, so setting it after initialize()
                    // still takes effect. The 5 second delay runs on this class's own scheduler
                    // thread, off the JDA event thread.
                    if (statusManager != null) {
                        scheduler.schedule(() -> statusManager.initialize(), 5, TimeUnit.SECONDS);
                    }
                }
            });
    
            // This replaces the process-wide default handler. It acts only on threads whose name
            // starts with "JDA"; other threads pass through without logging.
            Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
                if (thread.getName().startsWith("JDA")) {
                    logger.log(Level.SEVERE, "Uncaught exception in JDA thread: " + thread.getName(), exception);
                    
                    boolean notifyErrors = Boolean.parseBoolean(getConfigValue("discord.error.notification.enabled", "true"));
                    if (notifyErrors && adminChannel != null) {
                        adminChannel.sendMessage("⚠️ **JDA ERROR**: An error occurred in the Discord connection: " 
                                + exception.getMessage() + "\nCheck server logs for details.").queue();
                    }
                }
            });
    
            // build() returns before login completes. The wait below blocks the caller for up to
            // 30 seconds until the ready event.
            jda = builder.build();
            boolean connectionSuccess = waitForConnection(30);
    
            if (!connectionSuccess) {
                logger.severe("Failed to connect to Discord - timeout occurred.");
                // A token shorter than 50 characters is reported as likely malformed. Longer
                // tokens get the generic timeout message.
                if (token.length() < 50) {
                    logger.severe("The Discord token appears to be invalid (too short). Please check your configuration.");
                } else {
                    logger.severe("Connection timed out. Possible causes: network issues, invalid token, or Discord service disruption.");
                }
                shutdown();
                return false;
            }
    
            logger.info("Connected to Discord successfully");
            // The flag is set only after the ready event. isConnected() also checks the live JDA
            // status, so it turns false again during a reconnect.
            connected = true;
    
            if (adminChannelId != null && !adminChannelId.trim().isEmpty()) {
                // The lookup reads JDA's channel cache, which is filled by the ready event. That
                // is why it must come after waitForConnection.
                adminChannel = jda.getTextChannelById(adminChannelId);
                if (adminChannel == null) {
                    logger.warning("Could not find admin channel with ID: " + adminChannelId);
                    logger.warning("Possible causes: channel deleted, bot lacks access permissions, or ID is incorrect.");
                } else {
                    boolean canSendMessages = adminChannel.canTalk();
                    // Missing permissions only produce warnings. Sends and pins then fail later
                    // per message, and initialize still returns true.
                    boolean canPinMessages = adminChannel.getGuild().getSelfMember().hasPermission(adminChannel, Permission.MESSAGE_MANAGE);
                    
                    if (!canSendMessages) {
                        logger.warning("Bot does not have permission to send messages in the admin channel.");
                    }
                    if (!canPinMessages) {
                        logger.warning("Bot does not have permission to pin messages in the admin channel.");
                    }
                    
                    logger.debug("Successfully connected to Discord admin channel: " + adminChannel.getName());
                }
            } else {
                logger.warning("Admin channel ID not set. Please set 'discord.admin.channel' in config.properties.");
            }
    
            // Also returns true when no admin channel was found. All send methods then skip
            // sending or return a failed future.
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Invalid Discord token or connection error. Please check your configuration.", e);
            // Releases a partly built JDA instance. shutdown() sleeps one second first and then
            // waits up to 15 seconds.
            shutdown();
            return false;
        }
    }

    /**
     * Waits for the Discord connection to be established.
     * @param timeoutSeconds Maximum time in seconds to wait.
     * @return True if connected successfully, false otherwise.
     */
    private boolean waitForConnection(int timeoutSeconds) {
        try {
            // Completed by the ready listener. The caller blocks in get() until then or until the
            // timeout.
            ready.get(timeoutSeconds, TimeUnit.SECONDS);
            // JDA fires the ready event just before it reports CONNECTED, which isConnected() checks
            jda.awaitStatus(JDA.Status.CONNECTED);
            return true;
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Interrupted while connecting to Discord", e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers.
            Thread.currentThread().interrupt();
            return false;
        } catch (TimeoutException e) {
            logger.severe("Timeout while waiting for Discord connection");
            return false;
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, "Error while connecting to Discord", e);
            return false;
        }
    }

    /**
     * Adds an event listener to the Discord connection.
     * @param listener The ListenerAdapter to add
     */
    public void addEventListener(ListenerAdapter listener) {
        if (jda != null) {
            jda.addEventListener(listener);
        } else {
            logger.warning("Cannot add event listener: JDA is not initialized");
        }
    }

    /**
     * Sends a message to the administration channel.
     * @param message Message to send
     * @return A CompletableFuture containing the sent Message
     */
    public CompletableFuture<Message> sendAdminMessage(String message) {
        // Never throws. Synchronous errors (such as missing permissions raised by sendMessage) and
        // asynchronous send failures both arrive through this future.
        CompletableFuture<Message> result = new CompletableFuture<>();
        
        if (adminChannel == null) {
            result.completeExceptionally(new IllegalStateException("Admin channel not configured"));
            return result;
        }
        
        try {
            adminChannel.sendMessage(message).queue(
                sentMessage -> result.complete(sentMessage),
                error -> {
                    logger.warning("Failed to send message to admin channel: " + error.getMessage());
                    result.completeExceptionally(error);
                }
            );
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error sending admin message", e);
            result.completeExceptionally(e);
        }
        
        return result;
    }
    
    /**
     * Sends a formatted chat message.
     * @param formattedMessage The formatted message to send
     */
    public void sendChatMessage(String formattedMessage) {
        if (adminChannel != null) {
            // Fire and forget. Failures are left to JDA's default failure handling, and nothing is
            // sent when no channel is set.
            adminChannel.sendMessage(formattedMessage).queue();
        }
    }
    
    /**
     * Sends a command log message.
     * @param playerName The name of the player who executed the command
     * @param command The command that was executed
     */
    public void sendCommandLog(String playerName, String command) {
        if (adminChannel != null) {
            adminChannel.sendMessage("Command executed in-game by " + playerName + ": " + command).queue();
        }
    }
    
    /**
     * Sends a player join message to Discord
     * @param playerName The name of the player who joined
     * @return A CompletableFuture that completes with the sent Message
     */
    public CompletableFuture<Message> sendPlayerJoinMessage(String playerName) {
        if (adminChannel == null) {
            return CompletableFuture.failedFuture(
                new IllegalStateException("Admin channel not configured"));
        }
        
        CompletableFuture<Message> result = new CompletableFuture<>();
        
        String joinFormat = getConfigValue("message.join.format", 
            "🟢 **%player% joined the server**");
        // Every %player% in the format is replaced. For example, "%player% joined" with
        // "PlayerOne" becomes "PlayerOne joined". A null playerName throws NullPointerException
        // from replace.
        String message = joinFormat.replace("%player%", playerName);
        
        // Unlike sendAdminMessage, a synchronous exception from sendMessage reaches the caller
        // instead of the returned future.
        adminChannel.sendMessage(message)
            .queue(
                msg -> result.complete(msg),
                error -> result.completeExceptionally(error)
            );
        
        return result;
    }
    
    /**
     * Sends a player leave message to Discord
     * @param playerName The name of the player who left
     * @return A CompletableFuture that completes with the sent Message
     */
    public CompletableFuture<Message> sendPlayerLeaveMessage(String playerName) {
        if (adminChannel == null) {
            return CompletableFuture.failedFuture(
                new IllegalStateException("Admin channel not configured"));
        }
        
        CompletableFuture<Message> result = new CompletableFuture<>();
        
        String leaveFormat = getConfigValue("message.leave.format", 
            "🔴 **%player% left the server**");
        String message = leaveFormat.replace("%player%", playerName);
        
        adminChannel.sendMessage(message)
            .queue(
                msg -> result.complete(msg),
                error -> result.completeExceptionally(error)
            );
        
        return result;
    }
    
    /**
     * Sends a Discord invite to the specified player
     * @param player The player to send the invite to
     * @param inviteCode The Discord invite code
     * @return true if the invite was sent successfully, false otherwise
     */
    public boolean sendDiscordInvite(Player player, String inviteCode) {
        // A null player or a null or empty code returns false without contacting the player.
        if (player == null || inviteCode == null || inviteCode.isEmpty()) {
            return false;
        }
        
        try {
            // Turn the invite code into a full discord.gg link
            String inviteUrl = "https://discord.gg/" + inviteCode;
            // Expects only the invite code. A full link passed in would get the prefix twice.
            player.connectToDiscord(inviteUrl);
            logger.debug("Sent Discord invite " + inviteUrl + " to player: " + player.getName());
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error sending Discord invite to player: " + player.getName(), e);
            return false;
        }
    }

    /**
     * Gets the underlying JDA instance.
     * @return The JDA instance
     */
    public JDA getJDA() {
        return jda;
    }

    /**
     * Gets the administration channel.
     * @return The admin TextChannel
     */
    public TextChannel getAdminChannel() {
        return adminChannel;
    }

    /**
     * Checks if the service is connected to Discord.
     * @return True if connected, false otherwise
     */
    public boolean isConnected() {
        return connected && jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    /**
     * Closes the connection to Discord.
     */
    public void shutdown() {
        if (jda != null) {
            try {
                logger.debug("Waiting for pending Discord operations to complete...");
                // Gives queued REST requests a moment to go out before shutdown stops new ones.
                Thread.sleep(1000);
    
                logger.debug("Shutting down Discord connection...");
                jda.shutdown();
    
                // shutdown() lets pending requests finish. If that takes longer than 15 seconds,
                // shutdownNow() drops them.
                if (jda.awaitShutdown(15, TimeUnit.SECONDS)) {
                    logger.debug("Discord connection shut down successfully.");
                } else {
                    logger.warning("Discord connection shutdown timed out.");
                    jda.shutdownNow();
                }
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "Interrupted while shutting down Discord connection", e);
                Thread.currentThread().interrupt();
                if (jda != null) {
                    jda.shutdownNow();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error shutting down Discord connection", e);
                if (jda != null) {
                    try {
                        jda.shutdownNow();
                    } catch (Exception ignored) {}
                }
            } finally {
                connected = false;
                // Nulling jda makes later calls to shutdown() no-ops and makes addEventListener
                // refuse.
                jda = null;
                logger.info("Discord connection terminated.");
            }
        }
        scheduler.shutdownNow();
    }

    /**
     * Sets the status manager
     * @param statusManager The status manager
     */
    public void setStatusManager(StatusManager statusManager) {
        this.statusManager = statusManager;
    }

    /**
     * Gets a configuration value with a default fallback.
     * @param key Configuration key
     * @param defaultValue Default value if key not found
     * @return Configuration value
     */
    private String getConfigValue(String key, String defaultValue) {
        if (config == null) {
            return defaultValue;
        }
        // The default is used only for an absent key. A key present with an empty value returns
        // the empty string.
        return config.getProperty(key, defaultValue);
    }
}
