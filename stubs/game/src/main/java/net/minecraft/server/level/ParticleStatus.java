// Stand-in for Minecraft 26.3's ParticleStatus: the particles option.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
