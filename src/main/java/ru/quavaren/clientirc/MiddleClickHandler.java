/*
 * Binds the middle mouse button to a marker key and polls it at the end of each client tick. Each
 * click stores a marker locally through MarkerManager, then queues a call to the IRC service on
 * one daemon thread. The marker sits at the centre of the targeted block, or 20 units along the
 * view direction when no block is hit. init must run before any tick fires, because the tick
 * handler reads markerKey. removeOwnMarker uses the same executor, so set and remove calls reach
 * the service in the order they were queued.
 */
package ru.quavaren.clientirc;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public final class MiddleClickHandler {

    /**
     * A single worker runs queued service calls one at a time in submission order. As a daemon
     * thread it does not keep the JVM alive.
     */
    private static final ExecutorService IO_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable, "clientirc-marker-io");
                t.setDaemon(true);
                return t;
            });

    private static KeyMapping markerKey;

    private MiddleClickHandler() {}

    public static void init(Supplier<IrcService> serviceSupplier, Supplier<String> playerNameSupplier) {
        markerKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.clientirc.marker",
                InputConstants.Type.MOUSE,
                GLFW.GLFW_MOUSE_BUTTON_MIDDLE,
                KeyMapping.Category.MISC
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Pending clicks are left queued while no player or level is present
            while (markerKey.consumeClick() && client.player != null && client.level != null) {
                Vec3 target = null;
                HitResult hit = client.hitResult;
                if (hit instanceof BlockHitResult br && br.getType() != HitResult.Type.MISS) {
                    BlockPos bp = br.getBlockPos();
                    // Block (10, 64, -3) gives (10.5, 64.5, -2.5).
                    target = new Vec3(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5);
                }
                if (target == null) {
                    Vec3 eye = client.player.getEyePosition();
                    Vec3 look = client.player.getViewVector(1.0f);
                    // This runs when the hit is a miss or is not a block, such as an entity.
                    target = eye.add(look.scale(20.0));
                }

                String dimId = client.level.dimension().identifier().toString();
                String name = playerNameSupplier.get();
                // These are copied into locals so the queued lambda captures fixed values read on
                // the tick thread.
                double tx = target.x;
                double ty = target.y;
                double tz = target.z;

                // The local marker is stored before the service call is queued, so it appears
                // without waiting on the worker.
                MarkerManager.set(new MarkerManager.Marker(name, dimId, tx, ty, tz, System.currentTimeMillis()));

                IO_EXECUTOR.execute(() -> {
                    // The service is looked up only when the task runs; if it is null, the call is
                    // skipped and the marker stays local.
                    IrcService service = serviceSupplier.get();
                    if (service != null) {
                        service.sendMarkerSet(name, dimId, tx, ty, tz);
                    }
                });
            }
        });
    }

    /**
     * Removes the local marker at once, then queues the matching service call behind any earlier
     * set.
     */
    public static void removeOwnMarker(Supplier<IrcService> serviceSupplier, Supplier<String> playerNameSupplier) {
        String name = playerNameSupplier.get();
        MarkerManager.remove(name);
        IO_EXECUTOR.execute(() -> {
            IrcService service = serviceSupplier.get();
            if (service != null) {
                service.sendMarkerRemove(name);
            }
        });
    }
}
