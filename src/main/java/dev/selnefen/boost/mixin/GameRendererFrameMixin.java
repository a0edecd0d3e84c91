/*
 * Hooks the start of each rendered frame, so the frame monitor and the mobile benchmark tick once
 * per frame.
 */
package dev.selnefen.boost.mixin;

import dev.selnefen.boost.mobile.Benchmark;
import dev.selnefen.boost.monitor.FrameMonitor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Once per frame, at the start of GameRenderer.render: frame times and the mobile benchmark. */
@Mixin(GameRenderer.class)
public abstract class GameRendererFrameMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void liteglowboost$frameStart(CallbackInfo ci) {
        // Runs at HEAD, before any of the frame's render work. The frame monitor is called before
        // the benchmark.
        FrameMonitor.onFrameStart();
        Benchmark.onFrame(Minecraft.getInstance());
    }
}
