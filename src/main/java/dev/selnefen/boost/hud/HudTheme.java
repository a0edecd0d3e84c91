package dev.selnefen.boost.hud;

import dev.selnefen.boost.music.Music;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The Glint look shared by the HUD and every screen: the accent colour and the
 * corner style, both taken from a layout by {@link #sync}, and shapes drawn in it.
 */
public final class HudTheme {
    private HudTheme() {}

    /** Swatch 7 is the layout's free colour, swatch 8 the playing song's cover. */
    public static final String[] ACCENT_NAMES = {"Ivory", "Glint", "Sky", "Violet", "Rose", "Gold", "Coral", "Custom", "Album"};
    /** The fixed swatches 0..6. */
    public static final int[] ACCENT_COLORS = {0xFFEDEBE6, 0xFFBFFFA1, 0xFF8FD3FF, 0xFFB9A4FF, 0xFFFF9FC8, 0xFFF3C969, 0xFFFF8A6B};
    public static final String[] CORNER_NAMES = {"Round", "Square", "Blocky"};

    public static int ACCENT = ACCENT_COLORS[1];
    /** Ink that reads on the accent. */
    public static int ON_ACCENT = 0xFF151513;
    public static int ACCENT_DIM = mix(ACCENT, 0xFF000000, 0.45f);
    private static int corners = 0;

    public static void sync(HudLayout l) {
        ACCENT = l.accent == 7 ? 0xFF000000 | l.customAccent
                : l.accent == 8 ? Music.coverAccent() : ACCENT_COLORS[l.accent];
        ON_ACCENT = luminance(ACCENT) > 0.45f ? 0xFF151513 : 0xFFEDEBE6;
        ACCENT_DIM = mix(ACCENT, 0xFF000000, 0.45f);
        corners = l.corners;
    }

    /** Fully rounded ends for small shapes (Round corners). */
    public static void pill(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        shape(g, x, y, w, h, Math.min(6, Math.min(w, h) / 2), color, 0);
    }

    public static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        shape(g, x, y, w, h, 4, color, 0);
    }

    /** A box with a 1 px border. */
    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        shape(g, x, y, w, h, 4, fill, border);
    }

    /** A 6 px status dot. */
    public static void dot(GuiGraphicsExtractor g, int x, int y, int color) {
        pill(g, x, y, 6, 6, color);
    }

    /** The Glint mark: a 14 px accent tile with a spark. */
    public static void mark(GuiGraphicsExtractor g, int x, int y) {
        box(g, x, y, 14, 14, ACCENT);
        g.fill(x + 6, y + 3, x + 8, y + 11, ON_ACCENT);
        g.fill(x + 3, y + 6, x + 11, y + 8, ON_ACCENT);
    }

    /** Pixels cut from the start of row i (counted from the top or bottom edge). */
    private static int inset(int r, int i) {
        if (corners == 1) return 0;
        if (corners == 2) return i == 0 ? 1 : 0;
        if (i >= r) return 0;
        double d = r - i - 0.5;
        return r - (int) Math.round(Math.sqrt(r * r - d * d));
    }

    /** Row by row only where the corners cut in; a border of 0 draws none. */
    private static void shape(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int fill, int border) {
        if (w <= 0 || h <= 0) return;
        r = Math.min(r, Math.min(w, h) / 2);
        int b = border != 0 ? 1 : 0;
        // Rows from k on are all alike: only the side edges.
        int k = Math.min(Math.max(corners == 1 ? 0 : corners == 2 ? 1 : r, b) + b, (h + 1) / 2);
        for (int i = 0; i < k; i++) {
            int in = inset(r, i);
            // The border covers the whole first row, then from this row's inset to the row above's.
            int end = b == 0 ? in : i == 0 ? w - in : Math.max(in + 1, inset(r, i - 1));
            row(g, x, y + i, w, in, end, fill, border);
            if (h - 1 - i != i) row(g, x, y + h - 1 - i, w, in, end, fill, border);
        }
        if (h - 2 * k <= 0) return;
        if (b == 1) {
            g.fill(x, y + k, x + 1, y + h - k, border);
            g.fill(x + w - 1, y + k, x + w, y + h - k, border);
        }
        g.fill(x + b, y + k, x + w - b, y + h - k, fill);
    }

    private static void row(GuiGraphicsExtractor g, int x, int y, int w, int in, int end, int fill, int border) {
        end = Math.min(end, w - in);
        int back = Math.max(end, w - end);
        if (end > in) {
            g.fill(x + in, y, x + end, y + 1, border);
            if (w - in > back) g.fill(x + back, y, x + w - in, y + 1, border);
        }
        if (back > end) g.fill(x + end, y, x + back, y + 1, fill);
    }

    /** The colour with its alpha set to percent (0..100) of opaque. */
    public static int alpha(int color, int percent) {
        return Math.round(Math.max(0, Math.min(100, percent)) * 2.55f) << 24 | (color & 0xFFFFFF);
    }

    /** Each channel, alpha included, t (0..1) of the way from a to b. */
    public static int mix(int a, int b, float t) {
        int out = 0;
        for (int s = 0; s < 32; s += 8) {
            int ca = a >>> s & 0xFF, cb = b >>> s & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << s;
        }
        return out;
    }

    /** Opaque colour from hue, saturation and value, each 0..1 (hue wraps). */
    public static int hsv(float h, float s, float v) {
        return java.awt.Color.HSBtoRGB(h, s, v);
    }

    /** {hue, saturation, value}, each 0..1, of an RGB colour; alpha is ignored. */
    public static float[] toHsv(int rgb) {
        return java.awt.Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
    }

    /** Perceived brightness, 0..1. */
    public static float luminance(int color) {
        return (0.2126f * (color >> 16 & 0xFF) + 0.7152f * (color >> 8 & 0xFF) + 0.0722f * (color & 0xFF)) / 255f;
    }
}
