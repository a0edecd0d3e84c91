/*
 * Draws a clickable card for one HudModule: its title, its icon, and a light bar along the top
 * edge while the enabled supplier reports true; the module description serves as the tooltip.
 */
package dev.selnefen.boost.hud;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class HudCard extends Button {
    private final HudModule module;
    private final int fullHeight;
    private final BooleanSupplier enabled;

    public HudCard(int x, int y, int w, int h, HudModule module, BooleanSupplier enabled, Runnable action) {
        // The button is 20 pixels shorter than the card it draws, so clicks and hover in the
        // bottom 20 pixels fall outside it.
        super(x, y, w, h - 20, Component.literal(module.title), b -> action.run(), DEFAULT_NARRATION);
        this.module = module;
        this.enabled = enabled;
        fullHeight = h;
        setTooltip(Tooltip.create(Component.literal(module.description)));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int x = getX();
        int y = getY();
        boolean on = enabled.getAsBoolean();
        HudTheme.frame(g, x, y, width, fullHeight, isHoveredOrFocused() ? 0xFF22221F : 0xFF131312,
                isFocused() ? 0xFFE8E5DD : 0xFF393833);
        if (on) g.fill(x + 3, y, x + width - 3, y + 1, 0xFFE8E5DD);
        Font font = Minecraft.getInstance().font;
        g.text(font, font.plainSubstrByWidth(module.title, width - 12), x + 6, y + 5, 0xFFEDEBE6, false);
        // Icons are 24 pixels on cards at least 70 tall and 16 otherwise; a card 80 tall places a
        // 24-pixel icon 15 + 30 / 3 = 25 pixels below its top.
        int size = fullHeight >= 70 ? 24 : 16;
        HudIcons.draw(g, module, x + (width - size) / 2, y + 15 + (fullHeight - 50) / 3, size, on ? 0xFFEDEBE6 : 0xFF8E8B82);
    }
}
