package dev.selnefen.boost.music;

import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hud.HudTheme;
import dev.selnefen.boost.mixin.BossHealthOverlayAccessor;
import dev.selnefen.boost.tuning.FpsBenchmark;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;

/** Draws media info in world: a top-of-screen bar and lyrics, either
 *  floating lines or word-by-word projected onto the view. */
public final class MusicOverlay {
    private MusicOverlay() { }

    /** The info bar works even with no lyrics, so "synced" isn't required. */
    private static boolean playingEnough(MusicState s) {
        return s.hasSong() && (s.playing() || BoostConfig.get().topBarPaused);
    }

    public static boolean topBarVisible() {
        BoostConfig c = BoostConfig.get();
        Minecraft mc = Minecraft.getInstance();
        return c.topBar && mc.level != null && !mc.gui.hud.isHidden()
                && (Music.running() || Spotify.connected())
                && playingEnough(Music.state());
    }

    /** Count of live boss bars, capped at 4. */
    private static int bosses(Minecraft mc) {
        try {
            // Any failure reading the boss overlay counts as no boss bars, so the top bar keeps
            // drawing at the top instead of breaking the frame.
            return Math.min(4, ((BossHealthOverlayAccessor) mc.gui.hud.getBossOverlay()).glint$events().size());
        } catch (Throwable ignored) { return 0; }
    }

    /** On-screen rect {x, y, w, h} of the top bar, placed below any boss bars.
     *  Sized to the line's real pixel width, clamped to at most 60% of the
     *  screen. Caches the measured width so it doesn't re-measure the font
     *  every single frame. */
    public static int[] topBarRect(int sw) {
        Minecraft mc = Minecraft.getInstance();
        // Each boss bar takes 19 px, so the four-bar cap pushes the top bar down by at most 76 px.
        int below = bosses(mc) * 19;
        if (BoostConfig.get().topBarStyle == 1)
            return new int[] { 0, below, sw, 15 };
        String text = barText(Music.state());
        // The font is measured again only when the shown text or the screen width changes.
        if (!text.equals(rectText) || sw != rectSw) {
            rectText = text;
            rectSw = sw;
            // The 120 px floor applies first and the 60% cap last, so the cap wins on narrow
            // screens. With sw=400 and text 100 px wide the result is min(148, 240) = 148. With
            // sw=150 it is 90.
            rectW = Math.min(Math.max(120, mc.font.width(look(text)) + 48), sw * 3 / 5);
        }
        // The bar is centered horizontally, with a 3 px margin under any boss bars.
        return new int[] { (sw - rectW) / 2, 3 + below, rectW, 16 };
    }

    private static String rectText = "";
    private static int rectW = 120, rectSw = -1;

    /** Honors the "Uppercase Lyrics" setting at draw time. */
    static String look(String s) {
        return BoostConfig.get().lyricsUpper ? s.toUpperCase(Locale.ROOT) : s;
    }

    /** Karaoke line in the bar: cached split and word widths. */
    private static String barLine = null;
    private static int barTw = -1;
    private static String[] barWords = new String[0];
    private static int[] barWidths = new int[0];
    private static int barTotal, barSpace;

    /**
     * Style 0 keeps lyrics out of the bar. A negative index, meaning no line is current yet, also
     * falls back to song info.
     */
    private static boolean barLyric(MusicState s) {
        BoostConfig cfg = BoostConfig.get();
        return cfg.lyrics && cfg.lyricsStyle != 0
                && Lyrics.synced() && Lyrics.index(s.positionNow()) >= 0;
    }

    /** What the bar shows — current lyric line when available, else the song. */
    private static String barText(MusicState s) {
        if (barLyric(s))
            return Lyrics.lines().get(Lyrics.index(s.positionNow())).text();
        return s.artist().isEmpty() ? s.title() : s.title() + "  ·  " + s.artist();
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        BoostConfig cfg = BoostConfig.get();
        if (mc.level == null || mc.gui.hud.isHidden() || FpsBenchmark.hideOverlays()) {
            // Sky words are dropped while hidden, so stale words don't reappear when drawing
            // resumes.
            sky.clear();
            return;
        }
        MusicState s = Music.state();
        if (!s.hasSong()) {
            sky.clear();
            return;
        }
        Lyrics.track(s);

        // Lyrics only draw with no screen open, or over chat.
        boolean screenOk = mc.gui.screen() == null || mc.gui.screen() instanceof ChatScreen;

        // A paused state still counts as live for 3 s after its position was read, so lyrics don't
        // vanish the instant playback stops.
        boolean live = s.playing() || System.currentTimeMillis() - s.at() < 3000;
        // Style 2 draws sky lyrics and style 0 draws floating lyrics. Any other non-zero style
        // shows lyrics only in the bar.
        if (cfg.lyrics && cfg.lyricsStyle == 2 && Lyrics.synced() && screenOk && live)
            sky(g, mc, s, delta);
        else
            sky.clear();

        if (topBarVisible()) topBar(g, mc.font, s);
        if (cfg.lyrics && cfg.lyricsStyle == 0 && screenOk && Lyrics.synced() && live) floating(g, mc.font, s);
    }

