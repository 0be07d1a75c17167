// Stand-in for Minecraft's ChatFormatting: the colours the clientirc mod uses.
package net.minecraft;

public enum ChatFormatting { AQUA, GRAY, GREEN, LIGHT_PURPLE, RED, YELLOW }
