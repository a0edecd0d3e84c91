// Stand-in for Minecraft 26.3's PlayerInfo: one player-list entry (profile, latency, skin).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    /** No skin server here: every player shows the default skin for its id. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile.id());
    }
}
