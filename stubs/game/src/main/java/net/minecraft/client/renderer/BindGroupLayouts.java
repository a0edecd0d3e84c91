// Stand-in for Minecraft 26.3's BindGroupLayouts: the game's shared bind group layouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

import java.util.List;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = new BindGroupLayout(List.of("Globals"));
    public static final BindGroupLayout IN_SAMPLER = new BindGroupLayout(List.of("InSampler"));
    public static final BindGroupLayout SAMPLER_0 = new BindGroupLayout(List.of("Sampler0"));

    private BindGroupLayouts() {}
}
