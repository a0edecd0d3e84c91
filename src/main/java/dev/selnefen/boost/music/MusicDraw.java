package dev.selnefen.boost.music;

import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hud.HudIcons;
import dev.selnefen.boost.hud.HudModule;
import dev.selnefen.boost.hud.HudTheme;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The shapes of the player: a cover, a backdrop, the transport icons, and the
 * "now playing" toast. The music state itself lives in {@link Music}.
 */
public final class MusicDraw {

    private MusicDraw() {}

    // ── Drawing ────────────────────────────────────────────────────────────

    /** The album art, or a note icon on a plain tile when there is none. */
    public static void cover(GuiGraphicsExtractor g, int x, int y, int size) {
        Identifier id = Music.cover();
        if (id != null) {
            // The texture is drawn as a 128×128 source scaled to size, so account covers must also
            // come in at 128.
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, size, size, 128, 128, 128, 128);
        } else {
            HudTheme.pill(g, x, y, size, size, 0xFF1F1F1D);
            // The 8 px note is scaled to a sixteenth of the tile and centred: size 32 gives s = 2,
            // a 16 px icon offset by 8.
            int s = Math.max(1, size / 16);
            HudIcons.bits(g, HudIcons.NOTE, x + (size - 8 * s) / 2, y + (size - 8 * s) / 2, s, HudTheme.ACCENT_DIM);
        }
    }

    /**
     * The art turned into a backdrop: cover-fit (the short axis fills, the long
     * one crops from the middle) and darkened, so the UI stays readable on top.
     */
    public static void backdrop(GuiGraphicsExtractor g, int x, int y, int w, int h, int darken) {
        Identifier id = Music.cover();
        if (id == null || w <= 0 || h <= 0) {
            g.fill(x, y, x + w, y + h, 0xE0141413);
            return;
        }
        int uw = 128;
        int vh = 128;
        // Only the short axis keeps the full 128. Example: w = 200, h = 100 gives vh = 64, so the
        // source starts 32 down and the middle half is shown.
        if (w > h) vh = Math.max(1, (128 * h) / w); else uw = Math.max(1, (128 * w) / h);
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y,
                (128 - uw) / 2f, (128 - vh) / 2f, w, h, uw, vh, 128, 128);
        g.fill(x, y, x + w, y + h, darken);
    }

    /** The lyric colour picked in the settings; 3 cycles through the hues. */
    public static int lyricFill() {
        return switch (BoostConfig.get().lyricsColor) {
            case 1 -> 0xFFEDEBE6;   // off-white
            case 2 -> 0xFFF3C969;   // gold
            // The hue goes once round the wheel every 6 s.
            case 3 -> HudTheme.hsv(System.currentTimeMillis() % 6000 / 6000f, 0.55f, 1f);
            default -> HudTheme.ACCENT;
        };
    }

    public static void play(GuiGraphicsExtractor g, int x, int y, int h, int color) {
        for (int i = 0; i < h; i++) {
            // One row per pixel of height: for h = 7 the rows are 1, 2, 3, 4, 3, 2, 1 wide.
            int half = Math.min(i, h - 1 - i);
            g.fill(x, y + i, x + 1 + half, y + i + 1, color);
        }
    }

    public static void pause(GuiGraphicsExtractor g, int x, int y, int h, int color) {
        // For h = 9, w = 3: bars span x..x+3 and x+5..x+8, a gap of w - 1.
        int w = Math.max(2, h / 3);
        g.fill(x, y, x + w, y + h, color);
        g.fill(x + w * 2 - 1, y, x + w * 3 - 1, y + h, color);
    }

    public static void next(GuiGraphicsExtractor g, int x, int y, int h, int color) {
        play(g, x, y, h, color);
        // The bar sits one pixel past the triangle's widest row.
        g.fill(x + h / 2 + 1, y, x + h / 2 + 2, y + h, color);
    }

    public static void previous(GuiGraphicsExtractor g, int x, int y, int h, int color) {
        g.fill(x, y, x + 1, y + h, color);
        for (int i = 0; i < h; i++) {
            int half = Math.min(i, h - 1 - i);
            // The same triangle mirrored, pointing left and right-aligned to x + 2 + h/2 + 1.
            g.fill(x + 2 + h / 2 - half, y + i, x + 2 + h / 2 + 1, y + i + 1, color);
        }
    }

    /** Two crossing arrows, in the 8px bitmap all of the icons use. */
    public static void shuffle(GuiGraphicsExtractor g, int x, int y, int color) {
        HudIcons.bits(g, new int[]{0b00000000, 0b11000110, 0b00101000, 0b00010000, 0b00101000, 0b11000110, 0b00000000, 0b00000000}, x, y, 1, color);
    }

    /** A loop; repeat mode 2 adds a mark inside it. */
    public static void repeat(GuiGraphicsExtractor g, int x, int y, int mode, int color) {
        HudIcons.bits(g, new int[]{0b00001000, 0b11111100, 0b10000100, 0b10000100, 0b10000100, 0b11111100, 0b01000000, 0b00000000}, x, y, 1, color);
        if (mode == 2) g.fill(x + 3, y + 3, x + 5, y + 4, color); // the "1", dot-sized
    }

    /** The speaker, with waves that appear as it gets louder. */
    public static void speaker(GuiGraphicsExtractor g, int x, int y, float volume, int color) {
        HudIcons.bits(g, new int[]{0b00001000, 0b00011000, 0b11111000, 0b11111000, 0b11111000, 0b00011000, 0b00001000, 0b00000000}, x, y, 1, color);
        if (volume > 0.05f) g.fill(x + 6, y + 2, x + 7, y + 5, color);
        if (volume > 0.5f) g.fill(x + 8, y + 1, x + 9, y + 6, color);
    }

    // ── The toast ──────────────────────────────────────────────────────────

    private static String toastKey = "";
    /** When the current "now playing" toast started. */
    private static long toastStart;

    /** "Now playing" sliding in at the top right when a new song starts. */
    public static void toast(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        BoostConfig cfg = BoostConfig.get();
        MusicState s = Music.state();
        if (!cfg.musicToast || (!Music.running() && !Spotify.connected()) || mc.level == null || mc.gui.hud.isHidden() || !s.hasSong()) {
            return;
        }
        // A new song is spotted by its art key; if it changes while paused, the key is recorded
        // but no toast starts.
        if (!s.artKey().equals(toastKey)) {
            toastKey = s.artKey();
            if (!s.playing()) return;
            toastStart = System.currentTimeMillis();
        }
        long t = System.currentTimeMillis() - toastStart;
        // toastStart is 0 until the first toast, and the whole run lasts 4.6 s.
        if (toastStart == 0 || t > 4600) return;
        // The visible Music HUD module already shows the title.
        if (cfg.hud && cfg.hudLayout.visible(HudModule.MUSIC.ordinal())) return;
        if (MusicOverlay.topBarVisible()) return; // the top bar already shows the song

        // Slides in over 250 ms and out over the last 300 ms, eased as 1 - (1 - k)²: k = 0.5
        // becomes 0.75.
        float in = Math.min(1f, t / 250f);
        float out = t > 4300 ? (4600 - t) / 300f : 1f;
        float k = Math.min(in, out);
        k = 1f - (1f - k) * (1f - k);

        Font font = mc.font;
        int w = 168;
        int h = 40;
        // At k = 0 the toast is off the right edge; at k = 1 it sits 6 px in from it.
        int x = g.guiWidth() - Math.round((w + 6) * k);
        int y = 30;
        HudTheme.frame(g, x, y, w, h, 0xEE141413, 0xFF2C2C29);
        g.fill(x + 1, y + 3, x + 2, y + h - 3, HudTheme.ACCENT);
        cover(g, x + 5, y + 4, 32);
        g.text(font, "Now playing", x + 42, y + 5, HudTheme.ACCENT, false);
        // Text gets w - 48 = 120 px after the cover and gap.
        g.text(font, font.plainSubstrByWidth(s.title(), w - 48), x + 42, y + 16, 0xFFEDEBE6, false);
        g.text(font, font.plainSubstrByWidth(s.artist().isEmpty() ? s.app() : s.artist(), w - 48), x + 42, y + 27, 0xFFB5B2AA, false);
    }
}
