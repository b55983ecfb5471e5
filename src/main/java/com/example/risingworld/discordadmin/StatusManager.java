/*
 * Keeps one pinned "Server Status" embed in the Discord admin channel in step with the Rising
 * World server's state. The constructor reads colours and listing options, then initialize
 * searches the channel's pins for an embed with that title posted by the bot, and either reuses it
 * or posts and pins a new one. After that, the update methods rebuild the embed from live server
 * data and edit the stored message, one edit at a time under a lock. A one-thread scheduler runs
 * the periodic refresh, the init retries and the init timeout. Player connect times are kept under
 * lower-cased names so the list can show time online, and shutdown stops the scheduler before
 * marking the message offline.
 */
package com.example.risingworld.discordadmin;

import java.awt.Color;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.MessageType;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.risingworld.api.Server;
import net.risingworld.api.objects.Player;

public class StatusManager {
    private final DiscordService discordService;
    private final PluginLogger logger;
    private final Properties config;
    /**
     * The message that gets edited. It is null until initialize finds or posts one, and an edit
     * that reports the message gone sets it back to null so the next update re-runs initialize.
     * JDA callback threads write it and scheduler threads read it, so it is held in an atomic
     * reference.
     */
    private final AtomicReference<Message> statusMessage = new AtomicReference<>(null);
    /**
     * It has a single thread, so the periodic refresh, retries, the init timeout and pin cleanup
     * all run one after another on it.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> statusUpdateTask;
    
    /**
     * The last restart flag given to updateStatusMessage. The one-argument overload reuses it, so
     * routine refreshes keep showing the restart embed until setServerOnline clears it.
     */
    private volatile boolean isRestarting = false;
    /**
     * Set once a status message is known, whether it was found, pinned, or posted with a failed
     * pin. The scheduled task uses it to choose between refreshing and initialising.
     */
    private volatile boolean isInitialized = false;
    /**
     * Guards against two pin lookups at once. It is checked and set under initLock, and the
     * 30-second timeout in initialize clears it if no callback ever runs.
     */
    private volatile boolean isInitializing = false;
    private final Object initLock = new Object();
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Serialises embed edits. Callers wait at most 5 seconds for it and then give up on that
     * update.
     */
    private final Lock statusUpdateLock = new ReentrantLock();
    
    // Configuration values
    private Color onlineColor;
    private Color offlineColor;
    private Color restartColor;
    private int maxPlayersToList;
    private boolean showPlayerTime;
    private boolean showAdmin;
    private boolean recreateOnStartup;
    
    // Track player connection times
    private final Map<String, Long> playerConnectionTimes = new ConcurrentHashMap<>();

    /**
     * Configuration is loaded before initialize because initialize can build an embed that needs
     * the colours. If Discord is not connected or has no admin channel, initialisation happens
     * later through the scheduled task or an update call.
     */
    public StatusManager(DiscordService discordService, PluginLogger logger, Properties config) {
        this.discordService = discordService;
        this.logger = logger;
        this.config = config;
        this.scheduler = Executors.newScheduledThreadPool(1);
        
        loadConfiguration();
        
        if (discordService.isConnected() && discordService.getAdminChannel() != null) {
            initialize();
        }
    }

    // Track when players connect
    public void trackPlayerConnect(String playerName) {
        // Lower-casing makes the connect, remove and lookup calls agree whatever case the caller
        // passes.
        playerConnectionTimes.put(playerName.toLowerCase(), System.currentTimeMillis());
    }

    // Remove player tracking when they disconnect
    public void removePlayerTracking(String playerName) {
        // Removing a player who was never tracked does nothing.
        playerConnectionTimes.remove(playerName.toLowerCase());
    }

