/*
 * Hooks an IRC-style chat client into the Fabric client lifecycle. At startup it loads the JSON
 * config, initialises the friends list, builds one IrcService and registers the HUD, world-overlay
 * and middle-click hooks. Connecting, reconnecting and sending run on a single daemon I/O thread.
 * Incoming events are drained from the service's queue on every client tick and shown as coloured
 * chat lines. Outgoing chat that starts with a dot is parsed as a local command, and a recognised
 * command is kept from reaching the server. All chat output goes through pushClientChat, which
 * hands the work to the client thread.
 */
package ru.quavaren.clientirc;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientIrcMod implements ClientModInitializer {
    public static final String MOD_ID = "clientirc";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static final String COMMAND_PREFIX = ".";
    /**
     * One daemon thread runs all blocking socket work in submission order, so the game thread
     * never waits on the network. Being a daemon, it does not keep the JVM alive on exit.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "clientirc-io");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Replaced as a whole by .irc reload, which also passes the new instance to the service
     * through updateConfig.
     */
    private static IrcConfig config;
    private static IrcService service;

    @Override
    public void onInitializeClient() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        config = IrcConfig.load(configDir.resolve("clientirc.json"));
        FriendsManager.init(configDir);
        service = new IrcService(config, LOGGER);
        OverlayHud.init();
        WorldOverlayRenderer.init();
        // Suppliers are passed instead of values, so the handler reads the service and the current
        // player name at click time, not at init time.
        MiddleClickHandler.init(() -> service, () -> resolvePlayerName(Minecraft.getInstance()));

        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // With autoConnect off, no connection is made until a command needs one; .irc
            // <message> connects on demand.
            if (!config.autoConnect) {
                return;
            }

            // Resolved on the client thread before handing off. Before any world is joined there
            // is no player, so this falls back to the session user name.
            String playerName = resolvePlayerName(client);
            IO_EXECUTOR.execute(() -> service.connect(playerName));
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Disconnecting closes the socket, which ends the reader thread. shutdownNow then
            // interrupts the I/O thread and drops tasks still queued.
            service.disconnect();
            IO_EXECUTOR.shutdownNow();
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            IrcService.IrcEvent event;
            // Drains every queued event each tick; pollEvent returns null once the queue is empty,
            // so an idle connection costs one poll per tick.
            while ((event = service.pollEvent()) != null) {
                handleEvent(client, event);
            }
        });

        // ALLOW_CHAT cancels the send when the listener returns false, hence the negation: a
        // handled command never goes to the server.
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> !interceptOutgoingChat(message));
    }

    private static void handleEvent(Minecraft client, IrcService.IrcEvent event) {
        // The pattern switch covers all four permitted subtypes of the sealed IrcEvent, so it
        // needs no default branch.
        switch (event) {
            case IrcService.IrcEvent.Chat chat -> {
                MutableComponent line = Component.literal("[IRC] " + chat.client() + " >> ")
                    .withStyle(ChatFormatting.AQUA);
                // Friends get a green dot between the client tag and the name, e.g. "[IRC] X >> ●
                // Bob: hi".
                if (FriendsManager.isFriend(chat.sender())) {
                    line.append(Component.literal("● ").withStyle(ChatFormatting.GREEN));
                }
                line.append(Component.literal(chat.sender() + ": " + chat.message())
                    .withStyle(ChatFormatting.AQUA));
                pushClientChat(client, line);
            }
            case IrcService.IrcEvent.System sys ->
                pushClientChat(client, Component.literal("[IRC] " + sys.message()).withStyle(ChatFormatting.GRAY));
            case IrcService.IrcEvent.MarkerSet ms -> {
                // Markers from non-friends are dropped without a trace: no marker is stored and no
                // line is printed. The break leaves only the switch.
                if (!FriendsManager.isFriend(ms.sender())) {
                    break;
                }
                // The stored time is the moment of receipt on this client, not the timestamp
                // carried in the packet.
                MarkerManager.set(new MarkerManager.Marker(
                    ms.sender(), ms.dimensionId(), ms.x(), ms.y(), ms.z(), System.currentTimeMillis()));
                // Coordinates are rounded to whole blocks with the root locale, e.g. 12.6, 64.0,
                // -3.4 is shown as 13, 64, -3.
                pushClientChat(client, Component.literal(
                    "[IRC] marker from " + ms.sender() + " @ "
                        + String.format(Locale.ROOT, "%.0f, %.0f, %.0f", ms.x(), ms.y(), ms.z()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            case IrcService.IrcEvent.MarkerRemove mr -> {
                if (!FriendsManager.isFriend(mr.sender())) {
                    break;
                }
                // Removal follows the same friends-only rule as setting, so a non-friend cannot
                // clear a marker here.
                MarkerManager.remove(mr.sender());
                pushClientChat(client, Component.literal(
                    "[IRC] marker removed by " + mr.sender()).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /**
     * Returns true when the message was consumed as a local command. Only the first word is
     * compared, case-insensitively, and the trimmed remainder goes to the handler: " .IRC  hello
     * world " gives cmd ".irc" and rest "hello world". An unknown dot word such as ".foo" returns
     * false, and the text goes to the server unchanged.
     */
    private static boolean interceptOutgoingChat(String rawMessage) {
        String trimmed = rawMessage.trim();
        if (!trimmed.startsWith(COMMAND_PREFIX)) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        // The limit of 2 keeps the message body whole, including its inner spaces.
        String[] parts = trimmed.split("\\s+", 2);
        String cmd = parts[0].toLowerCase(Locale.ROOT);
        String rest = parts.length > 1 ? parts[1].trim() : "";

        return switch (cmd) {
            case ".irc" -> handleIrcCommand(client, rest);
            case ".friends" -> handleFriendsCommand(client, rest);
            case ".marker" -> handleMarkerCommand(client, rest);
            case ".help" -> { showHelp(client); yield true; }
            default -> false;
        };
    }

    /**
     * The keywords are matched against the whole rest, case-insensitively, so ".irc Status" shows
     * the status while ".irc status now" is sent as a chat message.
     */
    private static boolean handleIrcCommand(Minecraft client, String rest) {
        if (rest.isBlank()) {
            pushClientChat(client, Component.literal(
                    "[IRC] Usage: .irc <message> | .irc status | .irc reconnect | .irc reload")
                .withStyle(ChatFormatting.YELLOW));
            return true;
        }
        String lower = rest.toLowerCase(Locale.ROOT);
        if ("status".equals(lower)) {
            String status = service.isConnected() ? "connected" : "disconnected";
            pushClientChat(client, Component.literal(
                    "[IRC] " + status + " | " + config.host + ":" + config.port + " | clientName=" + config.clientName)
                .withStyle(ChatFormatting.YELLOW));
            return true;
        }
        if ("reconnect".equals(lower)) {
            // The name is resolved on the client thread before the task is queued. The task
            // reports its result through pushClientChat, which moves it back to the client thread.
            String playerName = resolvePlayerName(client);
            IO_EXECUTOR.execute(() -> {
                boolean connected = service.reconnect(playerName);
                ChatFormatting color = connected ? ChatFormatting.GREEN : ChatFormatting.RED;
                pushClientChat(client, Component.literal("[IRC] reconnect " + (connected ? "ok" : "failed"))
                    .withStyle(color));
            });
            return true;
        }
        if ("reload".equals(lower)) {
            // Rereads the same path used at startup. The live connection is kept, so a new host or
            // port takes effect only on the next connect, while a new clientName or token is used
            // by the next send.
            config = IrcConfig.load(FabricLoader.getInstance().getConfigDir().resolve("clientirc.json"));
            service.updateConfig(config);
            pushClientChat(client, Component.literal("[IRC] config reloaded").withStyle(ChatFormatting.YELLOW));
            return true;
        }
        // Any other text is the message itself. The I/O task connects on demand and then sends. A
        // failed connect also queues its own "Connection failed" line, so the player sees both
        // that line and the offline notice.
        String playerName = resolvePlayerName(client);
        IO_EXECUTOR.execute(() -> {
            if (!service.ensureConnected(playerName)) {
                pushClientChat(client, Component.literal("[IRC] server is offline or config is wrong")
                    .withStyle(ChatFormatting.RED));
                return;
            }
            if (!service.sendChat(playerName, rest)) {
                pushClientChat(client, Component.literal("[IRC] send failed").withStyle(ChatFormatting.RED));
            }
        });
        return true;
    }

    /**
     * Always returns true, so every .friends form, including an unknown subcommand, stays local.
     * The subcommand ignores case, but the name keeps its case and inner spaces: ".friends add Bob
     * Smith" adds "Bob Smith".
     */
    private static boolean handleFriendsCommand(Minecraft client, String rest) {
        if (rest.isBlank()) {
            pushClientChat(client, Component.literal(
                    "[IRC] Usage: .friends add <name> | .friends remove <name> | .friends list")
                .withStyle(ChatFormatting.YELLOW));
            return true;
        }
        String[] parts = rest.split("\\s+", 2);
        String sub = parts[0].toLowerCase(Locale.ROOT);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        if ("add".equals(sub)) {
            if (arg.isBlank()) {
                pushClientChat(client, Component.literal("[IRC] usage: .friends add <name>")
                    .withStyle(ChatFormatting.YELLOW));
                return true;
            }
            // add compares names case-insensitively, so adding "bob" after "Bob" reports "bob is
            // already a friend".
            boolean added = FriendsManager.add(arg);
            pushClientChat(client, Component.literal(
                    "[IRC] " + (added ? "added friend " + arg : arg + " is already a friend"))
                .withStyle(added ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            return true;
        }
        if ("remove".equals(sub)) {
            if (arg.isBlank()) {
                pushClientChat(client, Component.literal("[IRC] usage: .friends remove <name>")
                    .withStyle(ChatFormatting.YELLOW));
                return true;
            }
            boolean removed = FriendsManager.remove(arg);
            pushClientChat(client, Component.literal(
                    "[IRC] " + (removed ? "removed friend " + arg : arg + " was not a friend"))
                .withStyle(removed ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            return true;
        }
        if ("list".equals(sub)) {
            List<String> friends = FriendsManager.list();
            if (friends.isEmpty()) {
                pushClientChat(client, Component.literal("[IRC] friends list is empty")
                    .withStyle(ChatFormatting.YELLOW));
            } else {
                pushClientChat(client, Component.literal(
                        "[IRC] friends (" + friends.size() + "): " + String.join(", ", friends))
                    .withStyle(ChatFormatting.GREEN));
            }
            return true;
        }
        pushClientChat(client, Component.literal("[IRC] unknown subcommand. Use add/remove/list.")
            .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    private static boolean handleMarkerCommand(Minecraft client, String rest) {
        // Only the exact word remove, in any case, acts. Anything else, including no argument,
        // prints usage, and the command is never sent to the server.
        String lower = rest.toLowerCase(Locale.ROOT);
        if ("remove".equals(lower)) {
            MiddleClickHandler.removeOwnMarker(() -> service, () -> resolvePlayerName(client));
            pushClientChat(client, Component.literal("[IRC] your marker removed").withStyle(ChatFormatting.YELLOW));
            return true;
        }
        pushClientChat(client, Component.literal(
                "[IRC] Usage: middle-click to drop a marker (friends only see it) | .marker remove")
            .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    private static void showHelp(Minecraft client) {
        pushClientChat(client, Component.literal("[IRC] Commands:").withStyle(ChatFormatting.YELLOW));
        pushClientChat(client, Component.literal("  .irc <msg> | .irc status | .irc reconnect | .irc reload")
            .withStyle(ChatFormatting.GRAY));
        pushClientChat(client, Component.literal("  .friends add <name> | .friends remove <name> | .friends list")
            .withStyle(ChatFormatting.GRAY));
        pushClientChat(client, Component.literal("  MMB drops a marker (friends only see it) | .marker remove")
            .withStyle(ChatFormatting.GRAY));
        pushClientChat(client, Component.literal("  .help shows this list").withStyle(ChatFormatting.GRAY));
    }

    /**
     * The I/O thread calls this as well: client.execute schedules the message on the client
     * thread. Without a player in a world, the text goes to the log instead.
     */
    private static void pushClientChat(Minecraft client, Component text) {
        if (client == null) {
            return;
        }

        client.execute(() -> {
            if (client.player != null) {
                client.player.sendSystemMessage(text);
            } else {
                LOGGER.info(text.getString());
            }
        });
    }

    /**
     * Prefers the in-world profile name, then the session user name, then the literal "unknown"
     * when no client is given.
     */
    private static String resolvePlayerName(Minecraft client) {
        if (client != null && client.player != null) {
            return client.player.getGameProfile().name();
        }
        if (client != null && client.getUser() != null) {
            return client.getUser().getName();
        }
        return "unknown";
    }
}
