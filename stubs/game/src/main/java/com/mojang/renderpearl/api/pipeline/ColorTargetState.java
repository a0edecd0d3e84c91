// Stand-in for Minecraft 26.3's renderpearl ColorTargetState: blending, format and write mask of a pipeline's colour output.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

public record ColorTargetState(Optional<?> blend, GpuFormat format, int writeMask) {}
