// Stand-in for Minecraft 26.3's GpuDevice: the software device the stand-in renders with.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.GpuFormat;

public final class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
        return new GpuTexture(label + " (" + format + ")", width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    /**
     * The renderer, vendor, backend and version are fixed text in this stub, while the game's
     * device reports what the graphics driver gives.
     */
    public String getRenderer() {
        return "Java2D software renderer";
    }

    public String getVendor() {
        return "Stand-in";
    }

    public String getBackendName() {
        return "Software";
    }

    public String getVersion() {
        return "1.0";
    }
}
