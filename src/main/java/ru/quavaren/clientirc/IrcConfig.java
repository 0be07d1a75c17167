package ru.quavaren.clientirc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings read from clientirc.json. Fields absent from the file keep the defaults below.
 */
public final class IrcConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger(IrcConfig.class);

    public String host = "localhost";
    public int port = 6667;
    public String clientName = "ClientIRC";
    public String token = "";
    public int connectTimeoutMs = 5000;
    public boolean autoConnect = true;

    public static IrcConfig load(Path file) {
        IrcConfig defaults = new IrcConfig();
        if (!Files.exists(file)) {
            // A missing file is written with the defaults, so a user can edit it.
            try {
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(defaults, writer);
                }
            } catch (IOException ex) {
                LOGGER.warn("Failed to write default config to {}", file, ex);
            }
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            IrcConfig config = GSON.fromJson(reader, IrcConfig.class);
            // An empty file parses to null and gives the defaults.
            return config == null ? defaults : config;
        } catch (IOException | JsonParseException ex) {
            LOGGER.warn("Failed to load config from {}, using defaults", file, ex);
            return defaults;
        }
    }
}
