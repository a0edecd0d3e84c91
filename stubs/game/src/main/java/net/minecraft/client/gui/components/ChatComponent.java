// Stand-in for Minecraft 26.3's ChatComponent: chat history; new lines print to stdout and fade from the HUD after 10 s.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private static final int VISIBLE_TICKS = 200;
    private static final int MAX_SHOWN = 10;
    private final List<Line> lines = new ArrayList<>();
    private int ticks;

    public void addMessage(Component message) {
        System.out.println("[CHAT] " + message.getString());
        lines.add(new Line(message.getString(), ticks));
    }

    public void tick() {
        ticks++;
    }

    /** The newest lines upward from {@code bottom}; all of them while the chat is open, else only recent ones. */
    public void render(GuiGraphicsExtractor graphics, Font font, int bottom, boolean open) {
        int y = bottom;
        for (int i = lines.size() - 1; i >= 0 && i >= lines.size() - MAX_SHOWN; i--) {
            Line line = lines.get(i);
            if (!open && ticks - line.addedTick >= VISIBLE_TICKS) break;
            y -= font.lineHeight;
            graphics.fill(2, y, 2 + 320, y + font.lineHeight, 0x80000000);
            graphics.text(font, font.plainSubstrByWidth(line.text, 316), 4, y + 1, 0xFFFFFFFF, true);
        }
    }

    private record Line(String text, int addedTick) {}
}
