// Stand-in for Minecraft 26.3's GpuTextureView: a view of a texture that render passes draw into or sample from.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) {}
