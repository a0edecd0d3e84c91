package dev.selnefen.boost.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.selnefen.boost.render.ScaledRender;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Brackets Vanilla's world portion - renderLevel plus the post effects - so it all draws
 *  into the scaled target instead of full size. GUI rendering is left alone: the HUD stays
 *  crisp. The end at RETURN doubles as the frame-end safety net: if the mid hook is skipped,
 *  the swap still gets undone so full-size geometry can never land in the small target. */
@Mixin(GameRenderer.class)
public abstract class GameRendererScaleMixin {

    @Shadow @Final @Mutable
    private RenderTarget mainRenderTarget;

    /**
     * Arms the swap. Without it, begin leaves the target unchanged.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void liteglowboost$scaleFrame(CallbackInfo ci) {
        ScaledRender.frameStart();
    }

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void liteglowboost$scaleBegin(CallbackInfo ci) {
        mainRenderTarget = ScaledRender.begin(mainRenderTarget);
    }

    /**
     * Restores the full target after the post effects, before the GUI draws, so the GUI renders at
     * full size.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/GameRenderer;applyPostEffects()V"))
    private void liteglowboost$scaleEnd(CallbackInfo ci) {
        mainRenderTarget = ScaledRender.end(mainRenderTarget, false);
    }

    /**
     * Runs on every return from render. It also clears inFrame, so a later renderLevel outside
     * render does not swap.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void liteglowboost$scaleSafety(CallbackInfo ci) {
        mainRenderTarget = ScaledRender.end(mainRenderTarget, true);
    }
}
