// Stand-in for Minecraft 26.3's MobEffect: a status effect type (speed, poison...).
package net.minecraft.world.effect;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final String id;
    private final boolean beneficial;

    public MobEffect(String id, boolean beneficial) {
        this.id = id;
        this.beneficial = beneficial;
    }

    /** "jump_boost" shows as "Jump Boost". */
    public Component getDisplayName() {
        StringBuilder out = new StringBuilder();
        for (String word : id.split("_")) {
            if (!word.isEmpty()) out.append(out.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.literal(out.toString());
    }

    public boolean isBeneficial() {
        return beneficial;
    }
}
