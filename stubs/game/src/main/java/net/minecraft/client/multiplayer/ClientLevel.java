// Stand-in for Minecraft 26.3's ClientLevel: the world the client shows, one biome everywhere, with the overworld clock.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Every position gets the same biome, plains until setBiome, whereas the game's levels look the
 * biome up per position.
 */
public class ClientLevel extends Level {
    private Holder<Biome> biome = biome("plains");
    private long overworldClockTime;

    public static Holder<Biome> biome(String name) {
        return new Holder<>(ResourceKey.create("worldgen/biome", name), new Biome());
    }

    public void tick() {
        overworldClockTime++;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public void setBiome(Holder<Biome> biome) {
        this.biome = biome;
    }

    public long getOverworldClockTime() {
        return overworldClockTime;
    }
}
