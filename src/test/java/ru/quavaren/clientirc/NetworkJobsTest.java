/*
 * Runs the mod against a relay played by this test. The relay is a ServerSocket on a free loopback
 * port that accepts the client's connection and exchanges one JSON object per line with it.
 * accept() has to come before read() or any use of out, because it sets in and out from the
 * accepted socket and checks the hello packet. Each test then sends commands or JSON lines and
 * asserts on the packets read back, the chat output and the HUD frames. Accepts and reads time out
 * after five seconds, so a missing packet fails the test instead of hanging it.
 */
package ru.quavaren.clientirc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that talk to the relay, with the relay played by this test on a loopback port. */
class NetworkJobsTest {
    @TempDir
    Path gameDir;
    private ServerSocket server;
    private BufferedReader in;
    private PrintWriter out;

    @BeforeEach
    void listen() throws IOException {
        // Port 0 asks the system for any free port, which getLocalPort reads back.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // accept() waits at most 5 s, so a client that never connects fails the test.
        server.setSoTimeout(5000);
    }

    @AfterEach
    void stop() throws IOException {
        server.close();
    }

    /**
     * The JSON is built by concatenation, so clientName and token must not contain quotes.
     */
    private TestClient start(boolean autoConnect, String clientName, String token) throws Exception {
        TestClient.writeConfig(gameDir, "{\"host\": \"127.0.0.1\", \"port\": " + server.getLocalPort()
                + ", \"autoConnect\": " + autoConnect + ", \"clientName\": \"" + clientName
                + "\", \"token\": \"" + token + "\"}");
        return new TestClient("Steve", gameDir);
    }

    /** Accepts the client's connection and checks its hello. */
    private void accept() throws IOException {
        Socket socket = server.accept();
        // Each read on this connection also times out after 5 s.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Autoflush is on, so each println reaches the client immediately.
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        JsonObject hello = read();
        assertEquals("hello", hello.get("type").getAsString());
        assertEquals("Steve", hello.get("player").getAsString());
    }

    private JsonObject read() throws IOException {
        return JsonParser.parseString(in.readLine()).getAsJsonObject();
    }

    @Test
    void autoConnectAtStart() throws Exception {
        try (TestClient client = start(true, "A", "")) {
            accept();
            client.expect("[CHAT] [IRC] Connected to 127.0.0.1:" + server.getLocalPort());
        }
    }

    @Test
    void ircMessageConnectsOnDemandAndReloadAppliesToTheNextOne() throws Exception {
        try (TestClient client = start(false, "A", "t1")) {
            // With autoConnect off, the first .irc message opens the connection. The double space
            // shows that the message is sent exactly as typed.
            client.send(".irc hello  there");
            accept();
            JsonObject chat = read();
            assertEquals("chat", chat.get("type").getAsString());
            assertEquals("hello  there", chat.get("message").getAsString());
            assertEquals("A", chat.get("client").getAsString());
            assertEquals("t1", chat.get("token").getAsString());

            // The port 1 in the new file is never dialled because the open connection is kept.
            // Only clientName and token take effect, on the next message.
            TestClient.writeConfig(gameDir, "{\"host\": \"127.0.0.1\", \"port\": 1, \"clientName\": \"B\", \"token\": \"t2\"}");
            client.send(".irc reload", "config reloaded");
            client.send(".irc again");
            chat = read();
            assertEquals("B", chat.get("client").getAsString());
            assertEquals("t2", chat.get("token").getAsString());
        }
    }

    @Test
    void serverDownIsReported() throws Exception {
        // The listener is closed before the client starts, so the connect attempt is refused.
        server.close();
        try (TestClient client = start(false, "A", "")) {
            client.send(".irc hi", "[CHAT] [IRC] server is offline or config is wrong");
        }
    }

    @Test
    void reconnectOpensANewConnectionOrFails() throws Exception {
        try (TestClient client = start(true, "A", "")) {
            accept();
            List<String> lines = new ArrayList<>();
            // The old reader races the new connection, so a few rounds make a stale report show.
            for (int round = 0; round < 20; round++) {
                BufferedReader first = in;
                client.send(".irc reconnect");
                accept();
                // The mod closed the old connection, so the old reader reaches end of stream.
                assertNull(first.readLine());
                // Keeps every line up to the success report, so that any stale loss reports from
                // the old reader can be checked afterwards.
                lines.addAll(client.until("[CHAT] [IRC] reconnect ok"));
            }
            client.send(".irc status");
            lines.addAll(client.until("[CHAT] [IRC] connected"));
            // A closed old connection is not reported as lost.
            assertTrue(lines.stream().noneMatch(line -> line.contains("Disconnected") || line.contains("closed the")),
                    lines::toString);
            // With the listener closed, the new connection cannot be made.
            server.close();
            client.send(".irc reconnect", "[CHAT] [IRC] reconnect failed");
        }
    }