    // --- top Now Playing bar -------------------------------------------------

    private static void topBar(GuiGraphicsExtractor g, Font font, MusicState s) {
        BoostConfig cfg = BoostConfig.get();
        int[] r = topBarRect(g.guiWidth());
        int x = r[0], y = r[1], w = r[2], h = r[3];
        boolean minimal = cfg.topBarStyle == 2;
        if (!minimal) switch (cfg.musicBackground) {
            case 1 -> {
                if (cfg.topBarStyle == 1) g.fill(x, y, x + w, y + h, 0xF0141413);
                else HudTheme.pill(g, x, y, w, h, 0xF0141413);
            }
            case 2 ->
                MusicDraw.backdrop(g, x, y, w, h, HudTheme.alpha(0xFF000000, 35 + cfg.topBarOpacity / 2));
            case 3 -> { }
            default -> {
                int c = HudTheme.alpha(0xFF0B0B0A, Math.round(cfg.topBarOpacity * 0.85f));
                if (cfg.topBarStyle == 1) g.fill(x, y, x + w, y + h, c);
                else HudTheme.pill(g, x, y, w, h, c);
            }
        }
        if (!minimal) MusicDraw.cover(g, x + 2, y + 2, h - 4);

        // Legibility: shadow is forced when nothing is drawn behind the text.
        boolean shadow = cfg.lyricsShadow || minimal || cfg.musicBackground == 3;
        // The text area leaves room for the cover on the left and the equalizer on the right.
        int ty = y + (h - 8) / 2, tw = w - 44;
        if (barLyric(s)) {
            int i = Lyrics.index(s.positionNow());
            String raw = Lyrics.lines().get(i).text();
            // The split and widths are cached per raw line and width, and rebuilt only when either
            // changes.
            if (!raw.equals(barLine) || tw != barTw) {
                barLine = raw; barTw = tw;
                String line = font.plainSubstrByWidth(look(raw), tw);
                // Splitting on single spaces keeps empty words for doubled spaces. Each one still
                // advances by a space width.
                barWords = line.split(" ");
                barWidths = new int[barWords.length];
                for (int k = 0; k < barWords.length; k++) barWidths[k] = font.width(barWords[k]);
                barTotal = font.width(line);
                barSpace = font.width(" ");
            }
            float p = Lyrics.lineProgress(s.positionNow(), i);
            String[] words = barWords;
            int cur = wordAt(words, p);
            int wx = x + 18 + (tw - barTotal) / 2, space = barSpace;
            for (int k = 0; k < words.length; k++) {
                int ww = barWidths[k], color;
                // The current word sits on a pill, with dark or light text picked by the fill's
                // luminance for contrast.
                if (k == cur && cfg.lyricsKaraoke) {
                    HudTheme.pill(g, wx - 2, y + 2, ww + 4, h - 4, MusicDraw.lyricFill());
                    g.text(font, words[k], wx, ty, HudTheme.luminance(MusicDraw.lyricFill()) > 0.45 ? 0xFF151513 : 0xFFEDEBE6, false);
                } else {
                    // This branch never gets k == cur while karaoke is on, so only words after the
                    // current one are dimmed.
                    color = cfg.lyricsKaraoke && k >= cur ? 0xFFB5B2AA : 0xFFEDEBE6;
                    g.text(font, words[k], wx, ty, color, shadow);
                }
                wx += ww + space;
            }
        } else {
            String shown = font.plainSubstrByWidth(look(barText(s)), tw);
            g.text(font, shown, x + 18 + (tw - font.width(shown)) / 2, ty, 0xFFEDEBE6, shadow);
        }

        // accent equalizer on the right
        int ex = x + w - 16;
        long t = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            // Heights run from 2 to 9 px, each bar with its own period and phase. When paused, all
            // bars stay at 2 px.
            int bar = s.playing() ? 2 + (int) Math.round(7 * (0.5 + 0.5 * Math.sin(t / (130.0 + i * 37) + i * 1.7))) : 2;
            g.fill(ex + i * 3, y + h - 4 - bar, ex + i * 3 + 2, y + h - 4, MusicDraw.lyricFill());
        }

