// Stand-in for Minecraft 26.3's Button: a labelled widget that runs an action when clicked or activated by key.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget {
    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;

    private final OnPress onPress;
    private final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
            CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    /** Enter, keypad Enter and Space press a focused button. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || event.key() != 257 && event.key() != 335 && event.key() != 32) return false;
        // The game plays the click sound here too; this stub plays none.
        onPress();
        return true;
    }

    protected MutableComponent createNarrationMessage() {
        return createNarration.createNarrationMessage(() -> Component.literal(getMessage().getString()));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractContents(g, mouseX, mouseY, partialTick);
    }

    /** A plain grey button with its label centred. */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The game draws the button from sprite textures and scrolls a label too long for the
        // button. This stub fills flat colours and cuts the label at width - 8.
        g.fill(getX(), getY(), getRight(), getY() + height,
                !active ? 0xFF2C2C2C : isHoveredOrFocused() ? 0xFF5C5C74 : 0xFF484848);
        g.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFF101010);
        Font font = Minecraft.getInstance().font;
        g.centeredText(font, font.plainSubstrByWidth(getMessage().getString(), width - 8), getX() + width / 2,
                getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
