package dev.selnefen.boost.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.mixin.LevelRendererAccessor;
import dev.selnefen.boost.tuning.RenderScale;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Vector4f;

/** The mechanism that makes render scaling possible: for the world portion of each frame the
 *  render target is briefly swapped to a smaller offscreen target, and once the world is drawn
 *  into it a single upscale pass stretches the result to full size. Everything is bracketed by
 *  hooks in GameRenderer - the GUI/HUD never enters the target, so the hotbar and menus stay at
 *  native resolution. */
public final class ScaledRender {
    private ScaledRender() {}

    /**
     * Kept across frames and only resized when the size changes. It is destroyed when scaling
     * turns off.
     */
    private static TextureTarget scaled;
    /**
     * Non-null exactly while a swap is active. It holds the real target to restore.
     */
    private static RenderTarget full;
    private static boolean inFrame;
    private static final Vector4f CLEAR = new Vector4f(0f, 0f, 0f, 1f);

    @org.jetbrains.annotations.Nullable
    private static RenderPipeline upscale;

    /**
     * Once set, scaling stays off for the rest of the session.
     */
    private static boolean failed;

    /** Frame start (GameRenderer.render HEAD) - arms the world-start hook. */
    public static void frameStart() {
        inFrame = true;
    }

    /** World start (renderLevel HEAD) - if armed and allowed, swaps in the small target
     *  (and resizes the entity-outline target in lockstep). */
    public static RenderTarget begin(RenderTarget main) {
        RenderScale.hooked = true; // the hook is live
        // full != null means a swap is already active, so a nested renderLevel keeps the current
        // target.
        if (!inFrame || full != null || failed) return main; // nested/broken swap - scaling stays off
        float s = RenderScale.factor();
        RenderTarget outline = ((LevelRendererAccessor) Minecraft.getInstance().levelRenderer).liteglowboost$entityOutlineTarget();
        // Factors near 1, and targets under 16 px on a side, are drawn unscaled.
        if (s >= 0.999f || main.width < 16 || main.height < 16) {
            release(main, outline); // scaling off: make sure the outline target is full-size again
            return main;
        }
        try {
            // For example, 1920x1080 at 0.5 gives 960x540. max(1, …) keeps tiny factors from
            // reaching 0.
            int w = Math.max(1, Math.round(main.width * s));
            int h = Math.max(1, Math.round(main.height * s));
            if (scaled == null) {
                scaled = new TextureTarget("SelneFen scaled world", w, h, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
            } else if (scaled.width != w || scaled.height != h) {
                scaled.resize(w, h);
            }
            // The outline target must match the world target while the swap is active.
            if (outline != null && (outline.width != w || outline.height != h)) outline.resize(w, h);
            // The target is reused across frames -> clear it before the world draws into it.
            var encoder = RenderSystem.getDevice().createCommandEncoder();
            // Clears colour to opaque black and depth to 0.0.
            encoder.clearColorAndDepthTextures(scaled.getColorTexture(), CLEAR, scaled.getDepthTexture(), 0.0);
            // Set only after every call that can throw, so a failure never leaves a half-done
            // swap.
            full = main;
            return scaled;
        } catch (Throwable t) {
            fail(t);
            return main;
        }
    }

    /** Upscales into the real target and swaps it back. safety=true is frame end: by then the
     *  swap has to be undone no matter what. */
    public static RenderTarget end(RenderTarget current, boolean safety) {
        // Frame end disarms begin until the next frame start.
        if (safety) inFrame = false;
        if (full == null) return current; // nothing swapped in this frame
        RenderTarget main = full;
        // Cleared before the blit, so a throwing blit still restores main and cannot be undone
        // twice.
        full = null;
        try {
            blit(scaled, main);
        } catch (Throwable t) {
            fail(t);
        }
        return main;
    }

    private static void blit(RenderTarget src, RenderTarget dst) {
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        var filter = BoostConfig.get().sharpUpscale
                ? FilterMode.NEAREST
                : FilterMode.LINEAR;
        // No clear on the target: the upscale quad writes all four channels of it.
        try (var pass = encoder.createRenderPass(() -> "SelneFen upscale", dst.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline()));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("InSampler", src.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(filter));
            // Three vertices and one instance, with positions coming from the vertex shader.
            pass.draw(3, 1, 0, 0); // full-screen triangle - no vertex buffer
        }
    }

    /** The vanilla screenquad/blit_screen shaders under our own pipeline, which writes without
     *  blending. Built once, starting from vanilla's GLOBALS_SNIPPET read by reflection (or no
     *  snippet if that fails). */
    private static RenderPipeline pipeline() {
        // Built lazily on first use and cached for the session.
        if (upscale == null) {
            RenderPipeline.Builder b;
            try {
                var f = RenderPipelines.class.getDeclaredField("GLOBALS_SNIPPET");
                f.setAccessible(true);
                b = RenderPipeline.builder((RenderPipeline.Snippet) f.get(null));
            } catch (ReflectiveOperationException e) {
                // No globals snippet is used if the field is missing or inaccessible.
                b = RenderPipeline.builder();
            }
            // No blend state, and the 0b1111 mask writes all four channels, so no clear of dst is
            // needed.
            upscale = b.withLocation("pipeline/selnefen_upscale")
                    .withVertexShader("core/screenquad")
                    .withFragmentShader("core/blit_screen")
                    .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                    .withColorTargetState(new ColorTargetState(Optional.empty(),
                            GpuFormat.RGBA8_UNORM, 0b1111))
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .build();
        }
        return upscale;
    }

    private static void release(RenderTarget main, RenderTarget outline) {
        if (scaled != null) {
            scaled.destroyBuffers();
            scaled = null;
        }
        // Puts the outline target back to the main size once scaling is off.
        if (outline != null && (outline.width != main.width || outline.height != main.height)) {
            outline.resize(main.width, main.height);
        }
    }

    private static void fail(Throwable t) {
        failed = true;
        // Logged once, because begin stops trying after failed is set.
        SelneFenBoost.LOG.error("Render scale failed - turning it off for this session", t);
    }

    /** The scaled target's pixel width - 0 while there is no scaled target. */
    public static int scaledWidth() {
        return scaled == null ? 0 : scaled.width;
    }

    public static boolean failed() {
        return failed;
    }
}
