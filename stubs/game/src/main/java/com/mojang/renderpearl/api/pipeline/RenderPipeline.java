// Stand-in for Minecraft 26.3's renderpearl RenderPipeline: the shaders and bind group layouts a draw uses.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

public final class RenderPipeline {
    private final String location;
    private final List<BindGroupLayout> bindGroupLayouts;

    private RenderPipeline(String location, List<BindGroupLayout> bindGroupLayouts) {
        this.location = location;
        this.bindGroupLayouts = bindGroupLayouts;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.bindGroupLayouts.addAll(snippet.bindGroupLayouts());
        return builder;
    }

    public String getLocation() {
        return location;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    /** A reusable part of a pipeline description. */
    public record Snippet(List<BindGroupLayout> bindGroupLayouts) {}

    public static final class Builder {
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private String location;
        private String vertexShader;
        private String fragmentShader;

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        /**
         * This stub ignores the colour target state passed here and to withPrimitiveTopology,
         * unlike the game's builder, which keeps both in the pipeline it builds.
         */
        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(List.copyOf(bindGroupLayouts));
        }

        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null) {
                throw new IllegalStateException("Pipeline needs a location and both shaders");
            }
            return new RenderPipeline(location, List.copyOf(bindGroupLayouts));
        }
    }
}
