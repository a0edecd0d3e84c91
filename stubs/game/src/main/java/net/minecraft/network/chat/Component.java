// Stand-in for Minecraft 26.3's Component: a piece of chat/GUI text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
