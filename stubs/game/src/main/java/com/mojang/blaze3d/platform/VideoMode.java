// Stand-in for Minecraft 26.3's VideoMode: a monitor's display mode.
package com.mojang.blaze3d.platform;

public final class VideoMode {
    private final int refreshRate;

    public VideoMode(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public int getRefreshRate() {
        return refreshRate;
    }
}
