// Stand-in for the relay server the clientirc mod talks to: newline-delimited JSON over TCP on the
// loopback address, passing packets between the connected clients.
// Usage: RelayServer [port (default 6667)] [token]
package relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RelayServer {
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final String token;

    private RelayServer(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6667;
        RelayServer relay = new RelayServer(args.length > 1 ? args[1] : null);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Relay listening on " + server.getLocalSocketAddress());
            while (true) {
                Connection connection = relay.new Connection(server.accept());
                new Thread(connection::serve, "relay-client").start();
            }
        }
    }

    private static String system(String message) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "system");
        packet.addProperty("message", message);
        return packet.toString();
    }

    private void relay(String line, Connection except) {
        for (Connection connection : connections) {
            if (connection != except && connection.player != null) connection.send(line);
        }
    }

    private final class Connection {
        private final Socket socket;
        private final PrintWriter out;
        private volatile String player;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        synchronized void send(String line) {
            out.println(line);
        }

        void handle(String line) {
            JsonObject packet = JsonParser.parseString(line).getAsJsonObject();
            String type = packet.get("type").getAsString();
            String sentToken = packet.has("token") ? packet.get("token").getAsString() : "";
            if (token != null && !token.equals(sentToken)) {
                send(system("wrong token: " + type + " not relayed"));
                return;
            }
            switch (type) {
                case "hello" -> {
                    player = packet.get("player").getAsString();
                    relay(system(player + " joined"), this);
                }
                case "chat" -> relay(line, null);
                case "marker_set", "marker_remove" -> relay(line, this);
                default -> { }
            }
        }

        void serve() {
            connections.add(this);
            try (socket; BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        handle(line);
                    } catch (RuntimeException ex) {
                        // Not a JSON packet it understands: skipped, the connection stays open.
                    }
                }
            } catch (IOException ex) {
                // The client is gone.
            } finally {
                connections.remove(this);
                if (player != null) relay(system(player + " left"), this);
            }
        }
    }
}
