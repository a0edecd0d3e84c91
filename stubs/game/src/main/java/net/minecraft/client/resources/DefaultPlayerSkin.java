// Stand-in for Minecraft 26.3's DefaultPlayerSkin: the built-in skin a player has before any other is known.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin[] DEFAULTS = {
            skin("wide/steve", PlayerModelType.WIDE),
            skin("slim/alex", PlayerModelType.SLIM),
    };

    private DefaultPlayerSkin() {}

    /** One of the default skins, chosen by the UUID's hash so a player always gets the same one. */
    public static PlayerSkin get(UUID id) {
        return DEFAULTS[Math.floorMod(id.hashCode(), DEFAULTS.length)];
    }

    private static PlayerSkin skin(String name, PlayerModelType model) {
        var texture = new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("entity/player/" + name),
                Identifier.withDefaultNamespace("textures/entity/player/" + name + ".png"));
        return new PlayerSkin(texture, null, null, model, true);
    }
}
