/*
 * Tests the plugin's files across starts and stops. On an empty folder, defaults are written. An
 * old config is migrated and backed up. A reload reads the config again. Stopping writes the
 * mapping files back. A failed config load is labelled SEVERE. Each test restarts the server on a
 * fresh or prepared plugin folder and reads the files afterwards.
 */
package com.example.risingworld.discordadmin;

import static com.example.risingworld.discordadmin.TestServer.count;
import static com.example.risingworld.discordadmin.TestServer.read;
import static com.example.risingworld.discordadmin.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.GameServer;

/**
 * The plugin's start, reload and stop inside the stand-in game server.
 */
class GameServerLifecycleTest {

    @Test
    void firstStartWritesDefaultsAndSecondStartMigratesNothing() throws Exception {
        // A fresh start writes the versioned config and each listed data file. A second start on
        // the same folder must log no migration and keep the header.
        GameServer server = TestServer.startFresh();
        String config = read("config.properties");
        assertTrue(config.startsWith("# Discord Admin Plugin Configuration v3.6"));
        assertTrue(config.contains("\nconfig.version=3.6\n"));
        for (String file : new String[] {"admins.properties", "command_permissions.properties", "discord_mappings.properties",
                "player_uid_mappings.properties", "discord_connected_players.properties", "environment_report.txt"}) {
            assertTrue(new File(TestServer.PLUGIN_DIR, file).exists(), file);
        }
        server.line("shutdown");

        server = TestServer.start();
        server.line("shutdown");
        assertEquals(0, count(server, "Migrating"));
        assertTrue(read("config.properties").startsWith("# Discord Admin Plugin Configuration v3.6"));
    }

    @Test
    void oldConfigIsMigratedAtStart() throws Exception {
        TestServer.delete(new File("Plugins"));
        TestServer.PLUGIN_DIR.mkdirs();
        Files.writeString(new File(TestServer.PLUGIN_DIR, "config.properties").toPath(),
                "discord.bot.token=old-token\ndiscord.channel=1234\n");
        GameServer server = TestServer.start();
        server.line("shutdown");

        // The old key names are replaced by discord.token and discord.admin.channel,
        // status.embed.recreate_on_startup is added as false, and the version becomes 3.6. The
        // original content is kept in config_backup_v1.0.properties.
        String config = read("config.properties");
        assertTrue(config.contains("discord.token=old-token"));
        assertTrue(config.contains("discord.admin.channel=1234"));
        assertFalse(config.contains("discord.bot.token"));
        assertTrue(config.contains("status.embed.recreate_on_startup=false"));
        assertTrue(config.contains("config.version=3.6"));
        assertTrue(read("config_backup_v1.0.properties").contains("discord.bot.token=old-token"));
    }

    @Test
    void reloadReadsTheConfigAgainAndStopSavesTheMappings() throws Exception {
        GameServer server = TestServer.startFresh();
        File config = new File(TestServer.PLUGIN_DIR, "config.properties");
        // Only the welcome text changes on disk. After reloadplugins a new join must use it, which
        // shows the config is read again and not kept in memory.
        Files.writeString(config.toPath(), Files.readString(config.toPath())
                .replace("player.welcome.message=Welcome to the server, %player%!", "player.welcome.message=Hello %player%"));
        server.line("reloadplugins");
        waitFor(server, "disabling plugin");
        server.line("join Bob");
        waitFor(server, "to Bob: Hello Bob");

        // The mappings file is deleted while the server runs, and stopping must write it back. The
        // UID file stores Bob under the lower-case key bob.
        new File(TestServer.PLUGIN_DIR, "discord_mappings.properties").delete();
        server.line("shutdown");
        assertTrue(read("discord_mappings.properties").contains("config.version=3.6"));
        assertTrue(read("player_uid_mappings.properties").contains("bob="));
        assertTrue(read("discord_connected_players.properties").contains("config.version=3.6"));
    }

    @Test
    void severeLinesAreLabelledSevere() throws Exception {
        TestServer.delete(new File("Plugins"));
        TestServer.PLUGIN_DIR.mkdirs();
        // A malformed escape makes the config unreadable, which is logged as SEVERE
        Files.writeString(new File(TestServer.PLUGIN_DIR, "config.properties").toPath(), "discord.token=\\uZZZZ\n");
        GameServer server = TestServer.start();
        server.line("shutdown");
        waitFor(server, "SEVERE: Error loading configuration: config.properties");
        // The load error must carry the SEVERE label and never CRITICAL.
        assertEquals(0, count(server, "CRITICAL"));
    }
}
