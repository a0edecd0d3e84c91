/*
 * Forwards every raw mouse button event to HudInput, where the CPS module counts clicks.
 */
package dev.selnefen.boost.mixin;

import dev.selnefen.boost.hud.HudInput;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Feeds every mouse press to the click counter of the CPS module. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    @Inject(method = "onButton", at = @At("HEAD"))
    private void liteglowboost$onButton(long window, MouseButtonInfo info, int action, CallbackInfo ci) {
        // Injected at HEAD, so every event arrives here before vanilla handling. Both press and
        // release actions are passed on, and HudInput decides which ones count.
        HudInput.onPress(info.button(), action);
    }
}
