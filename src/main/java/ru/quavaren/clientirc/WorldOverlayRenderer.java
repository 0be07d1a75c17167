/*
 * Adds one HUD layer that, on every frame, labels each active marker in the player's current
 * dimension with its owner and its rounded straight-line distance. The labels sit on the compass
 * bar's degree scale just under the bar. The layer reads markers from MarkerManager.active() and
 * the bar's position and size from OverlayHud. A marker's horizontal offset in pixels equals its
 * bearing off the view in degrees, so the labels line up with the compass letters.
 */
package ru.quavaren.clientirc;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Shows the active markers of the current dimension as owner and distance, placed on the compass
 * bar's scale just under the bar.
 */
public final class WorldOverlayRenderer {

    private static final Identifier MARKERS_LAYER =
            Identifier.fromNamespaceAndPath("clientirc", "markers");

    private WorldOverlayRenderer() {}

    public static void init() {
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.MISC_OVERLAYS, MARKERS_LAYER, WorldOverlayRenderer::renderMarkers);
    }

    private static void renderMarkers(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        String dimId = mc.level.dimension().identifier().toString();
        Vec3 eye = mc.player.getEyePosition();
        float yaw = mc.gameRenderer.mainCamera().yRot();
        // (W - w) / 2 is the bar's left edge, and adding half the bar width gives its centre. In
        // the tests the bar spans 150..330, so the centre is 240.
        int centre = (graphics.guiWidth() - OverlayHud.COMPASS_WIDTH) / 2 + OverlayHud.COMPASS_WIDTH / 2;
        int y = OverlayHud.COMPASS_Y + OverlayHud.COMPASS_HEIGHT + 2;

        for (MarkerManager.Marker marker : MarkerManager.active()) {
            if (!dimId.equals(marker.dimensionId())) continue;
            double dx = marker.x() - eye.x;
            double dy = marker.y() - eye.y;
            double dz = marker.z() - eye.z;
            // Yaw 0 looks along +z and 90 along -x, the same scale the compass uses.
            float bearing = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float delta = OverlayHud.wrapDegrees(bearing - yaw);
            // Only markers within 90 degrees of the view are labelled, which matches the bar's
            // half width. A marker behind the player gets no label.
            if (Math.abs(delta) > 90f) continue;
            String label = marker.owner() + " " + Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz)) + "m";
            // The cast truncates toward zero, so a delta of -45.7 places the label 45 px left of
            // the centre.
            int px = centre + (int) delta;
            // Centres the label on px. For example, "Steve 20m" is 54 px wide, so at px 195 it
            // starts at 168.
            graphics.text(mc.font, label, px - mc.font.width(label) / 2, y, 0xFFFF55FF, true);
        }
    }
}
