// Stand-in for Minecraft 26.3's RenderSystem: the device, compiled pipelines, default uniforms and samplers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();

    private RenderSystem() {}

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }

    /** Binds the game's global uniforms (frame size, time) that every pipeline may use. */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.bindDefault("Globals");
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }
}
