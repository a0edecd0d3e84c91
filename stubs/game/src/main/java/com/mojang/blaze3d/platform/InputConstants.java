// Stand-in for Minecraft 26.3's InputConstants: GLFW key and mouse codes with their save names and display names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;

public final class InputConstants {
    private static final Map<Integer, String> KEYBOARD = new HashMap<>();
    private static final Map<Integer, String> MOUSE = Map.of(0, "left", 1, "right", 2, "middle");

    static {
        for (String entry : ("-1 unknown,32 space,39 apostrophe,44 comma,45 minus,46 period,47 slash,59 semicolon,"
                + "61 equal,91 left.bracket,92 backslash,93 right.bracket,96 grave.accent,256 escape,257 enter,"
                + "258 tab,259 backspace,260 insert,261 delete,262 right,263 left,264 down,265 up,266 page.up,"
                + "267 page.down,268 home,269 end,280 caps.lock,281 scroll.lock,282 num.lock,283 print.screen,"
                + "284 pause,330 keypad.decimal,331 keypad.divide,332 keypad.multiply,333 keypad.subtract,"
                + "334 keypad.add,335 keypad.enter,336 keypad.equal,340 left.shift,341 left.control,342 left.alt,"
                + "343 left.win,344 right.shift,345 right.control,346 right.alt,347 right.win,348 menu").split(",")) {
            String[] p = entry.split(" ");
            KEYBOARD.put(Integer.parseInt(p[0]), p[1]);
        }
        for (char c = '0'; c <= '9'; c++) KEYBOARD.put((int) c, String.valueOf(c));
        for (char c = 'A'; c <= 'Z'; c++) KEYBOARD.put((int) c, String.valueOf(c).toLowerCase(Locale.ROOT));
        for (int i = 0; i < 25; i++) KEYBOARD.put(290 + i, "f" + (i + 1));
        for (int i = 0; i < 10; i++) KEYBOARD.put(320 + i, "keypad." + i);
    }

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {}

    public static Key getKey(KeyEvent event) {
        return new Key(Type.KEYSYM, event.key());
    }

    /** The key a save name stands for ("key.keyboard.f8", "key.mouse.left", "key.keyboard.-5"); UNKNOWN if none. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            if (!name.startsWith(type.prefix + ".")) continue;
            String rest = name.substring(type.prefix.length() + 1);
            for (Map.Entry<Integer, String> e : type.names().entrySet()) {
                if (e.getValue().equals(rest)) return new Key(type, e.getKey());
            }
            // A known prefix followed by neither a known name nor a number gives UNKNOWN here,
            // where the game's InputConstants lets the parse throw NumberFormatException.
            try {
                return new Key(type, Integer.parseInt(rest));
            } catch (NumberFormatException e) {
                return UNKNOWN;
            }
        }
        // A name with no known prefix gives UNKNOWN in this stub, unlike the game, which throws
        // IllegalArgumentException.
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"), MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        Map<Integer, String> names() {
            return this == KEYSYM ? KEYBOARD : InputConstants.MOUSE;
        }
    }

    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }

        public Type getType() {
            return type;
        }

        public String getName() {
            return type.prefix + "." + type.names().getOrDefault(value, String.valueOf(value));
        }

        /** What the controls show: "F8", "Left Shift", "Left Button", or "Not bound". */
        public String getDisplayName() {
            if (equals(UNKNOWN)) return "Not bound";
            String name = type.names().get(value);
            if (name == null) return type == Type.MOUSE ? "Button " + (value + 1) : String.valueOf(value);
            StringBuilder out = new StringBuilder();
            for (String word : name.split("\\.")) {
                out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return type == Type.MOUSE ? out + " Button" : out.toString();
        }
    }
}
