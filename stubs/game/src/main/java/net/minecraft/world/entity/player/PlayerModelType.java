// Stand-in for Minecraft 26.3's PlayerModelType: slim (3 px) or wide (4 px) arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM,
    WIDE
}
