// Stand-in for Minecraft 26.3's RenderPass: records pipeline and bindings and checks them on draw; draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

import java.util.HashSet;
import java.util.Set;

public final class RenderPass implements AutoCloseable {
    private final Set<String> bound = new HashSet<>();
    private CompiledRenderPipeline pipeline;
    private boolean closed;

    RenderPass(GpuTextureView target) {
        target.texture().checkOpen();
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        view.texture().checkOpen();
        bound.add(name);
    }

    void bindDefault(String name) {
        bound.add(name);
    }

    /** Fails when the pass is closed, has no pipeline, or leaves one of the pipeline's bindings unset. */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        if (closed || pipeline == null) throw new IllegalStateException("Render pass has no pipeline or is closed");
        for (BindGroupLayout layout : pipeline.pipeline().getBindGroupLayouts()) {
            for (String entry : layout.entries()) {
                if (!bound.contains(entry)) throw new IllegalStateException("Missing binding " + entry + " for " + pipeline.pipeline().getLocation());
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
