/*
 * Runs each admin slash command through the bot on one shared GameServer and checks the bot's
 * first reply text, plus the game state it should change (the online map, the bans, the admins) or
 * the plugin's files. The server starts in @BeforeAll once commands are registered and is shut
 * down in @AfterAll. Each test joins players with its own names, so its state does not overlap
 * another test's. The last test rewrites admins.properties and reloads the plugin, then waits for
 * the commands to be registered again.
 */
package com.example.risingworld.discordadmin;

import static com.example.risingworld.discordadmin.TestServer.read;
import static com.example.risingworld.discordadmin.TestServer.slash;
import static com.example.risingworld.discordadmin.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.risingworld.api.objects.Player;
import standin.GameServer;

/**
 * The admins' slash commands, run in the Discord stand-in against the game stand-in.
 */
class SlashCommandsTest {
    /**
     * Shared by all tests in this class, so changes such as bans and admin flags persist between
     * them.
     */
    private static GameServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.startFresh();
        // No slash command can be answered before registration.
        waitFor(server, "slash commands registered");
    }

    @AfterAll
    static void stop() {
        server.line("shutdown");
    }

    private static String uid(String name) {
        // Computes the UID the same way GameServer keys bans, from the lowercased name, so bans
        // can be checked without the player being online.
        return new Player(name).getUID();
    }

    @Test
    void playersAndKick() throws Exception {
        server.line("join Dave");
        assertTrue(slash(server, "/players").contains("- Dave\n"));
        assertEquals("Kicked player: Dave for: spam", slash(server, "/kick player:Dave reason:spam"));
        // The online map is keyed by lowercased name.
        assertFalse(server.online.containsKey("dave"));
        assertEquals("Player not found: Nobody", slash(server, "/kick player:Nobody"));
    }

    @Test
    void banAndUnban() throws Exception {
        server.line("join Erin");
        // The time option is in minutes.
        assertEquals("Banned player: Erin for 5 minutes. Reason: griefing", slash(server, "/ban player:Erin reason:griefing time:5"));
        long end = server.bans.get(uid("Erin"));
        // A 5-minute ban ends 300000 ms after it is made. The check runs later, so the end is at
        // most now + 300000 and above now + 290000 as long as fewer than 10 seconds passed.
        assertTrue(end > System.currentTimeMillis() + 290_000 && end <= System.currentTimeMillis() + 300_000);
        server.line("join Erin");
        waitFor(server, "Erin cannot join: banned");

        // Joining and leaving leaves Finn offline but known to the plugin's name-to-UID mapping,
        // which /ban and /unban need.
        server.line("join Finn");
        server.line("leave Finn");
        assertEquals("Permanently banned player: Finn. Reason: Banned by admin", slash(server, "/ban player:Finn"));
        // A ban without time is permanent, which GameServer records as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, server.bans.get(uid("Finn")));
        assertTrue(slash(server, "/ban player:Ghost").startsWith("Player not found: Ghost."));

        assertEquals("Unbanned player: Finn", slash(server, "/unban player:Finn"));
        assertFalse(server.bans.containsKey(uid("Finn")));
        // Ghost never joined, so no UID is known for the name.
        assertTrue(slash(server, "/unban player:Ghost").startsWith("Player not found in UID mapping: Ghost."));
    }

    @Test
    void teleportAndBroadcast() throws Exception {
        server.line("join Hana");
        server.line("join Ivan");
        // Whole-number options come back formatted as floats: 1 becomes 1.0.
        assertEquals("Teleported Hana to coordinates: 1.0, 2.0, 3.5", slash(server, "/teleport player:Hana x:1 y:2 z:3.5"));
        assertArrayEquals(new float[] {1f, 2f, 3.5f}, server.online.get("hana").getPosition());
        // The target form copies Hana's current position.
        assertEquals("Teleported Ivan to Hana", slash(server, "/teleport player:Ivan target:Hana"));
        assertArrayEquals(new float[] {1f, 2f, 3.5f}, server.online.get("ivan").getPosition());
        // An x alone is neither a full coordinate set nor a target, so the usage reply comes back.
        assertEquals("Please provide either coordinates (x, y, z) or a target player.", slash(server, "/teleport player:Ivan x:1"));

        assertEquals("Broadcast message sent to all players.", slash(server, "/broadcast message:hello all"));
        waitFor(server, "[game] broadcast: [Admin] hello all");
    }

    @Test
    void linkPromoteDemoteAndReset() throws Exception {
        server.line("join Jack");
        String owner = String.valueOf(server.discord.ownerId);
        assertEquals("Linked Discord account to game username: Jack", slash(server, "/link username:Jack"));
        // The mapping file is keyed by the Discord user id, with the game name as value.
        assertTrue(read("discord_mappings.properties").contains(owner + "=Jack"));

        assertEquals("Promoted Jack to admin", slash(server, "/promote player:Jack"));
        assertTrue(server.admins.contains("jack"));
        // Because Jack is linked to the owner's Discord id, promoting him also records that id in
        // admins.properties.
        assertTrue(read("admins.properties").contains(owner + "=true"));
        assertEquals("Demoted Jack from admin", slash(server, "/demote player:Jack"));
        assertFalse(server.admins.contains("jack"));
        // Demotion removes the owner's line entirely rather than setting it to false.
        assertFalse(read("admins.properties").contains(owner + "="));
        assertEquals("Player not found: Nobody", slash(server, "/promote player:Nobody"));

        // A link made with /link alone does not create a record this command can reset.
        assertEquals("Player not found in Discord connection records: Jack", slash(server, "/reset_discord_connection player:Jack"));
    }

    @Test
    void warningsNotesHistoryAndDeletion() throws Exception {
        server.line("join Kim");
        assertEquals("Warning added to Kim's history.", slash(server, "/warn player:Kim reason:be nice"));
        waitFor(server, "to Kim: \u00a7c[WARNING] \u00a7fbe nice");
        Thread.sleep(2100); // one note per staff member every 2 seconds
        assertEquals("Note added to Kim's history.", slash(server, "/note player:Kim note:good builder"));
        String history = slash(server, "/history player:Kim");
        assertTrue(history.contains("Warnings: 1\n") && history.contains("Notes: 1\n") && history.contains("good builder"));

        JSONObject file;
        // The history file is named by the lowercased player name.
        try (FileReader reader = new FileReader(new File(TestServer.PLUGIN_DIR, "player_history/kim.json"))) {
            file = (JSONObject) new JSONParser().parse(reader);
        }
        // Relies on the note just added being the second entry of the file's notes array.
        String noteId = (String) ((JSONObject) ((JSONArray) file.get("notes")).get(1)).get("id");
        assertEquals("Failed to delete note. Make sure the note ID exists.", slash(server, "/delete_note player:Kim note_id:no-such-id"));
        assertEquals("Note deleted from Kim's history.", slash(server, "/delete_note player:Kim note_id:" + noteId));
        assertTrue(slash(server, "/history player:Kim").contains("Notes: 0\n"));
    }

    @Test
    void plainMembersAreRefusedUntilListedInAdminsAndReloadConfig() throws Exception {
        long member = server.discord.memberId;
        // The plain member gets no permissions, so the plugin refuses it before running the
        // command.
        assertEquals("You are not authorized to use this command.", slash(server, member, "/players"));
        File admins = new File(TestServer.PLUGIN_DIR, "admins.properties");
        // Writes the member id straight into admins.properties, so it takes effect only once
        // /reload_config reads the file again.
        Files.writeString(admins.toPath(), Files.readString(admins.toPath()) + member + "=true\n");

        assertEquals("Configuration reloaded successfully.", slash(server, "/reload_config"));
        waitFor(server, "disabling plugin");
        // A reload disables the plugin and enables it again; waits up to 60 seconds for the second
        // registration before the next slash command.
        for (int i = 0; i < 600 && TestServer.count(server, "slash commands registered") < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(slash(server, member, "/players").startsWith("**Online players:**"));
    }
}
