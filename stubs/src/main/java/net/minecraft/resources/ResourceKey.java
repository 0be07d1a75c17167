// Stand-in for Minecraft's ResourceKey: only its identifier.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {}
