// Stand-in for Minecraft's PlayerInfo: a player-list entry.
package net.minecraft.client.multiplayer;

public record PlayerInfo(int getLatency) {}
