// Stand-in for the game's launcher main: takes --username and --gameDir, loads the game and mods through
// the stand-in's class loader and feeds standard input to the client, one line at a time.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

import standin.GameClassLoader;

public final class Main {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        String username = "Player";
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--username" -> username = args[i + 1];
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                default -> { }
            }
        }
        Object client = GameClassLoader.startClient(username, gameDir, (Consumer<String>) System.out::println);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    ((Consumer<String>) client).accept(line);
                }
            } catch (IOException ignored) {
                // The end of input quits, as below.
            }
            ((Consumer<String>) client).accept("!quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        ((Runnable) client).run();
    }
}
