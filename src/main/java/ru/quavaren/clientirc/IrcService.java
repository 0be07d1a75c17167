/*
 * Holds one TCP connection to a server that exchanges newline-delimited JSON IrcMessage packets.
 * The public methods that touch the connection are synchronized on the instance. connect publishes
 * the socket, reader and writer, then starts a daemon reader thread and sends a hello. That thread
 * turns each line into an IrcEvent on a lock-free queue, which the game drains through pollEvent
 * without taking the lock. A failed send, a read error or end of stream clears the connection
 * state, after which isConnected is false and a later connect starts over.
 */
package ru.quavaren.clientirc;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

public final class IrcService {
    private static final Gson GSON = new Gson();

    private final Logger logger;
    /**
     * Filled by the reader thread and by the methods that queue system lines, and emptied through
     * pollEvent. It is unbounded, so events pile up while nobody polls.
     */
    private final ConcurrentLinkedQueue<IrcEvent> queue = new ConcurrentLinkedQueue<>();

    private volatile IrcConfig config;
    private volatile Socket socket;
    private volatile BufferedWriter writer;
    private volatile BufferedReader reader;
    /**
     * Cleared before the socket is closed, so the reader treats the resulting exception or end of
     * stream as intentional.
     */
    private volatile boolean running;
    private volatile Thread readerThread;