    @Test
    void incomingChatAndSystemLinesAndLostConnection() throws Exception {
        try (TestClient client = start(true, "A", "")) {
            accept();
            client.send(".friends add Alex", "added friend Alex");
            out.println("{\"type\":\"chat\",\"client\":\"X\",\"player\":\"alex\",\"message\":\"hi\"}");
            // The ● marks a sender who is a friend, matched regardless of case (alex against
            // Alex).
            client.expect("[CHAT] [IRC] X >> ● alex: hi");
            out.println("{\"type\":\"chat\",\"player\":\"Bob\",\"message\":\"yo\"}");
            // A chat packet without a client field is labelled UNKNOWN-CLIENT.
            client.expect("[CHAT] [IRC] UNKNOWN-CLIENT >> Bob: yo");
            out.println("{oops");
            // Invalid JSON is reported with its raw text and does not end the connection, as the
            // next packet shows.
            client.expect("[CHAT] [IRC] Malformed packet: {oops");
            out.println("{\"type\":\"system\",\"message\":\"Bob joined\"}");
            client.expect("[CHAT] [IRC] Bob joined");
            // Closing the socket's input closes the socket, so the client sees end of stream.
            in.close();
            client.expect("[CHAT] [IRC] Server closed the connection.");
            client.send(".irc status", "[IRC] disconnected");
        }
    }

    @Test
    void onlyFriendsMarkersAreShownAndStored() throws Exception {
        try (TestClient client = start(true, "A", "")) {
            accept();
            client.send(".friends add Alex", "added friend Alex");
            String marker = "{\"type\":\"marker_set\",\"player\":\"%s\",\"dimensionId\":\"minecraft:overworld\",%s}";
            // Bob is not a friend, and the second Alex packet lacks z. Only the third packet
            // yields a marker and a chat line.
            out.println(marker.formatted("Bob", "\"x\":5,\"y\":65,\"z\":20"));
            out.println(marker.formatted("Alex", "\"x\":7,\"y\":7"));
            out.println(marker.formatted("Alex", "\"x\":0,\"y\":65,\"z\":30"));
            List<String> lines = client.until("[CHAT] [IRC] marker from Alex @ 0, 65, 30");
            assertTrue(lines.stream().noneMatch(line -> line.contains("Bob") || line.contains("@ 7")), lines::toString);
            List<String> frame = client.hud();
            // From the eye at (0, 65.62, 0) to (0, 65, 30), the distance sqrt(0.3844 + 900) rounds
            // to 30. The marker is straight ahead at yaw 0, so its 48 px label starts at 240 - 24
            // = 216.
            assertTrue(frame.contains("text 216,18 #FFFF55FF Alex 30m"), frame::toString);
            assertTrue(frame.stream().noneMatch(line -> line.contains("Bob")), frame::toString);

            out.println("{\"type\":\"marker_remove\",\"player\":\"Bob\"}");
            // Removal matches the owner regardless of case. Bob had no stored marker, so his
            // removal prints nothing and exactly one removal line appears.
            out.println("{\"type\":\"marker_remove\",\"player\":\"ALEX\"}");
            lines = client.until("[CHAT] [IRC] marker removed by ALEX");
            assertEquals(1, lines.stream().filter(line -> line.contains("marker removed")).count(), lines::toString);
            assertTrue(client.hud().stream().noneMatch(line -> line.contains("Alex")));
        }
    }

    @Test
    void middleClickSendsMarkerAndMarkerRemoveWithdrawsIt() throws Exception {
        try (TestClient client = start(true, "A", "")) {
            accept();
            client.expect("Connected to");
            // The aimed-at block 10, 64, -3 is sent as its centre, with 0.5 added to each
            // coordinate.
            client.send("!click 10 64 -3");
            JsonObject marker = read();
            assertEquals("marker_set", marker.get("type").getAsString());
            assertEquals("minecraft:overworld", marker.get("dimensionId").getAsString());
            assertEquals(List.of(10.5, 64.5, -2.5), List.of(marker.get("x").getAsDouble(),
                    marker.get("y").getAsDouble(), marker.get("z").getAsDouble()));

            // Nothing aimed at, looking west: 20 blocks from the eyes along -x.
            client.send("!look 90");
            client.send("!click");
            marker = read();
            // Yaw 90 looks along -x, so 20 blocks from the eye at (0, 65.62, 0) gives x -20, y
            // 65.62, z 0.
            assertEquals(-20.0, marker.get("x").getAsDouble(), 1e-9);
            assertEquals(65.62, marker.get("y").getAsDouble(), 1e-9);
            assertEquals(0.0, marker.get("z").getAsDouble(), 1e-9);

            client.send(".marker remove", "[CHAT] [IRC] your marker removed");
            assertEquals("marker_remove", read().get("type").getAsString());
            // #FFFF55FF is the marker label colour, so after the removal no marker label is left
            // on the HUD.
            assertTrue(client.hud().stream().noneMatch(line -> line.contains("#FFFF55FF")));
        }
    }

    @Test
    void stoppingDisconnects() throws Exception {
        TestClient client = start(true, "A", "");
        accept();
        // Closing the client stops it, and the mod disconnects as it stops, so the relay's reader
        // sees end of stream.
        client.close();
        assertNull(in.readLine());
    }
}
