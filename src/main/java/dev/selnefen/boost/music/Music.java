package dev.selnefen.boost.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hud.HudTheme;
import dev.selnefen.boost.mobile.Glint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Music controls for whatever is playing on the PC.
 *
 * <p>On Windows a bundled helper process reports the media sessions as JSON
 * lines on its output and takes transport commands on its input. When a
 * Spotify account is connected, its reading can take over from the helper's.
 * The rest of Glint talks to this class, which keeps the last state it heard.
 * If the helper dies, the controls go quiet and {@link #problem()} says why.
 */
public final class Music {

    /** The album art texture. One identifier, re-registered whenever the art changes. */
    public static final Identifier COVER = Identifier.fromNamespaceAndPath("liteglowboost", "music/cover");

    // ── The helper process ──────────────────────────────────────────────────

    private static final String HELPER = "glint-media.exe";
    /** Part of the extracted file's name, so a changed helper lands in a new file. */
    private static final String HELPER_VERSION = "1.0.0";

    /**
     * Written by the reader thread and by the controls, and read from the render thread, hence
     * volatile.
     */
    private static volatile MusicState state = MusicState.EMPTY;
    private static volatile String problem = "";

    /**
     * Set by the reader thread, consumed on the render thread, where decoding
     * the image and touching the texture manager happen.
     */
    private static volatile byte[] pendingArt;
    private static volatile String pendingArtKey = "";
    /**
     * These three are written only in cover(), which consumes pendingArt.
     */
    private static String coverKey = "";
    private static boolean coverReady;
    /**
     * The same green is the fallback in coverAccent() and vivid() when there is no usable cover.
     */
    private static int coverAccent = 0xFFBFFFA1;

    private static Process process;
    private static BufferedWriter stdin;
    /**
     * When the helper is next allowed to start. The delay grows with each
     * failure, up to a minute, so a helper that keeps dying isn't respawned in
     * a tight loop.
     */
    private static long nextStart;
    /**
     * Counts start failures and helper exits since the last "hello" or restart(); three in a row
     * set the "keeps stopping" problem.
     */
    private static int failures;

    /**
     * After a play/pause, reports for the same title that still show the old
     * playing flag are ignored until this time, so the button doesn't flip back.
     */
    private static long holdUntil;

    /** Set by tests: no helper is started and nothing is sent. */
    private static boolean testMode;

    /**
     * One thread, so commands reach the helper in the order they were sent.
     */
    private static final ExecutorService OUT = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Glint Music");
        t.setDaemon(true);
        return t;
    });

    private Music() {
    }

    /** The raw Windows reading, without the account over it. */
    public static MusicState windowsState() { return state; }

    /**
     * What the player is hearing: the Spotify account's reading when it is
     * active and either playing, or Windows isn't playing, or Windows is
     * showing Spotify itself; otherwise the Windows reading.
     */
    public static MusicState state() {
        MusicState win = state;
        if (!testMode && Spotify.connected()) {
            MusicState sp = Spotify.state();
            // A paused account yields to a playing Windows session unless that session is Spotify
            // itself, in which case both readings describe the same player.
            if (sp.active() && (sp.playing() || !win.playing() || win.app().equals("Spotify"))) return sp;
        }
        return win;
    }

    /** Whether the account is the thing being controlled right now. */
    private static boolean viaSpotify() { return !testMode && state().id().equals(Spotify.SOURCE_ID); }

    /** Windows' own buttons, sent only while the Windows session is Spotify. */
    private static Runnable windows(String command) {
        // The app is checked when the command runs, not when the Runnable is made.
        return () -> { if (state.app().equals("Spotify")) send(cmd(command)); };
    }

    /** @return why there are no controls, or empty when everything's fine. */
    public static String problem() {
        return problem;
    }

    /** @return whether music controls can appear here at all. */
    public static boolean supported() {
        // A missing os.name reads as "", so it counts as unsupported.
        return testMode || (!Glint.MOBILE && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"));
    }

    /** Whether the helper process is alive. */
    public static boolean running() {
        return testMode || (process != null && process.isAlive());
    }

    /** The accent colour taken from the cover that is on screen. */
    public static int coverAccent() {
        if (viaSpotify()) {
            int a = Covers.accent(Spotify.coverUrl());
            return a == -1 ? 0xFFBFFFA1 : a;
        }
        return coverAccent;
    }

    public static synchronized void ensureStarted() {
        if (testMode || running()) return;
        // nextStart is 5 s × (failures + 1), capped at 60 s: 0 failures waits 5 s, 3 waits 20 s,
        // 11 or more waits the full minute.
        if (System.currentTimeMillis() < nextStart) return;
        if (!supported()) {
            problem = Glint.MOBILE ? "Music controls arrive on Glint Mobile later."
                             : "Music controls need Windows 10 or 11.";
            return;
        }

        // Plan the next attempt now, in case this one doesn't survive long enough
        // to look like a success.
        nextStart = System.currentTimeMillis() + Math.min(60_000L, 5_000L * (failures + 1));

        try {
            Path exe = extract();
            ProcessBuilder pb = new ProcessBuilder(exe.toString());
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            process = pb.start();
            stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));

            // The reader gets its own process, so when it ends it can tell whether that process is
            // still the current one.
            Process p = process;
            Thread reader = new Thread(() -> read(p), "Glint Music reader");
            reader.setDaemon(true);
            reader.start();

            // A new helper knows nothing of the saved source, so it is sent again on every start.
            String sel = BoostConfig.get().musicSource;
            if (sel != null && !sel.isEmpty()) send(put(cmd("select"), "id", sel));
            send(cmd("refresh"));
            problem = "";
        } catch (IOException | RuntimeException e) {
            // nextStart was already moved forward above, so a failed start waits out the delay
            // too.
            failures++;
            problem = "Couldn't start the music connection: " + e.getMessage();
            SelneFenBoost.LOG.warn("Glint Music helper failed to start", e);
        }
    }

    // ── The helper, out of the jar ──────────────────────────────────────────

    /**
     * Copies the helper out of the jar into {@code .glint/bin} under a
     * versioned name and returns it. An existing file of the same size is
     * reused; otherwise it is written to a temporary file and moved into place.
     */
    private static Path extract() throws IOException {
        Path dir = FabricLoader.getInstance().getGameDir().resolve(".glint").resolve("bin");
        Files.createDirectories(dir);
        Path exe = dir.resolve("glint-media-" + HELPER_VERSION + ".exe");
        try (InputStream in = Music.class.getResourceAsStream("/glint/" + HELPER)) {
            if (in == null) throw new IOException("the helper is missing from this build");
            byte[] bytes = in.readAllBytes();
            // Only the size is compared; a same-size file already in place is used as it is.
            if (Files.isRegularFile(exe) && Files.size(exe) == bytes.length) return exe;
            // Written beside the target and then moved, so the versioned name never points at a
            // half-written file.
            Path tmp = dir.resolve(exe.getFileName() + ".tmp");
            Files.write(tmp, bytes);
            try {
                Files.move(tmp, exe, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // Falls back to a plain replace where the file system can't move atomically.
                Files.move(tmp, exe, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return exe;
    }

    // ── Talking to the helper ──────────────────────────────────────────────

    /** Reads the helper's lines. One reader per process, daemon, quiet when it dies. */
    private static void read(Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                try {
                    // Malformed JSON and lines that aren't objects both throw runtime exceptions,
                    // so they end up in the catch below.
                    handle(JsonParser.parseString(line).getAsJsonObject());
                } catch (RuntimeException e) {
                    // A bad line is dropped, never fatal.
                    SelneFenBoost.LOG.debug("Glint Music: bad line {}", line);
                }
            }
        } catch (IOException ignored) {
            // The pipe is gone, which is what the helper exiting looks like.
        }
        synchronized (Music.class) {
            // restart() clears process before the old reader ends, so a killed helper is not
            // counted as a failure.
            if (process == p) {
                process = null;
                stdin = null;
                failures++;
                state = MusicState.EMPTY;
                if (failures >= 3)
                    problem = "The music connection keeps stopping. It will try again in a minute.";
            }
        }
    }

    private static void handle(JsonObject o) {
        // A missing "type" reads as "", which falls through to the default and is ignored.
        switch (str(o, "type")) {
            case "hello" -> {
                failures = 0;
                problem = "";
            }
            case "error" -> problem = str(o, "message");
            case "state" -> {
                // Inside the 1.5 s hold, a report for the same title whose playing flag differs
                // from the optimistic one is dropped.
                if (System.currentTimeMillis() < holdUntil && o.has("title")
                        && str(o, "title").equals(state.title())
                        && bool(o, "playing") != state.playing()) {
                    return; // a stale report about the play/pause that was just sent
                }
                ArrayList<MusicState.Source> sessions = new ArrayList<>();
                if (o.has("sessions"))
                    for (JsonElement e : o.getAsJsonArray("sessions")) {
                        JsonObject s = e.getAsJsonObject();
                        sessions.add(new MusicState.Source(str(s, "id"), str(s, "name"), bool(s, "playing")));
                    }
                // A report without "volume" stores -1, which volume() and volumeBy() read as no
                // volume control.
                state = new MusicState(bool(o, "active"), str(o, "id"), str(o, "app"),
                        str(o, "title"), str(o, "artist"), str(o, "album"), bool(o, "playing"),
                        num(o, "pos"), num(o, "at"), num(o, "dur"),
                        bool(o, "canNext"), bool(o, "canPrev"), bool(o, "canSeek"),
                        bool(o, "canToggle"), bool(o, "canShuffle"), bool(o, "canRepeat"),
                        bool(o, "shuffle"), (int) num(o, "repeat"),
                        o.has("volume") ? o.get("volume").getAsFloat() : -1f,
                        str(o, "artKey"), List.copyOf(sessions), str(o, "selected"));
            }
            case "art" -> {
                String png = str(o, "png");
                // An empty array means the song has no art; cover() releases the texture when it
                // sees one. The key is stored first, so cover() never pairs new art with the
                // previous key.
                pendingArtKey = str(o, "key");
                pendingArt = png.isEmpty() ? new byte[0] : Base64.getDecoder().decode(png);
            }
            default -> {}
        }
    }

    /**
     * Missing keys and JSON nulls both read as "".
     */
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    /**
     * A missing key reads as false.
     */
    private static boolean bool(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }
    /**
     * A missing key reads as 0.
     */
    private static long num(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsLong() : 0L; }

    // ── Commands ────────────────────────────────────────────────────────────

    private static JsonObject cmd(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("cmd", name);
        return o;
    }

    /** Fire and forget, off the render thread, because a pipe write can block. */
    private static void send(JsonObject o) {
        if (testMode) return;
        String line = o.toString();
        OUT.execute(() -> {
            BufferedWriter w;
            // Only the read of stdin is locked; the write happens outside, so a blocked pipe
            // doesn't hold the class lock that ensureStarted() and restart() need.
            synchronized (Music.class) {
                w = stdin;
            }
            // With no helper running the command is dropped, not queued.
            if (w == null) return;
            try {
                w.write(line);
                w.newLine();
                w.flush();
            } catch (IOException ignored) {
            }
        });
    }

    private static JsonObject put(JsonObject o, String k, Object v) {
        // Numbers and booleans keep their JSON types; anything else is sent as a string, so null
        // becomes "null".
        if (v instanceof Number n) o.addProperty(k, n);
        else if (v instanceof Boolean b) o.addProperty(k, b);
        else o.addProperty(k, String.valueOf(v));
        return o;
    }

    // ── Controls ────────────────────────────────────────────────────────────

    /** Plays or pauses, showing the new state at once and holding it briefly. */
    public static void toggle() {
        ensureStarted();
        if (viaSpotify()) { Spotify.toggle(windows("toggle")); return; }
        MusicState s = state;
        if (!s.active()) return;
        // Shows the flip at once rather than waiting for the helper's next report.
        state = s.withPlaying(!s.playing());
        holdUntil = System.currentTimeMillis() + 1500L;
        send(cmd("toggle"));
    }

    public static void next() {
        ensureStarted();
        if (viaSpotify()) { Spotify.next(windows("next")); return; }
        send(cmd("next"));
    }

    public static void previous() {
        ensureStarted();
        if (viaSpotify()) { Spotify.previous(windows("prev")); return; }
        send(cmd("prev"));
    }

    public static void seek(long ms) {
        // Unlike toggle, next and previous, seek does not try to start the helper.
        if (viaSpotify()) { Spotify.seek(ms); return; }
        MusicState s = state;
        if (!s.canSeek()) return;
        state = s.withPosition(ms);
        send(put(cmd("seek"), "ms", ms));
    }

    /** @param v the level, 0..1 */
    public static void volume(float v) {
        // Clamped before either branch: 1.2 becomes 1.0 and -0.1 becomes 0.
        v = Math.max(0f, Math.min(1f, v));
        if (viaSpotify()) { Spotify.volume(v); return; }
        MusicState s = state;
        if (s.volume() < 0) return;
        state = s.withVolume(v);
        send(put(cmd("volume"), "value", v));
    }

    public static void volumeBy(float delta) {
        MusicState s = state();
        // Reads state(), so the account's volume is the base while the account is in control.
        if (s.volume() >= 0) volume(s.volume() + delta);
    }

    public static void shuffle() {
        if (viaSpotify()) { Spotify.shuffle(); return; }
        MusicState s = state;
        if (!s.canShuffle()) return;
        state = s.withShuffleRepeat(!s.shuffle(), s.repeat());
        // !s.shuffle() reads the old state, so it matches the value just stored.
        send(put(cmd("shuffle"), "on", !s.shuffle()));
    }

    public static void repeat() {
        if (viaSpotify()) { Spotify.repeat(); return; }
        MusicState s = state;
        if (!s.canRepeat()) return;
        // Cycles 0 → 1 → 2 → 0.
        int r = (s.repeat() + 1) % 3;
        state = s.withShuffleRepeat(s.shuffle(), r);
        send(put(cmd("repeat"), "mode", r));
    }

    /** @param id the source to follow, or empty for whatever's playing. */
    public static void select(String id) {
        BoostConfig cfg = BoostConfig.get();
        // Null is saved as "", meaning follow whatever is playing.
        cfg.musicSource = id == null ? "" : id;
        cfg.save();
        send(put(cmd("select"), "id", cfg.musicSource));
        send(cmd("refresh"));
    }

    /**
     * Writes a pause straight to the helper and waits a moment, so it lands
     * before the process is stopped.
     */
    public static void pauseNow() {
        // Runs inside shutdown(), which already holds the class lock; the lock is reentrant, so
        // the block below doesn't deadlock.
        if (!state.playing() || testMode) return;
        BufferedWriter w;
        synchronized (Music.class) {
            w = stdin;
        }
        if (w == null) return;
        try {
            w.write(cmd("pause").toString());
            w.newLine();
            w.flush();
            // Sleeps on the calling thread, and in shutdown() that happens while holding the class
            // lock.
            Thread.sleep(250); // give it a beat before it's killed
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** Stops the helper and starts it again with the failure count cleared. */
    public static synchronized void restart() {
        if (process != null) {
            try { stdin.close(); } catch (IOException ignored) {}
            process.destroy();
            // Clearing process here makes the old reader's process == p check fail once its pipe
            // closes.
            process = null;
            stdin = null;
        }
        failures = 0;
        nextStart = 0;
        problem = "";
        state = MusicState.EMPTY;
        ensureStarted();
    }

    /** Called on game shutdown. Puts the game's music back before anything else. */
    public static synchronized void shutdown() {
        // Restored before the helper is stopped, so the game's volume comes back even if pausing
        // or stopping throws.
        restoreGameMusic(Minecraft.getInstance());
        if (BoostConfig.get().musicPauseOnQuit) pauseNow();
        if (process != null) {
            try { stdin.close(); } catch (IOException ignored) {}
            process.destroy();
            process = null;
        }
    }

    // ── Album art ──────────────────────────────────────────────────────────

    /**
     * The album art as a texture, or null when there is none for the current
     * song. Art sent by the helper is decoded and registered here.
     */
    public static Identifier cover() {
        // Read once and cleared, so each piece of art is decoded only once; null means nothing new
        // has arrived.
        byte[] art = pendingArt;
        if (art != null) {
            pendingArt = null;
            Minecraft mc = Minecraft.getInstance();
            coverKey = pendingArtKey;
            if (art.length == 0) {
                coverReady = false;
                mc.getTextureManager().release(COVER);
            } else {
                try {
                    NativeImage image = NativeImage.read(art);
                    coverAccent = vivid(image);
                    // Registering under the same identifier replaces the previous cover's texture.
                    mc.getTextureManager().register(COVER, new DynamicTexture(COVER::toString, image));
                    coverReady = true;
                } catch (IOException | RuntimeException e) {
                    coverReady = false; // a cover that won't decode isn't worth a stack trace
                }
            }
        }
        // Account covers come from Covers by URL; the helper's texture isn't used for them.
        if (viaSpotify())
            return Covers.get(Spotify.coverUrl(), 128);
        // The key must match the current song, so the old cover isn't shown while the new one is
        // on its way.
        return coverReady && coverKey.equals(state.artKey()) ? COVER : null;
    }

    /**
     * An accent colour for the cover: the average of every fourth pixel in
     * each direction, weighted towards saturated pixels, then pushed into a
     * vivid saturation and brightness while keeping the hue.
     */
    private static int vivid(NativeImage img) {
        long r = 0;
        long g = 0;
        long b = 0;
        long n = 0;
        // Samples every fourth pixel each way: a 512×512 cover gives 128×128 = 16,384 samples.
        for (int y = 0; y < img.getHeight(); y += 4) {
            for (int x = 0; x < img.getWidth(); x += 4) {
                int c = img.getPixel(x, y);
                int rr = (c >> 16) & 0xff;
                int gg = (c >> 8) & 0xff;
                int bb = c & 0xff;
                // Weight by saturation, so the colourful parts outweigh the greys.
                int max = Math.max(rr, Math.max(gg, bb));
                int min = Math.min(rr, Math.min(gg, bb));
                // Pure red (255,0,0) weighs 1 + 255/16 = 16; any grey weighs 1.
                int weight = 1 + (max - min) / 16; // floored at 1 so greys still count
                r += rr * weight; g += gg * weight; b += bb * weight; n += weight;
            }
        }
        // n is 0 only when the image has no width or height.
        if (n == 0) return 0xFFBFFFA1;
        int avg = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        // Saturation is clamped to 0.35–0.7 and brightness lifted to at least 0.85, so a dark or
        // grey cover still gives a visible accent.
        float[] hsv = HudTheme.toHsv(avg);
        // Saturate and lift, keeping the hue.
        return HudTheme.hsv(hsv[0],
                Math.max(0.35f, Math.min(0.7f, hsv[1])), Math.max(0.85f, hsv[2]));
    }

    // ── Mute the game ──────────────────────────────────────────────────────

    /** Since when nothing has been playing, or 0. */
    private static long quietSince;

    /** How long the player has to stay quiet before the game's music comes back. */
    private static final long GAME_REVERT_MS = 4000;

    /**
     * Mutes the game's own music while something is playing here, saving the
     * volume, and gives it back once playback has stopped for a while or the
     * setting is off.
     */
    public static void secondTick(Minecraft mc) {
        BoostConfig cfg = BoostConfig.get();

        // With a saved volume and no helper, the quiet timer starts so the restore below can still
        // run.
        if (cfg.musicSavedGameVolume >= 0 && !running() && quietSince == 0) quietSince = System.currentTimeMillis();
        boolean playing = (running() || Spotify.connected()) && state().playing();

        OptionInstance<Double> option = mc.options.getSoundSourceOptionInstance(SoundSource.MUSIC);
        // Something else turned the dial back up; take that as the answer and
        // stop overwriting it.
        if (cfg.musicSavedGameVolume >= 0 && option.get() > 0.001) {
            cfg.musicSavedGameVolume = -1;
            cfg.save();
        }

        if (cfg.musicMuteGame && playing) {
            quietSince = 0;
            // Saves only a volume above zero, so a game that was already silent is left as it is.
            if (cfg.musicSavedGameVolume < 0 && option.get() > 0.001) {
                cfg.musicSavedGameVolume = option.get();
                cfg.save();
                option.set(0.0);
            }
        } else if (cfg.musicSavedGameVolume >= 0) {
            if (quietSince == 0) quietSince = System.currentTimeMillis();
            // With the setting off, the volume comes back at once; otherwise after 4 s of quiet.
            if (!cfg.musicMuteGame || System.currentTimeMillis() - quietSince > GAME_REVERT_MS) {
                restoreGameMusic(mc);
            }
        }
    }

    /** Puts back the game's music volume saved when it was muted, if any. */
    public static void restoreGameMusic(Minecraft mc) {
        BoostConfig cfg = BoostConfig.get();
        // -1 means nothing is saved; the null checks cover calls during shutdown.
        if (cfg.musicSavedGameVolume < 0 || mc == null || mc.options == null) return;
        // The saved value is clamped to 0..1 before it goes back into the option.
        mc.options.getSoundSourceOptionInstance(SoundSource.MUSIC).set(Math.max(0.0, Math.min(1.0, cfg.musicSavedGameVolume)));
        cfg.musicSavedGameVolume = -1;
        cfg.save();
        quietSince = 0;
    }

    /** Puts the class into test mode with the given state, or back out with null. */
    public static void testState(MusicState s) {
        testMode = s != null;
        state = s == null ? MusicState.EMPTY : s;
    }
}
