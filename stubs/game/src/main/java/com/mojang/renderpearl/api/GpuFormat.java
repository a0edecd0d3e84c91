// Stand-in for Minecraft 26.3's renderpearl GpuFormat: texture formats.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM, D32_FLOAT
}
