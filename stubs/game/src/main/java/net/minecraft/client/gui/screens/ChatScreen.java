// Stand-in for Minecraft 26.3's ChatScreen: the chat input line; Enter posts the line to the chat.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private String input;

    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
        input = initial;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The world stays in full view behind the chat line. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        g.text(font, font.plainSubstrByWidth(input + "_", width - 8), 4, height - 12, 0xFFFFFFFF, true);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (event.isAllowedChatCharacter() && input.length() < 256) input += event.codepointAsString();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 259 && !input.isEmpty()) {
            input = input.substring(0, input.offsetByCodePoints(input.length(), -1));
            return true;
        }
        if (event.key() == 257 || event.key() == 335) {
            if (!input.isBlank()) {
                // The game sends the line to the server, or runs it as a command when it starts
                // with a slash. This stub only adds it to the local chat under the user's name.
                minecraft.gui.hud.getChat().addMessage(
                        Component.literal("<" + minecraft.getUser().getName() + "> " + input.trim()));
            }
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }
}
