package com.example.risingworld.discordadmin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.risingworld.api.Server;
import net.risingworld.api.objects.Player;

/**
 * Runs the daily and manual restart countdowns. It broadcasts warnings, locks or kicks players
 * near the end, saves, optionally backs up, starts an external command and shuts the server down.
 * All timing runs on one two-thread scheduler.
 */
public class RestartManager {
    private final PluginLogger logger;
    private final StatusManager statusManager;
    private final ConfigManager configManager;
    private final Properties config;
    
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> dailyRestartTask;
    /**
     * locked and kicked make the lock and the kick happen at most once per sequence. Every entry
     * point resets them before a new sequence starts.
     */
    private final AtomicBoolean locked = new AtomicBoolean(false);
    private final AtomicBoolean kicked = new AtomicBoolean(false);
    private String restartCommand;
    private int countdownMinutes = 30;
    private boolean restartEnabled = true;
    private TimeZone timeZone = TimeZone.getDefault(); // Use system timezone by default
    /**
     * Every parse and format here depends on its current zone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private String restartMessagePrefix = "⚠️ **SERVER RESTART**";
    private int[] warningTimes = {20, 15, 10, 5, 3, 1};
    
    // Backup related fields
    private BackupManager backupManager;
    private boolean preShutdownBackupEnabled;
    private String immediateAction; // Immediate action from config

    public RestartManager(PluginLogger logger, StatusManager statusManager, ConfigManager configManager, 
                         Properties config, String serverBasePath) {
        this.logger = logger;
        this.statusManager = statusManager;
        this.configManager = configManager;
        this.config = config;
        this.scheduler = Executors.newScheduledThreadPool(2);
        
        // Load configuration from config properties
        loadConfiguration();
        
        // Initialize backup manager for pre-shutdown backups if enabled
        if (preShutdownBackupEnabled) {
            String backupPath = configManager.getConfigString(config, "backup.directory", null);
            this.backupManager = new BackupManager(logger, serverBasePath, backupPath);
            
            int maxBackups = configManager.getConfigInt(config, "backup.max_count", 10);
            // Old backups are pruned here, once per construction.
            backupManager.cleanupOldBackups(maxBackups);
        }
        
        // Configure the daily restart if enabled
        if (restartEnabled) {
            String time = configManager.getConfigString(config, "restart.daily.time", "04:00");
            scheduleDailyRestart(time);
        } else {
            logger.debug("Daily restart is disabled in configuration");
        }
    }
    
    private void loadConfiguration() {
        // With no config, the field defaults stay. preShutdownBackupEnabled stays false,
        // immediateAction and restartCommand stay null, and the warning times stay at their
        // initial values.
        if (config != null) {
            // Get restart command
            this.restartCommand = configManager.getConfigString(config, "restart.command", "");
            
            // Get countdown minutes
            this.countdownMinutes = configManager.getConfigInt(config, "restart.countdown.minutes", 30);
            
            // Check if daily restart is enabled
            this.restartEnabled = configManager.getConfigBoolean(config, "restart.daily.enabled", true);
            
            // Get pre-shutdown backup setting
            this.preShutdownBackupEnabled = configManager.getConfigBoolean(config, "restart.pre_shutdown.backup", true);
            
            // Get immediate action from config
            this.immediateAction = configManager.getConfigString(config, "restart.immediate_action", "lock");
            
            // Get timezone setting (default to system timezone)
            String timeZoneId = configManager.getConfigString(config, "restart.timezone", TimeZone.getDefault().getID());
            try {
                this.timeZone = TimeZone.getTimeZone(timeZoneId);
                // Java returns GMT for invalid IDs
                if (this.timeZone.getID().equals("GMT") && !timeZoneId.equals("GMT")) {
                    throw new IllegalArgumentException(timeZoneId);
                }
                logger.debug("Using timezone: " + this.timeZone.getID() + " (" + this.timeZone.getDisplayName() + ")");
            } catch (Exception e) {
                logger.warning("Invalid timezone ID: " + timeZoneId + ", using system default");
                this.timeZone = TimeZone.getDefault();
            }
            
            // Update timeFormat with the configured timezone
            timeFormat.setTimeZone(this.timeZone);
            
            // Get warning times
            String warningTimesStr = configManager.getConfigString(config, "restart.warning.times", "20,15,10,5,3,1");
            try {
                List<String> warningStrings = Arrays.asList(warningTimesStr.split(","));
                // A value made only of commas splits to an empty list and keeps the current times.
                // A blank or non-numeric entry fails parseInt and falls back to the defaults.
                if (!warningStrings.isEmpty()) {
                    warningTimes = new int[warningStrings.size()];
                    for (int i = 0; i < warningStrings.size(); i++) {
                        warningTimes[i] = Integer.parseInt(warningStrings.get(i).trim());
                    }
                    // Sort in descending order
                    Arrays.sort(warningTimes);
                    // Reverses the ascending sort into descending order, e.g. "5,20,1" becomes
                    // 1,5,20 and then 20,5,1.
                    for (int i = 0; i < warningTimes.length / 2; i++) {
                        int temp = warningTimes[i];
                        warningTimes[i] = warningTimes[warningTimes.length - 1 - i];
                        warningTimes[warningTimes.length - 1 - i] = temp;
                    }
                }
            } catch (Exception e) {
                logger.warning("Error parsing warning times, using defaults: " + e.getMessage());
                warningTimes = new int[]{20, 15, 10, 5, 3, 1};
            }
            
            // Get restart message prefix
            this.restartMessagePrefix = configManager.getConfigString(config, "restart.broadcast.prefix", "⚠️ **SERVER RESTART**");
            
            // Checked after everything else is loaded. Zero or negative values become 30 minutes.
            if (countdownMinutes < 1) {
                countdownMinutes = 30; // Default to 30 minutes if invalid
                logger.warning("Invalid restart countdown minutes, using default of 30 minutes");
            }
        }
    }
    
    public void scheduleDailyRestart(String timeString) {
        // Don't schedule if restarts are disabled
        if (!restartEnabled) {
            // Returning here ends the self-rescheduling chain, so the one-minute rechecks below
            // stop. Only setRestartEnabled(true) or a new time or timezone starts a new chain.
            logger.debug("Daily restart is disabled, not scheduling");
            return;
        }
        
        // Reset locks and flags for new day
        this.locked.set(false);
        this.kicked.set(false);
        
        // Cancel any existing task
        if (dailyRestartTask != null && !dailyRestartTask.isDone()) {
            // cancel(false) does not interrupt a task that is already running. When called from
            // the task's own reschedule, that task has already finished.
            dailyRestartTask.cancel(false);
        }
        
        try {
            // Parse time string to get hours and minutes
            Date restartTime = timeFormat.parse(timeString);
            
            // Create calendar for restart time with the specified timezone
            Calendar restartCalendar = Calendar.getInstance(timeZone);
            Calendar now = Calendar.getInstance(timeZone);
            
            // Set the restart time components
            Calendar tempCal = Calendar.getInstance(timeZone);
            // timeFormat and tempCal share timeZone, so the hour and minute read back match the
            // text. With different zones they would shift by the offset.
            tempCal.setTime(restartTime);
            restartCalendar.set(Calendar.HOUR_OF_DAY, tempCal.get(Calendar.HOUR_OF_DAY));
            restartCalendar.set(Calendar.MINUTE, tempCal.get(Calendar.MINUTE));
            restartCalendar.set(Calendar.SECOND, 0);
            restartCalendar.set(Calendar.MILLISECOND, 0);
            
            // If today's restart time has already passed, schedule for tomorrow
            if (restartCalendar.before(now)) {
                restartCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            
            // Calculate delay until next restart
            long delayMillis = restartCalendar.getTimeInMillis() - now.getTimeInMillis();
            
            // Format time and duration for logging
            long hours = delayMillis / (60 * 60 * 1000);
            long minutes = (delayMillis / (60 * 1000)) % 60;
            
            logger.info("Daily server restart scheduled for: " + timeFormat.format(restartCalendar.getTime()) + 
                    " " + timeZone.getID());
            logger.debug("Time until restart: " + hours + " hours and " + minutes + " minutes");
            
            // Schedule the restart
            dailyRestartTask = scheduler.schedule(() -> {
                try {
                    // Double-check restarts are still enabled before executing
                    if (isRestartEnabled()) {
                        // Get current time when the restart actually executes with the configured timezone
                        Date executionTime = new Date();
                        logger.debug("Daily restart initiated at: " + timeFormat.format(executionTime));
                        
                        // Reset locks
                        locked.set(false);
                        kicked.set(false);
                        
                        executeRestartSequence("Scheduled daily maintenance");
                        
                        // Reschedule for the next day only if restarts are still enabled
                        scheduler.schedule(() -> scheduleDailyRestart(timeString), 1, TimeUnit.MINUTES);
                    } else {
                        logger.info("Daily restart was canceled because restarts are now disabled");
                        
                        // Check again in a minute in case they get re-enabled
                        scheduler.schedule(() -> scheduleDailyRestart(timeString), 1, TimeUnit.MINUTES);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error in daily restart task", e);
                    
                    // Try to reschedule anyway in case it was a one-time error and restarts are still enabled
                    scheduler.schedule(() -> {
                        scheduleDailyRestart(timeString);
                    }, 1, TimeUnit.HOURS);
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error scheduling daily restart", e);
            
            // Set up a default restart time anyway using defaults
            logger.info("Using default restart time (4:00 AM)");
            // The fallback always targets tomorrow at 04:00, even when today's 04:00 is still
            // ahead.
            Calendar defaultRestart = Calendar.getInstance(timeZone);
            defaultRestart.add(Calendar.DAY_OF_MONTH, 1);
            defaultRestart.set(Calendar.HOUR_OF_DAY, 4);
            defaultRestart.set(Calendar.MINUTE, 0);
            defaultRestart.set(Calendar.SECOND, 0);
            defaultRestart.set(Calendar.MILLISECOND, 0);
            
            long defaultDelay = defaultRestart.getTimeInMillis() - System.currentTimeMillis();
            
            dailyRestartTask = scheduler.schedule(() -> {
                try {
                    // Check if restarts are enabled before executing
                    if (isRestartEnabled()) {
                        executeRestartSequence("Scheduled daily maintenance");
                    }
                    
                    // Reschedule for next day using default time
                    scheduler.schedule(() -> scheduleDailyRestart("04:00"), 1, TimeUnit.MINUTES);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in default restart task", ex);
                }
            }, defaultDelay, TimeUnit.MILLISECONDS);
        }
    }
    
    public boolean isRestartEnabled() {
        return restartEnabled;
    }
    
    public void setRestartEnabled(boolean enabled) {
        this.restartEnabled = enabled;
        
        if (config != null) {
            config.setProperty("restart.daily.enabled", String.valueOf(enabled));
            configManager.getMigrationManager().saveConfig(config, "config.properties", 
                    "Discord Admin Plugin Configuration - Updated Restart Settings");
        }
        
        // If enabling restart, schedule the next one
        if (enabled) {
            logger.info("Restarts have been enabled");
            
            // Reschedule daily restart if it's not already scheduled
            if (dailyRestartTask == null || dailyRestartTask.isDone()) {
                String time = configManager.getConfigString(config, "restart.daily.time", "04:00");
                scheduleDailyRestart(time);
            }
        } else {
            logger.info("Restarts have been disabled");
        }
    }
    
    public boolean setRestartTime(String timeString) {
        // Validate time format
        try {
            timeFormat.parse(timeString);
        } catch (Exception e) {
            logger.warning("Invalid time format: " + timeString);
            return false;
        }
        
        if (config != null) {
            config.setProperty("restart.daily.time", timeString);
            configManager.getMigrationManager().saveConfig(config, "config.properties", 
                    "Discord Admin Plugin Configuration - Updated Restart Time");
        }
        
        // Reschedule restart with new time if restarts are enabled
        if (restartEnabled) {
            scheduleDailyRestart(timeString);
        }
        
        logger.info("Set daily restart time to: " + timeString);
        return true;
    }
    
    /**
     * Set the timezone for daily restarts
     * @param timezoneId The timezone ID to use (e.g., "GMT", "America/New_York", "Europe/Berlin")
     * @return true if timezone was set successfully, false otherwise
     */
    public boolean setRestartTimezone(String timezoneId) {
        try {
            // Validate timezone ID
            TimeZone newTimezone = TimeZone.getTimeZone(timezoneId);
            
            // Check if the timezone is valid (Java normally returns GMT for invalid IDs)
            if (newTimezone.getID().equals("GMT") && !timezoneId.equals("GMT")) {
                logger.warning("Invalid timezone ID: " + timezoneId);
                return false;
            }
            
            // Set the new timezone
            this.timeZone = newTimezone;
            
            // Update time format with new timezone
            timeFormat.setTimeZone(this.timeZone);
            
            // Save to config
            if (config != null) {
                config.setProperty("restart.timezone", this.timeZone.getID());
                configManager.getMigrationManager().saveConfig(config, "config.properties", 
                        "Discord Admin Plugin Configuration - Updated Timezone");
            }
            
            // Reschedule restart if enabled
            if (restartEnabled) {
                String time = configManager.getConfigString(config, "restart.daily.time", "04:00");
                scheduleDailyRestart(time);
            }
            
            logger.info("Set restart timezone to: " + timeZone.getID() + " (" + timeZone.getDisplayName() + ")");
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error setting timezone", e);
            return false;
        }
    }
    
