package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import net.risingworld.api.Server;
import standin.GameServer;

/**
 * Starts the stand-in game server with the plugin in the tests' working directory, the server folder.
 */
final class TestServer {
    static final File PLUGIN_DIR = new File("Plugins/DiscordAdmin");

    private TestServer() {
    }

    /** Starts with no plugin files, as on a first start, but for the given key=value settings. */
    static GameServer startFresh(String... settings) throws IOException {
        delete(new File("Plugins"));
        if (settings.length > 0) {
            Server.host = new GameServer();
            new ConfigManager(PLUGIN_DIR.getAbsolutePath(), new PluginLogger("DiscordAdmin")).loadMainConfig();
            configure(settings);
        }
        return start();
    }

    /** Sets key=value lines in the plugin's config.properties. */
    static void configure(String... settings) throws IOException {
        File file = new File(PLUGIN_DIR, "config.properties");
        String config = Files.readString(file.toPath());
        for (String setting : settings) {
            int equals = setting.indexOf('=');
            config = GameServer.set(config, setting.substring(0, equals), setting.substring(equals + 1));
        }
        Files.writeString(file.toPath(), config);
    }

    /** Runs a slash command as the user and waits for the bot's first reply. */
    static String slash(GameServer server, long userId, String line) throws InterruptedException {
        String token = server.discord.slash(userId, line);
        for (int i = 0; i < 200; i++) {
            List<String> replies = server.discord.replies(token);
            if (!replies.isEmpty()) {
                return replies.get(0);
            }
            Thread.sleep(50);
        }
        fail("No reply to " + line);
        return null;
    }

    static String slash(GameServer server, String line) throws InterruptedException {
        return slash(server, server.discord.ownerId, line);
    }

    /** The admin channel's messages as printed. */
    static List<String> adminChannel(GameServer server) {
        return server.discord.messages(server.discord.adminChannelId);
    }

    /** Waits up to 20 seconds until the admin channel holds a message with the text, or none when present is false. */
    static void waitForMessage(GameServer server, String text, boolean present) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (adminChannel(server).stream().anyMatch(message -> message.contains(text)) == present) {
                return;
            }
            Thread.sleep(100);
        }
        fail((present ? "No message: " : "Message still there: ") + text + " in " + adminChannel(server));
    }

    static GameServer start() throws IOException {
        if (Server.host != null && Server.host.stopped.getCount() > 0) {
            Server.host.line("shutdown"); // left running by a failed test
        }
        GameServer server = new GameServer();
        server.start();
        return server;
    }

    static void delete(File dir) throws IOException {
        if (dir.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    /** The plugin's config.properties as the plugin reads it. */
    static Properties config() throws IOException {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(new File(PLUGIN_DIR, "config.properties"))) {
            config.load(in);
        }
        return config;
    }

    static String read(String fileName) throws IOException {
        return Files.readString(new File(PLUGIN_DIR, fileName).toPath());
    }

    /** Waits up to 20 seconds for a printed line holding the text and returns it. */
    static String waitFor(GameServer server, String text) throws InterruptedException {
        return waitFor(server, text, 20);
    }

    static String waitFor(GameServer server, String text, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            for (String line : lines(server)) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        fail("Not printed: " + text);
        return null;
    }

    static List<String> lines(GameServer server) {
        synchronized (server.output) {
            return new ArrayList<>(server.output);
        }
    }

    static long count(GameServer server, String text) {
        return lines(server).stream().filter(line -> line.contains(text)).count();
    }
}
