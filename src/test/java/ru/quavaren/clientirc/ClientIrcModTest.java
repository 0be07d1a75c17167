/*
 * Drives the mod through TestClient with a relay address on port 1 and autoConnect off, so no
 * relay is used. The tests check chat replies, the config and friends files, HUD draw lines and
 * tab completion. Each test starts a fresh client in its own temporary game directory. Output is
 * matched by substring, so an expected reply only needs to appear somewhere inside a printed line.
 */
package ru.quavaren.clientirc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need no relay, through the mod as the stand-in host loads and drives it. */
class ClientIrcModTest {
    @TempDir
    Path gameDir;

    /**
     * The config is written before the client is created, because the mod reads it when it loads.
     * Status later prints this host and port.
     */
    private TestClient start() throws Exception {
        TestClient.writeConfig(gameDir, "{\"host\": \"127.0.0.1\", \"port\": 1, \"autoConnect\": false}");
        return new TestClient("Steve", gameDir);
    }

    @Test
    void loadWritesDefaultConfigAndFriendsFile() throws Exception {
        // No config is written first, so the mod creates clientirc.json with the defaults, and
        // status reports localhost:6667.
        try (TestClient client = new TestClient("Steve", gameDir)) {
            client.send(".irc status", "| localhost:6667 | clientName=ClientIRC");
        }
        assertTrue(Files.readString(gameDir.resolve("config/clientirc.json")).contains("\"autoConnect\": true"));
        assertTrue(Files.exists(gameDir.resolve("config/clientirc-friends.json")));
    }

    @Test
    void statusShowsConfigAndReloadRereadsIt() throws Exception {
        try (TestClient client = start()) {
            // The status reply gives the connection state first, then host:port, then clientName.
            client.send(".irc status", "[CHAT] [IRC] disconnected | 127.0.0.1:1 | clientName=ClientIRC");
            TestClient.writeConfig(gameDir, "{\"host\": \"127.0.0.2\", \"port\": 2, \"clientName\": \"New\"}");
            client.send(".irc reload", "[IRC] config reloaded");
            // After the reload, status shows the new values. The uppercase command shows that both
            // the command and the subcommand are matched regardless of case.
            client.send(".IRC STATUS", "[CHAT] [IRC] disconnected | 127.0.0.2:2 | clientName=New");
        }
    }

    @Test
    void usageForMissingOrUnknownArguments() throws Exception {
        try (TestClient client = start()) {
            client.send(".irc", "[CHAT] [IRC] Usage: .irc <message> | .irc status | .irc reconnect | .irc reload");
            client.send(".friends", "[CHAT] [IRC] Usage: .friends add <name>");
            client.send(".friends kick Alex", "[CHAT] [IRC] unknown subcommand. Use add/remove/list.");
            client.send(".friends add", "[CHAT] [IRC] usage: .friends add <name>");
            client.send(".marker place", "[CHAT] [IRC] Usage: middle-click to drop a marker");
        }
    }

    @Test
    void friendsAreCaseInsensitiveAndKeptInTheirFile() throws Exception {
        try (TestClient client = start()) {
            client.send(".friends add Alex", "[CHAT] [IRC] added friend Alex");
            // A duplicate is found regardless of case, and a name may contain spaces, as "Bob
            // Ross" shows.
            client.send(".friends add alex", "[CHAT] [IRC] alex is already a friend");
            client.send(".friends add Bob Ross", "[CHAT] [IRC] added friend Bob Ross");
            client.send(".friends remove BOB ROSS", "[CHAT] [IRC] removed friend BOB ROSS");
            client.send(".friends remove Carl", "[CHAT] [IRC] Carl was not a friend");
        }
        // A second client in the same game directory reads the friends file back. Only Alex
        // remains, which proves both the adds and the removes were saved.
        try (TestClient client = start()) {
            client.send(".friends list", "[CHAT] [IRC] friends (1): Alex");
        }
    }

