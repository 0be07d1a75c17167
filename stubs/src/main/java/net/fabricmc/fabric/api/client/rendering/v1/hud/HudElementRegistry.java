// Stand-in for Fabric API's HudElementRegistry: the attached layers in draw order; vanilla layers draw nothing.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<HudElement> LAYERS = new CopyOnWriteArrayList<>();

    public static void attachElementAfter(Identifier anchor, Identifier id, HudElement element) {
        // Vanilla layers draw nothing here, so the anchor only matters to the game; attached layers are
        // drawn in the order they were attached.
        LAYERS.add(element);
    }

    /** Called by the host for each frame. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement layer : LAYERS) {
            layer.render(graphics, deltaTracker);
        }
    }
}
