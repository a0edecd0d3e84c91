// Stand-in for Minecraft 26.3's NativeImage: an ARGB image held in a BufferedImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(int width, int height, boolean clear) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** Decodes PNG (or any ImageIO format) bytes; data that is no image throws. */
    public static NativeImage read(byte[] data) throws IOException {
        BufferedImage src;
        try {
            src = ImageIO.read(new ByteArrayInputStream(data));
        } catch (RuntimeException e) {
            throw new IOException("Bad image data", e);
        }
        if (src == null) throw new IOException("Not an image");
        int w = src.getWidth(), h = src.getHeight();
        NativeImage out = new NativeImage(w, h, false);
        out.image.setRGB(0, 0, w, h, src.getRGB(0, 0, w, h, null, 0, w), 0, w);
        return out;
    }

    /** The pixels; throws once the image has been closed. */
    public BufferedImage image() {
        if (image == null) throw new IllegalStateException("Image is closed");
        return image;
    }

    public int getWidth() {
        return image().getWidth();
    }

    public int getHeight() {
        return image().getHeight();
    }

    public int getPixel(int x, int y) {
        return image().getRGB(x, y);
    }

    public void setPixel(int x, int y, int argb) {
        image().setRGB(x, y, argb);
    }

    @Override
    public void close() {
        image = null;
    }
}
