package dev.belvonia;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

/**
 * The stand-in server with BelvoNia from the test class path, in a temporary folder: the plugin
 * is loaded and enabled as the server does it, and driven with the console's actions.
 */
public final class TestServer implements AutoCloseable {

    public final Path folder;
    public final Path dataFolder;
    public final StandInServer server;
    public BelvoNia plugin;

    private TestServer(Path folder) {
        this.folder = folder;
        this.dataFolder = folder.resolve("plugins/BelvoNia");
        this.server = StandInServer.start(folder);
    }

    /** Starts the server and enables the plugin. */
    public static TestServer start(Path folder) {
        TestServer test = new TestServer(folder);
        test.plugin = (BelvoNia) test.server.load(TestServer.class.getClassLoader());
        test.server.enable(test.plugin);
        return test;
    }

    /** Writes the bundled file into the data folder with each {@code from} replaced by its {@code to}. */
    public static void bundled(Path folder, String file, String... fromTo) throws IOException {
        String text;
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(file)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < fromTo.length; i += 2) {
            if (!text.contains(fromTo[i])) {
                throw new IllegalArgumentException(file + " has no '" + fromTo[i] + "'");
            }
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Path target = folder.resolve("plugins/BelvoNia").resolve(file);
        Files.createDirectories(target.getParent());
        Files.writeString(target, text);
    }

    /** Runs console actions, e.g. {@code "cmd Steve belvonia claim"}. */
    public void run(String... actions) {
        for (String action : actions) {
            server.action(action);
        }
    }

    /** Joins a player and waits until the plugin has their data. */
    public StandInPlayer join(String name) {
        StandInPlayer player = server.join(name);
        await(() -> server.call(() -> plugin.playerData().get(player.getUniqueId()) != null));
        return player;
    }

    public StandInPlayer player(String name) {
        return server.getPlayerExact(name);
    }

    /** Whether the server printed a line containing the text. */
    public boolean printed(String text) {
        return server.output().stream().anyMatch(line -> line.contains(text));
    }

    /** Waits until the server printed a line containing the text. */
    public void awaitPrinted(String text) {
        await(() -> printed(text));
    }

    /** Polls the condition for up to ten seconds while the server ticks. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met within 10 seconds");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
