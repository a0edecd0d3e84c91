package dev.selnefen.boost;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Messages to the player, from any thread; shown on the client thread. */
public final class Messages {

    private Messages() {}

    public static void chat(String text) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.gui.hud.getChat().addMessage(Component.literal(text)));
    }

    /** Over the hotbar. */
    public static void actionBar(String text) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.gui.hud.setOverlayMessage(Component.literal(text), false));
    }
}
