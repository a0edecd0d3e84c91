// Stand-in for Minecraft 26.3's GpuSampler: how a texture is sampled.
package com.mojang.blaze3d.textures;

import com.mojang.renderpearl.api.textures.FilterMode;

public record GpuSampler(FilterMode filter) {}
