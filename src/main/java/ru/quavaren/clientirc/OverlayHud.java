/*
 * Registers two HUD layers after the vanilla misc overlays. One is a compass strip centred at the
 * top of the screen and the other is a top-left block showing nick, FPS and ping. Both layers draw
 * nothing while no level is loaded. The compass maps one degree of yaw offset to one pixel, so its
 * 180-pixel width covers ±90 degrees around the facing direction.
 */
package ru.quavaren.clientirc;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.Identifier;

public final class OverlayHud {

    private static final Identifier COMPASS_LAYER =
            Identifier.fromNamespaceAndPath("clientirc", "compass");
    private static final Identifier WATERMARK_LAYER =
            Identifier.fromNamespaceAndPath("clientirc", "watermark");

    static final int COMPASS_WIDTH = 180;
    static final int COMPASS_HEIGHT = 14;
    static final int COMPASS_Y = 2;

    private OverlayHud() {}

    public static void init() {
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.MISC_OVERLAYS, COMPASS_LAYER, OverlayHud::renderCompass);
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.MISC_OVERLAYS, WATERMARK_LAYER, OverlayHud::renderWatermark);
    }

    private static void renderCompass(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Font font = mc.font;
        // The strip is centred horizontally; with a GUI width of 427, x = (427 - 180) / 2 = 123.
        final int x = (graphics.guiWidth() - COMPASS_WIDTH) / 2;
        final int y = COMPASS_Y;

        // Alpha 0x80 makes the background half-transparent black.
        graphics.fill(x, y, x + COMPASS_WIDTH, y + COMPASS_HEIGHT, 0x80000000);

        float yaw = mc.gameRenderer.mainCamera().yRot();
        // In Minecraft yaw, 180 faces north, -90 east, 0 south and 90 west. Labels pair with yaws
        // by index.
        int[] cardYaws = {180, -90, 0, 90};
        String[] cardLabels = {"N", "E", "S", "W"};
        for (int i = 0; i < cardYaws.length; i++) {
            // At yaw 170, N gives delta 10, so it is drawn 10 px right of centre. A label within 5
            // degrees of centre is drawn in the yellow tint.
            float delta = wrapDegrees(cardYaws[i] - yaw);
            // Cardinals more than 90 degrees away lie behind the player and fall outside the
            // strip.
            if (Math.abs(delta) > 90f) continue;
            int px = x + COMPASS_WIDTH / 2 + (int) delta;
            int color = Math.abs(delta) <= 5f ? 0xFFFFFF55 : 0xFFFFFFFF;
            int labelWidth = font.width(cardLabels[i]);
            graphics.text(font, cardLabels[i], px - labelWidth / 2, y + 3, color, true);
        }
        // A 3-pixel-wide tick at the bottom centre marks the facing direction.
        graphics.fill(x + COMPASS_WIDTH / 2 - 1, y + COMPASS_HEIGHT - 3,
                x + COMPASS_WIDTH / 2 + 2, y + COMPASS_HEIGHT, 0xFFFFFFFF);
    }

    private static void renderWatermark(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Font font = mc.font;
        final int x = 4, y = 4, lineHeight = font.lineHeight + 2;

        String nick = resolveNick(mc);
        int fps = mc.getFps();
        int ping = resolvePing(mc);

        graphics.text(font, nick, x, y, 0xFFFFFFFF, true);
        graphics.text(font, "FPS: " + fps, x, y + lineHeight, 0xFFFFFFFF, true);
        graphics.text(font, "Ping: " + ping + " ms", x, y + 2 * lineHeight, 0xFFFFFFFF, true);
    }

    private static String resolveNick(Minecraft mc) {
        if (mc.player != null) {
            GameProfile profile = mc.player.getGameProfile();
            if (profile != null && profile.name() != null && !profile.name().isBlank()) {
                return profile.name();
            }
        }
        if (mc.getUser() != null) {
            String name = mc.getUser().getName();
            if (name != null && !name.isBlank()) return name;
        }
        // This placeholder is shown when neither the player profile nor the session user gives a
        // non-blank name.
        return "—";
    }

    private static int resolvePing(Minecraft mc) {
        // Ping reads 0 when there is no connection, no user, or no tab-list entry for the user's
        // profile id.
        if (mc.getConnection() == null || mc.getUser() == null) return 0;
        PlayerInfo info = mc.getConnection().getPlayerInfo(mc.getUser().getProfileId());
        return info == null ? 0 : info.getLatency();
    }

    /**
     * Maps any angle into [-180, 180). Java % keeps the sign, so 350 becomes -10, -270 becomes 90,
     * and 540 becomes 180 and then -180.
     */
    static float wrapDegrees(float v) {
        v %= 360f;
        if (v >= 180f) v -= 360f;
        if (v < -180f) v += 360f;
        return v;
    }
}
