// Stand-in for the game client's main loop: loads the mods the way Fabric Loader does, then runs the
// client at 20 ticks a second and plays the player's input lines (see README).
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;

import standin.GameClassLoader;

public final class ClientRunner implements Consumer<String>, Runnable {
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final Consumer<String> out;
    private final Minecraft mc;
    private boolean running = true;

    public ClientRunner(String username, Path gameDir, Consumer<String> out) throws IOException, ReflectiveOperationException {
        this.out = out;
        new FabricLoader(gameDir);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        mc = new Minecraft(new User(username, id), out);
        ClassLoader loader = getClass().getClassLoader();
        for (JsonObject mod : GameClassLoader.mods()) {
            // Only each mod's client entrypoints run, each built from a class name with its
            // no-argument constructor; Fabric Loader also runs the main entrypoints before the
            // client ones, and it accepts method or field references as entries.
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) loader.loadClass(entry.getAsString()).getConstructor().newInstance())
                        .onInitializeClient();
            }
        }
    }

    /** Queues one line of the player's input; the client thread plays it on its next tick. */
    @Override
    public void accept(String line) {
        input.add(line);
    }

    @Override
    public void run() {
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        mc.joinWorld();
        while (running) {
            // One input line a tick, so each line's replies come before the next line is played.
            String line = input.poll();
            if (line != null) {
                play(line);
            }
            mc.tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                running = false;
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
    }

    private void play(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "!quit" -> running = false;
            case "!click" -> {
                mc.hitResult = words.length == 4
                        ? new BlockHitResult(HitResult.Type.BLOCK, new BlockPos(Integer.parseInt(words[1]),
                                Integer.parseInt(words[2]), Integer.parseInt(words[3])))
                        : new BlockHitResult(HitResult.Type.MISS, null);
                KeyMapping.click(InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
            }
            case "!look" -> mc.player.yRot = Float.parseFloat(words[1]);
            case "!hud" -> {
                HudElementRegistry.render(new GuiGraphicsExtractor(out), null);
                out.accept("[HUD] end of frame");
            }
            case "!tab" -> {
                EditBox box = new EditBox();
                box.setValue(line.substring(Math.min(line.length(), 5)));
                boolean handled = new ChatScreen(box).keyPressed(new KeyEvent(GLFW.GLFW_KEY_TAB));
                out.accept("[TAB] " + handled + " '" + box.getValue() + "'");
            }
            default -> {
                if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line)) {
                    out.accept("<" + mc.getUser().getName() + "> " + line);
                }
            }
        }
    }
}
