// Stand-in for Minecraft 26.3's Window: the game window's size, GUI scale and monitor.
package com.mojang.blaze3d.platform;

public final class Window {
    private static final int MAX_GUI_SCALE = 2;
    private final Monitor monitor = new Monitor(new VideoMode(60));
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height) {
        setSize(width, height);
    }

    /** New framebuffer size; the GUI scale is the largest up to 2 that leaves at least 320x240 GUI pixels. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        int scale = 1;
        while (scale < MAX_GUI_SCALE && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        guiScale = scale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    public Monitor findBestMonitor() {
        return monitor;
    }
}
