/*
 * End-to-end tests that start the plugin in a GameServer driven by console lines such as "join",
 * "chat" and "leave", post messages on its Discord side, and watch the admin channel. They check
 * delivery, chat filtering, relaying in both directions and message deletion under the always,
 * on_restart and never modes.
 */
package com.example.risingworld.discordadmin;

import static com.example.risingworld.discordadmin.TestServer.adminChannel;
import static com.example.risingworld.discordadmin.TestServer.count;
import static com.example.risingworld.discordadmin.TestServer.waitFor;
import static com.example.risingworld.discordadmin.TestServer.waitForMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.GameServer;

/**
 * Join and leave messages, and the chat relays between the game and the admin channel.
 */
class DiscordMessagesTest {
    private static final String JOINED = "\ud83d\udfe2 **%s joined the server**";
    private static final String LEFT = "\ud83d\udd34 **%s left the server**";

    @Test
    void messagesAreDeletedAfterTheDelayAndChatIsRelayedBothWays() throws Exception {
        // A one-second delete delay lets the test see each join and leave message appear and then
        // vanish. waitForMessage's flag chooses which of the two it waits for.
        GameServer server = TestServer.startFresh("discord.message.delete.mode=always", "discord.message.delete.delay=1",
                "chat.filter.enabled=true", "chat.filter.words=darn");
        server.line("join Alice");
        waitForMessage(server, String.format(JOINED, "Alice"), true);
        waitForMessage(server, String.format(JOINED, "Alice"), false);

        // With the filter on, darn is masked in the relayed text.
        server.line("chat Alice you darn thing");
        waitForMessage(server, "[Game] Alice: you **** thing", true);
        server.line("command Alice /home");
        waitForMessage(server, "Command executed in-game by Alice: /home", true);

        // Only admin-channel posts are relayed into the game, and they are filtered too. The
        // other-channel post, and any echo of the bot's own messages, must not show up as
        // broadcasts.
        server.discord.post(server.discord.otherChannelId, server.discord.memberId, "elsewhere");
        server.discord.post(server.discord.adminChannelId, server.discord.memberId, "darn it");
        waitFor(server, "[game] broadcast: [Discord] PlainMember: **** it");
        assertEquals(0, count(server, "broadcast: [Discord] PlainMember: elsewhere"));
        assertEquals(0, count(server, "broadcast: [Discord] DiscordAdmin"));

        server.line("leave Alice");
        waitForMessage(server, String.format(LEFT, "Alice"), true);
        waitForMessage(server, String.format(LEFT, "Alice"), false);
        server.line("shutdown");
    }

    @Test
    void onRestartDeletesAtStopAndNeverKeeps() throws Exception {
        // Deletion on_restart ignores the delay. Two seconds after a one-second delay Bob's
        // message is still there, and it is gone only once shutdown has run.
        GameServer server = TestServer.startFresh("discord.message.delete.mode=on_restart", "discord.message.delete.delay=1",
                "chat.relay.discord_to_game=false");
        server.line("join Bob");
        waitForMessage(server, String.format(JOINED, "Bob"), true);
        // With discord_to_game relay off, even an admin-channel post produces no broadcast.
        server.discord.post(server.discord.adminChannelId, server.discord.memberId, "not relayed");
        Thread.sleep(2000);
        assertTrue(adminChannel(server).contains(String.format(JOINED, "Bob")));
        assertEquals(0, count(server, "broadcast: [Discord]"));
        server.line("shutdown");
        assertTrue(!adminChannel(server).contains(String.format(JOINED, "Bob")));

        // configure and start, unlike startFresh, keep the existing plugin folder. Under never,
        // Carol's message outlives the shutdown.
        TestServer.configure("discord.message.delete.mode=never");
        server = TestServer.start();
        server.line("join Carol");
        waitForMessage(server, String.format(JOINED, "Carol"), true);
        Thread.sleep(2000);
        server.line("shutdown");
        assertTrue(adminChannel(server).contains(String.format(JOINED, "Carol")));
    }
}
