/*
 * Tests what the bot does at start and afterwards. This covers slash command registration with
 * permissions read from command_permissions.properties, the startup notice, and the pinned status
 * embed as it updates through a join, a reconnect and shutdown. It also covers the retries when
 * registration is refused and a start with a wrong token.
 */
package com.example.risingworld.discordadmin;

import static com.example.risingworld.discordadmin.TestServer.adminChannel;
import static com.example.risingworld.discordadmin.TestServer.count;
import static com.example.risingworld.discordadmin.TestServer.slash;
import static com.example.risingworld.discordadmin.TestServer.waitFor;
import static com.example.risingworld.discordadmin.TestServer.waitForMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import standin.GameServer;

/**
 * The bot's login, its slash command registration and the pinned status message.
 */
class DiscordStartTest {

    @Test
    void startRegistersCommandsAndKeepsTheStatusMessage() throws Exception {
        TestServer.delete(new File("Plugins"));
        TestServer.PLUGIN_DIR.mkdirs();
        // kick gets a role, ban is disabled, players has an empty role list and teleport is not
        // listed, so each of the checks below tests a different case.
        Files.writeString(new File(TestServer.PLUGIN_DIR, "command_permissions.properties").toPath(),
                "kick.enabled=true\nkick.roles=KICK_MEMBERS\nban.enabled=false\nplayers.enabled=true\nplayers.roles=\n");
        GameServer server = TestServer.start();
        waitFor(server, "slash commands registered");
        Map<String, Object> permissions = new HashMap<>();
        // Maps each registered command name to the default_member_permissions value it was sent
        // with. A value that was not sent reads as null.
        for (Object command : server.discord.commands) {
            permissions.put((String) ((JSONObject) command).get("name"), ((JSONObject) command).get("default_member_permissions"));
        }
        assertEquals("2", permissions.get("kick"));
        // A disabled command is registered with "0", an empty role list sends no value at all, and
        // a command missing from the file gets "8".
        assertEquals("0", permissions.get("ban"));
        assertNull(permissions.get("players"));
        assertEquals("8", permissions.get("teleport"));

        waitForMessage(server, "\u2705 **Server started**", true);
        waitForMessage(server, "[Server Status: \u2705 Server is **ONLINE** | Players Online: 0/16", true);
        // The status message is the first message in the channel that carries embeds, and it must
        // be pinned.
        JSONObject status = server.discord.rawMessages(server.discord.adminChannelId).stream()
                .filter(message -> !((java.util.List<?>) message.get("embeds")).isEmpty()).findFirst().get();
        assertEquals(true, status.get("pinned"));
        // The pin notice is deleted 12 seconds after the pin
        for (int i = 0; i < 250 && server.discord.rawMessages(server.discord.adminChannelId).stream()
                .anyMatch(message -> ((Number) message.get("type")).intValue() == 6); i++) {
            Thread.sleep(100);
        }
        // The loop above polls up to 250 times at 100 ms, about 25 seconds, for type 6 messages to
        // disappear. After that, exactly one deletion must be logged.
        assertEquals(1, count(server, "deleted"));

        server.line("join Alice");
        // The join must update the embed to one player of 16, with Alice listed.
        waitForMessage(server, "Players Online: 1/16 | Player List: Alice | Uptime: 0h 0m]", true);
        assertEquals("Server status message refreshed.", slash(server, "/refresh_status"));

        // After the connections drop, the status message must be edited again. The edit count
        // before the drop is the baseline, and the test polls for up to 10 seconds for it to rise.
        server.discord.dropConnections();
        waitFor(server, "Discord connection has been restored!");
        long edits = count(server, "edited " + status.get("id"));
        for (int i = 0; i < 100 && count(server, "edited " + status.get("id")) == edits; i++) {
            Thread.sleep(100);
        }
        assertTrue(count(server, "edited " + status.get("id")) > edits, "status re-initialized after the reconnect");

        server.line("shutdown");
        // Shutdown leaves an offline status in the channel.
        assertTrue(adminChannel(server).stream().anyMatch(message -> message.contains("\u274c Server is **OFFLINE**")));
    }

    @Test
    void refusedCommandRegistrationIsRetriedFiveTimesThenReported() throws Exception {
        GameServer server = TestServer.startFresh();
        // With registration refused, five attempts are made, then a failure is logged and reported
        // to the admin channel. The long waits leave the retries room to run.
        server.discord.commandsRefused = true;
        waitFor(server, "(attempt 5 of 5)", 90);
        waitFor(server, "Failed to register commands after 5 attempts", 70);
        waitForMessage(server, "Failed to register Discord commands after multiple attempts", true);
        server.line("shutdown");
    }

    @Test
    void wrongTokenLeavesTheGameRunningWithoutDiscord() throws Exception {
        // The rejected token is logged, but the game side keeps working, as the welcome to Alice
        // shows, and nothing reaches the admin channel.
        GameServer server = TestServer.startFresh("discord.token=wrong-token");
        waitFor(server, "Invalid Discord token or connection error");
        server.line("join Alice");
        waitFor(server, "to Alice: Welcome to the server, Alice!");
        server.line("shutdown");
        assertTrue(adminChannel(server).isEmpty());
    }
}
