// Stand-in for Minecraft's GameRenderer: holds the camera and renders nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public final class GameRenderer {
    private final Camera camera = new Camera();

    public Camera mainCamera() {
        return camera;
    }
}
