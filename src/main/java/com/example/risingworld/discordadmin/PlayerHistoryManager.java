package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Manages player moderation history, including notes and warnings.
 * Provides persistence and formatting for moderation actions.
 */
public class PlayerHistoryManager {
    private final String pluginPath;
    private final PluginLogger logger;
    private final File historyDir;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    // Action rate limiting
    private final ConcurrentHashMap<String, Long> lastActionTimes = new ConcurrentHashMap<>();
    /**
     * Keyed by lowercase player name; an entry stays until clearCache removes it.
     */
    private final ConcurrentHashMap<String, List<PlayerNote>> cachedNotes = new ConcurrentHashMap<>();
    
    private static final long NOTE_COOLDOWN_MS = 2000; // 2 seconds between notes from same staff
    private static final long HISTORY_CACHE_TTL_MS = 300000; // 5 minutes
    /**
     * At this count, adds are refused until a note is deleted.
     */
    private static final int MAX_NOTES_PER_PLAYER = 50;
    
    /**
     * Creates a new PlayerHistoryManager.
     *
     * @param pluginPath The root plugin directory
     * @param logger The plugin logger instance
     */
    public PlayerHistoryManager(String pluginPath, PluginLogger logger) {
        this.pluginPath = pluginPath;
        this.logger = logger;
        this.historyDir = new File(pluginPath, "player_history");
        
        // Ensure history directory exists using FileUtils
        if (FileUtils.ensureDirectoryExists(historyDir)) {
            logger.debug("Player history directory available at: " + historyDir.getAbsolutePath());
        } else {
            logger.warning("Failed to create player history directory at: " + historyDir.getAbsolutePath());
        }
    }
    
    /**
     * Adds a note to a player's record.
     *
     * @param playerName The player name
     * @param staffName The staff member who added the note
     * @param note The note text
     * @param type The type of note (warning, note, etc.)
     * @return true if the note was added successfully
     */
    public synchronized boolean addPlayerNote(String playerName, String staffName, String note, String type) {
        if (playerName == null || staffName == null || note == null) {
            return false;
        }
        
        // Simple rate limiting for note adding to prevent spam
        String rateKey = staffName + "-note";
        Long lastAction = lastActionTimes.get(rateKey);
        long now = System.currentTimeMillis();
        
        // Example: after a note at time t, a request at t+1500 ms is refused and one at t+2000 ms
        // is allowed. A refused request does not reset the timer.
        if (lastAction != null && now - lastAction < NOTE_COOLDOWN_MS) {
            logger.debug("Rate limited: " + staffName + " is adding notes too quickly");
            return false;
        }
        
        // Stamped before the file is touched, so an attempt that later fails still starts the
        // cooldown.
        lastActionTimes.put(rateKey, now);
        
        // Normalize player name for file storage and lookups
        String playerNameLower = playerName.toLowerCase();
        
        // Create a new note object
        PlayerNote playerNote = new PlayerNote(
                UUID.randomUUID().toString(),
                playerName, // Preserve original case for display
                staffName,
                note,
                type,
                new Date()
        );
        
        // Get the player's history file
        File playerFile = getPlayerHistoryFile(playerNameLower);
        // Null when the name would resolve outside the history directory.
        if (playerFile == null) {
            return false;
        }
        
        // Ensure parent directory exists using FileUtils
        if (!FileUtils.ensureParentDirectoryExists(playerFile)) {
            logger.warning("Failed to create parent directory for player history file: " + playerFile.getAbsolutePath());
            return false;
        }
        
        try {
            // Load existing file or create new JSON structure
            JSONObject history;
            // An existing file keeps its stored display name and firstSeen; those are written only
            // when the file is first created.
            if (playerFile.exists()) {
                try (FileReader reader = new FileReader(playerFile)) {
                    JSONParser parser = new JSONParser();
                    history = (JSONObject) parser.parse(reader);
                }
            } else {
                history = new JSONObject();
                history.put("playerName", playerName); // Store with original case
                history.put("playerNameLower", playerNameLower); // Store lowercase for lookups
                history.put("firstSeen", dateFormat.format(new Date()));
                history.put("notes", new JSONArray());
            }
            
            // Add the note to the history
            JSONArray notes = (JSONArray) history.get("notes");
            
            // Check for maximum notes limit
            if (notes.size() >= MAX_NOTES_PER_PLAYER) {
                logger.warning("Player " + playerName + " has reached the maximum number of notes (" + 
                               MAX_NOTES_PER_PLAYER + "). Consider archiving older notes.");
                return false;
            }
            
            JSONObject noteJson = new JSONObject();
            noteJson.put("id", playerNote.getId());
            noteJson.put("staff", playerNote.getStaffName());
            noteJson.put("note", playerNote.getNote());
            noteJson.put("type", playerNote.getType());
            noteJson.put("timestamp", dateFormat.format(playerNote.getTimestamp()));
            
            notes.add(noteJson);
            history.put("lastUpdated", dateFormat.format(new Date()));
            
            // Write back to file
            try (FileWriter writer = new FileWriter(playerFile)) {
                writer.write(history.toJSONString());
            }
            
            // Update cache only if already loaded, so an absent cache is later filled from the file
            List<PlayerNote> cachedPlayerNotes = cachedNotes.get(playerNameLower);
            // Only appended when a cached list exists; otherwise the next getPlayerNotes loads the
            // file, which by then includes this note.
            if (cachedPlayerNotes != null) {
                cachedPlayerNotes.add(playerNote);
            }
            
            logger.debug("Added " + type + " to " + playerName + " by " + staffName);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error adding note to player " + playerName, e);
            return false;
        }
    }
    