    /**
     * Missing keys fall back to the shown defaults. Boolean.parseBoolean gives true only for
     * "true" in any case, and Integer.parseInt throws NumberFormatException out of the constructor
     * if max_players is not a whole number.
     */
    private void loadConfiguration() {
        if (config != null) {
            String onlineColorStr = config.getProperty("status.embed.online.color", "#00FF00");
            String offlineColorStr = config.getProperty("status.embed.offline.color", "#FF0000");
            String restartColorStr = config.getProperty("status.embed.restart.color", "#FFA500");
            
            onlineColor = parseColor(onlineColorStr);
            offlineColor = parseColor(offlineColorStr);
            restartColor = parseColor(restartColorStr);
            
            maxPlayersToList = Integer.parseInt(config.getProperty("status.embed.max_players", "15"));
            showPlayerTime = Boolean.parseBoolean(config.getProperty("status.embed.show_player_time", "false"));
            showAdmin = Boolean.parseBoolean(config.getProperty("status.embed.show_admin", "false"));
            recreateOnStartup = Boolean.parseBoolean(config.getProperty("status.embed.recreate_on_startup", "false"));
            
            logger.debug("Status configuration: maxPlayersToList=" + maxPlayersToList + 
                        ", showPlayerTime=" + showPlayerTime + 
                        ", showAdmin=" + showAdmin +
                        ", recreateOnStartup=" + recreateOnStartup);
        } else {
            // Defaults
            onlineColor = new Color(0, 255, 0);
            offlineColor = new Color(255, 0, 0);
            restartColor = new Color(255, 165, 0);
            maxPlayersToList = 15;
            showPlayerTime = false;
            showAdmin = false;
            recreateOnStartup = false;
        }
    }

    /**
     * Strings starting with "#" go through Color.decode, so "#FFA500" becomes (255,165,0). Any
     * other string is upper-cased and looked up as a static Color field, so "orange" becomes
     * Color.ORANGE. A bad hex value or an unknown name is logged and gives gray.
     */
    private Color parseColor(String colorStr) {
        try {
            if (colorStr.startsWith("#")) {
                return Color.decode(colorStr);
            } else {
                return (Color) Color.class.getField(colorStr.toUpperCase()).get(null);
            }
        } catch (Exception e) {
            logger.warning("Invalid color format: " + colorStr + ", using default");
            return Color.GRAY;
        }
    }

    /**
     * Looks up the pins asynchronously. When a status message is found it is stored and refreshed
     * as online; otherwise createNewStatusMessage posts one. A failed lookup retries after 5
     * seconds. Calls that arrive while a lookup is running return at once.
     */
    public void initialize() {
        TextChannel channel = discordService.getAdminChannel();
        if (channel == null) {
            logger.warning("Cannot initialize server status - Discord channel is null");
            return;
        }
        
        // Prevent multiple initialization attempts
        synchronized (initLock) {
            if (isInitializing) {
                logger.debug("Status initialization already in progress, skipping duplicate request");
                return;
            }
            isInitializing = true;
        }
        
        // Set up initialization timeout
        ScheduledFuture<?>[] timeoutTask = new ScheduledFuture[1];
        timeoutTask[0] = scheduler.schedule(() -> {
            synchronized (initLock) {
                if (isInitializing) {
                    logger.warning("Status initialization timed out after 30 seconds");
                    isInitializing = false;
                }
            }
        }, 30, TimeUnit.SECONDS);
        
        // queue returns at once; both callbacks run later on a JDA thread, not on the caller's.
        channel.retrievePinnedMessages().queue(
            pinnedMessages -> {
                try {
                    Message existingStatus = findExistingStatusMessage(pinnedMessages);
                    if (existingStatus != null) {
                        statusMessage.set(existingStatus);
                        logger.debug("Found existing server status message");
                        // This refresh runs inside the callback and can block it for up to 10
                        // seconds while waiting for the edit.
                        updateStatusMessage(true);
                        isInitialized = true;
                    } else {
                        createNewStatusMessage();
                    }
                } finally {
                    // Always clear the initialization flag when done
                    synchronized (initLock) {
                        // It sits in finally so the flag is cleared even if the lookup or the
                        // refresh throws.
                        isInitializing = false;
                    }
                    // Cancel timeout if it's still running
                    if (timeoutTask[0] != null) {
                        timeoutTask[0].cancel(false);
                    }
                }
            },
            error -> {
                logger.log(Level.WARNING, "Failed to retrieve pinned messages: " + error.getMessage(), error);
                synchronized (initLock) {
                    isInitializing = false;
                }
                // Cancel timeout if it's still running
                if (timeoutTask[0] != null) {
                    timeoutTask[0].cancel(false);
                }
                
                // The retry looks up the pins again before posting a new message.
                scheduleRetryInitialization(5000);
            }
        );
    }

