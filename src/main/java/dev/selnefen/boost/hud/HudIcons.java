/*
 * Draws small 8x8 single-color icons with the fill call of a GuiGraphicsExtractor, using one
 * rectangle for each horizontal run of set bits. A glyph is an array of eight row values. bits
 * draws any glyph at an integer scale the caller gives. draw first picks a glyph for a HudModule
 * and works the scale out from a pixel size. drawGear paints a fixed gear from hand-placed
 * rectangles, one pixel per cell. No state is kept between calls.
 */
package dev.selnefen.boost.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Tiny 8x8 pixel-art icons; each glyph is bit rows drawn as solid runs in the
 * caller's flat color.
 */
public final class HudIcons {
    private HudIcons() {}

    /**
     * Each array holds eight row values, top row first; in a row, bit 0x80 is column 0 on the left
     * and bit 0x01 is column 7, and bits above 0xFF are never read.
     */
    public static final int[] MONITOR = {0x7E, 0x42, 0x5A, 0x5A, 0x42, 0x7E, 0x18, 0x3C};
    private static final int[] PIN = {0x18, 0x3C, 0x66, 0x66, 0x3C, 0x18, 0x18, 0x18};
    private static final int[] CLOCK = {0x3C, 0x42, 0x99, 0x91, 0x89, 0x81, 0x42, 0x3C};
    public static final int[] CHIP = {0x24, 0x7E, 0xDB, 0x5A, 0x5A, 0xDB, 0x7E, 0x24};
    private static final int[] SHIELD = {0x7E, 0x42, 0x42, 0x42, 0x24, 0x24, 0x18, 0x00};
    private static final int[] GRAPH = {0x00, 0x02, 0x22, 0x2A, 0x6A, 0x6A, 0x7E, 0x00};
    private static final int[] COMPASS = {0x3C, 0x42, 0x89, 0x99, 0x99, 0x91, 0x42, 0x3C};
    public static final int[] WORLD = {0x3C, 0x5A, 0x99, 0xFF, 0x99, 0x5A, 0x3C, 0x00};
    private static final int[] SUN = {0x18, 0x5A, 0x3C, 0xE7, 0xE7, 0x3C, 0x5A, 0x18};
    private static final int[] RUN = {0x0C, 0x0C, 0x30, 0x1C, 0x36, 0x42, 0x24, 0x40};
    private static final int[] TOOL = {0x7E, 0x12, 0x14, 0x08, 0x10, 0x20, 0x40, 0x00};
    private static final int[] POTION = {0x18, 0x18, 0x3C, 0x42, 0x5A, 0x7E, 0x7E, 0x3C};
    private static final int[] BATTERY = {0x18, 0x7E, 0x42, 0x5A, 0x5A, 0x5A, 0x42, 0x7E};
    public static final int[] KEYS = {0x1C, 0x14, 0x1C, 0x00, 0xEE, 0xAA, 0xEE, 0x00};
    private static final int[] MOUSE = {0x3C, 0x5A, 0x5A, 0x7E, 0x42, 0x42, 0x42, 0x3C};
    public static final int[] LIST = {0x00, 0x7E, 0x42, 0x7E, 0x42, 0x7E, 0x42, 0x7E};
    private static final int[] HEART = {0x00, 0x66, 0xFF, 0xFF, 0x7E, 0x3C, 0x18, 0x00};
    public static final int[] PALETTE = {0x3C, 0x42, 0x99, 0x81, 0xA5, 0x81, 0x42, 0x3C};
    public static final int[] BLOOM = {0x18, 0x5A, 0x7E, 0xE7, 0xE7, 0x7E, 0x5A, 0x18};
    public static final int[] PERSON = {0x18, 0x3C, 0x18, 0x7E, 0x18, 0x18, 0x24, 0x42};
    public static final int[] SLIDERS = {0x04, 0xFF, 0x04, 0x00, 0x20, 0xFF, 0x20, 0x00};
    public static final int[] NOTE = {0x0F, 0x09, 0x09, 0x09, 0x09, 0x79, 0xF9, 0x70};
    /** Draws one glyph: blocks of {@code scale} px per set bit run. */
    public static void bits(GuiGraphicsExtractor g, int[] bits, int x, int y, int scale, int color) {
        // A row with no set bits issues no fill; the array needs at least eight entries or the row
        // index goes out of bounds.
        for (int row = 0; row < 8; row++) {
            int col = 0;
            while (col < 8) {
                if ((bits[row] & (0x80 >> col)) == 0) {
                    col++;
                    continue;
                }
                // The run grows while bits stay set, so col ends one past it: a row with columns 2
                // to 5 set becomes one fill from x+2*scale to x+6*scale, one scale tall.
                int start = col;
                while (col < 8 && (bits[row] & (0x80 >> col)) != 0) col++;
                g.fill(x + start * scale, y + row * scale,
                        x + col * scale, y + (row + 1) * scale, color);
            }
        }
    }

    /** Draws an 8x8 gear glyph. */
    public static void drawGear(GuiGraphicsExtractor g, int x, int y, int color) {
        // Two-pixel bars cover the middle of each side, then four 2x2 blocks step in at the
        // corners; there is no scale parameter, so the gear always spans x..x+8 and y..y+8.
        g.fill(x + 2, y, x + 6, y + 2, color);
        g.fill(x + 2, y + 6, x + 6, y + 8, color);
        g.fill(x, y + 2, x + 2, y + 6, color);
        g.fill(x + 6, y + 2, x + 8, y + 6, color);
        g.fill(x + 1, y + 1, x + 3, y + 3, color);
        g.fill(x + 5, y + 1, x + 7, y + 3, color);
        g.fill(x + 1, y + 5, x + 3, y + 7, color);
        g.fill(x + 5, y + 5, x + 7, y + 7, color);
    }

    public static void draw(GuiGraphicsExtractor g, HudModule module,
                            int x, int y, int size, int color) {
        // Modules that share a glyph are grouped; of the declared constants only PING is unlisted,
        // so it falls to the default.
        int[] bits = switch (module) {
            case PERFORMANCE -> MONITOR;
            case COORDINATES, SERVER_ADDRESS -> PIN;
            case CLOCK, SESSION, WORLD_TIME -> CLOCK;
            case MEMORY, GPU -> CHIP;
            case ARMOR -> SHIELD;
            case FRAME_TIMES, SPEED -> GRAPH;
            case DIRECTION -> COMPASS;
            case BIOME, DAY_COUNTER -> WORLD;
            case HELD_ITEM -> TOOL;
            case EFFECTS -> POTION;
            case BATTERY -> BATTERY;
            case KEYSTROKES -> KEYS;
            case CPS -> MOUSE;
            case RESOURCE_PACKS, ACTIVE_MODULES -> LIST;
            case VITALS -> HEART;
            case MUSIC -> NOTE;
            default -> RUN;
        };
        // Integer division floors the size: 16 gives scale 2, 12 gives 1, and anything below 8 is
        // raised to 1 so the icon still draws.
        int scale = Math.max(1, size / 8);
        // Same run-length fill as bits, using the chosen glyph and the derived scale.
        for (int row = 0; row < 8; row++) {
            int col = 0;
            while (col < 8) {
                if ((bits[row] & (0x80 >> col)) == 0) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < 8 && (bits[row] & (0x80 >> col)) != 0) col++;
                g.fill(x + start * scale, y + row * scale,
                        x + col * scale, y + (row + 1) * scale, color);
            }
        }
    }
}
