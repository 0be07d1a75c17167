/*
 * Keeps a case-insensitive set of friend names in memory and mirrors it to clientirc-friends.json
 * in the config directory. Lookups ignore case, while listings show each name in the spelling it
 * was stored with. init must run first. Until it sets the file path, add and remove return false
 * and nothing is loaded or saved, though isFriend and list still answer from the empty map. Each
 * successful change rewrites the whole file from the sorted list.
 */
package ru.quavaren.clientirc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FriendsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger(FriendsManager.class);
    /**
     * The key is the trimmed name lower-cased with the root locale, so matching does not vary with
     * the user's locale. The value is the trimmed display spelling.
     */
    private static final ConcurrentHashMap<String, String> FRIENDS = new ConcurrentHashMap<>();
    /**
     * Null until init; volatile so the path set during init is seen by every thread.
     */
    private static volatile Path file;

    private FriendsManager() {
    }

    public static void init(Path configDir) {
        file = configDir.resolve("clientirc-friends.json");
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException ex) {
            LOGGER.warn("Failed to create config directory for friends", ex);
        }
        load();
    }

    public static boolean add(String name) {
        if (name == null || name.isBlank() || file == null) {
            return false;
        }
        String trimmed = name.trim();
        String key = trimmed.toLowerCase(Locale.ROOT);
        // putIfAbsent checks for a duplicate and inserts in one step. An existing entry keeps its
        // spelling: adding "BOB" after "Bob" returns false, and "Bob" stays.
        if (FRIENDS.putIfAbsent(key, trimmed) != null) {
            return false;
        }
        save();
        return true;
    }

    public static boolean remove(String name) {
        if (name == null || name.isBlank() || file == null) {
            return false;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (FRIENDS.remove(key) == null) {
            return false;
        }
        save();
        return true;
    }

    public static boolean isFriend(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        return FRIENDS.containsKey(name.trim().toLowerCase(Locale.ROOT));
    }

    public static List<String> list() {
        // Builds a new list sorted case-insensitively, e.g. [alice, Bob, carol]; changing it does
        // not touch the map.
        List<String> all = new ArrayList<>(FRIENDS.values());
        all.sort(Comparator.comparing(s -> s.toLowerCase(Locale.ROOT)));
        return all;
    }

    private static void load() {
        if (file == null) {
            return;
        }
        if (!Files.exists(file)) {
            // The missing file is created from the current map, which is empty at first init, so
            // later runs find a valid file.
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Storage storage = GSON.fromJson(reader, Storage.class);
            // Cleared only after a successful parse, so a load replaces the map instead of merging
            // into it.
            FRIENDS.clear();
            if (storage != null && storage.friends != null) {
                for (String name : storage.friends) {
                    if (name == null) {
                        continue;
                    }
                    String trimmed = name.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    // Names that differ only in case collapse to one entry, and the later one
                    // wins: ["Bob", "bob"] keeps "bob".
                    FRIENDS.put(trimmed.toLowerCase(Locale.ROOT), trimmed);
                }
            }
        } catch (IOException | JsonParseException ex) {
            LOGGER.warn("Failed to load friends list from {}", file, ex);
            // An unreadable or malformed file is overwritten with an empty list, so its earlier
            // contents are not kept.
            FRIENDS.clear();
            save();
        }
    }

    private static void save() {
        if (file == null) {
            return;
        }
        Storage storage = new Storage();
        storage.friends = list();
        try {
            Files.createDirectories(file.getParent());
            // Default open options truncate, so the file is rewritten in full each time.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(storage, writer);
            }
        } catch (IOException ex) {
            LOGGER.warn("Failed to save friends list to {}", file, ex);
        }
    }

    /**
     * Gson shape of the file: one object with a friends array, e.g. {"friends": ["Alice", "Bob"]}.
     */
    private static final class Storage {
        @SerializedName("friends")
        List<String> friends;
    }
}
