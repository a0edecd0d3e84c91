// Stand-in for Minecraft 26.3's PauseScreen: the game menu opened with Esc in a world.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        // The game's menu has more buttons, such as Options and Save and Quit; this stub has only
        // this one.
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose())
                .bounds(width / 2 - 102, height / 4 + 32, 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
    }
}