    /**
     * Gets the current timezone used for daily restarts
     * @return The current TimeZone
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }
    
    /**
     * Gets a list of available timezone IDs
     * @return Array of available timezone IDs
     */
    public String[] getAvailableTimezones() {
        return TimeZone.getAvailableIDs();
    }
    
    /**
     * Gets a list of common timezone IDs (subset for easier selection)
     * @return Array of common timezone IDs
     */
    public String[] getCommonTimezones() {
        return new String[] {
            "GMT",
            "UTC",
            "America/Los_Angeles",  // US Pacific
            "America/Denver",       // US Mountain
            "America/Chicago",      // US Central
            "America/New_York",     // US Eastern
            "America/Anchorage",    // Alaska
            "Pacific/Honolulu",     // Hawaii
            "Europe/London",        // UK
            "Europe/Paris",         // Central Europe
            "Europe/Helsinki",      // Eastern Europe
            "Asia/Tokyo",           // Japan
            "Australia/Sydney",     // Australia East
            "Pacific/Auckland"      // New Zealand
        };
    }
    
    /**
     * Nothing stops a countdown that is already running. Each call schedules its own full set of
     * warnings and its own shutdown.
     */
    public void scheduleRestart() {
        // Reset flags
        this.locked.set(false);
        this.kicked.set(false);
        
        executeRestartSequence("Administrator-initiated restart");
    }
    
