// Stand-in for Minecraft 26.3's renderpearl PrimitiveTopology: how vertices form primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES
}
