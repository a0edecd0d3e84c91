// Stand-in for Minecraft 26.3's CompiledRenderPipeline: a pipeline ready for the device.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {}
