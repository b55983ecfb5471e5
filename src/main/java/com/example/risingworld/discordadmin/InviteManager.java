package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Invite;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.guild.invite.GuildInviteCreateEvent;
import net.dv8tion.jda.api.events.guild.invite.GuildInviteDeleteEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.RestAction;

/**
 * Manages Discord invites and invite-to-role mappings.
 * Handles invite creation, tracking, and role assignment.
 */
public class InviteManager extends ListenerAdapter {
    // Dependencies
    private final JDA jda;
    private final PluginLogger logger;
    private final String pluginPath;
    private final ConfigManager configManager;

    // Invite tracking
    private final ConcurrentHashMap<String, String> inviteToRoleMap = new ConcurrentHashMap<>();
    /**
     * All four maps are keyed by invite code. Only inviteToRoleMap is written to disk and holds
     * only role-linked invites. The other three cover every invite seen in the guilds and live
     * only in memory.
     */
    private final ConcurrentHashMap<String, Integer> inviteUsageCount = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> inviteCreationTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Guild> inviteGuildMap = new ConcurrentHashMap<>();

    // Default invite configuration
    private String defaultInviteCode;

    // Configuration
    private final int inviteTrackingWindow; // Seconds
    private final boolean autoAssignRole;

    private static final String MAPPINGS_FILENAME = "invite_role_mappings.properties";

    /**
     * Creates a new InviteManager.
     */
    public InviteManager(JDA jda, String pluginPath, PluginLogger logger, ConfigManager configManager) {
        this.jda = jda;
        this.logger = logger;
        this.pluginPath = pluginPath;
        this.configManager = configManager;

        // Load configuration
        Properties config = configManager.loadMainConfig();
        this.inviteTrackingWindow = configManager.getConfigInt(config, "invite.tracking_window", 15);
        this.autoAssignRole = configManager.getConfigBoolean(config, "invite.auto_assign_role", true);

        // Load invite mappings and cache existing invites
        loadInviteMappings();
        cacheExistingInvites();
        // Mappings must be loaded before selectDefaultInvite, which picks from inviteToRoleMap.
        // cacheExistingInvites only queues requests, so usage counts may still be empty when the
        // constructor returns. A join handled before those replies arrive finds no previous count
        // to compare against.
        selectDefaultInvite();
    }

    /**
     * Loads invite-to-role mappings from disk, migrating if necessary.
     */
    private void loadInviteMappings() {
        Properties mappings = configManager.getMigrationManager().loadAndMigrateConfig(
                MAPPINGS_FILENAME,
                "invites",
                true,
                this::createEmptyMappingsFile);

        // Convert to our internal map structure
        for (String code : mappings.stringPropertyNames()) {
            // Skip the config version key
            if (code.equals("config.version")) continue;

            // Keys are invite codes and values are role IDs. The version key is stored in the same
            // file and must not become an invite.
            inviteToRoleMap.put(code, mappings.getProperty(code));
        }

        logger.info("Loaded " + inviteToRoleMap.size() + " invite-role mappings");
    }

