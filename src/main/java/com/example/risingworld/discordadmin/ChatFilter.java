package com.example.risingworld.discordadmin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Word filter for chat messages
 * Uses regex pattern matching to detect variations of filtered words
 */
public class ChatFilter {

    private final PluginLogger logger;
    private final Set<String> filteredWords = new HashSet<>();
    private final List<Pattern> regexPatterns = new ArrayList<>();
    private boolean enabled = false;

    /**
     * Create a new chat filter
     *
     * @param logger The plugin logger
     */
    public ChatFilter(PluginLogger logger) {
        this.logger = logger;
    }

    /**
     * Initialize the filter with words to filter and generate regex patterns
     *
     * @param filteredWordsStr Comma-separated list of words to filter
     * @param enabled Whether the filter is enabled
     */
    public void initialize(String filteredWordsStr, boolean enabled) {
        this.enabled = enabled;
        // Cleared before the enabled check, so reinitializing with the filter off or with an empty
        // list drops all earlier words.
        this.filteredWords.clear();
        this.regexPatterns.clear();

        if (!enabled || filteredWordsStr == null || filteredWordsStr.isEmpty()) {
            logger.info("Chat filter is disabled or empty");
            return;
        }

        // Split by comma and add to set
        String[] words = filteredWordsStr.split(",");
        for (String word : words) {
            // Words are stored lower-case because both the filter and the check compare them
            // against lower-cased text.
            word = word.trim().toLowerCase();
            if (!word.isEmpty()) {
                filteredWords.add(word);

                // Generate regex pattern for each word
                // This handles basic character substitutions and spacing
                StringBuilder patternBuilder = new StringBuilder("(?i)"); // Case insensitive
                // Example: "bad" yields (?i)[bB8]\s*[aA@4]\s*[dD], which also matches "b 4 d".
                for (char c : word.toCharArray()) {
                    // Add alternatives for common character substitutions
                    if (Character.isLetter(c)) {
                        String replacements = getCommonReplacements(c);
                        // The returned characters include no ']', '\', '^' or '-', so each one is
                        // literal inside the brackets.
                        patternBuilder.append("[").append(replacements).append("]");
                    } else {
                        // Non-letter characters are used as-is
                        patternBuilder.append(Pattern.quote(String.valueOf(c)));
                    }
                    // Allow for possible spaces between characters
                    patternBuilder.append("\\s*");
                }
                patternBuilder.setLength(patternBuilder.length() - 3); // none after the last one

                try {
                    Pattern pattern = Pattern.compile(patternBuilder.toString());
                    regexPatterns.add(pattern);
                } catch (Exception e) {
                    logger.warning("Invalid regex pattern for filtered word: " + word);
                }
            }
        }

        logger.info("Chat filter initialized with " + filteredWords.size() + " filtered words");
    }

    /**
     * Get common character replacements for a given letter
     */
    private String getCommonReplacements(char c) {
        switch (Character.toLowerCase(c)) {
            case 'a': return "aA@4";
            case 'b': return "bB8";
            case 'e': return "eE3";
            case 'i': return "iI!1";
            case 'l': return "lL1|";
            case 'o': return "oO0";
            case 's': return "sS$5";
            case 't': return "tT7+";
            default: return Character.toString(c) + Character.toUpperCase(c);
        }
    }

    /**
     * Filter a chat message, replacing inappropriate words with asterisks
     *
     * @param message The original message
     * @return The filtered message with inappropriate words replaced
     */
    public String filterMessage(String message) {
        if (!enabled || message == null || message.isEmpty()) {
            return message;
        }

        String filteredMessage = message;

        // First apply simple string replacement for exact matches
        for (String word : filteredWords) {
            // No word boundaries are applied, so a filtered word is starred inside longer words as
            // well.
            if (filteredMessage.toLowerCase().contains(word)) {
                filteredMessage = replaceWithStars(filteredMessage, word);
            }
        }

        // Then apply regex patterns for more sophisticated detection
        for (Pattern pattern : regexPatterns) {
            // This runs over text already starred above. '*' matches no letter class, so starred
            // runs are not matched again. Each match becomes the same number of stars, so the
            // message length never changes.
            filteredMessage = pattern.matcher(filteredMessage).replaceAll(
                    match -> "*".repeat(match.group().length())
            );
        }

        return filteredMessage;
    }

    /**
     * Replace a word in the message with asterisks
     */
    private String replaceWithStars(String message, String word) {
        // Build replacement string of asterisks matching the length of the word
        String stars = "*".repeat(word.length());

        // Case-insensitive replacement
        String regex = "(?i)" + Pattern.quote(word);
        // The stars hold no '$' or '\', so they need no quoting as a replacement string.
        return message.replaceAll(regex, stars);
    }

    /**
     * Check if a message contains any filtered words
     *
     * @param message The message to check
     * @return true if the message contains filtered words
     */
    public boolean containsFilteredContent(String message) {
        if (!enabled || message == null || message.isEmpty()) {
            return false;
        }

        String messageLower = message.toLowerCase();

        // Check exact matches first
        for (String word : filteredWords) {
            if (messageLower.contains(word)) {
                return true;
            }
        }

        // Then check regex patterns
        for (Pattern pattern : regexPatterns) {
            // Matched against the original text because each pattern carries (?i).
            if (pattern.matcher(message).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Enable or disable the filter
     *
     * @param enabled Whether the filter should be enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Check if the filter is enabled
     *
     * @return true if the filter is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
}
