/*
 * Builds the nine-section Glint Hub panel on top of GlintPanel, where every edit goes into one
 * HudEditSession whose layout, enabled flag and error the rows and side card read back through
 * suppliers. build(s) rebuilds a section's rows on request and fills rowModule beside them, one
 * entry per row, so drawCard can map a hovered row to the module shown in its preview. Module rows
 * for sections 0 to 3 come from HudModule.ALL grouped by CATS, while sections 4 to 8 are built by
 * hand. Leaving the Hub, whether by Done, Esc or the Hub key, goes through onClose, which returns
 * to the parent only after session.apply() succeeds.
 */
package dev.selnefen.boost.hud;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.mobile.Glint;
import dev.selnefen.boost.music.Music;
import dev.selnefen.boost.music.MusicScreen;
import dev.selnefen.boost.music.MusicState;
import dev.selnefen.boost.skin.SkinScreen;
import dev.selnefen.boost.tuning.FpsBenchmark;
import dev.selnefen.boost.tuning.RenderScale;
import dev.selnefen.boost.tuning.Turbo;
import dev.selnefen.boost.ui.GlintPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Glint Hub edits one shared {@link HudLayout}.
 */
public final class HudEditorScreen extends GlintPanel {
    /**
     * Indices here are passed to HudLayout.preset and also index PRESET_HELP, so both arrays must
     * keep the same length and order.
     */
    public static final String[] PRESETS = {"Minimal", "Gamer", "Developer", "Survival", "Input", "Streaming"};
    private static final String[] PRESET_HELP = {
            "Only the essentials: FPS.",
            "Equipment, navigation and latency.",
            "Frame times, memory and GPU readings.",
            "Position, biome, equipment and vitals.",
            "Keystrokes, clicks and equipment.",
            "Useful stats with coordinates and addresses hidden."
    };
    /**
     * Positions are fixed: build treats 0 to 3 as the CATS categories, then 4 Music, 5 Style, 6
     * Layout, 7 Controls and 8 Advanced, and SUBTITLES and ICONS are read with the same index, so
     * all three arrays must keep matching length and order.
     */
    public static final String[] SECTIONS = {"Performance", "Player", "World", "System", "Music", "Style", "Layout", "Controls", "Advanced"};

    /**
     * Must equal the first four SECTIONS, because showDetails turns a module's category into a
     * section with indexOf over this array and build compares each module's category with CATS[s].
     */
    private static final String[] CATS = {"Performance", "Player", "World", "System"};
    private static final String[] SUBTITLES = {
            "FPS, frame times, memory and GPU",
            "Armor, keystrokes, clicks and vitals",
            "Coordinates, direction, biome and time",
            "Ping, clock, battery and more",
            "Your music, lyrics and the top bar",
            "Colours, corners and how widgets look",
            "Presets, snapping and where widgets go",
            "Every Glint key, set right here",
            "Visibility, privacy and resets"
    };
    /**
     * One icon per SECTIONS index; the seventh entry is given inline rather than as a HudIcons
     * constant.
     */
    private static final int[][] ICONS = {
            HudIcons.MONITOR, HudIcons.PERSON, HudIcons.WORLD, HudIcons.CHIP,
            HudIcons.NOTE, HudIcons.PALETTE, {255, 129, 189, 165, 165, 189, 129, 255},
            HudIcons.KEYS, HudIcons.SLIDERS
    };

    /**
     * Hit kinds for the side card's buttons, handled in click; they must not collide with kinds
     * the panel itself uses, such as H_ROW.
     */
    private static final int C_HUD = 101, C_ARRANGE = 102, C_REVERT = 103, C_DONE = 104, C_SKIN = 105;

    /**
     * Static so it outlives each Hub: onSectionChanged writes it and the constructor reads it
     * back, so a new Hub opens on the section viewed last.
     */
    private static int lastSection;

