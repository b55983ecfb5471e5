/*
 * Drives the plugin's restart features end to end against a fresh GameServer and its in-process
 * Discord server: a manual /restart with countdown, lock, kicks, backup pruning and shutdown; a
 * daily restart scheduled one or two minutes ahead; and the slash commands that change restart
 * time, enablement and timezone. Each test passes config overrides to TestServer.startFresh, then
 * checks printed console lines, the bot's replies and config.properties. Because the countdowns
 * run in real minutes, waits use long timeouts, up to 150 seconds.
 */
package com.example.risingworld.discordadmin;

import static com.example.risingworld.discordadmin.TestServer.count;
import static com.example.risingworld.discordadmin.TestServer.slash;
import static com.example.risingworld.discordadmin.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import standin.GameServer;

/**
 * The restart sequence, the daily restart and its settings.
 */
class RestartTest {
    /**
     * Fixed heading that opens every restart broadcast; because waitFor matches by substring,
     * prefixing it makes sure a match is the game-wide broadcast and not a Discord status or log
     * line with the same wording.
     */
    private static final String PREFIX = "[game] broadcast: \u26a0\ufe0f **SERVER RESTART** ";

    /** A daily restart time one or two minutes ahead, in UTC. */
    private static String nextMinute() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
        // Skips one extra minute when fewer than 15 seconds of the current minute remain, so the
        // plugin has time to schedule before that minute starts: at 10:20:50 this gives 10:22, at
        // 10:20:30 it gives 10:21.
        ZonedDateTime next = now.plusMinutes(now.getSecond() >= 45 ? 2 : 1);
        // Zero-padded HH:MM in 24-hour form, the format /restart_time accepts and
        // restart.daily.time stores.
        return String.format("%02d:%02d", next.getHour(), next.getMinute());
    }

    @Test
    void restartCountsDownLocksKicksBacksUpAndShutsDown() throws Exception {
        // Starts from an empty backups folder so the counts below depend only on this test.
        File backups = new File("backups");
        TestServer.delete(backups);
        backups.mkdirs();
        for (int i = 0; i < 3; i++) {
            File old = new File(backups, "backup_old" + i + ".zip");
            Files.writeString(old.toPath(), "old");
            // Ages the three seeded zips by 3, 2 and 1 minutes (i = 0, 1, 2), so backup_old0.zip
            // is the oldest and the one pruning should remove.
            old.setLastModified(System.currentTimeMillis() - (3 - i) * 60_000L);
        }
        File commandRan = new File("restart-command-ran");
        // Removed first so that its existence later proves restart.command ran during this test.
        commandRan.delete();
        GameServer server = TestServer.startFresh("restart.countdown.minutes=3", "backup.max_count=2",
                "restart.command=touch restart-command-ran", "restart.daily.enabled=false");
        // With backup.max_count=2, startup alone must already have deleted the oldest seeded
        // backup.
        assertEquals(List.of("backup_old1.zip", "backup_old2.zip"), names(backups));
        // The slash commands must be registered before /restart can be found and answered.
        waitFor(server, "slash commands registered");
        server.line("join Alice");

        assertEquals("Server restart sequence initiated.", slash(server, "/restart"));
        // Admin-channel embeds are printed as their title and description, then each field as " |
        // name: value", closed by "]".
        waitFor(server, "Server is **RESTARTING** | Status: Restart in 3 minutes]");
        waitFor(server, PREFIX + "Server will restart in 3 minutes for Administrator-initiated restart");
        // The default warnings below 3 minutes hold only 1, where the default lock applies
        waitFor(server, PREFIX + "Server restarting in 1 minute. Please log out.", 150);
        waitFor(server, "[game] server locked: Restart in progress");
        waitFor(server, "[game] kicked Alice: Server is restarting");
        server.line("join Bob");
        waitFor(server, "Bob cannot join: server locked");
        // With a 3-minute countdown, the default warnings longer than the countdown must not be
        // broadcast.
        assertEquals(0, count(server, "restart in 20 minutes"));
        // Up to 75 seconds covers the last minute of the countdown plus slack.
        waitFor(server, PREFIX + "Server is now restarting. Goodbye!", 75);
        // waitFor searches all lines printed so far, so these checks prove each step happened, not
        // their order.
        waitFor(server, "Server is **OFFLINE**]");
        waitFor(server, "[game] world saved");
        // The stopped latch is counted down when the host ends, which Server.shutdown requests on
        // the host's thread.
        assertTrue(server.stopped.await(90, TimeUnit.SECONDS));
        waitFor(server, "disabling plugin");

        assertTrue(commandRan.exists());
        List<String> names = names(backups);
        // One file more than after startup: the backup taken by the restart.
        assertEquals(3, names.size());
        List<String> entries = new ArrayList<>();
        // Opens the first name in sorted order, so this relies on the new backup's name sorting
        // before backup_old1.zip.
        try (ZipFile zip = new ZipFile(new File(backups, names.get(0)))) {
            zip.stream().forEach(entry -> entries.add(entry.getName()));
        }
        // The backup must hold the world database, the plugin's config, the permissions and
        // server.properties, with paths relative to the server folder.
        assertTrue(entries.containsAll(List.of("Worlds/World/world.db", "Plugins/DiscordAdmin/config.properties",
                "Config/default.permissions", "server.properties")), entries.toString());
    }

    /**
     * File.list gives no defined order, so the names are sorted to make the assertions repeatable.
     */
    private static List<String> names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    void dailyRestartRunsAtItsTimeAndKicksWhenSoConfigured() throws Exception {
        String time = nextMinute();
        // Daily mode with warnings from 2 minutes and the kick action: at the warning, players are
        // kicked instead of the server being locked.
        GameServer server = TestServer.startFresh("restart.daily.enabled=true", "restart.daily.time=" + time,
                "restart.timezone=UTC", "restart.countdown.minutes=3", "restart.warning.times=2", "restart.immediate_action=kick");
        waitFor(server, "Daily server restart scheduled for: " + time + " UTC");
        server.line("join Carl");
        // The sequence starts at the daily time, one or two minutes away, so the wait allows 150
        // seconds.
        waitFor(server, PREFIX + "Server will restart in 3 minutes for Scheduled daily maintenance", 150);
        // The kick arrives at the 2-minute warning, about a minute after the 3-minute
        // announcement.
        waitFor(server, "[game] kicked Carl: Server is restarting in 2 minutes", 75);
        // The kick action must not also lock the server.
        assertEquals(0, count(server, "server locked"));
        // Ends the server before the countdown finishes, so no backup or restart command runs.
        server.line("shutdown");
    }

    @Test
    void restartSettingsAreSavedAndRescheduled() throws Exception {
        GameServer server = TestServer.startFresh("restart.daily.enabled=true", "restart.timezone=UTC");
        waitFor(server, "slash commands registered");
        assertEquals("Invalid time format. Please use HH:MM format (24-hour).", slash(server, "/restart_time time:25:00"));
        String time = nextMinute();
        // Compared with startsWith because the reply continues after the timezone.
        assertTrue(slash(server, "/restart_time time:" + time).startsWith("Daily restart time set to: " + time + " UTC"));
        // The new time must be saved to config.properties, not only scheduled.
        assertEquals(time, TestServer.config().getProperty("restart.daily.time"));
        waitFor(server, "Daily server restart scheduled for: " + time + " UTC");

        assertEquals("Automatic server restarts have been disabled.", slash(server, "/restart_enable enabled:false"));
        assertEquals("false", TestServer.config().getProperty("restart.daily.enabled"));
        // The cancellation line is expected when the scheduled time arrives, one or two minutes
        // later, so the wait allows 150 seconds.
        waitFor(server, "Daily restart was canceled because restarts are now disabled", 150);
        // Disabling must keep the countdown from ever starting.
        assertEquals(0, count(server, "Server will restart in"));
        // Counts before and after re-enabling: the slash reply arrives only after the reschedule
        // has been printed, so exactly one new schedule line must be present.
        long scheduled = count(server, "Daily server restart scheduled for");
        assertEquals("Automatic server restarts have been enabled.", slash(server, "/restart_enable enabled:true"));
        assertEquals(scheduled + 1, count(server, "Daily server restart scheduled for"));
        assertEquals("true", TestServer.config().getProperty("restart.daily.enabled"));

        assertTrue(slash(server, "/restart_timezone timezone:Europe/Paris").startsWith("Restart timezone set to: Europe/Paris ("));
        assertEquals("Europe/Paris", TestServer.config().getProperty("restart.timezone"));
        // A timezone change reschedules the same wall-clock time in the new zone.
        waitFor(server, "Daily server restart scheduled for: " + time + " Europe/Paris");
        assertTrue(slash(server, "/restart_timezone timezone:Mars/Olympus").startsWith("Invalid timezone ID: Mars/Olympus"));

        // Called on the Discord server directly because TestServer.slash returns only the first
        // reply, while this listing comes as several follow-ups.
        String token = server.discord.slash(server.discord.ownerId, "/list_timezones");
        List<String> parts = List.of();
        // Polls every 100 ms for up to 10 seconds while there are no parts yet, more parts arrived
        // since the last read, or the last part lacks the closing /restart_timezone hint.
        for (int i = 0; i < 100 && (parts.isEmpty() || parts.size() < server.discord.replies(token).size()
                || !parts.get(parts.size() - 1).contains("/restart_timezone")); i++) {
            Thread.sleep(100);
            parts = server.discord.replies(token);
        }
        assertTrue(parts.size() > 1);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            // Each part starts with a header such as "**Part 1 of 3**" and a blank line, and stays
            // within Discord's 2000-character message limit.
            String header = "**Part " + (i + 1) + " of " + parts.size() + "**\n\n";
            assertTrue(parts.get(i).length() <= 2000 && parts.get(i).startsWith(header));
            // Headers are stripped before joining the parts, so the search below runs over the
            // listing text alone.
            all.append(parts.get(i).substring(header.length()));
        }
        for (String id : TimeZone.getAvailableIDs()) {
            // Every timezone ID the JVM knows must appear in backticks in some part.
            assertTrue(all.indexOf("`" + id + "`") >= 0, id);
        }
        String common = slash(server, "/list_timezones common_only:true");
        // The common-only listing fits one reply and shows the current zone and a short list:
        // Pacific/Auckland is in it, Africa/Abidjan is not.
        assertTrue(common.contains("Current timezone: Europe/Paris") && common.contains("`Pacific/Auckland`"));
        assertFalse(common.contains("`Africa/Abidjan`"));
        server.line("shutdown");
    }
}
