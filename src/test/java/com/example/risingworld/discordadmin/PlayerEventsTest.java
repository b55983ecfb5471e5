/*
 * Tests join and leave handling on one server that is shared by all tests in the class, started
 * before the first test and shut down after the last. Results are read from the UID mapping file,
 * the connection log and the console.
 */
package com.example.risingworld.discordadmin;

import static com.example.risingworld.discordadmin.TestServer.count;
import static com.example.risingworld.discordadmin.TestServer.read;
import static com.example.risingworld.discordadmin.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.risingworld.api.objects.Player;
import standin.GameServer;

/**
 * Players joining and leaving the stand-in game server.
 */
class PlayerEventsTest {
    private static GameServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.startFresh();
    }

    @AfterAll
    static void stop() {
        server.line("shutdown");
    }

    /**
     * Reads whichever file listFiles returns first in player_connections.
     */
    private static List<String> connectionLog() throws Exception {
        File dir = new File(TestServer.PLUGIN_DIR, "player_connections");
        return Files.readAllLines(dir.listFiles()[0].toPath());
    }

    @Test
    void joinStoresTheUidLogsAndWelcomesOnlyNewPlayers() throws Exception {
        server.line("join Alice");
        // A new Player named Alice is expected to give the same UID the join used, so the mapping
        // and the CONNECT line can be matched against it.
        String uid = new Player("Alice").getUID();
        assertTrue(read("player_uid_mappings.properties").contains("alice=" + uid));
        assertTrue(connectionLog().stream().anyMatch(line -> line.endsWith("CONNECT: Alice (UID: " + uid + ")")));
        server.line("leave Alice");
        server.line("join Alice");
        // Two joins give one welcome, because the second join finds the stored UID.
        assertEquals(1, count(server, "to Alice: Welcome to the server, Alice!"));
        server.line("leave Alice");
    }

    @Test
    void leaveLogsTheSessionDuration() throws Exception {
        server.line("join Carol");
        server.line("leave Carol");
        // After waiting for the leave on the console, the log must hold a DISCONNECT line for
        // Carol that also records a session duration.
        waitFor(server, "Carol left");
        assertTrue(connectionLog().stream().anyMatch(line -> line.contains("DISCONNECT: Carol (UID: ")
                && line.contains("Session Duration: ")));
    }
}
