// Stand-in for Minecraft 26.3's CloudStatus: the clouds option.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
