// Stand-in for Minecraft 26.3's WorldVersion: the name of a game version.
package net.minecraft;

public record WorldVersion(String name) {}
