// Stand-in for Minecraft 26.3's RenderTarget: a colour (and depth) texture pair of a given size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.GpuFormat;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    private final GpuFormat colorFormat;
    private final GpuFormat depthFormat;
    private GpuTexture colorTexture;
    private GpuTexture depthTexture;
    private GpuTextureView colorTextureView;

    protected RenderTarget(String label, GpuFormat colorFormat, GpuFormat depthFormat) {
        this.label = label;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    public void createBuffers(int width, int height) {
        GpuDevice device = RenderSystem.getDevice();
        this.width = width;
        this.height = height;
        colorTexture = device.createTexture(label + " / Color", colorFormat, width, height);
        depthTexture = depthFormat == null ? null : device.createTexture(label + " / Depth", depthFormat, width, height);
        colorTextureView = device.createTextureView(colorTexture);
    }

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = depthTexture = null;
        colorTextureView = null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }
}