    private final HudEditSession session;
    private int expanded = -1;        // module with its options showing
    private int presetSelection = -1; // preset applied last
    private int preview = 0;          // module shown in the preview card
    /**
     * Parallel to the row list from build: entry i is the module id behind row i, or -1 for rows
     * tied to no module. add and moduleRows append exactly one entry for each row they add, which
     * keeps the two lists aligned.
     */
    private final List<Integer> rowModule = new ArrayList<>();

    public HudEditorScreen(Screen parent) {
        this(new HudEditSession(parent));
    }

    /**
     * Takes an existing session, so the screen and any screen handed the same session edit one
     * layout.
     */
    HudEditorScreen(HudEditSession session) {
        super(Component.literal("Glint Hub"), session.parent, 760, 310, 200);
        this.session = session;
        // Restores the remembered section for this new instance.
        section = lastSection;
    }

    public HudEditSession session() {
        return session;
    }

    /**
     * HudArrangeScreen gets this same session, so its moves land in the layout the Hub shows.
     */
    public void openArrange() {
        minecraft.gui.setScreen(new HudArrangeScreen(session));
    }

    /** Opens the section holding the module and expands its options. */
    public void showDetails(int id) {
        // Clamps the id into range, e.g. -3 becomes 0 and HudModule.COUNT becomes COUNT - 1.
        id = Math.max(0, Math.min(HudModule.COUNT - 1, id));
        HudModule m = HudModule.ALL[id];
        // MUSIC always maps to section 4; other modules use their category's index in CATS, and a
        // category missing from CATS gives -1, which Math.max turns into section 0.
        int s = m == HudModule.MUSIC ? 4 : Arrays.asList(CATS).indexOf(m.category);
        showSection(Math.max(0, s));
        // The module then shows its option rows, appears in the preview card and becomes the
        // selection that Arrange uses.
        expanded = id;
        preview = id;
        session.selected = id;
    }

    public int expanded() {
        return expanded;
    }

    @Override protected String[] sections() { return SECTIONS; }
    @Override protected String subtitle(int s) { return SUBTITLES[s]; }
    @Override protected int[] icon(int s) { return ICONS[s]; }
    @Override protected HudLayout themeLayout() { return session.layout; }
    @Override protected void saveSettings() { BoostConfig.get().save(); }
    @Override protected void onSectionChanged() { lastSection = section; }

    @Override
    protected void init() {
        super.init();
        // Runs on every init, after the panel's own init.
        Music.ensureStarted();
    }

    /**
     * Labels for RenderScale.STEPS by position; the Render scale choice uses one index into both
     * arrays.
     */
    private static final String[] SCALES = {"100%", "90%", "80%", "70%", "60%", "50%", "40%"};
    /**
     * Labels for the inline values {70, 60, 50, 40} used by the Lowest auto scale row, matched by
     * position.
     */
    private static final String[] MIN_SCALES = {"70%", "60%", "50%", "40%"};
    /**
     * Paired with LIMIT_NAMES by position, so 0 is shown as Unlimited and -1 as Monitor.
     */
    private static final int[] LIMIT_VALUES = {0, -1, 60, 120, 144, 240, 360, 1000};
    private static final String[] LIMIT_NAMES = {"Unlimited", "Monitor", "60", "120", "144", "240", "360", "1000"};

