// Stand-in for Minecraft's Minecraft client: the state the mod reads, its task queue and one tick.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final User user;
    private final Consumer<String> chat;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private int fps;
    private int frames;
    private long secondStart = System.currentTimeMillis();

    public Minecraft(User user, Consumer<String> chat) {
        this.user = user;
        this.chat = chat;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public int getFps() {
        return fps;
    }

    /**
     * Every task is queued here, even when called on the client thread, where Minecraft's own
     * execute may run it at once.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The host joins its own overworld; the player's own entry has latency 0. */
    public void joinWorld() {
        player = new LocalPlayer(new GameProfile(user.getProfileId(), user.getName()), new Vec3(0, 65.62, 0), chat);
        level = new ClientLevel(new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "overworld")));
        connection = new ClientPacketListener(Map.of(user.getProfileId(), new PlayerInfo(0)));
    }

    /** One client tick and frame: posted tasks, then END_CLIENT_TICK. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        // Each tick counts as one frame, so getFps reports the ticks in the last full second.
        // Minecraft counts rendered frames apart from its 20 ticks a second.
        frames++;
        long now = System.currentTimeMillis();
        if (now - secondStart >= 1000) {
            fps = frames;
            frames = 0;
            secondStart = now;
        }
    }
}
