// Stand-in for Minecraft 26.3's Monitor: the display the window is on.
package com.mojang.blaze3d.platform;

public record Monitor(VideoMode currentMode) {}
