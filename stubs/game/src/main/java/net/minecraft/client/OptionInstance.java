// Stand-in for Minecraft 26.3's OptionInstance: one game option, its value and how options.txt stores it.
package net.minecraft.client;

import java.util.Locale;
import java.util.function.Function;

public final class OptionInstance<T> {
    final String key;
    private final Function<String, T> parser;
    private T value;

    OptionInstance(String key, T initial, Function<String, T> parser) {
        this.key = key;
        this.value = initial;
        this.parser = parser;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    String serialize() {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    void deserialize(String text) {
        value = parser.apply(text);
    }
}
