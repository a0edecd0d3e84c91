/*
 * Lets the Boost cap have the final say on the frame-rate limit by rewriting the value the game's
 * tracker returns.
 */
package dev.selnefen.boost.mixin;

import dev.selnefen.boost.tuning.FpsCap;

import net.minecraft.client.FramerateLimitTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Passes the game's frame-rate limit through the Boost cap (background, menu, battery, limit...). */
@Mixin(FramerateLimitTracker.class)
public abstract class FramerateLimitMixin {

    /**
     * At RETURN the vanilla limit is already computed and is passed to FpsCap.apply. Marking the
     * injection cancellable is what allows the return value to be replaced.
     */
    @Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
    private void liteglowboost$cap(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(FpsCap.apply(cir.getReturnValue()));
    }
}
