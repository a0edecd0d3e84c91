// Stand-in for Minecraft 26.3's TextureTarget: an offscreen render target.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        super(label, colorFormat, depthFormat);
        createBuffers(width, height);
    }
}
