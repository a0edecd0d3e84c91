/*
 * Lists each HUD module with its display strings, category, preview sample text and width at scale
 * 1, plus a lowercase search key built once in the constructor. compactHeight and height give the
 * widget height for the compact and roomy styles. ALL and COUNT expose the constants in
 * declaration order. HudLayout sizes its per-module arrays by COUNT and indexes them, and its
 * presets, by ordinal. Appending a constant is therefore absorbed by sanitize, while inserting or
 * reordering one shifts saved settings onto other modules.
 */
package dev.selnefen.boost.hud;

import java.util.Locale;

/**
 * Every HUD module's metadata and live-preview sample, in one catalogue.
 *
 * <p>The declaration order is the layout's array index.
 */
public enum HudModule {
    /**
     * Arguments are title, category, description, sample, sampleDetail and width in pixels.
     */
    PERFORMANCE("Performance", "Performance", "FPS and the slowest 1% of recent frames.", "144 FPS", "1% low 120", 132),
    COORDINATES("Coordinates", "World", "Your current position and dimension.", "X 128  Y 64  Z -256", "Overworld", 172),
    PING("Ping", "System", "Server-reported latency. Singleplayer is shown as local.", "42 ms", "Server latency", 100),
    MEMORY("Memory", "Performance", "Java heap used and maximum heap. This is not total system RAM.", "1240 / 3072 MB", "Java heap", 146),
    ARMOR("Armor", "Player", "Remaining durability: helmet, chestplate, leggings and boots.", "H 240  C 510", "L 460  B 195", 146),
    FRAME_TIMES("Frame times", "Performance", "A fixed-size recent frame-time graph. Spikes mean less smooth play.", "16.7 ms", "Recent frames · 0–50 ms", 148),
    DIRECTION("Direction", "World", "Compass heading and yaw from your camera.", "North", "Yaw 180°", 124),
    BIOME("Biome", "World", "The biome at your position; no world scanning.", "Plains", "minecraft:plains", 168),
    WORLD_TIME("World time", "World", "The world's clock, which can be stopped or changed by the server.", "06:30", "World clock", 112),
    SPEED("Speed", "Player", "Horizontal movement in blocks per second, sampled twice a second.", "4.3 blocks/s", "Horizontal movement", 144),
    HELD_ITEM("Held item", "Player", "Main-hand item durability or stack size.", "Diamond pickaxe", "1420 / 1561 durability", 172),
    EFFECTS("Effects", "Player", "Your active effects and durations, limited to three rows.", "Speed II · 1:24", "Haste I · 0:42", 184),
    SESSION("Session", "System", "Time connected to the current world. Resets on reconnect.", "00:24:08", "This world session", 116),
    CLOCK("Clock", "System", "Your local 24-hour clock, without your location.", "18:42", "Local time", 104),
    GPU("GPU load", "Performance", "Game-reported GPU utilization. Unsupported readings say unavailable.", "68%", "Game GPU utilization", 144),
    BATTERY("Battery", "System", "Battery state from existing hardware monitoring. No extra polling.", "74% · charging", "Device battery", 148),
    KEYSTROKES("Keystrokes", "Player", "Live movement, jump and sneak keys. Follows your actual key bindings.", "Movement keys", "Live input", 112),
    CPS("Click counter", "Player", "Physical left and right clicks in the last second. No clicks are generated.", "8 / 2 CPS", "Left / right · 1 second", 146),
    DAY_COUNTER("Day counter", "World", "World day from the server's overworld clock.", "Day 24", "Server world time", 128),
    RESOURCE_PACKS("Resource packs", "System", "Enabled resource-pack count and the first selected pack.", "2 packs", "Vanilla + your packs", 180),
    ACTIVE_MODULES("Active modules", "System", "Number of visible Glint modules and HUD state.", "6 modules", "Glint HUD", 136),
    SERVER_ADDRESS("Server address", "System", "Current multiplayer address. Hidden by Streamer mode.", "play.example.net", "Multiplayer server", 184),
    VITALS("Vitals", "Player", "Your health, hunger and saturation as reported by the game.", "20 HP · Food 20", "Saturation 5.0", 160),
    /**
     * MUSIC is last; an appended constant gets the next ordinal and takes default layout values
     * when older saved arrays are extended.
     */
    MUSIC("Now playing", "Music", "The song playing in Spotify, YouTube or any music app, with cover art and progress.", "Midnight Drive", "Glint Radio", 184);

    public final String title;
    public final String category;
    public final String description;
    public final String sample;
    public final String sampleDetail;
    /** Pre-lowercased title + category + description for searching. */
    public final String search;
    /** Pixel width at scale 1. */
    public final int width;

    HudModule(String title, String category, String description, String sample, String sampleDetail, int width) {
        this.title = title;
        this.category = category;
        this.description = description;
        this.sample = sample;
        this.sampleDetail = sampleDetail;
        this.width = width;
        // Locale.ROOT keeps lowercasing independent of the user's locale, so a search on a
        // Turkish-locale system still matches titles containing a capital I.
        this.search = (title + " " + category + " " + description).toLowerCase(Locale.ROOT);
    }

    /** Compact-style height. */
    public int compactHeight() {
        // Modules not listed take 17 px; preset uses this height when style is 0.
        return switch (this) {
            case COORDINATES, EFFECTS -> 37;
            case ARMOR, HELD_ITEM -> 24;
            case FRAME_TIMES, MUSIC -> 36;
            case KEYSTROKES -> 81;
            case VITALS -> 27;
            default -> 17;
        };
    }

    /** Card-style height. */
    public int height() {
        // Roomy-card height, which preset uses when style is 1; unlisted modules take 40.
        return switch (this) {
            case KEYSTROKES -> 86;
            case FRAME_TIMES -> 62;
            case EFFECTS -> 60;
            case MUSIC -> 44;
            default -> 40;
        };
    }

    /**
     * values() returns a fresh array on each call, so the result is cached here; COUNT is the
     * length every per-module array in HudLayout is resized to.
     */
    public static final HudModule[] ALL = values();
    public static final int COUNT = ALL.length;
}
