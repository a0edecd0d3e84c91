// Stand-in for Minecraft 26.3's BlockPos: whole-block coordinates.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {}