    /**
     * Each failure schedules a new attempt, so attempts keep coming until one succeeds or the
     * scheduler is shut down.
     */
    private void scheduleRetryInitialization(long delayMillis) {
        scheduler.schedule(() -> {
            initialize();
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the first pin whose author is this bot and whose first embed is titled "Server
     * Status". Any later matches are left alone. With recreateOnStartup, that first match is
     * deleted and null is returned so the caller posts a fresh message; the 500 ms sleep blocks
     * the callback thread before returning.
     */
    private Message findExistingStatusMessage(List<Message> pinnedMessages) {
        if (pinnedMessages.isEmpty()) {
            return null;
        }
        
        for (Message pinned : pinnedMessages) {
            // The author is matched by the self user's ID.
            if (pinned.getAuthor().getId().equals(discordService.getJDA().getSelfUser().getId())) {
                List<MessageEmbed> embeds = pinned.getEmbeds();
                if (!embeds.isEmpty() && "Server Status".equals(embeds.get(0).getTitle())) {
                    // If recreateOnStartup is enabled, delete existing message
                    if (recreateOnStartup) {
                        pinned.delete().queue(
                            success -> logger.debug("Deleted previous server status message"),
                            error -> logger.warning("Failed to delete previous status message: " + error.getMessage())
                        );
                        
                        // Wait a bit for deletion to process
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        
                        return null;
                    }
                    
                    logger.debug("Using existing server status message");
                    return pinned;
                }
            }
        }
        return null;
    }

    /**
     * Posts an online embed; the empty custom status is not shown because the restarting flag is
     * false. On success it stores the message and pins it, and isInitialized becomes true whether
     * or not the pin works. 12 seconds after a good pin, it deletes the system notice for that
     * pin.
     */
    private void createNewStatusMessage() {
    try {
        logger.debug("Creating new server status message");
        MessageEmbed embed = createStatusEmbed(true, "", false);
        
        discordService.getAdminChannel().sendMessageEmbeds(embed).queue(
            message -> {
                statusMessage.set(message);
                TextChannel channel = discordService.getAdminChannel();
                
                message.pin().queue(
                    success -> {
                        logger.debug("Server status message pinned successfully");
                        isInitialized = true;
                        
                        // Remove the pin notification after a delay
                        scheduler.schedule(() -> {
                            // Only the 10 newest messages are checked. If more than that were
                            // posted in the 12 seconds, the notice is not found and stays in the
                            // channel.
                            channel.getHistory().retrievePast(10).queue(
                                messages -> {
                                    for (Message msg : messages) {
                                        // The notice must be a pin-add message created after our
                                        // message and referencing it by ID. Only the first such
                                        // notice is deleted.
                                        if (msg.getType() == MessageType.CHANNEL_PINNED_ADD && 
                                            msg.getTimeCreated().toInstant().isAfter(message.getTimeCreated().toInstant())) {
                                            if (msg.getReferencedMessage() != null && 
                                                msg.getReferencedMessage().getId().equals(message.getId())) {
                                                msg.delete().queue(
                                                    deleteSuccess -> logger.debug("Deleted pin notification message"),
                                                    deleteError -> logger.fine("Failed to delete pin notification: " + deleteError.getMessage())
                                                );
                                                break;
                                            }
                                        }
                                    }
                                },
                                error -> logger.fine("Failed to fetch messages for pin notification cleanup: " + error.getMessage())
                            );
                        }, 12, TimeUnit.SECONDS);
                    },
                    error -> {
                        logger.warning("Failed to pin server status message: " + error.getMessage());
                        isInitialized = true;
                    }
                );
            },
            error -> {
                logger.log(Level.WARNING, "Failed to send server status message: " + error.getMessage(), error);
                isInitializing = false; // Reset on error to allow retry
                // A failed send schedules a full initialize after 10 seconds, which looks up the
                // pins again before posting.
                scheduleRetryInitialization(10000);
            }
        );
    } finally {
        // Make sure we clear the initialization flag when done
        isInitializing = false;
    }
}

    /**
     * An interval below 1, such as 0, becomes 10 minutes. Any running task is cancelled first, so
     * only one periodic task exists, and the first run comes after 1 minute.
     */
    public ScheduledFuture<?> scheduleStatusUpdates(int intervalMinutes) {
        logger.debug("Scheduling status updates every " + intervalMinutes + " minutes");
        
        if (intervalMinutes < 1) {
            intervalMinutes = 10;
            logger.warning("Invalid status update interval, using default of 10 minutes");
        }
        
        if (statusUpdateTask != null && !statusUpdateTask.isDone()) {
            statusUpdateTask.cancel(false);
        }
        
        statusUpdateTask = scheduler.scheduleAtFixedRate(
            () -> {
                // Exceptions are caught because a periodic task that throws is not run again by
                // the ScheduledExecutorService.
                try {
                    if (isInitialized) {
                        updatePlayerStatus();
                    } else if (!isInitializing) {
                        initialize();
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error in scheduled status update", e);
                }
            },
            1,
            intervalMinutes,
            TimeUnit.MINUTES
        );
        
        return statusUpdateTask;
    }

    /**
     * If no message is stored yet, it starts initialize and returns without applying the requested
     * state; a found message is then refreshed as plain online. The caller can be blocked for up
     * to 5 seconds for the lock and up to 10 seconds more for the edit.
     */
    public void updateStatusMessage(boolean online, String customStatus, boolean isRestarting) {
        try {
        // Try to acquire lock with timeout
        if (!statusUpdateLock.tryLock(5, TimeUnit.SECONDS)) {
            logger.warning("Could not acquire status update lock after 5 seconds - update aborted");
            return;
        }
        
        try {
            Message message = statusMessage.get();
            if (message == null) {
                logger.debug("Status message not initialized yet, initializing now");
                initialize();
                return;
            }
            
            this.isRestarting = isRestarting;
            MessageEmbed embed = createStatusEmbed(online, customStatus, isRestarting);
            
            // The future lets this thread wait for the asynchronous edit while still holding the
            // lock, so edits reach Discord one after another.
            CompletableFuture<Void> updateFuture = new CompletableFuture<>();
            
            message.editMessageEmbeds(embed).queue(
                success -> {
                    logger.debug("Server status message updated successfully");
                    updateFuture.complete(null);
                },
                error -> {
                    logger.warning("Failed to update server status message: " + error.getMessage());
                    if (error instanceof ErrorResponseException) {
                        ErrorResponseException ere = (ErrorResponseException) error;
                        // Unknown-message and 404 both mean the message is gone, so the reference
                        // is cleared and init runs again in 5 seconds, which can post a
                        // replacement.
                        if (ere.getErrorCode() == ErrorResponse.UNKNOWN_MESSAGE.getCode() || ere.getErrorCode() == 404) {
                            logger.debug("Status message appears to have been deleted, reinitializing");
                            statusMessage.set(null);
                            scheduleRetryInitialization(5000);
                        }
                    }
                    updateFuture.completeExceptionally(error);
                }
            );
            
            // Wait with timeout
            try {
                // A timeout only stops the waiting; the edit may still finish later after the lock
                // has been released.
                updateFuture.get(10, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                logger.warning("Status update timed out after 10 seconds");
            } catch (Exception e) {
                // Already logged in the failure callback
            }
        } finally {
            statusUpdateLock.unlock();
        }
    } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        logger.warning("Thread interrupted while waiting for status update lock");
    }
}

    /**
     * Passing null status and the stored restart flag keeps a restart embed showing "Restart
     * Scheduled" on routine refreshes.
     */
    public void updateStatusMessage(boolean online) {
        updateStatusMessage(online, null, isRestarting);
    }

    // Calculate how long a player has been connected
    private String formatPlayerConnectionTime(String playerName) {
        // A player not yet tracked starts being tracked now and shows "just connected". Later
        // refreshes show the time since that first sighting, not the real join time.
        Long connectTime = playerConnectionTimes.get(playerName.toLowerCase());
        if (connectTime == null) {
            // If we don't have their time tracked, start tracking now
            connectTime = System.currentTimeMillis();
            playerConnectionTimes.put(playerName.toLowerCase(), connectTime);
            return "just connected";
        }
        
        long elapsedTime = System.currentTimeMillis() - connectTime;
        return formatDuration(elapsedTime);
    }

    // Format a duration in milliseconds to a human-readable string
    private String formatDuration(long milliseconds) {
        // Integer division truncates: 3,725,000 ms is 3725 s, then 62 min, then 1 h, which gives
        // "1h 2m"; 59,999 ms gives "59s".
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        
        if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Builds one of three variants: restarting (online and restarting), online, or offline. Only
     * the restart variant shows customStatus, falling back to "Restart Scheduled" when it is null;
     * the offline variant ignores it.
     */
    private MessageEmbed createStatusEmbed(boolean online, String customStatus, boolean isRestarting) {
        EmbedBuilder builder = new EmbedBuilder();
        builder.setTitle("Server Status");
        
        if (online) {
            if (isRestarting) {
                builder.setColor(restartColor);
                builder.setDescription("🔄 Server is **RESTARTING**");
                builder.addField("Status", customStatus != null ? customStatus : "Restart Scheduled", false);
            } else {
                builder.setColor(onlineColor);
                builder.setDescription("✅ Server is **ONLINE**");
                
                // The count in the header and the names come from separate server calls, so they
                // can differ if a player joins or leaves in between.
                int playerCount = Server.getPlayerCount();
                int maxPlayers = getMaxPlayers();
                
                builder.addField("Players Online", playerCount + "/" + maxPlayers, false);
                
                if (playerCount > 0) {
                    try {
                        List<String> playerNames = new ArrayList<>();
                        List<String> playerInfos = new ArrayList<>();
                        
                        for (Player player : Server.getAllPlayers()) {
                            String playerName = player.getName();
                            playerNames.add(playerName);
                            
                            // Build player info string based on config
                            StringBuilder playerInfo = new StringBuilder(playerName);
                            if (showAdmin && player.isAdmin()) {
                                playerInfo.append(" [Admin]");
                            }
                            if (showPlayerTime) {
                                String connectTime = formatPlayerConnectionTime(playerName);
                                playerInfo.append(" (").append(connectTime).append(")");
                            }
                            playerInfos.add(playerInfo.toString());
                        }
                        
                        String playerList = formatPlayerList(playerInfos);
                        builder.addField("Player List", playerList, false);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Error while getting player information", e);
                        builder.addField("Player List", "Error retrieving player information", false);
                    }
                }
                
                // The running time is divided as seconds and truncated: 3725.9 becomes 3725, which
                // shows "1h 2m". The field is left out when it is 0.
                float uptime = Server.getRunningTime();
                if (uptime > 0) {
                    long hours = (long)uptime / 3600;
                    long minutes = ((long)uptime % 3600) / 60;
                    builder.addField("Uptime", hours + "h " + minutes + "m", true);
                }
            }
        } else {
            builder.setColor(offlineColor);
            builder.setDescription("❌ Server is **OFFLINE**");
        }
        
        String timestamp = dateFormat.format(LocalDateTime.now());
        builder.setFooter("Last updated: " + timestamp);
        
        return builder.build();
    }

    /**
     * Shows at most maxPlayersToList lines and sums up the rest: 18 players with a limit of 15
     * give 15 lines plus "And 3 more players...".
     */
    private String formatPlayerList(List<String> playerInfos) {
        if (playerInfos.isEmpty()) {
            return "No players online";
        }
        
        String playerList = String.join("\n", playerInfos.subList(0, Math.min(playerInfos.size(), maxPlayersToList)));
        if (playerInfos.size() > maxPlayersToList) {
            playerList += "\nAnd " + (playerInfos.size() - maxPlayersToList) + " more players...";
        }
        return playerList;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric option, so both
     * cases show 32.
     */
    private int getMaxPlayers() {
        try {
            return Integer.parseInt(Server.getOption("Settings_MaxPlayers"));
        } catch (NumberFormatException e) {
            return 32;
        }
    }

    /**
     * Starts initialize when there is neither a message nor a running lookup; otherwise it
     * refreshes using the stored restart flag.
     */
    public void updatePlayerStatus() {
        if (!isInitialized && !isInitializing) {
            initialize();
            return;
        }
        updateStatusMessage(true);
    }

    public void setServerOffline() {
        // Returning here keeps updateStatusMessage from starting a new pin lookup when there is no
        // message, such as during shutdown.
        if (statusMessage.get() == null) {
            logger.debug("Status message is null during setServerOffline");
            return;
        }
        updateStatusMessage(false, "Server is offline", false);
    }

    public void setServerOnline() {
        // The flag is cleared first because the one-argument overload reads it, so the embed
        // switches back to the normal online view.
        isRestarting = false;
        updateStatusMessage(true);
    }

    /**
     * For example, 5 gives the field text "Restart in 5 minutes" with the restart colour.
     */
    public void setServerRestarting(int minutesRemaining) {
        isRestarting = true;
        updateStatusMessage(true, "Restart in " + minutesRemaining + " minutes", true);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * The periodic task and the scheduler are stopped first, waiting up to 5 seconds before
     * forcing it. The offline edit then runs on the calling thread and can wait up to 10 seconds.
     * Any exception is logged, not thrown.
     */
    public void shutdown() {
        try {
            if (statusUpdateTask != null && !statusUpdateTask.isDone()) {
                statusUpdateTask.cancel(false);
            }
            
            if (scheduler != null) {
                scheduler.shutdown();
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            }
            
            Message message = statusMessage.get();
            if (message != null) {
                setServerOffline();
            }
            
            // After this, updatePlayerStatus would treat the manager as uninitialised and call
            // initialize again.
            isInitialized = false;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error during status manager shutdown", e);
        }
    }
}
