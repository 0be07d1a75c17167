// Stand-in for Minecraft's ClientLevel: the dimension the player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;

public record ClientLevel(ResourceKey<ClientLevel> dimension) {}
