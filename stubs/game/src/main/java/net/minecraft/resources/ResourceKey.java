// Stand-in for Minecraft 26.3's ResourceKey: the id of a value in a registry (a biome, a dimension, an effect).
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(String registry, String name) {
        return new ResourceKey<>(Identifier.withDefaultNamespace(registry), Identifier.withDefaultNamespace(name));
    }
}
