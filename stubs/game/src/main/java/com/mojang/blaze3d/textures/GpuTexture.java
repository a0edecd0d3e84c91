// Stand-in for Minecraft 26.3's GpuTexture: a texture on the (software) device; only its size and state are kept.
package com.mojang.blaze3d.textures;

public final class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Fails like a real device does when a closed texture is used. */
    public void checkOpen() {
        if (closed) throw new IllegalStateException("Texture " + label + " is closed");
    }

    @Override
    public void close() {
        closed = true;
    }
}
