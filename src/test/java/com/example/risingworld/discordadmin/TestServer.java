package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import standin.GameServer;

/**
 * Starts the stand-in game server with the plugin in the tests' working directory, the server folder.
 */
final class TestServer {
    static final File PLUGIN_DIR = new File("Plugins/DiscordAdmin");

    private TestServer() {
    }

    /** Starts with no plugin files, as on a first start. */
    static GameServer startFresh() throws IOException {
        delete(new File("Plugins"));
        return start();
    }

    static GameServer start() throws IOException {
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

    static String read(String fileName) throws IOException {
        return Files.readString(new File(PLUGIN_DIR, fileName).toPath());
    }

    /** Waits up to 20 seconds for a printed line holding the text and returns it. */
    static String waitFor(GameServer server, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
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
