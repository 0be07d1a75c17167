// Stand-in for Minecraft's User: the session's name and profile id.
package net.minecraft.client;

import java.util.UUID;

public record User(String getName, UUID getProfileId) {}
