package ru.quavaren.clientirc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.GameClassLoader;

/**
 * Plays the host: a fresh game with the mod, in a class loader of its own, started the way the
 * stand-in client starts it and driven by the same input lines.
 */
final class TestClient implements AutoCloseable {
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private final Consumer<String> input;
    private final Thread thread;

    @SuppressWarnings("unchecked")
    TestClient(String username, Path gameDir) throws ReflectiveOperationException, IOException {
        Object client = GameClassLoader.startClient(username, gameDir, output::add);
        input = (Consumer<String>) client;
        thread = new Thread((Runnable) client, "client-" + username);
        thread.start();
    }

    static void writeConfig(Path gameDir, String json) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/clientirc.json"), json);
    }

    void send(String line) {
        input.accept(line);
    }

    /** Sends a line, then waits for an output line containing expected. */
    String send(String line, String expected) throws InterruptedException {
        send(line);
        return expect(expected);
    }

    String expect(String expected) throws InterruptedException {
        List<String> lines = until(expected);
        return lines.get(lines.size() - 1);
    }

    /** The output lines up to and including the first one containing expected, waiting up to 5 s. */
    List<String> until(String expected) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        String line;
        while ((line = output.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            lines.add(line);
            if (line.contains(expected)) return lines;
        }
        throw new AssertionError("no output containing '" + expected + "' after " + lines);
    }

    /** Draws one HUD frame and returns what it drew. */
    List<String> hud() throws InterruptedException {
        send("!hud");
        return until("[HUD] end of frame");
    }

    @Override
    public void close() throws InterruptedException {
        send("!quit");
        thread.join(5000);
        if (thread.isAlive()) throw new AssertionError("the client did not stop");
    }
}