    private void executeRestartSequence(String reason) {
        // Announce countdown start
        if (statusManager != null) {
            statusManager.setServerRestarting(countdownMinutes);
        }
        
        // Broadcast to players
        broadcastRestartWarning("Server will restart in " + countdownMinutes + " minutes for " + reason);
        
        // Log the restart
        logger.info("Server restart in " + countdownMinutes + " minutes. Reason: " + reason);
        
        // Set up warning broadcasts
        for (int warningTime : warningTimes) {
            // Warnings at or above the countdown length are skipped. With a 10-minute countdown
            // and the default list, only 5, 3 and 1 are scheduled.
            if (warningTime < countdownMinutes) {
                // Delay is counted from the start of the countdown. With 30 countdown minutes and
                // a warning at 20, it fires after (30 - 20) * 60 = 600 seconds.
                long delay = (countdownMinutes - warningTime) * 60L;
                
                scheduler.schedule(() -> {
                    try {
                        // Warning times of 1 or less take the final-minute branch.
                        if (warningTime > 1) {
                            broadcastRestartWarning("Server will restart in " + warningTime + " minutes.");
                            if (statusManager != null) {
                                statusManager.setServerRestarting(warningTime);
                            }
                            
                            // If it's the final warnings, take immediate action based on config
                            if (warningTime <= 2) {
                                // Only one of the two actions runs, chosen by immediateAction. Any
                                // other value, or null when config is null, does nothing here. The
                                // getAndSet makes each action fire at most once per sequence.
                                if ("lock".equals(immediateAction) && !locked.getAndSet(true)) {
                                    // Lock the server
                                    Server.sendInputCommand("lock Restart in progress");
                                    logger.debug("Server locked for restart");
                                } else if ("kick".equals(immediateAction) && !kicked.getAndSet(true)) {
                                    // Save the game
                                    Server.saveAll();
                                    logger.debug("Saving all server data before restart");
                                    
                                    // Kick all players
                                    for (Player player : Server.getAllPlayers()) {
                                        player.kick("Server is restarting in " + warningTime + " minutes");
                                    }
                                    logger.debug("Kicked all players for restart");
                                }
                            }
                        } else {
                            // Final minute warning
                            broadcastRestartWarning("Server restarting in 1 minute. Please log out.");
                            if (statusManager != null) {
                                statusManager.setServerRestarting(warningTime);
                            }
                            
                            // A lock as the immediate action also applies at the final minute
                            if ("lock".equals(immediateAction) && !locked.getAndSet(true)) {
                                Server.sendInputCommand("lock Restart in progress");
                                logger.debug("Server locked for restart");
                            }
                            
                            // Final warning: kick players if we haven't already
                            if (!kicked.getAndSet(true)) {
                                // Save the game
                                Server.saveAll();
                                logger.debug("Saving all server data before restart");
                                
                                // Kick all players
                                for (Player player : Server.getAllPlayers()) {
                                    player.kick("Server is restarting");
                                }
                                logger.debug("Kicked all players for restart");
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error in restart warning", e);
                    }
                }, delay, TimeUnit.SECONDS);
            }
        }
        
        // Schedule actual restart
        scheduler.schedule(() -> {
            try {
                broadcastRestartWarning("Server is now restarting. Goodbye!");
                if (statusManager != null) {
                    statusManager.setServerOffline();
                }
                
                // Save the game before shutting down
                Server.saveAll();
                
                // Create a backup if enabled
                if (preShutdownBackupEnabled && backupManager != null) {
                    try {
                        logger.info("Creating pre-shutdown backup...");
                        CompletableFuture<Boolean> backupFuture = backupManager.createBackup("Pre-restart");
                        
                        // Wait for backup with timeout (5 minutes max)
                        boolean backupSuccess = backupFuture.get(300, TimeUnit.SECONDS);
                        if (backupSuccess) {
                            logger.info("Pre-shutdown backup completed successfully");
                        } else {
                            logger.warning("Pre-shutdown backup did not complete successfully");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error during pre-shutdown backup", e);
                    }
                }
                
                // Execute restart command if specified
                executeRestartCommand();
                
                // Shutdown the server
                Server.shutdown();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in restart execution", e);
                // Still try to shutdown the server
                Server.shutdown();
            }
        }, countdownMinutes * 60L, TimeUnit.SECONDS);
    }
    
    /**
     * Skips the countdown and warning list entirely. Players are kicked at once, and the backup
     * wait is capped at 120 seconds.
     */
    public void restartNow(String reason) {
        // Reset flags for immediate restart
        this.locked.set(false);
        this.kicked.set(false);
        
        logger.info("Immediate server restart requested: " + reason);
        
        // Set server status
        if (statusManager != null) {
            statusManager.setServerRestarting(0);
        }
        
        // Broadcast final message
        broadcastRestartWarning("Server is restarting NOW! " + reason);
        
        // Kick all players
        for (Player player : Server.getAllPlayers()) {
            player.kick("Server is restarting now: " + reason);
        }
        
        // Schedule the actual restart with a small delay to allow kick messages to be sent
        scheduler.schedule(() -> {
            try {
                // Save the game before shutting down
                Server.saveAll();
                
                // Create an immediate backup if enabled
                if (preShutdownBackupEnabled && backupManager != null) {
                    try {
                        logger.info("Creating emergency pre-shutdown backup...");
                        CompletableFuture<Boolean> backupFuture = backupManager.createBackup("Emergency restart");
                        
                        // Wait for backup with timeout (2 minutes max for emergency)
                        boolean backupSuccess = backupFuture.get(120, TimeUnit.SECONDS);
                        if (backupSuccess) {
                            logger.info("Emergency backup completed successfully");
                        } else {
                            logger.warning("Emergency backup did not complete successfully");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error during emergency backup", e);
                    }
                }
                
                // Execute restart command
                executeRestartCommand();
                
                // Shutdown the server
                Server.shutdown();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in emergency restart", e);
                // Still try to shutdown the server
                Server.shutdown();
            }
        }, 5, TimeUnit.SECONDS);
    }
    
    private void executeRestartCommand() {
        if (restartCommand == null || restartCommand.trim().isEmpty()) {
            logger.warning("No restart command specified");
            return;
        }
        
        try {
            logger.debug("Executing restart command: " + restartCommand);
            
            // Execute the restart script/command
            ProcessBuilder processBuilder = new ProcessBuilder(restartCommand.split(" "));
            processBuilder.redirectErrorStream(true);
            
            Process process = processBuilder.start();
            
            // Read output in a separate thread to prevent blocking
            Thread outputThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logger.debug("Restart process output: " + line);
                    }
                } catch (Exception e) {
                    logger.debug("Error reading restart process output: " + e.getMessage());
                }
            });
            
            outputThread.setName("RestartOutput-Reader");
            // Daemon, so a long-running command's output reader does not keep the JVM alive.
            outputThread.setDaemon(true);
            outputThread.start();
            
            logger.info("Restart command initiated");
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error executing restart command", e);
        }
    }
    
    private void broadcastRestartWarning(String message) {
        // Send to all players
        Server.broadcastTextMessage(restartMessagePrefix + " " + message);
        
        // Also update Discord
        if (statusManager != null) {
            statusManager.updateStatusMessage(true, message, true);
        }
    }
    
    public void shutdown() {
        try {
            // Cancel any scheduled restart task
            if (dailyRestartTask != null && !dailyRestartTask.isDone()) {
                dailyRestartTask.cancel(false);
            }
            
            // Shut down the scheduler
            if (scheduler != null) {
                scheduler.shutdown();
                // Delayed tasks already queued still hold the scheduler open after shutdown(). A
                // pending countdown usually leads to shutdownNow after 5 seconds, which drops
                // those tasks.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
                logger.debug("Restart manager scheduler shut down");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error shutting down restart manager", e);
        }
    }
}