    /**
     * Writes the given properties as the initial mappings file.
     */
    private void createEmptyMappingsFile(Properties properties, File file) {
        try {
            // Ensure directory exists
            file.getParentFile().mkdirs();

            // Write default mappings file
            try (FileOutputStream fos = new FileOutputStream(file)) {
                properties.store(fos, "Discord Invite to Role ID Mappings");
                logger.info("Created default empty invite-role mappings file");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to create mappings file", e);
        }
    }

    /**
     * Saves the current invite-to-role mappings to disk.
     */
    public void saveInviteMappings() {
        // Only role-linked invites are written. Usage counts and guilds are rebuilt from Discord
        // by cacheExistingInvites on each start.
        Properties mappings = new Properties();
        for (Map.Entry<String, String> entry : inviteToRoleMap.entrySet()) {
            mappings.setProperty(entry.getKey(), entry.getValue());
        }

        configManager.getMigrationManager().saveConfig(
                mappings,
                MAPPINGS_FILENAME,
                "Discord Invite to Role ID Mappings");
    }

    /**
     * Sets up caching for existing invites to track usage.
     */
    private void cacheExistingInvites() {
        for (Guild guild : jda.getGuilds()) {
            // Each request is asynchronous. A failure in one guild is only logged and does not
            // stop the others.
            guild.retrieveInvites().queue(invites -> {
                for (Invite invite : invites) {
                    String code = invite.getCode();
                    inviteUsageCount.put(code, invite.getUses());
                    inviteGuildMap.put(code, guild);
                    // The stored time is when the invite was first seen here, not when Discord
                    // created it, so every invite present at startup begins a fresh tracking
                    // window.
                    inviteCreationTimes.put(code, System.currentTimeMillis());
                    logger.fine("Cached existing invite: " + code + " with " + invite.getUses() + " uses");
                }
            }, error -> {
                // Discord API errors are logged with their code and meaning
                if (error instanceof ErrorResponseException) {
                    ErrorResponseException ere = (ErrorResponseException) error;
                    logger.warning("Discord API error retrieving invites from guild " + guild.getName() + ": " +
                            "Code " + ere.getErrorCode() + " - " + ere.getMeaning());
                } else {
                    // Handle other types of exceptions
                    logger.log(Level.WARNING, "Failed to retrieve invites from guild " + guild.getName(), error);
                }
            });
        }
    }

    /**
     * Creates a new invite link for a specific Discord role.
     */
    public RestAction<String> createRoleInvite(String channelId, String roleId, int maxUses, int expirationHours) {
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Cannot create invite: Channel ID " + channelId + " not found");
            // Returns null instead of an action when the channel or role is missing, so callers
            // must check before queueing.
            return null;
        }

        Role role = channel.getGuild().getRoleById(roleId);
        if (role == null) {
            logger.warning("Cannot create invite: Role ID " + roleId + " not found");
            return null;
        }

        // maxAge is in seconds: 24 hours gives 86400, and zero or negative hours give 0.
        return channel.createInvite()
                .setMaxUses(maxUses)
                .setMaxAge(expirationHours > 0 ? expirationHours * 60 * 60 : 0) // Convert hours to seconds, 0 means never expire
                .map(invite -> {
                    String code = invite.getCode();
                    // These updates run only when the returned action completes successfully.
                    // Nothing is recorded if the caller never queues it. The mappings file is
                    // rewritten for every invite created.
                    inviteToRoleMap.put(code, roleId);
                    inviteUsageCount.put(code, 0);
                    inviteGuildMap.put(code, channel.getGuild());
                    inviteCreationTimes.put(code, System.currentTimeMillis());
                    saveInviteMappings();
                    logger.info("Created role invite: " + code + " for role: " + role.getName());
                    return code;
                });
    }

    /**
     * Links an existing Discord invite to a role.
     */
    public boolean linkExistingInvite(String channelId, String inviteCode, String roleId) {
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Cannot link invite: Channel ID " + channelId + " not found");
            return false;
        }

        Role role = channel.getGuild().getRoleById(roleId);
        if (role == null) {
            logger.warning("Cannot link invite: Role ID " + roleId + " not found");
            return false;
        }

        // Check if the invite exists
        Guild guild = channel.getGuild();
        // The lookup is asynchronous. The mapping is stored only if the code exists among this
        // channel's guild invites.
        guild.retrieveInvites().queue(invites -> {
            boolean found = false;
            for (Invite invite : invites) {
                if (invite.getCode().equals(inviteCode)) {
                    found = true;
                    inviteToRoleMap.put(inviteCode, roleId);
                    inviteUsageCount.put(inviteCode, invite.getUses());
                    inviteGuildMap.put(inviteCode, guild);
                    inviteCreationTimes.put(inviteCode, System.currentTimeMillis());
                    saveInviteMappings();
                    logger.info("Linked existing invite: " + inviteCode + " to role: " + role.getName());
                    break;
                }
            }

            if (!found) {
                logger.warning("Cannot link invite: Invite code " + inviteCode + " not found");
            }
        }, error -> logger.warning("Failed to retrieve invites: " + error.getMessage()));

