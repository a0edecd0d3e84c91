// Stand-in for Minecraft 26.3's InactivityFpsLimit: when the frame rate drops while the player is away.
package net.minecraft.client;

public enum InactivityFpsLimit {
    MINIMIZED, AFK
}