    /**
     * Performance leads with Turbo and the FPS tools, then the individual widgets.
     */
    private void turboRows(List<GlintPanel.Row> out, BoostConfig c) {
        add(out, header("Turbo"));
        add(out, button("Turbo mode", "Most FPS in one click: render scale 70%, SelneFen Turbo shaders, light settings. Saves yours first.",
                () -> Turbo.active() ? "Undo" : "Turbo!",
                () -> Turbo.toggle()));
        // The test starts only while a world is loaded; with minecraft.level null the click does
        // nothing.
        add(out, button("Find my FPS", "About 30 seconds with every limit off: your real FPS and what to change.",
                () -> FpsBenchmark.running() ? "Running\u2026" : "Test",
                () -> { if (minecraft.level != null) FpsBenchmark.start(minecraft); }));
        // idx maps the stored value back to a label, e.g. fpsLimit 144 gives index 4 and "144"; a
        // value not in the table, such as 75, shows index 0, "Unlimited", while 75 stays stored
        // until a new choice is made.
        add(out, choice("FPS limit", LIMIT_NAMES, () -> idx(LIMIT_VALUES, c.fpsLimit),
                i -> { c.fpsLimit = LIMIT_VALUES[i]; c.save(); }));
        add(out, choice("Render scale", SCALES, () -> idx(RenderScale.STEPS, c.renderScale),
                i -> { c.renderScale = RenderScale.STEPS[i]; c.save(); }));
        add(out, toggle("Adaptive render scale", "Lower the scale during heavy moments to hold your target FPS.",
                () -> c.adaptiveRenderScale, () -> { c.adaptiveRenderScale = !c.adaptiveRenderScale; c.save(); }));
        // The same lookup applies, so a stored minimum of 55 is shown as "70%".
        add(out, choice("Lowest auto scale", MIN_SCALES, () -> idx(new int[]{70, 60, 50, 40}, c.minRenderScale),
                i -> { c.minRenderScale = new int[]{70, 60, 50, 40}[i]; c.save(); }));
        add(out, toggle("Sharp upscaling", "Crisp pixels instead of smooth when the scale is below 100%.",
                () -> c.sharpUpscale, () -> { c.sharpUpscale = !c.sharpUpscale; c.save(); }));
        add(out, header("Widgets"));
    }

