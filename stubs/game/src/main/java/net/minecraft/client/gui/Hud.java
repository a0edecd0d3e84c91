// Stand-in for Minecraft 26.3's in-game HUD: hotbar, health and food, action bar, chat, F3 lines, then Fabric HUD layers; F1 hides it.
package net.minecraft.client.gui;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.SharedConstants;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class Hud {
    private static final int OVERLAY_TICKS = 60;
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private boolean hidden;
    private Component overlayMessage;
    private int overlayMessageTime;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows {@code message} over the hotbar for 3 s. */
    public void setOverlayMessage(Component message, boolean animate) {
        // The animate flag is ignored in this stub, whereas the game uses it to cycle the
        // message's colour.
        System.out.println("[ACTION BAR] " + message.getString());
        overlayMessage = message;
        overlayMessageTime = OVERLAY_TICKS;
    }

    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
        chat.tick();
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (hidden) return;
        Font font = minecraft.font;
        int width = graphics.guiWidth(), height = graphics.guiHeight();
        LocalPlayer player = minecraft.player;
        if (player != null) {
            int x = width / 2 - 91, y = height - 22;
            // The game draws the hotbar, hearts and food bar from textures and shows the items in
            // all nine slots, with the selected slot framed. This stub frames slot 0 every time,
            // draws only the main-hand item and writes health and food as text.
            graphics.fill(x, y, x + 182, y + 22, 0x90000000);
            for (int slot = 0; slot < 9; slot++) {
                graphics.outline(x + 1 + slot * 20, y + 1, 20, 20, slot == 0 ? 0xFFFFFFFF : 0xFF808080);
            }
            graphics.item(player.getMainHandItem(), x + 3, y + 3);
            graphics.text(font, "Health " + Math.round(player.getHealth()), x, y - 10, 0xFFFF5555, true);
            String food = "Food " + player.getFoodData().getFoodLevel();
            graphics.text(font, food, x + 182 - font.width(food), y - 10, 0xFFFFAA00, true);
        }
        if (overlayMessageTime > 0) graphics.centeredText(font, overlayMessage, width / 2, height - 68, 0xFFFFFFFF);
        chat.render(graphics, font, height - 40, minecraft.gui.screen() instanceof ChatScreen);
        if (minecraft.debugEntries.isOverlayVisible()) {
            graphics.text(font, "Minecraft " + SharedConstants.getCurrentVersion().name() + " (" + minecraft.getFps() + " fps)", 2, 2, 0xFFE0E0E0, true);
            if (player != null) {
                graphics.text(font, String.format(Locale.ROOT, "XYZ: %.3f / %.3f / %.3f", player.getX(), player.getY(), player.getZ()), 2, 12, 0xFFE0E0E0, true);
            }
        }
        HudElementRegistry.render(graphics, deltaTracker);
    }
}
