// Stand-in for Minecraft 26.3's LerpingBossEvent: a boss bar the boss overlay shows (the stand-in world has no bosses).
package net.minecraft.client.gui.components;

public class LerpingBossEvent {}
