package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import net.risingworld.api.Internals;

/**
 * Centralized logging system for the Discord Admin plugin.
 * This class provides methods for logging messages to both console and file.
 */
public class PluginLogger {
    private final String pluginName;
    private File logFile;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final boolean fileLoggingEnabled;
    
    // Log level constants
    public static final int DEBUG = 0;
    /**
     * Lower numbers are more verbose; the console checks rely on this ascending order.
     */
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int SEVERE = 3;
    public static final int CRITICAL = 4;
    
    // Current log level
    private int logLevel = INFO;
    
    // Console debug flag
    private boolean consoleDebug = false;
    
    /**
     * Constructor for PluginLogger
     * 
     * @param pluginName Name of the plugin
     */
    public PluginLogger(String pluginName) {
        this.pluginName = pluginName;
        // Whether file logging is on is decided once here; a later write failure does not turn it
        // off.
        this.fileLoggingEnabled = initializeFileLogging();
    }
    
    /**
     * Constructor for PluginLogger with configuration
     * 
     * @param pluginName Name of the plugin
     * @param config Configuration properties
     */
    public PluginLogger(String pluginName, Properties config) {
        this.pluginName = pluginName;
        this.fileLoggingEnabled = initializeFileLogging();
        
        if (config != null) {
            String configLevel = config.getProperty("logs.level", "INFO");
            setLogLevel(configLevel);
            consoleDebug = Boolean.parseBoolean(config.getProperty("logs.console.debug", "false"));
        }
    }
    
    /**
     * Configure the logger
     * 
     * @param config Configuration properties
     */
    public void configure(Properties config) {
        if (config == null) return;
        
        String levelStr = config.getProperty("logs.level", "INFO");
        setLogLevel(levelStr);
        consoleDebug = Boolean.parseBoolean(config.getProperty("logs.console.debug", "false"));
    }
    
    /**
     * Set the log level from a string
     * 
     * @param levelStr String representation of the log level
     */
    public void setLogLevel(String levelStr) {
        if (levelStr == null) return;
        
        switch (levelStr.toUpperCase()) {
            case "DEBUG": logLevel = DEBUG; break;
            case "INFO": logLevel = INFO; break;
            case "WARNING": logLevel = WARNING; break;
            case "SEVERE": logLevel = SEVERE; break;
            case "CRITICAL": logLevel = CRITICAL; break;
            // Names are matched case-insensitively, and unrecognized ones fall back to INFO. A
            // null name leaves the level unchanged.
            default: logLevel = INFO; break;
        }
    }
    
    /**
     * Get the string representation of the current log level
     * 
     * @return String representation of the current log level
     */
    public String getLogLevelString() {
        switch (logLevel) {
            case DEBUG: return "DEBUG";
            case INFO: return "INFO";
            case WARNING: return "WARNING";
            case SEVERE: return "SEVERE";
            case CRITICAL: return "CRITICAL";
            default: return "UNKNOWN";
        }
    }
    
