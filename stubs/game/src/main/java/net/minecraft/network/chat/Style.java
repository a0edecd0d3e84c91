// Stand-in for Minecraft 26.3's Style: the font a component asks for (the stand-in draws every font alike).
package net.minecraft.network.chat;

public record Style(FontDescription font) {
    public static final Style EMPTY = new Style(null);

    public Style withFont(FontDescription font) {
        return new Style(font);
    }
}
