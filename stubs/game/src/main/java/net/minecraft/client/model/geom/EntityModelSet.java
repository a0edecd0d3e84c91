// Stand-in for Minecraft 26.3's EntityModelSet: the baked entity models; opaque here.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
