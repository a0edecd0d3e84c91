// Stand-in for Minecraft 26.3's RenderPipelines: the game's pipelines, built from the shared globals snippet.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    private static final RenderPipeline.Snippet GLOBALS_SNIPPET =
            RenderPipeline.builder().withBindGroupLayout(BindGroupLayouts.GLOBALS).buildSnippet();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation("pipeline/gui_textured")
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER_0)
            .build();

    private RenderPipelines() {}
}
