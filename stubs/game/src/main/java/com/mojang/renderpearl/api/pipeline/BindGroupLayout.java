// Stand-in for Minecraft 26.3's renderpearl BindGroupLayout: the names of the uniforms and samplers a pipeline binds.
package com.mojang.renderpearl.api.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> entries) {}
