// Stand-in for Minecraft's DeltaTracker: the mod's HUD layers receive but do not read it.
package net.minecraft.client;

public interface DeltaTracker {}
