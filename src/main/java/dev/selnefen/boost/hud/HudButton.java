/*
 * Draws a themed button whose text comes from a supplier read every frame, so labels such as a
 * toggle's state stay current without rebuilding the screen. An optional detail supplier adds a
 * second, dimmer line. tip, announce and gear configure the button after construction and return
 * it for chaining.
 */
package dev.selnefen.boost.hud;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Themed button with a live label, an optional detail line and an optional
 *  narration prefix. */
public final class HudButton extends Button {
    private final Supplier<String> label;
    private final Supplier<String> detail;
    /**
     * Highlights the button when it returns true; primary buttons are highlighted regardless.
     */
    private final Supplier<Boolean> selected;
    private final boolean primary;
    /**
     * When empty, narration reads only the label; otherwise it reads the prefix, a colon, then the
     * label.
     */
    private String narrationPrefix = "";
    private boolean gear;

    public HudButton(int x, int y, int w, int h, Supplier<String> label, Supplier<String> detail,
            Supplier<Boolean> selected, boolean primary, Runnable action) {
        // The label supplier is read once here for the initial message; extractContents keeps the
        // message in step afterwards.
        super(x, y, w, h, Component.literal(label.get()), b -> action.run(), DEFAULT_NARRATION);
        this.label = label;
        this.detail = detail;
        this.selected = selected;
        this.primary = primary;
    }

    public HudButton tip(String value) {
        setTooltip(Tooltip.create(Component.literal(value)));
        return this;
    }

    public HudButton announce(String value) {
        narrationPrefix = value;
        return this;
    }

    public HudButton gear() {
        gear = true;
        return this;
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        return Component.literal((narrationPrefix.isEmpty() ? "" : narrationPrefix + ": ") + label.get());
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        boolean on = primary || selected.get();
        int bg = on ? HudTheme.ACCENT : isHoveredOrFocused() ? 0xFF22221F : 0xFF131312;
        // Inactive buttons get grey text even when highlighted.
        int fg = !active ? 0xFF8E8B82 : on ? HudTheme.ON_ACCENT : 0xFFEDEBE6;
        HudTheme.frame(g, getX(), getY(), width, height, bg, isFocused() ? HudTheme.ACCENT : on ? HudTheme.ACCENT : 0xFF393833);
        // Gear mode draws only an 8-pixel icon centred in the button and skips both text lines.
        if (gear) {
            HudIcons.drawGear(g, getX() + (width - 8) / 2, getY() + (height - 8) / 2, fg);
            return;
        }
        String value = label.get();
        // Replacing the message only when the label text changed keeps getMessage and narration
        // current without building a new component every frame.
        if (!getMessage().getString().equals(value)) setMessage(Component.literal(value));
        Font font = Minecraft.getInstance().font;
        String clipped = font.plainSubstrByWidth(value, width - 14);
        // With a detail line the label sits 7 pixels from the top and the detail 13 pixels below
        // it; without one the label is centred vertically. Both lines are clipped to the width
        // less 7 pixels of padding on each side.
        int yy = detail == null ? getY() + (height - 8) / 2 : getY() + 7;
        g.text(font, clipped, getX() + 7, yy, fg, false);
        if (detail != null) g.text(font, font.plainSubstrByWidth(detail.get(), width - 14), getX() + 7, yy + 13,
                on ? HudTheme.ON_ACCENT : 0xFF8E8B82, false);
    }
}
