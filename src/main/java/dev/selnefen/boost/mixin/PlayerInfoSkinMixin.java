package dev.selnefen.boost.mixin;

import dev.selnefen.boost.skin.CustomSkin;
import dev.selnefen.boost.skin.SharedSkins;

import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The skin the game reads for a player: the local custom skin while one is active, otherwise
 *  the skin another player shared, if any. */
@Mixin(PlayerInfo.class)
public abstract class PlayerInfoSkinMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void liteglowboost$skin(CallbackInfoReturnable<PlayerSkin> cir) {
        UUID id = ((PlayerInfo) (Object) this).getProfile().id();
        cir.setReturnValue(CustomSkin.active() && CustomSkin.isLocal(id)
                ? CustomSkin.apply(cir.getReturnValue())
                : SharedSkins.apply(id, cir.getReturnValue()));
    }
}