    @Test
    void helpListsTheCommands() throws Exception {
        try (TestClient client = start()) {
            client.send(".help", "[CHAT] [IRC] Commands:");
            client.expect("[CHAT]   .help shows this list");
        }
    }

    @Test
    void compassPlacesDirectionsByYaw() throws Exception {
        try (TestClient client = start()) {
            // !look sets the view yaw in degrees.
            client.send("!look 170");
            // The bar spans 150..330. N (yaw 180) is 10 degrees right of the view, so 10 px right of
            // the centre; S (yaw 0) is behind and W (yaw 90) 80 degrees to the left.
            List<String> frame = client.hud();
            assertTrue(frame.contains("fill 150,2 330,16 #80000000"), frame::toString);
            // The text x is the letter's left edge, so N, 10 px right of the centre 240, is drawn
            // at 247.
            assertTrue(frame.contains("text 247,5 #FFFFFFFF N"), frame::toString);
            assertTrue(frame.contains("text 157,5 #FFFFFFFF W"), frame::toString);
            assertTrue(frame.stream().noneMatch(line -> line.endsWith(" S") || line.endsWith(" E")), frame::toString);
            client.send("!look -178");
            // N is now at 180 - (-178) = 358 degrees, which wraps to -2, so it sits 2 px left of
            // the centre. It is drawn in #FFFFFF55 instead of white.
            assertTrue(client.hud().contains("text 235,5 #FFFFFF55 N"));
        }
    }

    @Test
    void watermarkShowsNickFpsAndPing() throws Exception {
        try (TestClient client = start()) {
            // Waits more than a second so the FPS counter has completed a full second and reports
            // a value above zero.
            Thread.sleep(1200);
            List<String> frame = client.hud();
            assertTrue(frame.contains("text 4,4 #FFFFFFFF Steve"), frame::toString);
            assertTrue(frame.stream().anyMatch(line -> line.matches("text 4,15 #FFFFFFFF FPS: [1-9]\\d*")), frame::toString);
            assertTrue(frame.contains("text 4,26 #FFFFFFFF Ping: 0 ms"), frame::toString);
        }
    }

    @Test
    void overlayShowsMarkersWithinViewOnTheCompassScale() throws Exception {
        try (TestClient client = start()) {
            // Nothing aimed at: the marker lies 20 blocks along the view, straight ahead.
            client.send("!click");
            client.send("!look 45");
            // 45 degrees left of the view: centre 240 - 45, label "Steve 20m" is 54 px wide.
            assertTrue(client.hud().contains("text 168,18 #FFFF55FF Steve 20m"));
            // At yaw 180 the marker lies behind the player, more than 90 degrees off the view, so
            // no label is drawn.
            client.send("!look 180");
            assertTrue(client.hud().stream().noneMatch(line -> line.contains("Steve 20m")));
        }
    }

    @Test
    void plainChatAndUnknownCommandsGoToTheServer() throws Exception {
        try (TestClient client = start()) {
            // A line the mod does not handle comes back as the server's echo of ordinary chat.
            client.send("hello world", "<Steve> hello world");
            // Only known dot commands are intercepted, so .tp goes out as plain chat.
            client.send(".tp 0 64 0", "<Steve> .tp 0 64 0");
        }
    }

    @Test
    void tabCompletesDotCommandsThroughTheAppliedMixin() throws Exception {
        try (TestClient client = start()) {
            // The reply gives a boolean and then the completed text. Here ".fr" grows to ".friends
            // add ", including the trailing space.
            client.send("!tab .fr", "[TAB] true '.friends add '");
            // An exact command moves on to the shortest longer one.
            client.send("!tab .irc", "[TAB] true '.irc status'");
            // A command with no longer match is left unchanged and reports false.
            client.send("!tab .irc status", "[TAB] false '.irc status'");
            client.send("!tab hello", "[TAB] false 'hello'");
        }
    }
}