    public IrcService(IrcConfig config, Logger logger) {
        this.config = Objects.requireNonNull(config, "config");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public sealed interface IrcEvent permits IrcEvent.Chat, IrcEvent.System, IrcEvent.MarkerSet, IrcEvent.MarkerRemove {
        record Chat(String client, String sender, String message) implements IrcEvent {
        }

        record System(String message) implements IrcEvent {
        }

        record MarkerSet(String sender, String dimensionId, double x, double y, double z) implements IrcEvent {
        }

        record MarkerRemove(String sender) implements IrcEvent {
        }
    }

    public synchronized void updateConfig(IrcConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    /**
     * Returns at once when already connected; otherwise it connects under the same lock, so two
     * callers cannot both open sockets.
     */
    public synchronized boolean ensureConnected(String playerName) {
        return isConnected() || connect(playerName);
    }

    public synchronized boolean connect(String playerName) {
        if (isConnected()) {
            return true;
        }

        // The new objects stay local until both streams exist, so a failure before that point
        // closes only them and leaves the fields unchanged.
        Socket newSocket = new Socket();
        BufferedWriter newWriter = null;
        BufferedReader newReader = null;

        try {
            newSocket.connect(new InetSocketAddress(config.host, config.port), config.connectTimeoutMs);
            // Turns off Nagle's algorithm so each short packet goes out at once instead of waiting
            // to be coalesced.
            newSocket.setTcpNoDelay(true);

            newWriter = new BufferedWriter(new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8));
            newReader = new BufferedReader(new InputStreamReader(newSocket.getInputStream(), StandardCharsets.UTF_8));

            this.socket = newSocket;
            this.writer = newWriter;
            this.reader = newReader;
            // Set before the reader starts, so the loop condition holds from the first read.
            this.running = true;

            startReaderThread(newReader);
            // The hello is the first packet on each connection and carries the client name, player
            // and token.
            sendInternal(IrcMessage.hello(config.clientName, playerName, config.token));
            enqueueSystem("Connected to " + config.host + ":" + config.port);
            return true;
        } catch (IOException ex) {
            closeQuietly(newReader);
            closeQuietly(newWriter);
            closeQuietly(newSocket);
            // The failure reaches the player as a queued system line; the method returns false
            // instead of throwing.
            enqueueSystem("Connection failed: " + ex.getMessage());
            logger.warn("IRC connection failed", ex);
            return false;
        }
    }

    /**
     * Holds the lock across disconnect and connect, so no other call sees the gap between them.
     */
    public synchronized boolean reconnect(String playerName) {
        disconnect();
        return connect(playerName);
    }

    public synchronized void disconnect() {
        running = false;
        closeSocketState();
    }

    /**
     * Returns false without queueing anything when not connected. A write error clears the
     * connection, so the next ensureConnected opens a fresh one.
     */
    public synchronized boolean sendChat(String playerName, String text) {
        if (!isConnected()) {
            return false;
        }

        try {
            sendInternal(IrcMessage.chat(config.clientName, playerName, text, config.token));
            return true;
        } catch (IOException ex) {
            enqueueSystem("Send failed: " + ex.getMessage());
            logger.warn("Failed to send IRC chat", ex);
            running = false;
            closeSocketState();
            return false;
        }
    }

    /**
     * Follows the same pattern as sendChat, carrying the dimension and position.
     */
    public synchronized boolean sendMarkerSet(String playerName, String dimensionId, double x, double y, double z) {
        if (!isConnected()) {
            return false;
        }

        try {
            sendInternal(IrcMessage.markerSet(config.clientName, playerName, config.token, dimensionId, x, y, z));
            return true;
        } catch (IOException ex) {
            enqueueSystem("Send failed: " + ex.getMessage());
            logger.warn("Failed to send IRC marker_set", ex);
            running = false;
            closeSocketState();
            return false;
        }
    }

    public synchronized boolean sendMarkerRemove(String playerName) {
        if (!isConnected()) {
            return false;
        }

        try {
            sendInternal(IrcMessage.markerRemove(config.clientName, playerName, config.token));
            return true;
        } catch (IOException ex) {
            enqueueSystem("Send failed: " + ex.getMessage());
            logger.warn("Failed to send IRC marker_remove", ex);
            running = false;
            closeSocketState();
            return false;
        }
    }

    public synchronized boolean isConnected() {
        // writer is checked too because closeSocketState nulls it. Socket.isConnected stays true
        // once a socket has connected, so after a close it is isClosed that decides.
        return socket != null && socket.isConnected() && !socket.isClosed() && writer != null;
    }

    /**
     * Non-blocking: returns the oldest event, or null when the queue is empty. It is not
     * synchronized, so it never waits on a connect in progress.
     */
    public IrcEvent pollEvent() {
        return queue.poll();
    }

    /**
     * Each connection gets its own thread bound to its own reader object. readLoop compares that
     * object with the reader field to tell whether its connection is still current.
     */
    private void startReaderThread(BufferedReader activeReader) {
        Thread thread = new Thread(() -> readLoop(activeReader), "clientirc-reader");
        thread.setDaemon(true);
        this.readerThread = thread;
        thread.start();
    }

    private void readLoop(BufferedReader activeReader) {
        try {
            String line;
            // readLine blocks. disconnect wakes it by closing the socket, and running then
            // suppresses the error message, as does a newer connection having replaced this one.
            while (running && (line = activeReader.readLine()) != null) {
                handleIncomingLine(line);
            }

            if (running && reader == activeReader) {
                enqueueSystem("Server closed the connection.");
            }
        } catch (IOException ex) {
            if (running && reader == activeReader) {
                enqueueSystem("Disconnected: " + ex.getMessage());
                logger.warn("IRC reader stopped", ex);
            }
        } finally {
            synchronized (this) {
                // Only tear down the connection this reader belongs to, not a newer one.
                if (reader == activeReader) {
                    running = false;
                    closeSocketState();
                }
            }
        }
    }

    /**
     * Unknown types and packets without a type are dropped. Missing or blank names get
     * placeholders, e.g. a chat packet with player "  " is shown from "unknown". A marker_set
     * without the dimension or any coordinate is dropped. A parse error becomes a system line
     * showing the raw text and does not end the connection.
     */
    private void handleIncomingLine(String rawLine) {
        try {
            IrcMessage message = GSON.fromJson(rawLine, IrcMessage.class);
            // Gson's fromJson returns null for empty input such as a blank line.
            if (message == null || message.type == null) {
                return;
            }

            switch (message.type) {
                case "chat" -> {
                    String clientName = safeValue(message.client, "UNKNOWN-CLIENT");
                    String sender = safeValue(message.player, "unknown");
                    String text = safeValue(message.message, "");
                    queue.add(new IrcEvent.Chat(clientName, sender, text));
                }
                case "system" -> {
                    if (message.message != null && !message.message.isBlank()) {
                        queue.add(new IrcEvent.System(message.message));
                    }
                }
                case "marker_set" -> {
                    if (message.x == null || message.y == null || message.z == null || message.dimensionId == null) {
                        return;
                    }
                    String sender = safeValue(message.player, "unknown");
                    // The null checks above make the unboxing of x, y and z into the record's
                    // doubles succeed.
                    queue.add(new IrcEvent.MarkerSet(sender, message.dimensionId, message.x, message.y, message.z));
                }
                case "marker_remove" -> {
                    String sender = safeValue(message.player, "unknown");
                    queue.add(new IrcEvent.MarkerRemove(sender));
                }
                default -> {
                    // Unknown event types are ignored.
                }
            }
        } catch (JsonParseException ex) {
            enqueueSystem("Malformed packet: " + rawLine);
            logger.warn("Failed to parse IRC packet: {}", rawLine, ex);
        }
    }

    private void enqueueSystem(String text) {
        queue.add(new IrcEvent.System(text));
    }

    /**
     * Callers hold the lock with a non-null writer in place. Each packet is one JSON line, flushed
     * at once.
     */
    private void sendInternal(IrcMessage message) throws IOException {
        writer.write(GSON.toJson(message));
        writer.newLine();
        writer.flush();
    }

    private synchronized void closeSocketState() {
        // The socket goes first: closing it wakes a reader thread blocked in readLine, which holds
        // the lock that closing the reader waits for.
        closeQuietly(socket);
        closeQuietly(reader);
        closeQuietly(writer);
        // Nulling the reader makes any reader thread still running see that its connection is no
        // longer current, so it ends without messages.
        reader = null;
        writer = null;
        socket = null;
        readerThread = null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignored) {
            // Best effort cleanup.
        }
    }

    /**
     * Treats null and whitespace-only strings alike, e.g. (" ", "unknown") gives "unknown", while
     * ("Bob", "unknown") gives "Bob".
     */
    private static String safeValue(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
