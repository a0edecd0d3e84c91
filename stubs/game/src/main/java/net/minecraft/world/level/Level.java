// Stand-in for Minecraft 26.3's Level: a world of one dimension.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

public abstract class Level {
    private ResourceKey<Level> dimension = ResourceKey.create("dimension", "overworld");

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }
}
