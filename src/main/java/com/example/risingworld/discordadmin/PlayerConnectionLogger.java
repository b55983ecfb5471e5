/*
 * Appends timestamped CONNECT and DISCONNECT lines to one UTF-8 text file per day under a log
 * directory, and reads those files back for a date's tail or a player-name search. A connect
 * stores its start time in connectionTimes under the lowercased name, and the matching disconnect
 * removes it to compute the session length. Every write first calls checkAndUpdateLogFile, so
 * entries land in the file named for the current day. Old files are pruned only when an instance
 * is constructed, oldest by modification time first, down to maxLogFiles.
 */
package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerConnectionLogger {
    private static final String LOG_FILE_PREFIX = "connections_";
    private static final String LOG_FILE_SUFFIX = ".log";
    /**
     * Produces the day stamp in file names of the form connections_<yyyy-MM-dd>.log;
     * getLogsForDate and searchPlayerLogs depend on this exact shape.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private final File logDirectory;
    private final PluginLogger logger;
    private File currentLogFile;
    private final int maxLogFiles;
    /**
     * Holds the epoch millis of the latest connect per lowercased name; a second connect for the
     * same name overwrites the first.
     */
    private final ConcurrentHashMap<String, Long> connectionTimes = new ConcurrentHashMap<>();
    
    public PlayerConnectionLogger(String logDirectoryPath, PluginLogger logger) {
        this.logger = logger;
        this.maxLogFiles = 30; // Default value
        
        // Initialize log directory using FileUtils
        this.logDirectory = new File(logDirectoryPath);
        // A failure is only logged and construction continues; each write retries creating the
        // parent directory.
        if (FileUtils.ensureDirectoryExists(this.logDirectory)) {
            logger.info("Player connection log directory available at: " + logDirectory.getAbsolutePath());
        } else {
            logger.warning("Failed to create player connection log directory: " + logDirectory.getAbsolutePath());
        }
        
        // Initialize current log file
        this.currentLogFile = getCurrentLogFile();
        // Retention runs only here, so a long-running instance adds one file per day without
        // pruning until it is constructed again.
        this.cleanupOldLogFiles();
    }
    
    public PlayerConnectionLogger(String pluginPath, PluginLogger logger, Properties config) {
        this.logger = logger;
        
        // Get directory name from config
        String logDirName = config.getProperty("player.connection.log.directory", "player_connections");
        // A non-numeric logs.max_files value throws NumberFormatException and the constructor
        // fails.
        this.maxLogFiles = Integer.parseInt(config.getProperty("logs.max_files", "30"));
        
        // Initialize log directory using FileUtils
        this.logDirectory = new File(pluginPath, logDirName);
        if (FileUtils.ensureDirectoryExists(this.logDirectory)) {
            logger.info("Player connection log directory available at: " + logDirectory.getAbsolutePath());
        } else {
            logger.warning("Failed to create player connection log directory: " + logDirectory.getAbsolutePath());
        }
        
        // Initialize current log file
        this.currentLogFile = getCurrentLogFile();
        this.cleanupOldLogFiles();
    }
    
    public synchronized void logPlayerConnect(String playerName, String uid) {
        long connectionTime = System.currentTimeMillis();
        // Lowercasing lets a connect as "Alice" pair with a later disconnect as "alice".
        connectionTimes.put(playerName.toLowerCase(), connectionTime);
        
        try {
            checkAndUpdateLogFile();
            
            // Make sure parent directories exist
            if (!FileUtils.ensureParentDirectoryExists(currentLogFile)) {
                logger.warning("Failed to create parent directory for log file: " + currentLogFile.getAbsolutePath());
                return;
            }
            
            // The append flag keeps earlier entries, and try-with-resources closes the writer so
            // each line is on disk when the method returns.
            try (PrintWriter out = new PrintWriter(new FileWriter(currentLogFile, StandardCharsets.UTF_8, true))) {
                String timestamp = TIMESTAMP_FORMAT.format(new Date(connectionTime));
                out.println(String.format(
                    "[%s] CONNECT: %s (UID: %s)",
                    timestamp, playerName, uid
                ));
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to log player connection", e);
        }
    }
    
    public synchronized void logPlayerDisconnect(String playerName, String uid) {
        long disconnectTime = System.currentTimeMillis();
        String playerNameLower = playerName.toLowerCase();
        // Removing rather than reading means a start time is used once; a disconnect with no
        // recorded connect falls to the "unknown" branch.
        Long connectionTime = connectionTimes.remove(playerNameLower);
        
        try {
            checkAndUpdateLogFile();
            
            // Make sure parent directories exist
            if (!FileUtils.ensureParentDirectoryExists(currentLogFile)) {
                logger.warning("Failed to create parent directory for log file: " + currentLogFile.getAbsolutePath());
                return;
            }
            
            try (PrintWriter out = new PrintWriter(new FileWriter(currentLogFile, StandardCharsets.UTF_8, true))) {
                String timestamp = TIMESTAMP_FORMAT.format(new Date(disconnectTime));
                
                if (connectionTime != null) {
                    long sessionDuration = disconnectTime - connectionTime;
                    out.println(String.format(
                        "[%s] DISCONNECT: %s (UID: %s) - Session Duration: %s",
                        timestamp, playerName, uid, formatDuration(sessionDuration)
                    ));
                } else {
                    out.println(String.format(
                        "[%s] DISCONNECT: %s (UID: %s) - Session duration unknown",
                        timestamp, playerName, uid
                    ));
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to log player disconnection", e);
        }
    }
    
    /**
     * Splits milliseconds into units and drops leading zero units, but keeps smaller zero units
     * after a nonzero larger one: 3,725,000 ms gives 3725 s, 62 m, 1 h, printed "1h 2m 5s";
     * 86,400,000 ms gives "1d 0h 0m 0s"; 45,000 ms gives "45s".
     */
    private String formatDuration(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        hours = hours % 24;
        minutes = minutes % 60;
        seconds = seconds % 60;
        
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (hours > 0 || days > 0) {
            sb.append(hours).append("h ");
        }
        if (minutes > 0 || hours > 0 || days > 0) {
            sb.append(minutes).append("m ");
        }
        sb.append(seconds).append("s");
        
        return sb.toString();
    }
    
    private synchronized void checkAndUpdateLogFile() {
        String today = DATE_FORMAT.format(new Date());
        String currentFileName = LOG_FILE_PREFIX + today + LOG_FILE_SUFFIX;
        
        // Rebuilds the file only when the name differs from today's, which happens on the first
        // write after midnight.
        if (currentLogFile == null || !currentLogFile.getName().equals(currentFileName)) {
            currentLogFile = new File(logDirectory, currentFileName);
            logger.fine("Updated current log file to: " + currentLogFile.getName());
        }
    }
    
    /**
     * Uses the same name pattern as checkAndUpdateLogFile so the constructor and later writes
     * agree on the file.
     */
    private File getCurrentLogFile() {
        String dateStamp = DATE_FORMAT.format(new Date());
        return new File(logDirectory, LOG_FILE_PREFIX + dateStamp + LOG_FILE_SUFFIX);
    }
    
    private void cleanupOldLogFiles() {
        try {
            // Check if directory exists before trying to list its contents
            if (!logDirectory.exists() || !logDirectory.isDirectory()) {
                return;
            }
            
            File[] logFiles = logDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName();
                    return name.startsWith(LOG_FILE_PREFIX) && name.endsWith(LOG_FILE_SUFFIX);
                }
            });
            
            // listFiles returns null on an I/O error; at or below the limit nothing is deleted.
            if (logFiles == null || logFiles.length <= maxLogFiles) {
                return;
            }
            
            // Create a simple list to hold files
            List<File> sortedFiles = new ArrayList<>();
            Collections.addAll(sortedFiles, logFiles);
            
            // Sort by last modified time
            Collections.sort(sortedFiles, 
                Comparator.comparingLong(File::lastModified));
            
            // Delete excess files
            int filesToDelete = sortedFiles.size() - maxLogFiles;
            // The list is sorted oldest first, so with 33 files and a limit of 30 the first 3 are
            // deleted; a failed delete is logged and the loop continues.
            for (int i = 0; i < filesToDelete; i++) {
                File oldFile = sortedFiles.get(i);
                if (oldFile.delete()) {
                    logger.info("Deleted old log file: " + oldFile.getName());
                } else {
                    logger.warning("Failed to delete old log file: " + oldFile.getName());
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error cleaning up old log files", e);
        }
    }
    
    /**
     * Reports problems as a one-element list of message text instead of throwing, so callers
     * always get lines to display.
     */
    public List<String> getLogsForDate(String date, int maxLines) {
        List<String> result = new ArrayList<>();
        
        // Handle invalid date format
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            logger.warning("Invalid date format: " + date);
            result.add("Invalid date format. Use YYYY-MM-DD");
            return result;
        }
        
        File logFile = new File(logDirectory, LOG_FILE_PREFIX + date + LOG_FILE_SUFFIX);
        if (!logFile.exists()) {
            result.add("No logs found for date: " + date);
            return result;
        }
        
        try {
            // Files.readAllLines decodes UTF-8, matching the charset the writers use.
            List<String> allLines = Files.readAllLines(logFile.toPath());
            // Keeps only the last maxLines lines: 100 lines with maxLines 20 start at index 80;
            // maxLines above the size starts at 0.
            int startLine = Math.max(0, allLines.size() - maxLines);
            
            for (int i = startLine; i < allLines.size(); i++) {
                result.add(allLines.get(i));
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error reading log file for date: " + date, e);
            result.add("Error reading log file: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Matches the search term as a case-insensitive substring of the logged name, so "ali" finds
     * both "Alice" and "Natalie".
     */
    public List<String> searchPlayerLogs(String playerName, int maxResults) {
        List<String> results = new ArrayList<>();
        String searchTerm = playerName.toLowerCase();
        
        try {
            File[] logFiles = logDirectory.listFiles(file -> 
                file.getName().startsWith(LOG_FILE_PREFIX) && 
                file.getName().endsWith(LOG_FILE_SUFFIX));
            
            if (logFiles == null || logFiles.length == 0) {
                results.add("No log files found");
                return results;
            }
            
            // Create a simple list to hold files
            List<File> sortedFiles = new ArrayList<>();
            Collections.addAll(sortedFiles, logFiles);
            
            // Sort files from newest to oldest
            sortedFiles.sort(Comparator.comparingLong(File::lastModified).reversed());
            
            int foundResults = 0;
            // The lazy group captures everything between the event keyword and " (UID:", which is
            // the player name as written by the log methods.
            Pattern pattern = Pattern.compile("\\[.*\\] (?:CONNECT|DISCONNECT): (.*?) \\(UID:", 
                                             Pattern.CASE_INSENSITIVE);
            
            for (File file : sortedFiles) {
                // This check, together with the inner one, stops both loops once maxResults
                // matches are collected.
                if (foundResults >= maxResults) {
                    break;
                }
                
                List<String> lines = Files.readAllLines(file.toPath());
                // Stripping prefix and suffix leaves the date stamp, prepended to each hit so
                // results from different days can be told apart.
                String fileDate = file.getName().replace(LOG_FILE_PREFIX, "")
                                        .replace(LOG_FILE_SUFFIX, "");
                
                for (String line : lines) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        String playerInLog = matcher.group(1).toLowerCase();
                        if (playerInLog.contains(searchTerm)) {
                            results.add("[" + fileDate + "] " + line);
                            foundResults++;
                            
                            if (foundResults >= maxResults) {
                                break;
                            }
                        }
                    }
                }
            }
            
            // The placeholder is added only when no match was found, so real results never include
            // it.
            if (results.isEmpty()) {
                results.add("No log entries found for player: " + playerName);
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error searching player logs", e);
            results.add("Error searching logs: " + e.getMessage());
        }
        
        return results;
    }
}