    /**
     * Initialize file logging
     * 
     * @return true if file logging was successfully initialized, false otherwise
     */
    private boolean initializeFileLogging() {
        try {
            // Try to create log directory
            String basePath = "Logs/Discord_Admin";
            // A relative path, resolved against the server process's working directory.
            File logsDir = new File(basePath);
            
            if (FileUtils.ensureDirectoryExists(logsDir)) {
                // Create log file with today's date
                String logFileName = "discord_admin_" + 
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + 
                    ".log";
                
                logFile = new File(logsDir, logFileName);
                
                // Ensure parent directories exist
                if (!FileUtils.ensureParentDirectoryExists(logFile)) {
                    Internals.println("[" + pluginName + "] WARNING: Could not create parent directory for log file: " + 
                                     logFile.getAbsolutePath(), 14);
                    return false;
                }
                
                // Add initialization marker
                try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                    writer.println(formatLogMessage("INFO", "Logging initialized"));
                }
                
                return true;
            } else {
                Internals.println("[" + pluginName + "] WARNING: Could not create log directory: " + 
                                 logsDir.getAbsolutePath(), 14);
                return false;
            }
        } catch (IOException e) {
            Internals.println("[" + pluginName + "] WARNING: Could not initialize file logging: " + 
                             e.getMessage(), 14);
            return false;
        }
    }
    
    /**
     * Format a log message with timestamp and plugin name
     * 
     * @param level Log level
     * @param message Message to log
     * @return Formatted log message
     */
    private String formatLogMessage(String level, String message) {
        return String.format("[%s] [%s] %s: %s", 
            dateFormat.format(new Date()), pluginName, level, message);
    }
    
    /**
     * Write a message to the log file
     * 
     * @param level Log level
     * @param message Message to log
     */
    private void writeToFile(String level, String message) {
        if (!fileLoggingEnabled || logFile == null) return;
        
        // Each call opens and closes the file, so every line is flushed as it is written.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            writer.println(formatLogMessage(level, message));
        } catch (IOException e) {
            Internals.println("[" + pluginName + "] ERROR: Failed to write to log file: " + 
                             e.getMessage(), 12);
        }
    }
    
    /**
     * Log a debug message
     * 
     * @param text Message to log
     */
    public void debug(String text) {
        if (text == null) return;
        
        // Every message goes to the file whatever the level; logLevel only filters console output.
        writeToFile("DEBUG", text);
        
        // consoleDebug shows debug lines on the console even when the level is above DEBUG.
        if (consoleDebug || logLevel <= DEBUG) {
            Internals.println("[" + pluginName + "] DEBUG: " + text, 15);
        }
    }
    
    /**
     * Log an info message
     * 
     * @param text Message to log
     */
    public void info(String text) {
        if (text == null) return;
        
        writeToFile("INFO", text);
        
        if (logLevel <= INFO) {
            Internals.println("[" + pluginName + "] INFO: " + text, 15);
        }
    }
    
    /**
     * Log a warning message
     * 
     * @param text Message to log
     */
    public void warning(String text) {
        if (text == null) return;
        
        writeToFile("WARNING", text);
        
        if (logLevel <= WARNING) {
            Internals.println("[" + pluginName + "] WARNING: " + text, 14);
        }
    }
    
    /**
     * Log a severe message
     * 
     * @param text Message to log
     */
    public void severe(String text) {
        if (text == null) return;
        
        writeToFile("SEVERE", text);
        
        if (logLevel <= SEVERE) {
            Internals.println("[" + pluginName + "] SEVERE: " + text, 12);
        }
    }
    
    /**
     * Log a critical message
     * 
     * @param text Message to log
     */
    public void critical(String text) {
        if (text == null) return;
        
        writeToFile("CRITICAL", text);
        
        // Critical messages are always displayed
        Internals.println("[" + pluginName + "] CRITICAL: " + text, 12);
    }
    
    /**
     * Log a message with a specific level
     * 
     * @param level Log level
     * @param text Message to log
     * @param e Exception to log
     */
    public void log(Level level, String text, Throwable e) {
        if (level == null || text == null) return;
        
        StringBuilder message = new StringBuilder(text);
        
        if (e != null) {
            message.append(" - ").append(e.getMessage());
            
            // Write exception details to log file for SEVERE and above
            if (level == Level.SEVERE || level.intValue() >= Level.SEVERE.intValue()) {
                if (fileLoggingEnabled && logFile != null) {
                    try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                        writer.println(formatLogMessage(level.getName(), text));
                        e.printStackTrace(writer);
                    } catch (IOException ex) {
                        // This falls back to severe(), which tries the same file again and
                        // otherwise prints to the console.
                        severe("Failed to write exception to log file: " + ex.getMessage());
                    }
                }
            }
        }
        
        // Only levels above SEVERE go through critical() and always reach the console.
        if (level.intValue() > Level.SEVERE.intValue()) {
            critical(message.toString());
        } else if (level == Level.SEVERE) {
            severe(message.toString());
        } else if (level == Level.WARNING) {
            warning(message.toString());
        } else if (level == Level.INFO) {
            info(message.toString());
        } else {
            // FINE, FINER, FINEST, CONFIG and any other level below WARNING are logged as debug.
            debug(message.toString());
        }
    }
    
    /**
     * Log a severe message with an exception
     * 
     * @param text Message to log
     * @param e Exception to log
     */
    public void severe(String text, Throwable e) {
        log(Level.SEVERE, text, e);
    }
    
    /**
     * Log a fine message (maps to debug)
     * 
     * @param text Message to log
     */
    public void fine(String text) {
        debug(text);
    }
    
    /**
     * Check if debug logging is enabled
     * 
     * @return true if debug logging is enabled, false otherwise
     */
    public boolean isDebugEnabled() {
        // This ignores consoleDebug and reflects only the numeric level.
        return logLevel <= DEBUG;
    }
    
    /**
     * Get the current log level
     * 
     * @return Current log level
     */
    public int getLogLevel() {
        return logLevel;
    }
    
    /**
     * Set the log level
     * 
     * @param level New log level
     */
    public void setLogLevel(int level) {
        // Out-of-range values are ignored and the current level is kept.
        if (level >= DEBUG && level <= CRITICAL) {
            this.logLevel = level;
        }
    }
}