    /**
     * Retrieves all notes for a player.
     *
     * @param playerName The player name
     * @return List of PlayerNote objects
     */
    public synchronized List<PlayerNote> getPlayerNotes(String playerName) {
        if (playerName == null) {
            return new ArrayList<>();
        }
        
        String playerNameLower = playerName.toLowerCase();
        
        // Check cache first
        List<PlayerNote> cachedPlayerNotes = cachedNotes.get(playerNameLower);
        // Returns a copy so callers cannot change the cached list.
        if (cachedPlayerNotes != null) {
            return new ArrayList<>(cachedPlayerNotes);
        }
        
        File playerFile = getPlayerHistoryFile(playerNameLower);
        
        if (playerFile == null || !playerFile.exists()) {
            return new ArrayList<>();
        }
        
        try {
            try (FileReader reader = new FileReader(playerFile)) {
                JSONParser parser = new JSONParser();
                JSONObject history = (JSONObject) parser.parse(reader);
                
                JSONArray notes = (JSONArray) history.get("notes");
                List<PlayerNote> result = new ArrayList<>();
                
                for (Object obj : notes) {
                    JSONObject noteJson = (JSONObject) obj;
                    // The display name comes from the caller's argument, not from the file, so its
                    // case follows the request.
                    PlayerNote note = new PlayerNote(
                        (String) noteJson.get("id"),
                        playerName,
                        (String) noteJson.get("staff"),
                        (String) noteJson.get("note"),
                        (String) noteJson.get("type"),
                        dateFormat.parse((String) noteJson.get("timestamp"))
                    );
                    result.add(note);
                }
                
                // Cache results
                cachedNotes.put(playerNameLower, new ArrayList<>(result));
                
                return result;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error loading notes for player " + playerName, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Deletes a note from a player's record.
     *
     * @param playerName The player name
     * @param noteId The ID of the note to delete
     * @param staffName The staff member requesting the deletion
     * @return true if the note was successfully deleted
     */
    public synchronized boolean deleteNote(String playerName, String noteId, String staffName) {
        if (playerName == null || noteId == null || staffName == null) {
            return false;
        }
        
        String playerNameLower = playerName.toLowerCase();
        File playerFile = getPlayerHistoryFile(playerNameLower);
        
        if (playerFile == null || !playerFile.exists()) {
            return false;
        }
        
        try {
            // Load existing file
            JSONObject history;
            try (FileReader reader = new FileReader(playerFile)) {
                JSONParser parser = new JSONParser();
                history = (JSONObject) parser.parse(reader);
            }
            
            // Find and remove the note
            JSONArray notes = (JSONArray) history.get("notes");
            boolean found = false;
            
            // Removes only the first note with a matching id.
            for (int i = 0; i < notes.size(); i++) {
                JSONObject noteJson = (JSONObject) notes.get(i);
                String id = (String) noteJson.get("id");
                
                if (id.equals(noteId)) {
                    notes.remove(i);
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                return false;
            }
            
            // Update the file
            history.put("lastUpdated", dateFormat.format(new Date()));
            
            try (FileWriter writer = new FileWriter(playerFile)) {
                writer.write(history.toJSONString());
            }
            
            // Update cache
            List<PlayerNote> cachedPlayerNotes = cachedNotes.get(playerNameLower);
            // The cache is changed only after the file has been written successfully.
            if (cachedPlayerNotes != null) {
                cachedPlayerNotes.removeIf(note -> note.getId().equals(noteId));
            }
            
            logger.debug("Note " + noteId + " for " + playerName + " deleted by " + staffName);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error deleting note for player " + playerName, e);
            return false;
        }
    }
    
    /**
     * Adds a warning to a player's record.
     *
     * @param playerName The player name
     * @param staffName The staff member issuing the warning
     * @param reason The reason for the warning
     * @return true if the warning was added successfully
     */
    public boolean addPlayerWarning(String playerName, String staffName, String reason) {
        // A warning is an ordinary note of type "warning", so it shares the staff cooldown and the
        // per-player note limit.
        boolean success = addPlayerNote(playerName, staffName, reason, "warning");
        
        if (success) {
            logger.info("Warning added to " + playerName + " by " + staffName + ": " + reason);
        }
        
        return success;
    }
    
    /**
     * Generates a formatted moderation report for a player.
     *
     * @param playerName The player name
     * @return Formatted report string
     */
    public synchronized String generateModerationReport(String playerName) {
        if (playerName == null) {
            return "No player specified";
        }
        
        List<PlayerNote> notes = getPlayerNotes(playerName);
        if (notes.isEmpty()) {
            return "No history found for player: " + playerName;
        }
        
        StringBuilder report = new StringBuilder();
        report.append("**Moderation Report for ").append(playerName).append("**\n\n");
        
        // Group by type for summary
        int warnings = 0;
        int regularNotes = 0;
        int moderationActions = 0;
        
        for (PlayerNote note : notes) {
            // Any type other than "warning" or "moderation" is counted as a regular note.
            switch (note.getType()) {
                case "warning":
                    warnings++;
                    break;
                case "moderation":
                    moderationActions++;
                    break;
                default:
                    regularNotes++;
                    break;
            }
        }
        
        report.append("Total entries: ").append(notes.size()).append("\n");
        report.append("Warnings: ").append(warnings).append("\n");
        report.append("Moderation actions: ").append(moderationActions).append("\n");
        report.append("Notes: ").append(regularNotes).append("\n\n");
        
        // Add recent history
        report.append("**Recent History**\n");
        int count = 0;
        // Walks from the end of the list, which is the order notes were appended, showing at most
        // the 10 newest.
        for (int i = notes.size() - 1; i >= 0 && count < 10; i--, count++) {
            PlayerNote note = notes.get(i);
            report.append("- [").append(dateFormat.format(note.getTimestamp()))
                  .append("] **").append(note.getType().toUpperCase())
                  .append("** by ").append(note.getStaffName())
                  .append(": ").append(note.getNote())
                  .append("\n");
        }
        
        return report.toString();
    }
    
    /**
     * Gets the file for a player's history, or null if the name does not
     * resolve to a file inside the history directory.
     */
    private File getPlayerHistoryFile(String playerNameLower) {
        // Example: a name like "../x" canonicalises to a path outside the directory and is
        // rejected. The trailing separator on the base path stops a sibling directory whose name
        // starts with "player_history" from passing the prefix test.
        File file = new File(historyDir, playerNameLower + ".json");
        try {
            String basePath = historyDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                logger.warning("Invalid player name for history file: " + playerNameLower);
                return null;
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error resolving history file for player " + playerNameLower, e);
            return null;
        }
        return file;
    }
    
    /**
     * Clears cached notes for a player.
     */
    public void clearCache(String playerName) {
        // Forces the next getPlayerNotes for this player to reload from the file.
        if (playerName != null) {
            cachedNotes.remove(playerName.toLowerCase());
        }
    }
    
    /**
     * Gets a player's warning count.
     */
    public int getWarningCount(String playerName) {
        if (playerName == null) {
            return 0;
        }
        
        List<PlayerNote> notes = getPlayerNotes(playerName);
        int count = 0;
        
        for (PlayerNote note : notes) {
            if ("warning".equals(note.getType())) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Represents a player note in the history.
     */
    public class PlayerNote {
        private final String id;
        private final String playerName;
        private final String staffName;
        private final String note;
        private final String type;
        private final Date timestamp;
        
        public PlayerNote(String id, String playerName, String staffName, String note, String type, Date timestamp) {
            this.id = id;
            this.playerName = playerName;
            this.staffName = staffName;
            this.note = note;
            this.type = type;
            this.timestamp = timestamp;
        }
        
        /**
         * Gets the note ID.
         */
        public String getId() {
            return id;
        }
        
        /**
         * Gets the player name.
         */
        public String getPlayerName() {
            return playerName;
        }
        
        /**
         * Gets the staff member who created the note.
         */
        public String getStaffName() {
            return staffName;
        }
        
        /**
         * Gets the note text.
         */
        public String getNote() {
            return note;
        }
        
        /**
         * Gets the note type.
         */
        public String getType() {
            return type;
        }
        
        /**
         * Gets the timestamp when the note was created.
         */
        public Date getTimestamp() {
            return timestamp;
        }
    }
}