        // thin progress hairline
        if (s.dur() > 0 && !minimal) {
            // The hairline spans (w - 4) * progress pixels. The dur > 0 guard skips it when the
            // length is unknown.
            g.fill(x + 2, y + h - 1, x + 2 + Math.round((w - 4) * s.progress()), y + h,
                HudTheme.alpha(MusicDraw.lyricFill(), 80));
        }
    }

    /** Which word on the line {@code progress} falls inside, clamped to the last. */
    static int wordAt(String[] words, float progress) {
        // Each word counts its length plus one trailing space. For {"ab","cde"} the total is 7, so
        // progress 0.5 gives at = 3.5, which falls in word 1. Progress 1.0 falls through to the
        // last word, and an empty array returns -1.
        int total = 0;
        for (String w : words) total += w.length() + 1;
        float at = progress * total;
        for (int k = 0, run = 0; k < words.length; k++) { run += words[k].length() + 1; if (at < run) return k; }
        return words.length - 1;
    }

    // --- floating lyrics: previous / current (karaoke) / next ----------------

    private static int lastLine = -2;
    private static long lineChanged;
    private static String lastPrev = "";

    private static void floating(GuiGraphicsExtractor g, Font font, MusicState s) {
        BoostConfig cfg = BoostConfig.get();
        List<Lyrics.Line> lines = Lyrics.lines();
        long pos = s.positionNow();
        int i = Lyrics.index(pos);
        if (i != lastLine) {
            // The outgoing line is kept only if its old index is still valid in the current line
            // list.
            lastPrev = (lastLine >= 0 && lastLine < lines.size()) ? lines.get(lastLine).text() : "";
            lastLine = i;
            lineChanged = System.currentTimeMillis();
        }
        if (i < 0) return;

        // Slide-in over 260 ms with ease-out.
        float k = Math.min(1, (System.currentTimeMillis() - lineChanged) / 260f);
        // This is a quadratic ease-out: k = 0.5 becomes 0.75.
        k = 1 - (1 - k) * (1 - k);

        float size = cfg.lyricsSize * 1.4f;
        int sw = g.guiWidth(), sh = g.guiHeight();
        int cy = switch (cfg.lyricsPosition) {
            case 0 -> Math.round(sh * 0.20f);
            case 2 -> sh - 62 - Math.round(12 * size);
            default -> Math.round(sh * 0.64f);
        };
        // The width is in unscaled font pixels, so after scaling the text spans at most 80% of the
        // screen.
        int maxW = Math.round(sw * 0.80f / size);

        if (!lastPrev.isEmpty() && k < 1f) // outgoing line drifts up and fades
            text(g, font, look(lastPrev), sw / 2f, cy - 14f * size * k, size * 0.8f, Math.round(160 * (1 - k)), 0xFFB5B2AA, maxW, -1);

        float p = cfg.lyricsKaraoke ? Lyrics.lineProgress(pos, i) : 1f;
        text(g, font, look(lines.get(i).text()), sw / 2f, cy + 6f * (1 - k), size, Math.round(255 * k), 0xFFEDEBE6, maxW, p);

        if (cfg.lyricsNext && i + 1 < lines.size())
            text(g, font, look(lines.get(i + 1).text()), sw / 2f, cy + 13f * size, size * 0.7f, Math.round(130 * k), 0xFFB5B2AA, Math.round(maxW * 1.3f), -1);
    }

    /** Centered text at ({@code cx}, {@code y}); a non-negative {@code progress} draws a karaoke sweep. */
    private static void text(GuiGraphicsExtractor g, Font font, String s, float cx, float y, float scale,
                             int alpha, int color, int maxW, float progress) {
        // Lines below alpha 8 are skipped as effectively invisible.
        if (alpha < 8) return;
        s = font.plainSubstrByWidth(s, maxW);
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(scale, scale);
        int x = -font.width(s) / 2;
        boolean shadow = BoostConfig.get().lyricsShadow;
        if (progress >= 0f) sweep(g, font, s, x, 0, progress, alpha, shadow);
        else g.text(font, s, x, 0, HudTheme.alpha(color, alpha * 100 / 255), shadow);
        g.pose().popMatrix();
    }

    // One-entry cache of prefix widths for the last swept line, so the
    // prefixes aren't re-measured every frame.
    private static String sweepText = null;
    /**
     * sweepPrefix[c] is the pixel width of the first c characters, and sweepPrefix[0] is always 0.
     */
    private static int[] sweepPrefix = new int[1];

    /** Karaoke: filled color up to the edge, ghost color for the rest. */
    private static void sweep(GuiGraphicsExtractor g, Font font, String s, int x, int y,
                              float progress, int alpha, boolean shadow) {
        if (!s.equals(sweepText)) {
            sweepText = s;
            sweepPrefix = new int[s.length() + 1];
            for (int c = 1; c <= s.length(); c++)
                sweepPrefix[c] = font.width(s.substring(0, c));
        }
        int total = sweepPrefix[s.length()];
        int target = Math.round(total * progress);
        int split = 0;
        while (split < s.length() && sweepPrefix[split + 1] <= target) split++;
        String done = s.substring(0, split), rest = s.substring(split);
        int a = alpha * 100 / 255;
        int fill = MusicDraw.lyricFill();
        int restColor = BoostConfig.get().lyricsColor == 1 ? 0xFF9A978F : 0xFFEDEBE6;
        if (!done.isEmpty()) g.text(font, done, x, y, HudTheme.alpha(fill, a), shadow);
        // The rest starts at the measured prefix width, so the two halves join without a gap.
        if (!rest.isEmpty()) g.text(font, rest, x + sweepPrefix[split], y, HudTheme.alpha(restColor, a), shadow);
    }

    // --- sky lyrics: individual words scattered in world space ---------------

    private static final class Word {
        String text;
        Component comp;  // built once per word, not per frame
        float yaw, pitch;   // world direction, fixed at spawn
        float scale;
        float angW, angH;   // measured extent for collision
        long born;
        /**
         * Long.MAX_VALUE means no fade-out is scheduled. Every liveness check tests it before
         * comparing with now.
         */
        long dies = Long.MAX_VALUE;
        int line, index;
    }

    private static final ArrayList<Word> sky = new ArrayList<>();
    private static final Random RNG = new Random();
    private static final Style SMOOTH = Style.EMPTY
            .withFont(new FontDescription.Resource(
                    Identifier.withDefaultNamespace("uniform")));
    /**
     * Starting at -2 makes the first frame differ from every index, -1 included.
     */
    private static int skyLine = -2;
    private static int spawned;

    private static Component word(String text) {
        MutableComponent c = Component.literal(text);
        return BoostConfig.get().skyFont == 0 ? c.withStyle(SMOOTH) : c;
    }

    /** Scene->screen scale: grows with the size setting, shrinks with
     *  distance and a wider FOV, and follows the screen height. */
    private static float skyScale(BoostConfig cfg, float wordScale, double tanY, int sh) {
        // The 0.5 floor on tanY caps growth at narrow FOVs below about 53°. With skySize 1,
        // wordScale 1, skyDistance 1, a 70° FOV and sh = 270, the scale is 1.5 * 1.2 / 0.70 ≈
        // 2.57.
        return (float) ((cfg.skySize * 1.5) * wordScale / cfg.skyDistance
                * (1.2 / Math.max(0.5, tanY))) * sh / 270f;
    }

    private static void sky(GuiGraphicsExtractor g, Minecraft mc, MusicState s,
                            DeltaTracker delta) {
        BoostConfig cfg = BoostConfig.get();
        LocalPlayer p = mc.player;
        if (p == null) return;
        long now = System.currentTimeMillis();
        long pos = s.positionNow();
        int i = Lyrics.index(pos);
        // Partial-tick interpolated yaw/pitch (vanilla's own camera lerp).
        float partial = delta.getGameTimeDeltaPartialTick(false);
        float camYaw = p.getViewYRot(partial), camPitch = p.getViewXRot(partial);
        int sw = g.guiWidth(), sh = g.guiHeight();
        // FOV is floored at 30° so tanY never gets near zero.
        double fovY = Math.toRadians(Math.max(30, mc.options.fov().get()));
        double tanY = Math.tan(fovY / 2), tanX = tanY * sw / sh;
        // This linear degrees-per-pixel figure is the horizontal FOV divided by the screen width.
        double degPerPx = Math.toDegrees(2 * Math.atan(tanX)) / sw;
        Font font = mc.font;

        // new line -> let previous words dissolve, start spawning
        if (i != skyLine) {
            // Words of the old line live 650 ms more, then fade over 500 ms before removal.
            for (Word w : sky) if (w.dies == Long.MAX_VALUE) w.dies = now + 650;
            skyLine = i;
            spawned = 0;
        }
        // reveal the current line's words as it is sung
        if (i >= 0) {
            // The split matches wordAt, so spawn indexes line up with word progress.
            String[] words = look(Lyrics.lines().get(i).text()).split(" ");
            int upTo = wordAt(words, Lyrics.lineProgress(pos, i));
            // Every word up to the sung one spawns in the same frame, which catches up after
            // skipped frames.
            while (spawned <= upTo && spawned < words.length) {
                // Blank words are skipped but still advance the index, so indexes stay aligned
                // with wordAt.
                if (words[spawned].isBlank()) { spawned++; continue; }
                Word w = new Word();
                w.text = words[spawned];
                w.comp = word(w.text);
                w.born = now;
                w.line = i;
                w.index = spawned;
                w.scale = 0.9f + RNG.nextFloat() * 0.2f;
                float sc = skyScale(cfg, w.scale, tanY, sh);
                // angular extent of the drawn word, used for placement and collision
                w.angW = (float) ((font.width(w.comp) * 1.15f + 6f) * sc * degPerPx);
                w.angH = (float) (12f * sc * degPerPx);
                place(w, cfg, camYaw, camPitch, now);
                sky.add(w);
                spawned++;
            }
        }
        // the oldest words start fading once the cap is exceeded
        int alive = 0;
        // Walking from newest to oldest, only words past the skyWords cap get a 400 ms deadline.
        for (int k = sky.size() - 1; k >= 0; k--) {
            Word w = sky.get(k);
            if (w.dies == Long.MAX_VALUE || w.dies > now) {
                alive++;
                if (alive > cfg.skyWords && w.dies == Long.MAX_VALUE) w.dies = now + 400;
            }
        }
        // Words are removed 500 ms after their deadline, when the fade-out below reaches zero.
        sky.removeIf(w -> w.dies != Long.MAX_VALUE && now > w.dies + 500);

        for (Word w : sky) {
            float relYaw = Mth.wrapDegrees(w.yaw - camYaw);
            float relPitch = w.pitch - camPitch;
            // Words more than 80° off-axis are skipped, because the tangent projection grows
            // without bound near 90°.
            if (Math.abs(relYaw) > 80 || Math.abs(relPitch) > 80) continue;

            double sx = sw / 2.0 + (Math.tan(Math.toRadians(relYaw)) / tanX) * (sw / 2.0);
            double sy = sh / 2.0 + (Math.tan(Math.toRadians(relPitch)) / tanY) * (sh / 2.0);
            float age = (now - w.born) / 260f;
            float pop = Math.min(1f, age);
            // This cubic ease-out gives a quick pop that settles by 260 ms.
            pop = 1 - (1 - pop) * (1 - pop) * (1 - pop);   // spawn: fast pop + settle
            // A deadline still ahead keeps the word whole; the fade-out starts at the deadline.
            float out = w.dies == Long.MAX_VALUE ? 1f : Math.max(0f, Math.min(1f, 1f - (now - w.dies) / 500f));
            // Fade-in completes at about 186 ms (260 / 1.4).
            float alpha = Math.min(1f, age * 1.4f) * out * cfg.skyOpacity / 100f;
            if (alpha < 0.03f) continue;
            float scale = skyScale(cfg, w.scale, tanY, sh) * (0.8f + 0.2f * pop); // pop-in from 80%
            // The newest word is the last one spawned on the current line.
            boolean newest = w.line == skyLine && w.index == spawned - 1;
            // A new word drops 4 px into place as it pops in.
            drawSkyWord(g, font, w.comp, (float) sx, (float) (sy + (1 - pop) * 4), scale,
                alpha, newest, cfg.skyDepth, cfg.skySlant);
        }
    }

    /** Best-of-N spawn search: candidates follow the previous word of the
     *  line first, then either cluster around the view or scatter around it.
     *  Each is scored by overlap with words still visible plus a small pull
     *  toward the view center; the first clear candidate after a few tries wins. */
    private static void place(Word w, BoostConfig cfg, float camYaw, float camPitch, long now) {
        float bestScore = Float.MAX_VALUE;
        boolean found = false;
        // anchor: the latest live word of the same line; the next word follows it
        Word anchor = null;
        // The last live word in list order of the same line is the most recent one placed.
        for (Word o : sky) if (o.line == w.line && (o.dies == Long.MAX_VALUE || o.dies > now)) anchor = o;
        for (int tries = 0; tries < 40; tries++) {
            // The first 20 tries chain off the anchor, and later tries fall back to free
            // placement.
            boolean chained = anchor != null && tries < 20;
            float yaw, pitch;
            if (chained) {
                // The new word starts half of both widths plus 1.5° to the right, jittered by
                // -1.2° to +2.8°.
                yaw = anchor.yaw + (anchor.angW + w.angW) / 2 + 1.5f + (RNG.nextFloat() - 0.3f) * 4;
                // Pitch jitter is ±0.6 word heights for the first 8 tries, then ±1.6.
                pitch = anchor.pitch + (RNG.nextFloat() * 2 - 1) * w.angH * (tries < 8 ? 0.6f : 1.6f);
            } else if (cfg.skyFollowView) {
                float spread = 22f / cfg.skyDistance;
                yaw = camYaw + (RNG.nextFloat() * 2 - 1) * spread;
                pitch = camPitch - cfg.skyHeight * 0.4f + (RNG.nextFloat() * 2 - 1) * spread * 0.45f;
            } else {
                yaw = camYaw + (RNG.nextFloat() * 2 - 1) * 60f;
                pitch = -cfg.skyHeight - 8 - RNG.nextFloat() * 14f;
            }
            // Pitch is clamped to -80°..70°.
            pitch = Math.max(-80f, Math.min(70f, pitch));
            float overlap = 0;
            for (Word o : sky) {
                if (o.dies != Long.MAX_VALUE && o.dies <= now) continue;  // already gone
                // Overlap is the rectangle intersection in degrees, padded by 1° horizontally and
                // 0.6° vertically.
                float ox = (o.angW + w.angW) / 2 + 1f - Math.abs(Mth.wrapDegrees(yaw - o.yaw));
                float oy = (o.angH + w.angH) / 2 + 0.6f - Math.abs(pitch - o.pitch);
                if (ox > 0 && oy > 0) overlap += ox * oy;
            }
            // centrality: small pull toward the current view direction
            float drift = Math.abs(Mth.wrapDegrees(yaw - camYaw)) * 0.02f
                    + Math.abs(pitch - camPitch) * 0.02f;
            // The ×100 weight makes any overlap outweigh the centrality pull.
            float score = overlap * 100 + drift;
            if (score < bestScore) {
                bestScore = score;
                w.yaw = yaw;
                w.pitch = pitch;
                found = true;
            }
            // The search stops at the first overlap-free candidate from the fourth try on, so a
            // few early tries still compete on centrality.
            if (overlap == 0 && tries > 2) break;
        }
        // This is reached only if no score was below Float.MAX_VALUE.
        if (!found) {   // no usable candidate: place straight ahead
            w.yaw = camYaw;
            w.pitch = camPitch;
        }
    }

    /** One-plane 3D text: drop-shadow plate + faint extrusion + bright face. */
    private static void drawSkyWord(GuiGraphicsExtractor g, Font font, Component text,
                                    float x, float y, float scale, float alpha,
                                    boolean newest, int depth, boolean slant) {
        int a = Math.round(alpha * 100);
        int fill = MusicDraw.lyricFill();
        int side = HudTheme.mix(fill, 0xFF000000, 0.55f);
        // newest word is bright; older ones are tinted toward the accent
        int face = newest ? 0xFFEDEBE6 : HudTheme.mix(0xFFEDEBE6, fill, 0.35f);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // The shear moves x by -0.28 per unit of y, so glyphs lean right.
        if (slant) g.pose().mul(new Matrix3x2f(1, 0, -0.28f, 1, 0, 0));
        int tx = -font.width(text) / 2, ty = -4;
        g.pose().pushMatrix();
        g.pose().translate(0.9f, 1.1f);
        g.text(font, text, tx, ty, HudTheme.alpha(0xFF000000, a * 35 / 100), false);
        g.pose().popMatrix();
        // Copies are drawn farthest first so nearer ones cover them, and the face goes on top
        // last.
        for (int d = depth; d >= 1; d--) {   // extrusion: stacked offset copies
            g.pose().pushMatrix();
            g.pose().translate(d * 0.3f, d * 0.4f);
            g.text(font, text, tx, ty, HudTheme.alpha(side, a * 60 / 100), false);
            g.pose().popMatrix();
        }
        g.text(font, text, tx, ty, HudTheme.alpha(face, a), false);
        g.pose().popMatrix();
    }

}
