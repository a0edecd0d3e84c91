package dev.selnefen.boost.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Needed by the render-scale swap so the entity-outline target (also sized to mainRenderTarget)
 *  can be kept the same size as the world target. */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    /**
     * Read-only access. Resizing happens through the returned target itself.
     */
    @Accessor("entityOutlineTarget")
    RenderTarget liteglowboost$entityOutlineTarget();
}
