/*
 * Checks IrcConfig.load in three cases. A missing file is created holding the defaults. Malformed
 * JSON yields the defaults. A partial file sets the fields it lists while the rest keep their
 * defaults.
 */
package ru.quavaren.clientirc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IrcConfigTest {
    @TempDir
    Path dir;

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        // The config folder does not exist yet, so load has to create the parent directories as
        // well.
        Path file = dir.resolve("config/clientirc.json");
        IrcConfig config = IrcConfig.load(file);
        assertEquals("localhost", config.host);
        assertEquals(6667, config.port);
        assertTrue(config.autoConnect);
        assertTrue(Files.readString(file).contains("\"connectTimeoutMs\": 5000"));
    }

    @Test
    void malformedFileGivesDefaultsAndAbsentFieldsKeepThem() throws Exception {
        Path file = dir.resolve("clientirc.json");
        // Gson throws on this cut-off JSON, and load returns the defaults instead.
        Files.writeString(file, "{\"port\": ");
        assertEquals(6667, IrcConfig.load(file).port);

        Files.writeString(file, "{\"port\": 7000, \"clientName\": \"Mine\"}");
        IrcConfig config = IrcConfig.load(file);
        assertEquals(7000, config.port);
        assertEquals("Mine", config.clientName);
        assertEquals("localhost", config.host);
        assertEquals(5000, config.connectTimeoutMs);
    }
}
