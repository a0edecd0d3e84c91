// Stand-in for Minecraft 26.3's Biome: a biome (only its registry key matters here).
package net.minecraft.world.level.biome;

public final class Biome {}
