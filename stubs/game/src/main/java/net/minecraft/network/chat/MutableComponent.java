// Stand-in for Minecraft 26.3's MutableComponent: literal text; styles are accepted but the stand-in draws one font.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(Style style) {
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
