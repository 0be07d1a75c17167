// Stand-in for Minecraft's Camera: it follows the player's view yaw.
package net.minecraft.client;

public final class Camera {
    public float yRot() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? 0f : mc.player.yRot;
    }
}
