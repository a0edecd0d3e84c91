// Stand-in for Minecraft 26.3's CommandEncoder: clears and render passes on the software device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.function.Supplier;

import org.joml.Vector4f;

public final class CommandEncoder {
    public void clearColorAndDepthTextures(GpuTexture color, Vector4f clearColor, GpuTexture depth, double clearDepth) {
        color.checkOpen();
        depth.checkOpen();
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<?> clearColor) {
        return new RenderPass(colorTarget);
    }
}
