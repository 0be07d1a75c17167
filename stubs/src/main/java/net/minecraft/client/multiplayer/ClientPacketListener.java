// Stand-in for Minecraft's ClientPacketListener: the player list of the joined world.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;

public record ClientPacketListener(Map<UUID, PlayerInfo> players) {
    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