        // True means only that the lookup was queued. Whether the code was found is only logged.
        return true;
    }

    /**
     * Deletes a Discord invite and removes its role mapping.
     */
    public boolean deleteRoleInvite(String inviteCode) {
        // First try to find the guild from our cached map
        Guild guild = inviteGuildMap.get(inviteCode);

        // Without a cached guild, every guild is searched, and whichever reply contains the code
        // deletes the invite on Discord.
        if (guild == null) {
            // If we don't have the guild cached, try to find the invite in all guilds
            for (Guild g : jda.getGuilds()) {
                g.retrieveInvites().queue(invites -> {
                    for (Invite invite : invites) {
                        if (invite.getCode().equals(inviteCode)) {
                            invite.delete().queue(
                                    success -> {
                                        inviteToRoleMap.remove(inviteCode);
                                        inviteUsageCount.remove(inviteCode);
                                        inviteGuildMap.remove(inviteCode);
                                        inviteCreationTimes.remove(inviteCode);
                                        saveInviteMappings();
                                        logger.info("Deleted role invite: " + inviteCode);
                                    },
                                    error -> logger.warning("Failed to delete invite: " + error.getMessage()));
                            // This ends only this guild's callback, and the other guilds' searches
                            // still run.
                            return;
                        }
                    }
                }, error -> logger.warning("Failed to retrieve invites: " + error.getMessage()));
            }

            // If we couldn't find the guild or invite, still remove from our tracking
            if (inviteToRoleMap.containsKey(inviteCode)) {
                // This runs immediately, before any queued search replies, so the mapping is
                // removed whatever the remote delete later returns.
                inviteToRoleMap.remove(inviteCode);
                inviteUsageCount.remove(inviteCode);
                inviteCreationTimes.remove(inviteCode);
                saveInviteMappings();
                logger.info("Removed tracked invite: " + inviteCode);
            }
        } else {
            // If we have the guild, try to get and delete the invite
            guild.retrieveInvites().queue(invites -> {
                boolean found = false;
                for (Invite invite : invites) {
                    if (invite.getCode().equals(inviteCode)) {
                        found = true;
                        // On this path the tracking is kept until Discord confirms the delete. The
                        // not-found and failed-lookup paths drop it regardless.
                        invite.delete().queue(
                                success -> {
                                    inviteToRoleMap.remove(inviteCode);
                                    inviteUsageCount.remove(inviteCode);
                                    inviteGuildMap.remove(inviteCode);
                                    inviteCreationTimes.remove(inviteCode);
                                    saveInviteMappings();
                                    logger.info("Deleted role invite: " + inviteCode);
                                },
                                error -> logger.warning("Failed to delete invite: " + error.getMessage()));
                        break;
                    }
                }

                // If we couldn't find the invite in the guild
                if (!found) {
                    logger.warning("Could not find invite with code: " + inviteCode);

                    // Clean up our tracking anyway
                    inviteToRoleMap.remove(inviteCode);
                    inviteUsageCount.remove(inviteCode);
                    inviteGuildMap.remove(inviteCode);
                    inviteCreationTimes.remove(inviteCode);
                    saveInviteMappings();
                    logger.info("Removed tracked invite: " + inviteCode);
                }
            }, error -> {
                // If we can't retrieve invites, clean up our tracking anyway
                logger.warning("Failed to retrieve invites: " + error.getMessage());

                // Clean up our tracking
                inviteToRoleMap.remove(inviteCode);
                inviteUsageCount.remove(inviteCode);
                inviteGuildMap.remove(inviteCode);
                inviteCreationTimes.remove(inviteCode);
                saveInviteMappings();
                logger.info("Removed tracked invite: " + inviteCode);
            });
        }

        // Update default invite if needed
        if (inviteCode.equals(defaultInviteCode)) {
            // Clearing first leaves the default null when no mappings remain.
            defaultInviteCode = null;
            selectDefaultInvite();
            // The deleted code stays mapped until Discord confirms the delete, so another is taken
            if (inviteCode.equals(defaultInviteCode)) {
                defaultInviteCode = inviteToRoleMap.keySet().stream().filter(code -> !code.equals(inviteCode)).findFirst().orElse(null);
            }
        }

        // Always true, whatever happens; outcomes are only logged.
        return true;
    }

    /**
     * Returns a map of all tracked invites to their role names.
     */
    public Map<String, String> listRoleInvites() {
        // Values read "RoleName (GuildName)", with placeholders when the role or guild cannot be
        // found.
        Map<String, String> result = new HashMap<>();

        for (Map.Entry<String, String> entry : inviteToRoleMap.entrySet()) {
            String inviteCode = entry.getKey();
            String roleId = entry.getValue();

            // Default values in case we can't find the details
            String roleName = "Unknown Role";
            String guildName = "Unknown Server";

            // Try to look up the guild and role information
            Guild guild = inviteGuildMap.get(inviteCode);
            // A mapping loaded from disk has no guild until its invite is seen. In that case the
            // role ID is looked up in every guild and the first match wins.
            if (guild == null) {
                // Try to find the role in any guild if we don't know which guild this invite is for
                for (Guild g : jda.getGuilds()) {
                    Role role = g.getRoleById(roleId);
                    if (role != null) {
                        roleName = role.getName();
                        guildName = g.getName();
                        break;
                    }
                }
            } else {
                guildName = guild.getName();
                Role role = guild.getRoleById(roleId);
                if (role != null) {
                    roleName = role.getName();
                }
            }

            result.put(inviteCode, roleName + " (" + guildName + ")");
        }

        return result;
    }

    /**
     * Returns the default invite code.
     */
    public String getDefaultInviteCode() {
        return defaultInviteCode;
    }

    /**
     * Sets the default invite code.
     */
    public boolean setDefaultInviteCode(String inviteCode) {
        // Null or empty clears the default and returns false. Only codes that have a role mapping
        // are accepted.
        if (inviteCode == null || inviteCode.isEmpty()) {
            defaultInviteCode = null;
            return false;
        }

        if (inviteToRoleMap.containsKey(inviteCode)) {
            defaultInviteCode = inviteCode;
            logger.info("Set default invite code to: " + inviteCode);
            return true;
        } else {
            logger.warning("Cannot set default invite: code not found in tracked invites");
            return false;
        }
    }

    /**
     * Selects a default invite from available role invites.
     */
    private String selectDefaultInvite() {
        if (inviteToRoleMap.isEmpty()) {
            logger.warning("No role invites available to use as default");
            return null;
        }

        // Use the first invite code in the collection
        String inviteCode = inviteToRoleMap.keySet().iterator().next();
        // ConcurrentHashMap has no defined iteration order, so which mapped code becomes the
        // default is arbitrary and may differ between runs.
        defaultInviteCode = inviteCode;

        logger.info("Selected default Discord invite: " + inviteCode);
        return inviteCode;
    }

    /**
     * Returns the invite code to share: the given one, or the default if none is given.
     */
    public String getDiscordInviteCode(String specificInviteCode) {
        // Returns the bare code, not a link. Returns null when no code is given and no default is
        // set.
        String inviteCode = specificInviteCode;

        // If no specific invite provided, use default
        if (inviteCode == null || inviteCode.isEmpty()) {
            if (defaultInviteCode == null || defaultInviteCode.isEmpty()) {
                return null;
            }
            inviteCode = defaultInviteCode;
        }

        return inviteCode;
    }

    /**
     * Event handler for when a user joins the Discord server.
     * Assigns roles based on which invite was used.
     */
    @Override
    public void onGuildMemberJoin(GuildMemberJoinEvent event) {
        // Skip if auto role assignment is disabled
        if (!autoAssignRole) {
            logger.fine("Auto role assignment disabled, skipping invite tracking");
            return;
        }

        Guild guild = event.getGuild();
        Member member = event.getMember();
        long joinTime = System.currentTimeMillis();

        // We need to fetch the invites right after join
        final String[] usedInviteCode = {null}; // Using array to allow lambda access
        final String[] usedRoleId = {null};

        // The invite used is inferred by comparing these fresh counts with the cached ones. The
        // cache is refreshed only at the end, after both passes have read the old values.
        guild.retrieveInvites().queue(currentInvites -> {
            // First, look for an invite with increased usage
            for (Invite invite : currentInvites) {
                String code = invite.getCode();
                int currentUses = invite.getUses();
                Integer previousUses = inviteUsageCount.get(code);

                // Invites that were never cached have no previous count and are skipped. For
                // example, cached 3 and now 4 marks this invite as used. Only the first increase
                // found is taken.
                if (previousUses != null && currentUses > previousUses) {
                    // This invite was just used - a user joined via this invite
                    inviteUsageCount.put(code, currentUses);
                    usedInviteCode[0] = code;
                    usedRoleId[0] = inviteToRoleMap.get(code);
                    break;
                }
            }

            // If no increased invite found, look for recent invites
            if (usedInviteCode[0] == null) {
                for (Invite invite : currentInvites) {
                    String code = invite.getCode();
                    Long creationTime = inviteCreationTimes.get(code);

                    // This fallback covers invites first seen moments ago. The age uses truncating
                    // division, so with the default 15-second window an invite tracked 15999 ms
                    // before the join still matches.
                    if (creationTime != null && invite.getUses() > 0 && !Integer.valueOf(invite.getUses()).equals(inviteUsageCount.get(code))) {
                        // Check if invite was used within tracking window
                        long ageInSeconds = (joinTime - creationTime) / 1000;
                        if (ageInSeconds <= inviteTrackingWindow) {
                            usedInviteCode[0] = code;
                            usedRoleId[0] = inviteToRoleMap.get(code);
                            break;
                        }
                    }
                }
            }

            // Assign the role if we found a matching invite
            if (usedRoleId[0] != null) {
                // A role deleted since it was mapped yields null, and the join then gets no role
                // and no log line.
                Role role = guild.getRoleById(usedRoleId[0]);
                if (role != null) {
                    guild.addRoleToMember(member, role)
                            .queue(
                                    success -> logger.info("Added role " + role.getName() + " to " +
                                            member.getUser().getName() + " via invite " + usedInviteCode[0]),
                                    error -> logger.warning("Failed to add role: " + error.getMessage()));
                }
            }

            // Update our cache of invite usage counts
            for (Invite invite : currentInvites) {
                // Every invite is updated, matched or not, so the next join compares against
                // current counts. This also starts tracking invites missed at startup, though
                // without a creation time.
                inviteUsageCount.put(invite.getCode(), invite.getUses());
                inviteGuildMap.put(invite.getCode(), guild);
            }
        }, error -> logger.warning("Failed to retrieve invites on member join: " + error.getMessage()));
    }

    /**
     * Event handler for when a new invite is created.
     */
    @Override
    public void onGuildInviteCreate(GuildInviteCreateEvent event) {
        String code = event.getCode();
        // Starting at zero lets the first join through this invite show up as an increase. No role
        // mapping is added here, so only invites created or linked through this class assign
        // roles.
        inviteUsageCount.put(code, 0);
        inviteGuildMap.put(code, event.getGuild());
        inviteCreationTimes.put(code, System.currentTimeMillis());
        logger.fine("Tracked new invite: " + code);
    }

    /**
     * Event handler for when an invite is deleted.
     */
    @Override
    public void onGuildInviteDelete(GuildInviteDeleteEvent event) {
        String code = event.getCode();
        inviteUsageCount.remove(code);
        inviteGuildMap.remove(code);
        inviteCreationTimes.remove(code);

        // The file is rewritten only when a role mapping actually existed.
        if (inviteToRoleMap.containsKey(code)) {
            inviteToRoleMap.remove(code);
            saveInviteMappings();
            logger.fine("Removed role mapping for deleted invite: " + code);
        }

        // If this was the default invite, select a new one
        if (code.equals(defaultInviteCode)) {
            defaultInviteCode = null;
            selectDefaultInvite();
        }
    }
}