    /**
     * Linear search returning the first matching index, or 0 when the value is absent, so choice
     * rows never get an index outside their labels.
     */
    private static int idx(int[] values, int v) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return 0;
    }

    @Override
    protected List<GlintPanel.Row> build(int s) {
        ArrayList<GlintPanel.Row> out = new ArrayList<>();
        // Cleared on every build because the list is rebuilt from scratch alongside the returned
        // rows.
        rowModule.clear();
        HudLayout l = session.layout;
        BoostConfig c = BoostConfig.get();
        // Sections 0 to 3 list that category's modules in HudModule.ALL order; only Performance
        // puts the Turbo and FPS rows, ending in the Widgets header, in front.
        if (s <= 3) {
            if (s == 0) turboRows(out, c);
            for (HudModule m : HudModule.ALL) if (m.category.equals(CATS[s])) moduleRows(out, m);
            return out;
        }
        switch (s) {
            case 4 -> {
                add(out, button("Music player", "Cover, controls, lyrics, Sky, styles and Spotify.",
                        () -> "Open  " + SelneFenBoost.musicKeyName(), this::openMusic));
                // The heading and the 1 or 2 level come from this snapshot taken at build time,
                // while the detail supplier re-reads Music.state() on each call.
                MusicState st = Music.state();
                add(out, status(st.active() ? "Connected automatically" : "Waiting for music",
                        () -> Music.state().hasSong()
                                ? Music.state().title() + (Music.state().artist().isEmpty() ? "" : " · " + Music.state().artist())
                                : "Play something in Spotify, YouTube or any music app.",
                        st.active() ? 1 : 2));
                add(out, header("LYRICS"));
                add(out, toggle("Lyrics", "Synced lyrics while a song plays.", () -> c.lyrics, () -> { c.lyrics = !c.lyrics; c.save(); }));
                // lyricsStyle is stored as the index into these three labels.
                add(out, choice("Lyrics style", new String[]{"Floating", "Top bar", "Sky"}, () -> c.lyricsStyle,
                        v -> { c.lyricsStyle = v; c.save(); }));
                add(out, toggle("Show top bar", "Song and lyrics at the top. Widgets keep clear of it.",
                        () -> c.topBar, () -> { c.topBar = !c.topBar; c.save(); }));
                add(out, header("WIDGET"));
                moduleRows(out, HudModule.MUSIC);
                add(out, toggle("Song pop-up", "A card when the song changes (only when the top bar is off).",
                        () -> c.musicToast, () -> { c.musicToast = !c.musicToast; c.save(); }));
                add(out, toggle("Quiet Minecraft music", "The game's own music goes quiet while yours plays.",
                        () -> c.musicMuteGame,
                        () -> { c.musicMuteGame = !c.musicMuteGame;
                            // Game music is restored only when the option is switched off, and the
                            // config is saved after that call.
                            if (!c.musicMuteGame) Music.restoreGameMusic(minecraft); c.save(); }));
            }
            case 5 -> {
                add(out, swatches("Colour", () -> session.layout, null));
                // The colour picker row is added only while accent equals 7 at build time.
                if (l.accent == 7)
                    add(out, picker(() -> session.layout, null));
                add(out, choice("Corners", HudTheme.CORNER_NAMES,
                        () -> session.layout.corners, v -> { session.checkpoint(); session.layout.corners = v; })
                        .help("Blocky is Minecraft-style"));
                add(out, header("WIDGETS"));
                add(out, choice("Style", new String[]{"Compact", "Card"}, () -> session.layout.style,
                        v -> { session.checkpoint(); session.layout.style = v; PerfHud.invalidate(); })
                        .help("Compact: small, see-through, sized to text"));
                add(out, choice("Background", new String[]{"Dark", "Light", "None"}, () -> session.layout.theme,
                        v -> { session.checkpoint(); session.layout.theme = v; }));
                add(out, slider("Opacity", 0, 100, 1, () -> session.layout.opacity,
                        v -> session.layout.opacity = (int) Math.round(v), v -> Math.round(v) + "%"));
                add(out, toggle("Labels", "FPS, PING, X/Y/Z… in your colour before each value.",
                        () -> session.layout.labels, () -> { session.checkpoint(); session.layout.labels = !session.layout.labels; PerfHud.invalidate(); }));
                add(out, toggle("Text shadow", "Easier to read on bright skies.",
                        () -> session.layout.textShadow, () -> { session.checkpoint(); session.layout.textShadow = !session.layout.textShadow; }));
            }
            case 6 -> {
                add(out, button("Place widgets", "Drag them on the full screen. They snap to each other.",
                        () -> "Arrange", this::openArrange));
                add(out, toggle("Keep widgets apart", "Widgets never cover each other, the hotbar or potion icons.",
                        () -> session.layout.avoidOverlap, () -> { session.checkpoint(); session.layout.avoidOverlap = !session.layout.avoidOverlap; }));
                add(out, toggle("Snapping", "Line widgets up with each other, the grid and the centre.",
                        () -> session.layout.snap, () -> { session.checkpoint(); session.layout.snap = !session.layout.snap; }));
                add(out, slider("Snap distance", 2, 16, 1, () -> session.layout.snapDistance,
                        v -> session.layout.snapDistance = (int) Math.round(v), v -> Math.round(v) + " px"));
                add(out, toggle("Alignment guides", "Show guide lines while dragging.",
                        () -> session.layout.guides, () -> { session.checkpoint(); session.layout.guides = !session.layout.guides; }));
                add(out, header("PRESETS"));
                // id is a final copy of p so each preset button's lambdas capture their own index
                // rather than the loop variable.
                for (int p = 0; p < PRESETS.length; p++) {
                    final int id = p;
                    add(out, button(PRESETS[p], PRESET_HELP[p],
                            () -> presetSelection == id ? "Ready" : "Use", () -> preset(id)));
                }
                add(out, button("Reset layout", "Default widget layout; keeps your colours. Revert undoes it.",
                        () -> "Reset", this::resetLayout));
            }
            case 7 -> { // the Glint keys, all reachable from here
                add(out, header("GLINT"));
                keyRow(out, "Open the Glint Hub", "hud_editor");
                keyRow(out, "HUD on / off", "hud");
                keyRow(out, "SelneFen Boost options", "menu");
                keyRow(out, "Next shader preset", "preset");
                keyRow(out, "Screenshot mode", "screenshot");
                add(out, header("MUSIC"));
                keyRow(out, "Open music player", "music_player");
                keyRow(out, "Play / pause", "music_toggle");
                keyRow(out, "Next song", "music_next");
                keyRow(out, "Previous song", "music_previous");
                keyRow(out, "Volume up", "music_volume_up");
                keyRow(out, "Volume down", "music_volume_down");
                keyRow(out, "Lyrics on / off", "lyrics_toggle");
                keyRow(out, "Next lyrics style", "lyrics_style");
                add(out, info("Click a key, then press the one you want. Right-click or Backspace clears it, Esc cancels. Page Up / Page Down switch categories, Ctrl+Z undoes."));
            }
            case 8 -> {
                add(out, toggle("HUD visible", "Master switch for all widgets (F6).", () -> session.enabled, () -> { session.checkpoint(); session.enabled = !session.enabled; }));
                add(out, toggle("Show in chat", "Keep widgets while typing.", () -> session.layout.showInChat, () -> { session.checkpoint(); session.layout.showInChat = !session.layout.showInChat; }));
                add(out, toggle("Show in chests", "Keep widgets in containers.", () -> session.layout.showInInventory, () -> { session.checkpoint(); session.layout.showInInventory = !session.layout.showInInventory; }));
                add(out, toggle("Streamer mode", "Hide coordinates and server addresses.", () -> session.layout.streamerMode, () -> { session.checkpoint(); session.layout.streamerMode = !session.layout.streamerMode; PerfHud.invalidate(); }));
                add(out, button("Revert", "Throw away everything changed since the Hub opened.", () -> "Revert", this::revert));
            }
            default -> {}
        }
        return out;
    }

    /**
     * Every row added through here counts as not belonging to a module.
     */
    private void add(List<GlintPanel.Row> out, GlintPanel.Row r) { out.add(r); rowModule.add(-1); }

    /**
     * Adds the module's toggle row and, while it is the expanded module, four indented option
     * rows, recording the module id in rowModule for each so hovering any of them previews this
     * module.
     */
    private void moduleRows(List<GlintPanel.Row> out, HudModule m) {
        int id = m.ordinal();
        out.add(toggle(m.title, m.description, () -> session.layout.enabled[id],
                () -> { session.toggle(id); session.selected = id; preview = id; PerfHud.invalidate(); })
                .expandable(() -> expanded == id, () -> {
                    // Clicking the open module collapses it, and clicking another opens that one
                    // instead, so at most one module is expanded.
                    expanded = expanded == id ? -1 : id;
                    preview = id;
                    session.selected = id;   // double duty: expand / preview, and select for Arrange
                }));
        rowModule.add(id);
        if (expanded == id) {
            // Range 0.65 to 2 in 0.05 steps; the label multiplies by the layout's overall scale,
            // e.g. widgetScale 1.2 with scale 1.5 reads "180%", and sanitize runs after every new
            // value.
            out.add(slider("Size", 0.65f, 2f, 0.05f,
                    () -> session.layout.widgetScale[id],
                    v -> { session.layout.widgetScale[id] = (float) v.doubleValue();
                        session.layout.sanitize(); },
                    v -> Math.round(v * session.layout.scale * 100) + "%").indent(1));
            rowModule.add(id);
            out.add(toggle("Background", "", () -> session.layout.backgrounds[id],
                    () -> { session.checkpoint(); session.layout.backgrounds[id] = !session.layout.backgrounds[id]; }).indent(1));
            rowModule.add(id);
            out.add(button("Position", "", () -> "Reset", () -> {
                // Puts the widget at x = 0, y = 0 and its size back to 1, after a checkpoint.
                session.checkpoint(); session.layout.x[id] = session.layout.y[id] = 0;
                session.layout.widgetScale[id] = 1f;
                flash = m.title + " moved to the top-left";
            }).indent(1));
            rowModule.add(id);
            out.add(button("Place on screen", "", () -> "Arrange",
                    () -> { session.selected = id; openArrange(); }).indent(1));
            rowModule.add(id);
        }
    }

    private void keyRow(List<GlintPanel.Row> out, String label, String id) {
        // Finds the mapping by its full name "key.liteglowboost." + id; with no match no row is
        // added, which also adds nothing to rowModule.
        for (KeyMapping k : minecraft.options.keyMappings)
            if (k.getName().equals("key.liteglowboost." + id)) { add(out, key(label, k)); return; }
    }

    private void openMusic() {
        // Save first so the player and the Hub agree. A failed save keeps the Hub open with its
        // edits and the error, as closing does.
        if (!session.apply()) return;
        // Opened only after a successful apply, with a new Hub over the same parent screen as the
        // music screen's parent.
        minecraft.gui.setScreen(new MusicScreen(new HudEditorScreen(session.parent)));
    }

    /** Applies a preset. Theme stays because a preset is about layout, not style. */
    private void preset(int id) {
        // Checkpoint comes before any change so the whole preset can be undone in one step.
        session.checkpoint();
        HudLayout l = session.layout;
        // Accent, custom accent and corners are saved before l.preset and written back after it,
        // so whatever the preset sets for them is undone.
        int accent = l.accent, custom = l.customAccent, corners = l.corners;
        // The preset receives the current screen width and height.
        l.preset(id, width, height);
        l.accent = accent; l.customAccent = custom; l.corners = corners;
        // The HUD is switched on so the chosen preset is visible straight away.
        session.enabled = true;
        presetSelection = id;
        flash = PRESETS[id] + " ready";
        PerfHud.invalidate();
    }

    /** Default layout; Revert still throws it away. Keeps style. */
    private void resetLayout() {
        session.checkpoint();
        HudLayout l = session.layout;
        // A new HudLayout replaces the session's object; rows read session.layout through their
        // suppliers on each call, so they see the new one.
        HudLayout fresh = new HudLayout();
        fresh.accent = l.accent; fresh.customAccent = l.customAccent; fresh.corners = l.corners;
        session.layout = fresh;
        session.enabled = true;
        flash = "Default layout ready";
        PerfHud.invalidate();
    }

    private void revert() {
        // Only a dirty session is reverted, and then expanded and presetSelection are cleared too.
        if (session.dirty()) { session.revert(); expanded = -1; presetSelection = -1; flash = "Reverted"; PerfHud.invalidate(); }
        else flash = "Nothing to revert";
    }

    @Override
    protected void drawCard(GuiGraphicsExtractor g, int x, int y, int w, int h, double bx, double by) {
        // The a() of an H_ROW hit is used as a row index into rowModule. It is bounds-checked
        // first, and rows that map to -1 leave the preview unchanged.
        for (GlintPanel.Hit hit : hits)
            if (hit.kind() == H_ROW && hit.in(bx, by) && hit.a() < rowModule.size()
                    && rowModule.get(hit.a()) >= 0)
                preview = rowModule.get(hit.a());

        // Card frame, then an accent-tinted gradient over its top 110 pixels whose alpha 0x22
        // fades to fully clear.
        HudTheme.frame(g, x, y, w, h, 0xf0121211, 0xff2c2c29);
        g.fillGradient(x + 2, y + 2, x + w - 2, y + 110, (HudTheme.ACCENT & 0xffffff) | 0x22000000, 0);
        HudTheme.mark(g, x + 12, y + 12);
        g.text(font, "Glint Hub", x + 32, y + 12, 0xffedebe6, false);
        g.text(font, session.layout.countEnabled() + " of " + HudModule.COUNT + " widgets on", x + 32, y + 22, 0xff8e8b82, false);

        // Preview of one widget, scaled up to at most 2x.
        int px = x + 12, py = y + 40, pw = w - 24, ph = 96;
        // Preview box 96 pixels high, with a dashed bottom edge drawn as 4-pixel dashes every 8
        // pixels.
        HudTheme.pill(g, px, py, pw, ph, 0xff0e0e0d);
        for (int k = 0; k < pw; k += 8)
            g.fill(px + k, py + ph - 1, px + k + 4, py + ph, 0xff1c1c1a);
        HudModule m = HudModule.ALL[preview];
        // The widget is updated before it is measured, so width and height match what drawWidget
        // then draws.
        PerfHud.update(session.layout, preview);
        float ww = PerfHud.widgetWidth(session.layout, preview);
        float wh = PerfHud.widgetHeight(session.layout, preview);
        // Fits the widget inside (pw - 16) by (ph - 22) and caps at 2, e.g. a 80 by 20 widget in a
        // 200-wide box gives min(184 / 80, 74 / 20) = 2.3, capped to 2.
        float s = Math.min(2f, Math.min((pw - 16) / ww, (ph - 22) / wh));
        // Centred across the box width and within the box height minus 16, offset 6 pixels down
        // from its top.
        PerfHud.drawWidget(g, session.layout, preview,
                Math.round(px + (pw - ww * s) / 2), Math.round(py + 6 + (ph - 16 - wh * s) / 2), s, true);
        g.text(font, font.plainSubstrByWidth(m.title, pw - 8), px + 4, py + ph - 11, 0xffb5b2aa, false);
        List<FormattedCharSequence> wrapped = font.split(Component.literal(m.description), w - 24);
        // At most three wrapped lines of the module description are drawn.
        for (int k = 0; k < Math.min(3, wrapped.size()); k++) {
            g.text(font, wrapped.get(k), x + 12, py + ph + 6 + k * 10, 0xff8e8b82, false);
        }

        int by0 = y + h - 86; // clear of the fixed status line
        // Each button is registered as a hit here, so its rectangle is both drawn now and checked
        // in click; rows below sit 22 and 44 pixels lower.
        GlintPanel.Hit hud = add(C_HUD, 0, 0, x + 12, by0, w - 24, 18);
        HudTheme.pill(g, hud.x(), hud.y(), hud.w(), hud.h(), hud.in(bx, by) ? 0xff22221f : 0xff1b1b19);
        g.text(font, "HUD", hud.x() + 6, hud.y() + 5, 0xffedebe6, false);
        // The switch knob sits at the right end when the HUD is on and at the left when off.
        HudTheme.pill(g, hud.x() + hud.w() - 28, hud.y() + 3, 22, 12, session.enabled ? HudTheme.ACCENT : 0xff2e2e2b);
        HudTheme.pill(g, session.enabled ? hud.x() + hud.w() - 17 : hud.x() + hud.w() - 27, hud.y() + 4, 10, 10,
                session.enabled ? HudTheme.ON_ACCENT : 0xff8e8b82);

        // Two columns of width (w - 28) / 2 with a 4-pixel gap, e.g. w = 200 gives 86-wide buttons
        // spanning x + 12 to x + 98 and x + 102 to x + 188.
        button(g, add(C_ARRANGE, 0, 0, x + 12, by0 + 22, (w - 28) / 2, 18), "Arrange", bx, by, false);
        button(g, add(C_SKIN, 0, 0, x + 16 + (w - 28) / 2, by0 + 22, (w - 28) / 2, 18),
                Glint.MOBILE ? "Music" : "Skin & Cape", bx, by, false);
        button(g, add(C_REVERT, 0, 0, x + 12, by0 + 44, (w - 28) / 2, 18), "Revert", bx, by, false);
        button(g, add(C_DONE, 0, 0, x + 16 + (w - 28) / 2, by0 + 44, (w - 28) / 2, 18), "Done", bx, by, true);

        // The status text and its colour both follow session.dirty().
        String state = session.dirty() ? "Saved when you close the Hub" : "All changes saved";
        g.text(font, font.plainSubstrByWidth(state, w - 24), x + 12, y + h - 16,
                session.dirty() ? HudTheme.ACCENT : 0xff8e8b82, false);
        // The error line, just above the status, is drawn only when session.error is not empty.
        if (!session.error.isEmpty()) g.text(font, font.plainSubstrByWidth(session.error, w - 24), x + 12, y + h - 26, 0xffd9b26a, false);
    }

    private void button(GuiGraphicsExtractor g, GlintPanel.Hit h, String label, double bx, double by, boolean primary) {
        boolean hov = h.in(bx, by);
        // Primary buttons use the accent, lightened 20% toward white on hover; others turn light
        // on hover with dark text.
        int bg = primary ? (hov ? HudTheme.mix(HudTheme.ACCENT, 0xffffffff, 0.2f) : HudTheme.ACCENT)
                : hov ? 0xffedebe6 : 0xff2a2a27;
        HudTheme.pill(g, h.x(), h.y(), h.w(), h.h(), bg);
        int fg = primary ? HudTheme.ON_ACCENT : (hov ? 0xff151513 : 0xffedebe6);
        // Label centred horizontally from the font's measured width.
        g.text(font, label, h.x() + (h.w() - font.width(label)) / 2, h.y() + 5, fg, false);
    }

    @Override
    protected boolean click(GlintPanel.Hit h, double bx, double by, boolean right) {
        switch (h.kind()) {
            // The HUD switch checkpoints before flipping, like the toggle rows.
            case C_HUD -> { session.checkpoint(); session.enabled = !session.enabled; }
            case C_ARRANGE -> openArrange();
            case C_REVERT -> revert();
            case C_DONE -> onClose();
            case C_SKIN -> {
                if (Glint.MOBILE) openMusic();
                else minecraft.gui.setScreen(new SkinScreen(this));
            }
            // Other hit kinds return false here, skipping the invalidate below.
            default -> { return false; }
        }
        // Reached after every handled card button, so the HUD is re-laid out after each.
        PerfHud.invalidate();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        int k = e.key();
        // While a text field takes input every key goes to the panel first, so the shortcuts below
        // do not fire during typing.
        if (typing()) return super.keyPressed(e);
        // The HUD toggle key is checked before Esc and the Hub key, and it is checkpointed like
        // the switch.
        if (SelneFenBoost.isHudToggle(e)) {
            session.checkpoint(); session.enabled = !session.enabled; return true;
        }
        // Both close through onClose, so a failed apply keeps the Hub open.
        if (k == GLFW.GLFW_KEY_ESCAPE || SelneFenBoost.isHubKey(e)) {
            onClose();
            return true;
        }
        // Undo/redo live on the editable page, not inside a text field (where Ctrl+Z is text undo).
        if (e.hasControlDown() && k == GLFW.GLFW_KEY_Z) {
            // Ctrl+Shift+Z redoes and Ctrl+Z undoes; Ctrl+Y below is a second redo key.
            if (e.hasShiftDown()) session.redo(); else session.undo();
            PerfHud.invalidate();
            return true;
        }
        if (e.hasControlDown() && k == GLFW.GLFW_KEY_Y) { session.redo(); PerfHud.invalidate(); return true; }
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        boolean r = super.mouseReleased(e);
        // Invalidates after every mouse release, which covers drags such as slider changes that
        // end here.
        PerfHud.invalidate();
        return r;
    }

    @Override
    public void onClose() {
        // The parent is shown only after apply succeeds, with the theme synced to the saved config
        // layout first; on failure the Hub stays open with its edits.
        if (session.apply()) {
            HudTheme.sync(BoostConfig.get().hudLayout);
            minecraft.gui.setScreen(session.parent);
        }
    }
}
