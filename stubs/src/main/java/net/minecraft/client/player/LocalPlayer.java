// Stand-in for Minecraft's LocalPlayer: profile, eye position, view yaw and the chat it is shown.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class LocalPlayer {
    private final GameProfile profile;
    private final Vec3 eyePosition;
    private final Consumer<String> chat;
    public float yRot;

    public LocalPlayer(GameProfile profile, Vec3 eyePosition, Consumer<String> chat) {
        this.profile = profile;
        this.eyePosition = eyePosition;
        this.chat = chat;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public void sendSystemMessage(Component message) {
        chat.accept("[CHAT] " + message.getString());
    }

    public Vec3 getEyePosition() {
        return eyePosition;
    }

    /** The look direction at pitch 0: yaw 0 is +z, yaw 90 is -x. */
    public Vec3 getViewVector(float partialTick) {
        double rad = Math.toRadians(yRot);
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }
}
