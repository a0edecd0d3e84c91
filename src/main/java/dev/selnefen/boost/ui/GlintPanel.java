package dev.selnefen.boost.ui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hud.HudIcons;
import dev.selnefen.boost.hud.HudLayout;
import dev.selnefen.boost.hud.HudTheme;
import dev.selnefen.boost.music.Music;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A settings panel with a section sidebar and scrolling rows of widgets.
 *
 * <p>A subclass provides {@link #sections()}, {@link #subtitle(int)}, {@link #icon(int)} and
 * {@link #build(int)}; the panel scales itself to the window, draws the sidebar, every row widget —
 * toggle, choice, slider, button, status, key-bind, text field, swatches, the free-colour picker —
 * and a soft hover marker, and scrolls its content. A click outside the card closes it.
 *
 * <p>Three hook families extend a subclass without forking the panel:
 * <ul>
 *   <li><b>Render hooks</b> — {@link #drawCard} paints the card left of the panel, the
 *       {@link #drawSection} family replaces the rows with a custom body.</li>
 *   <li><b>Input hooks</b> — one {@link #click} callback sees every hit click first, so custom
 *       rows live on the same hit list and need no parallel event plumbing.</li>
 *   <li><b>Theme hooks</b> — {@link #themeLayout} supplies the layout synced into
 *       {@link HudTheme} every frame.</li>
 * </ul>
 */
public abstract class GlintPanel extends Screen {

    public enum RowType {
        TOGGLE, CHOICE, SLIDER, BUTTON, HEADER, STATUS, INFO, FIELD, SWATCHES, PICKER, KEY,
        CUSTOM
    }

    /** One panel row. Built from the factories below; {@link #help} is chainable. */
    public static final class Row {
        public RowType type;
        public String label = "";
        public String help = "";
        public BooleanSupplier on;     // TOGGLE
        public Runnable act;           // TOGGLE / BUTTON / FIELD
        public Supplier<String[]> options; // CHOICE
        public IntSupplier choice;     // CHOICE
        public Consumer<Integer> choose;
        public float min, max, step;   // SLIDER
        public DoubleSupplier value;
        public Consumer<Double> set;
        public DoubleFunction<String> fmt;
        public Supplier<String> button;// BUTTON / FIELD
        public Supplier<String> dyn;   // live help text, shown instead of help (status detail)
        public int dot;                // STATUS: 1 green, 2 amber, otherwise red
        public int customHeight;       // CUSTOM: the row's own pixel height
        public KeyMapping key;         // KEY (bind captured in-panel)
        public Supplier<String> text;  // FIELD
        public Consumer<String> setText;
        public String placeholder = "";
        public Supplier<HudLayout> layout; // SWATCHES / PICKER
        public Runnable after;         // run after a swatch pick or a slider release
        public Runnable chevron;       // click the chevron toggles expand/collapse
        public BooleanSupplier expanded;
        public int indent;             // indentation level, 10 units per step

        public Row help(String h) { this.help = h; return this; }
        public Row indent(int i) { this.indent = i; return this; }
        public Row expandable(BooleanSupplier open, Runnable flip) {
            this.expanded = open; this.chevron = flip; return this;
        }

        int height() {
            return switch (type) {
                // Rows with help or live text take the two-line height.
                case TOGGLE, BUTTON, STATUS, KEY -> help.isEmpty() && dyn == null ? 22 : 30;
                case CHOICE, FIELD -> 24;
                case SLIDER -> 30;
                case HEADER -> 18;
                // INFO rows report 0 here, so every caller measures them with infoHeight instead.
                case INFO -> 0; // measured word-wrapped in the draw pass
                case SWATCHES -> 26;
                case PICKER -> 62;
                case CUSTOM -> customHeight;
            };
        }
    }

    // ---- Row factories ----------------------------------------------------------------

    public static Row toggle(String label, String help, BooleanSupplier on, Runnable act) {
        Row r = new Row();
        r.type = RowType.TOGGLE; r.label = label; r.help = help; r.on = on; r.act = act;
        return r;
    }

    public static Row choice(String label, String[] options, IntSupplier get, Consumer<Integer> set) {
        // A fixed array is wrapped so both overloads share one supplier-based row.
        return choice(label, () -> options, get, set);
    }

    /** A choice whose options come from a supplier — for lists that change at runtime. */
    public static Row choice(String label, Supplier<String[]> options, IntSupplier get, Consumer<Integer> set) {
        Row r = new Row();
        r.type = RowType.CHOICE; r.label = label; r.options = options; r.choice = get; r.choose = set;
        return r;
    }

    public static Row slider(String label, float min, float max, float step, DoubleSupplier get, Consumer<Double> set, DoubleFunction<String> fmt) {
        Row r = new Row();
        r.type = RowType.SLIDER; r.label = label; r.min = min; r.max = max; r.step = step; r.value = get; r.set = set; r.fmt = fmt;
        return r;
    }

    public static Row button(String label, String help, Supplier<String> text, Runnable act) {
        Row r = new Row();
        r.type = RowType.BUTTON; r.label = label; r.help = help; r.button = text; r.act = act;
        return r;
    }

    public static Row header(String label) {
        Row r = new Row();
        r.type = RowType.HEADER; r.label = label;
        return r;
    }

    public static Row status(String label, Supplier<String> sub, int dot) {
        Row r = new Row();
        r.type = RowType.STATUS; r.label = label; r.dyn = sub; r.dot = dot;
        return r;
    }

    public static Row info(String text) {
        Row r = new Row(); r.type = RowType.INFO; r.label = text; return r;
    }

    public static Row key(String label, KeyMapping k) {
        Row r = new Row();
        r.type = RowType.KEY; r.label = label; r.key = k;
        return r;
    }

    public static Row field(String label, String placeholder, Supplier<String> get, Consumer<String> set, String button, Runnable act) {
        Row r = new Row();
        // The field's button caption is fixed when the row is built.
        r.type = RowType.FIELD; r.label = label; r.placeholder = placeholder; r.text = get; r.setText = set; r.button = () -> button; r.act = act;
        return r;
    }

    public static Row swatches(String label, Supplier<HudLayout> layout, Runnable after) {
        Row r = new Row();
        r.type = RowType.SWATCHES; r.label = label; r.layout = layout; r.after = after;
        return r;
    }

    public static Row picker(Supplier<HudLayout> layout, Runnable after) {
        Row r = new Row();
        r.type = RowType.PICKER; r.layout = layout; r.after = after;
        return r;
    }

    /** A subclass-drawn row of the given height; its clicks come back through {@link #click}. */
    public static Row custom(int height) {
        Row r = new Row();
        r.type = RowType.CUSTOM; r.customHeight = height;
        return r;
    }

    // ---- Layout constants and state ---------------------------------------------------

    protected record Hit(int kind, int a, int b, int x, int y, int w, int h) {
        /**
         * The region is half-open: the right and bottom edges are excluded.
         */
        public boolean in(double px, double py) { return px >= x && py >= y && px < x + w && py < y + h; }
    }

    // kinds: 0 placeholder (never registered) · 1 section · 2 toggle row · 3 choice option
    //        4 value slider · 5 button (and the rest of a button row) · 6 text field
    //        7 accent swatch · 8 colour-picker plane · 9 picker hue strip · 10 key-bind
    //        11 chevron (expand/collapse) · 12 close
    //        100+ reserved for subclass-drawn rows (drawCustomRow), dispatched via click()
    protected static final int H_NAV = 1;
    protected static final int H_ROW = 2;
    protected static final int H_OPT = 3;
    protected static final int H_SLIDER = 4;
    protected static final int H_BTN = 5;
    protected static final int H_FIELD = 6;
    protected static final int H_SWATCH = 7;
    protected static final int H_SV = 8;
    protected static final int H_HUE = 9;
    protected static final int H_KEY = 10;
    protected static final int H_CHEV = 11;
    protected static final int H_CLOSE = 12;
    /**
     * Subclass rows register kinds from 100 up and handle them in click(). The shared switch
     * ignores them.
     */
    protected static final int H_CUSTOM = 100;

    protected final ArrayList<Hit> hits = new ArrayList<>();
    protected final int W, H, CARD;     // panel content area + card skirt width (0 = no card)
    protected final int NAV = 64;

    protected float scale = 1;          // panel scale
    protected int bw, bh;               // the screen in scaled GUI units
    protected int cx, cy;               // card top-left, scaled units
    protected int section, focusRow = -1;
    protected List<Row> rows = List.of();
    protected String flash = "";

    private int dragKind, dragRow;
    private float pickH = -1;
    private KeyMapping listening;

    // animation state
    private long lastFrame, opened, sectionChanged;
    private float dt;
    private float navAnimY = -1, scrollCur, scrollTarget, contentH;
    // soft hover marker: x, y, w, h, strength
    private final float[] hover = {0, 0, 0, 0, 0};
    // eased toggle knobs, keyed by label + row index
    private final Map<String, Float> knobs = new HashMap<>();

    private final Screen parent;

    protected GlintPanel(Component title, Screen parent, int w, int h, int card) {
        super(title);
        this.parent = parent;
        this.W = w;
        this.H = h;
        this.CARD = card;
    }

    public Screen parent() { return parent; }

    // ---- Hooks every subclass implements ----------------------------------------------

    protected abstract String[] sections();

    /** One-line description under a section's title. */
    protected abstract String subtitle(int section);

    /** The icon data for a section, drawn with {@code HudIcons.bits}. */
    protected abstract int[] icon(int section);

    /** The rows of a section. The list is re-read every frame — keep it cheap and let the row
     * callbacks read live state. */
    protected abstract List<Row> build(int section);

    // ---- Optional hooks ---------------------------------------------------------------

    /** Section display order (sidebar and Page Up/Page Down cycling). Default: as declared. */
    protected int[] order() {
        int[] o = new int[sections().length];
        for (int i = 0; i < o.length; i++) o[i] = i;
        return o;
    }

    /** Whether a section appears at all — gate on a feature flag. Default: always. */
    protected boolean visible(int section) {
        return true;
    }

    /** Paint the card left of the panel; drawn before the panel. Default: nothing. */
    protected void drawCard(GuiGraphicsExtractor g, int x, int y, int w, int h, double bx, double by) {
    }

    /** True for a section that replaces the rows with its own body ({@link #drawSection}); the
     * panel then skips the row pass and the scrollbar for it. */
    protected boolean customSection(int section) {
        return false;
    }

    /** Draw a custom section's whole content area — bx/by in scaled panel coordinates (recorded
     * {@link Hit}s compare against these). {@code bottom} is the scissor bottom edge. */
    protected void drawSection(GuiGraphicsExtractor g, int px, int top, int pw, int bottom, double bx, double by) {
    }

    /** Draw one {@link #custom}-height row. The row's background pill is already filled. */
    protected void drawCustomRow(GuiGraphicsExtractor g, Row r, int index, int px, int ry, int pw, int rh,
                                 double bx, double by) {
    }

    /** Called first for every click on a registered {@link Hit}. Return true to skip the shared
     * handling. */
    protected boolean click(Hit h, double bx, double by, boolean right) {
        return false;
    }

    /** A section was just shown — reset subclass-owned scroll or focus state. */
    protected void onSectionChanged() {
    }

    /** The layout the panel's theme colours are synced from. */
    protected HudLayout themeLayout() {
        return BoostConfig.get().hudLayout;
    }

    protected void saveSettings() {
        BoostConfig.get().save();
    }

    // ---- Navigation -------------------------------------------------------------------

    public void showSection(int s) {
        // The index is clamped to the section range, but visibility is not checked here.
        section = Math.max(0, Math.min(sections().length - 1, s));
        scrollCur = 0;
        scrollTarget = 0;
        // Restart only the body animation. The left rail is a separate target-seeking pill whose
        // continuous position must never be snapped or faded by the change itself.
        sectionChanged = System.currentTimeMillis();
        focusRow = -1;
        onSectionChanged();
    }

    public int section() {
        return section;
    }

    // ---- Layout -----------------------------------------------------------------------

    protected void init() {
        // Fit the panel to the window, snapped to whole physical pixels and capped at 1.25; fall
        // back to an exact fit when it would still overflow.
        int gui = Math.max(1, minecraft.getWindow().getGuiScale());
        float fit = Math.min((width - 10f) / W, (height - 22f) / H);
        // The scale snaps to whole physical pixels: gui times the wanted scale is floored to an
        // integer, then divided back by gui. With gui 3 and a fit of 1.2, floor(3.6) = 3 gives
        // scale 1.0. With a fit of 1.4 the 1.25 cap applies first, and floor(3.75) = 3 again gives
        // 1.0.
        int physical = Math.max(1, (int) Math.floor(gui * Math.min(1.25f, fit)));
        scale = Math.min(1.25f, (float) physical / gui);
        // If the snapped scale still overflows a 2-unit margin, the snap is dropped for an exact
        // fit, which may land on fractional pixels.
        if (W * scale > width - 4 || H * scale > height - 4) {
            scale = Math.min((width - 4f) / W, (height - 4f) / H);
        }
        bw = Math.round(width / scale);
        bh = Math.round(height / scale);
        cx = (bw - W) / 2;
        // The panel sits 5 units above centre, but never closer than 2 units to the top.
        cy = Math.max(2, (bh - H) / 2 - 5);
        if (opened == 0) opened = System.currentTimeMillis();
        // A subclass flipping visibility live must not strand us on a hidden section: the first
        // visible one opens, as a click on it would.
        if (!visible(section)) for (int i : order()) if (visible(i)) { showSection(i); break; }
    }

    // ---- Small animation helpers --------------------------------------------------------

    private float ease(float k) {
        // This is frame-rate independent smoothing: it returns the share of the remaining distance
        // to cover this frame. At dt 0.016 and k 18 it is 1 - e^-0.288, about 0.25. At the 0.1 dt
        // cap it is about 0.83, and it stays below 1, so nothing overshoots its target.
        return 1 - (float) Math.exp(-dt * k);
    }

    // ---- Drawing ----------------------------------------------------------------------

    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        float o = Math.min(1f, (System.currentTimeMillis() - opened) / 180f);
        // The dim fades in over 180 ms. It becomes fully opaque with no world loaded and partly
        // transparent over a running world.
        int a = Math.round((minecraft.level == null ? 255 : 156) * o);
        g.fill(0, 0, width, height, (a << 24) | 0x060606); // the menu dims the world
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        HudTheme.sync(themeLayout());
        long now = System.nanoTime();
        // The first frame assumes 16 ms. Stalls count as at most 100 ms, so one long hitch does
        // not finish every animation in a single step.
        dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        // Hits are rebuilt from scratch by every draw. Mouse handlers and the automation hooks
        // test against the regions of the most recently drawn frame.
        hits.clear();
        double bx = mouseX / scale, by = mouseY / scale;

        float o = Math.min(1f, (System.currentTimeMillis() - opened) / 200f);
        o = 1 - (1 - o) * (1 - o) * (1 - o); // easeOutCubic
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        // The whole pane eases in: scale 0.965 -> 1.0 while it rises 6 units into place.
        float s = 0.965f + 0.035f * o;
        // Scaling happens about the screen centre: translate to the centre, scale, then translate
        // back.
        g.pose().translate(bw / 2f, bh / 2f + (1f - o) * 6f);
        g.pose().scale(s, s);
        g.pose().translate(-bw / 2f, -bh / 2f);

        if (CARD > 0) drawCard(g, cx, cy, CARD, H, bx, by);
        panel(g, bx, by);
        g.pose().popMatrix();
    }

    /** The content pane's width: the panel's, less the nav rail and the pane's margins. */
    private int bodyWidth() {
        return W - (CARD > 0 ? CARD + 12 : 0) - NAV - 22;
    }

    private void panel(GuiGraphicsExtractor g, double bx, double by) {
        int px = cx + (CARD > 0 ? CARD + 12 : 0);
        int pw = W - (CARD > 0 ? CARD + 12 : 0);
        int py = cy;

        HudTheme.frame(g, px, py, pw, H, -267251183, -13882327);

        // ---- Left nav rail: icon tiles that slide between sections with eased hover. -----------
        // The rail spans the whole panel height, not a floating box.
        int ny = py + 10, step = Math.min(42, (H - 20) / Math.max(1, visibleCount()));
        int selY = -1;
        for (int i : order()) {
            if (!visible(i)) continue;
            add(H_NAV, i, 0, px + 6, ny, 56, step - 4);
            if (i == section) selY = ny;
            ny += step;
        }
        // The selected tile slides between rows with eased interpolation.
        if (selY >= 0) {
            // navAnimY starts at -1, so the first frame places the pill directly on the selected
            // tile instead of sliding from the top.
            navAnimY = navAnimY < 0 ? selY : navAnimY + (selY - navAnimY) * ease(18f);
            HudTheme.pill(g, px + 6, Math.round(navAnimY), 56, step - 4, -1184794);
        }
        for (Hit h : hits) {
            if (h.kind != H_NAV) continue;
            boolean sel = h.a == section, hov = h.in(bx, by);
            if (hov && !sel) HudTheme.pill(g, h.x, h.y, h.w, h.h, 419430399);
            // The selected icon switches to its dark colour only once the sliding pill is within 3
            // units. Until then, it keeps the idle colour over the moving pill.
            boolean selDrawn = sel && Math.abs(navAnimY - h.y) < 3;
            int c = selDrawn ? -15395565 : (hov ? -1184794 : -4869462);
            int iy = h.y + (h.h - 20) / 2;
            HudIcons.bits(g, icon(h.a), h.x + (h.w - 8) / 2, iy, 1, c);
            String name = sections()[h.a];
            g.text(font, font.plainSubstrByWidth(name, h.w - 2),
                    h.x + (h.w - Math.min(h.w - 2, font.width(name))) / 2, iy + 12, c, false);
        }

        // ---- Content pane: title, subtitle, close button, then the (custom) body. -------------
        int bodyX = px + NAV + 10, bodyW = bodyWidth();
        g.fill(px + NAV + 2, py + 10, px + NAV + 3, py + H - 10, -13882327);
        g.pose().pushMatrix();
        g.pose().translate(bodyX, py + 12);
        g.pose().scale(1.4f, 1.4f);
        g.text(font, sections()[section], 0, 0, -1184794, false);
        g.pose().popMatrix();
        g.text(font, font.plainSubstrByWidth(subtitle(section), bodyW - 40), bodyX, py + 27, -7435390, false);

        // Close button: a small drawn X.
        Hit close = add(H_CLOSE, 0, 0, px + pw - 20, py + 10, 12, 12);
        int cc = close.in(bx, by) ? -1184794 : -7435390;
        for (int i = 0; i < 7; i++) {
            g.fill(close.x + 2 + i, close.y + 2 + i, close.x + 3 + i, close.y + 3 + i, cc);
            g.fill(close.x + 8 - i, close.y + 2 + i, close.x + 9 - i, close.y + 3 + i, cc);
        }

        // Section-header widgets the subclass draws itself.
        headerExtra(g, bodyX, py, bodyW, bx, by);

        if (!flash.isEmpty()) {
            g.text(font, font.plainSubstrByWidth(flash, bodyW / 2),
                    bodyX + bodyW - Math.min(bodyW / 2, font.width(flash)) - 18, py + 27, HudTheme.ACCENT, false);
        }

        int top = py + 42, bottom = py + H - 10;
        // A freshly shown section slides up 10 units into place over 170 ms.
        float sa = Math.min(1f, (System.currentTimeMillis() - sectionChanged) / 170f);
        sa = 1 - (1 - sa) * (1 - sa); // easeOutQuad
        int slide = Math.round((1 - sa) * 10f);

        // A subclass-owned body gets the content area and hands nothing back — the shared row
        // machinery and scrollbar below do not run for it.
        if (customSection(section)) {
            g.enableScissor(bodyX - 4, top - 2, bodyX + bodyW + 6, bottom);
            g.pose().pushMatrix();
            g.pose().translate(0, slide);
            // The pointer is shifted by the same slide, so hover tests inside drawSection line up
            // with what is drawn.
            drawSection(g, bodyX, top, bodyW, bottom, bx, by - slide);
            g.pose().popMatrix();
            g.disableScissor();
            return;
        }

        rows = build(section);

        // Flat panel behind the rows.
        HudTheme.pill(g, bodyX - 4, top - 2, bodyW + 8, bottom - top + 2, -15329771);

        // Measure total content height so the content area knows how far it can scroll.
        contentH = 0;
        // INFO rows add their measured height with no 2-unit gap, and every other row adds its
        // height plus 2. The draw loops below advance by the same amounts, so this total matches
        // what is drawn.
        for (Row r : rows) contentH += (r.type == RowType.INFO ? infoHeight(r, bodyW - 16) : r.height() + 2);
        // The viewport is the area from top to bottom, less 6 units of padding. For example, 400
        // units of rows in a 218-unit area gives a maxScroll of 188.
        float maxScroll = Math.max(0, contentH - (bottom - top - 6));
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        scrollCur += (scrollTarget - scrollCur) * ease(16f);
        // Once within 0.3 units, the scroll snaps to its target so the exponential glide ends.
        if (Math.abs(scrollTarget - scrollCur) < 0.3f) scrollCur = scrollTarget;

        g.enableScissor(bodyX - 4, top - 1, bodyX + bodyW + 4, bottom);
        float ry = top + 2 - scrollCur + slide;
        // Find the interactive row under the pointer for the soft hover.
        float[] target = null;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int rh = r.type == RowType.INFO ? infoHeight(r, bodyW - 16) : r.height();
            int ix = bodyX + r.indent * 10, iw = bodyW - r.indent * 10;
            boolean over = interactive(r) && bx >= ix && bx < ix + iw && by >= ry && by < ry + rh
                    && by >= top && by < bottom;
            if (over) target = new float[]{ix, ry, iw, rh};
            ry += rh + (r.type == RowType.INFO ? 0 : 2);
        }
        if (target != null) {
            // When the marker has faded out, jump straight to the hovered row, then glide.
            if (hover[4] < 0.05f) { hover[0] = target[0]; hover[1] = target[1]; hover[2] = target[2]; hover[3] = target[3]; }
            float k = ease(22f);
            for (int q = 0; q < 4; q++) hover[q] += (target[q] - hover[q]) * k;
            hover[4] += (1f - hover[4]) * ease(18f);
        } else {
            hover[4] += (0f - hover[4]) * ease(14f);
        }

        ry = top + 2 - scrollCur + slide;
        int firstRowHit = hits.size();
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            int rh = r.type == RowType.INFO ? infoHeight(r, bodyW - 16) : r.height();
            int ix = bodyX + r.indent * 10, iw = bodyW - r.indent * 10;
            // Rows wholly outside the viewport are neither drawn nor given hits.
            if (ry + rh > top - 1 && ry < bottom) {
                // Row cards are solid surfaces; hover is only the outline drawn after this loop.
                if (r.type != RowType.HEADER && r.type != RowType.INFO)
                    HudTheme.pill(g, ix, Math.round(ry), iw, rh, r.indent > 0 ? -15198185 : -15000807);
                drawRow(g, r, i, ix, Math.round(ry), iw, rh, bx, by, top, bottom);
            }
            ry += rh + (r.type == RowType.INFO ? 0 : 2);
        }
        // Row hits are cut to the viewport, as the rows are, so a partly hidden row takes no
        // clicks above or below it.
        for (int k = firstRowHit; k < hits.size(); k++) {
            Hit h = hits.get(k);
            int y0 = Math.max(h.y, top), y1 = Math.min(h.y + h.h, bottom);
            hits.set(k, new Hit(h.kind, h.a, h.b, h.x, y0, h.w, Math.max(0, y1 - y0)));
        }
        // Hover marker: a faint accent OUTLINE layered over the rows, fading with its strength.
        if (hover[4] > 0.02f) g.outline(Math.round(hover[0]), Math.round(hover[1]), Math.round(hover[2]), Math.round(hover[3]),
                HudTheme.alpha(HudTheme.ACCENT, Math.round(55f * hover[4])));
        g.disableScissor();

        // Thin scrollbar thumb when the rows overflow.
        if (maxScroll > 0) {
            int track = bottom - top - 8;
            // The thumb length is proportional to the visible share, with a minimum of 14. A
            // 200-unit track over 400 units of content gives a 100-unit thumb.
            int thumb = Math.max(14, Math.round(track * track / contentH));
            int thumbY = top + 4 + Math.round((track - thumb) * scrollCur / maxScroll);
            g.fill(bodyX + bodyW + 1, thumbY, bodyX + bodyW + 2, thumbY + thumb, -10856366);
        }
    }

    /** Hook for per-section extra header widgets. Coordinates are in scaled panel units. */
    protected void headerExtra(GuiGraphicsExtractor g, int bodyX, int py, int bodyW, double bx, double by) {
    }

    private int visibleCount() {
        int n = 0;
        for (int i : order()) if (visible(i)) n++;
        return n;
    }

    private static boolean interactive(Row r) {
        return switch (r.type) {
            case TOGGLE, CHOICE, SLIDER, BUTTON, FIELD, SWATCHES, KEY -> true;
            default -> false;
        };
    }

    private int infoHeight(Row r, int w) {
        return font.split(Component.literal(r.label), w).size() * 10 + 6;
    }

    /** Eased toggle knob position, keyed by the row's label+index. */
    private float knob(String id, boolean on) {
        // A knob seen for the first time starts at its target, so toggles do not animate when a
        // section opens.
        float v = knobs.getOrDefault(id, on ? 1f : 0f);
        v += ((on ? 1 : 0) - v) * ease(20f);
        knobs.put(id, v);
        return v;
    }

    private void drawRow(GuiGraphicsExtractor g, Row r, int i, int bodyX, int ry, int bodyW, int rh,
                         double bx, double by, int top, int bottom) {
        String label = r.label;
        int accent = HudTheme.ACCENT;
        // Hit regions are only registered when the row is inside the viewport: hits are
        // absolute-y, so an offscreen row would otherwise steal clicks meant for rows beneath it.
        boolean inView = ry + Math.min(rh, 12) > top && ry < bottom - 4;
        switch (r.type) {
            case HEADER -> g.text(font, label, bodyX + 4, ry + 8, -7435390, false);
            case INFO -> {
                var parts = font.split(Component.literal(label), bodyW - 16);
                for (int k = 0; k < parts.size(); k++) g.text(font, parts.get(k), bodyX + 4, ry + 3 + k * 10, -7435390, false);
            }
            case CUSTOM -> drawCustomRow(g, r, i, bodyX, ry, bodyW, rh, bx, by);
            default -> {
                // Chevron + indentation for the disclosure rows.
                int labelX = bodyX + 8 + (r.chevron != null ? 10 : 0);
                if (r.chevron != null) {
                    add(H_CHEV, i, 0, bodyX, ry, 18, rh);
                    chevron(g, bodyX + 6, ry + rh / 2 - 1, r.expanded.getAsBoolean(),
                            r.expanded.getAsBoolean() ? accent : -7435390);
                }
                // Sliders put the label at the top. Single-line rows centre it. Two-line rows
                // place it at +6, with help text at +17.
                int ly = r.type == RowType.SLIDER ? ry + 5 : (r.help.isEmpty() && r.dyn == null ? ry + (rh - 8) / 2 : ry + 6);
                g.text(font, font.plainSubstrByWidth(label, bodyW - 150), labelX, ly, -1184794, false);
                String help = r.dyn != null ? r.dyn.get() : r.help;
                if (!help.isEmpty() && r.type != RowType.SLIDER) {
                    g.text(font,
                            font.plainSubstrByWidth(help, bodyW - (r.type == RowType.BUTTON || r.type == RowType.KEY ? 100 : 50) - (labelX - bodyX - 8)),
                            labelX, ry + 17, -7435390, false);
                }
                switch (r.type) {
                    case TOGGLE -> {
                        // The toggle region starts after the 18-unit chevron strip, so the two
                        // never overlap.
                        if (inView) add(H_ROW, i, 0, bodyX + (r.chevron != null ? 18 : 0), ry, bodyW - (r.chevron != null ? 18 : 0), rh);
                        boolean on = r.on.getAsBoolean();
                        // The key is label plus index, so same-named toggles keep separate knob
                        // state. Entries are never removed from the map.
                        float t = knob(r.label + i, on);
                        int tx = bodyX + bodyW - 30, ty = ry + (rh - 12) / 2;
                        HudTheme.pill(g, tx, ty, 22, 12, on ? accent : -13750741);
                        HudTheme.pill(g, tx + 1 + Math.round(10 * t), ty + 1, 10, 10,
                                on ? HudTheme.ON_ACCENT : -7435390);
                    }
                    case CHOICE -> {
                        String[] opts = r.options.get();
                        int bwid = 0;
                        // Each option is its text width + 12 plus a 2-unit gap, hence 14 per
                        // option in the group width.
                        for (String o : opts) bwid += font.width(o) + 14;
                        int ox = bodyX + bodyW - 6 - bwid - 4;
                        HudTheme.pill(g, ox - 2, ry + 4, bwid + 6, rh - 8, -15592943);
                        for (int k = 0; k < opts.length; k++) {
                            int ow = font.width(opts[k]) + 12;
                            // An offscreen option gets an unregistered kind-0 hit, so hover and
                            // drawing still have its geometry but clicks cannot reach it.
                            Hit oh = inView ? add(H_OPT, i, k, ox, ry + 5, ow, rh - 10) : new Hit(0, 0, 0, ox, ry + 5, ow, rh - 10);
                            boolean sel = r.choice.getAsInt() == k;
                            if (sel) HudTheme.pill(g, oh.x, oh.y, oh.w, oh.h, -1184794);
                            else if (oh.in(bx, by)) HudTheme.pill(g, oh.x, oh.y, oh.w, oh.h, -14277084);
                            g.text(font, opts[k], oh.x + 6, oh.y + (oh.h - 8) / 2, sel ? -15395565 : -4869462, false);
                            ox += ow + 2;
                        }
                    }
                    case SLIDER -> {
                        double v = r.value.getAsDouble();
                        String val = r.fmt.apply(v);
                        g.text(font, val, bodyX + bodyW - 8 - font.width(val), ry + 5, -4869462, false);
                        int tx = bodyX + 8, tw = bodyW - 16, ty = ry + 19;
                        float t = (float) ((v - r.min) / (r.max - r.min));
                        int fill = Math.round(tw * Math.max(0, Math.min(1, t)));
                        // The hit is enlarged around the 2-unit track (3 units each side, 14 tall)
                        // so the thin bar is easy to grab.
                        Hit hs = inView ? add(H_SLIDER, i, 0, tx - 3, ty - 6, tw + 6, 14) : new Hit(0, 0, 0, tx, ty, tw, 2);
                        g.fill(tx, ty, tx + tw, ty + 2, -13750741);
                        g.fill(tx, ty, tx + fill, ty + 2, accent);
                        boolean active = hs.in(bx, by) || (dragKind == H_SLIDER && dragRow == i);
                        HudTheme.pill(g, tx + fill - (active ? 5 : 4), ty - (active ? 4 : 3), active ? 10 : 8, active ? 10 : 8,
                                active ? -1184794 : accent);
                    }
                    case BUTTON -> {
                        String b = r.button.get();
                        int bwid = font.width(b) + 16;
                        // The area left of the button is also a button hit. Both hits carry the
                        // same row, so clicking anywhere in the row runs act.
                        if (inView) add(H_BTN, i, 0, bodyX, ry, bodyW - bwid - 10, rh);
                        Hit hb = inView ? add(H_BTN, i, 0, bodyX + bodyW - bwid - 6, ry + (rh - 16) / 2, bwid, 16)
                                : new Hit(0, 0, 0, 0, 0, 0, 0);
                        boolean hov = hb.in(bx, by);
                        HudTheme.pill(g, bodyX + bodyW - bwid - 6, ry + (rh - 16) / 2, bwid, 16,
                                hov ? -1184794 : -14013913);
                        g.text(font, b, bodyX + bodyW - bwid + 2, ry + (rh - 16) / 2 + 4, hov ? -15395565 : -1184794, false);
                    }
                    case STATUS -> HudTheme.dot(g, bodyX + bodyW - 16, ry + (rh - 6) / 2,
                            r.dot == 1 ? -8594550 : r.dot == 2 ? -2510230 : -2323074);
                    case FIELD -> {
                        int fw = bodyW - 120 - 110; // room for the label and the trailing button
                        // The field starts 110 units in, leaving that width for the label.
                        Hit hf = inView ? add(H_FIELD, i, 0, bodyX + 110, ry + 4, fw, rh - 8)
                                : new Hit(0, 0, 0, bodyX + 110, ry + 4, fw, rh - 8);
                        boolean f = focusRow == i;
                        // Focus shows as a fill swap, a dim accent outline and a blinking caret.
                        HudTheme.pill(g, hf.x, hf.y, hf.w, hf.h, f ? -14013913 : -15592943);
                        if (f) g.outline(hf.x, hf.y, hf.w, hf.h, HudTheme.ACCENT_DIM);
                        String val = r.text.get();
                        // The placeholder shows only while the field is empty and unfocused. When
                        // focused, a caret blinks with a 500 ms phase.
                        String shown = val.isEmpty() && !f ? r.placeholder : val + (f && (System.currentTimeMillis() / 500) % 2 == 0 ? "_" : "");
                        g.text(font, font.plainSubstrByWidth(shown, hf.w - 8), hf.x + 4, hf.y + (hf.h - 8) / 2,
                                val.isEmpty() && !f ? -7435390 : -1184794, false);
                        // trailing button to the right
                        String b = r.button.get();
                        Hit hb = inView ? add(H_BTN, i, 1, bodyX + bodyW - 104, ry + 4, 98, rh - 8)
                                : new Hit(0, 0, 0, 0, 0, 0, 0);
                        HudTheme.pill(g, bodyX + bodyW - 104, ry + 4, 98, rh - 8,
                                hb.in(bx, by) ? HudTheme.mix(accent, -1, 0.20f) : accent);
                        g.text(font, b, bodyX + bodyW - 104 + (98 - font.width(b)) / 2, ry + 4 + (rh - 16) / 2, HudTheme.ON_ACCENT, false);
                    }
                    case SWATCHES -> {
                        HudLayout l = r.layout.get();
                        int ox = bodyX + 70;
                        String hovered = null;
                        for (int k = 0; k < HudTheme.ACCENT_NAMES.length; k++) {
                            Hit sh = inView ? add(H_SWATCH, i, k, ox, ry + 5, 16, 16) : new Hit(0, 0, 0, ox, ry + 5, 16, 16);
                            boolean sel = l.accent == k;
                            if (sel) g.outline(sh.x - 2, sh.y - 2, sh.w + 4, sh.h + 4, -1184794);
                            if (k == 7) { // free-colour tile: paint a hue ramp
                                for (int q = 0; q < 16; q++) g.fill(sh.x + q, sh.y, sh.x + q + 1, sh.y + 16, HudTheme.hsv(q / 16f, 0.60f, 1f));
                            } else if (k == 8) { // cover tile — paint the current music cover when one is available (src-rect scaled)
                                Identifier id = Music.cover();
                                if (id != null) g.blit(RenderPipelines.GUI_TEXTURED, id, sh.x, sh.y, 0f, 0f, 16, 16, 128, 128, 128, 128);
                                else HudTheme.box(g, sh.x, sh.y, 16, 16, -11909053); // fallback when there is no cover
                            } else {
                                HudTheme.box(g, sh.x, sh.y, 16, 16, HudTheme.ACCENT_COLORS[k]);
                            }
                            if (sh.in(bx, by)) hovered = HudTheme.ACCENT_NAMES[k];
                            // Swatches sit at a 21-unit stride: 16-unit tiles with 5-unit gaps.
                            ox += 21;
                        }
                        // The caption names the hovered swatch, and otherwise the selected one.
                        String n = hovered != null ? hovered : HudTheme.ACCENT_NAMES[l.accent];
                        g.text(font, n, bodyX + bodyW - 8 - font.width(n), ry + 9, hovered != null ? -1184794 : -7435390, false);
                    }
                    case PICKER -> {
                        HudLayout l = r.layout.get();
                        float[] hsv = HudTheme.toHsv(l.customAccent);
                        // While the colour is being dragged, the hue comes from pickH rather than
                        // from the stored colour. At zero saturation or value, the HSV conversion
                        // loses the hue.
                        float hue = pickH >= 0 ? pickH : hsv[0];
                        int svw = bodyW - 96, svx = bodyX + 8, svy = ry + 4, svh = 40;
                        if (inView) {
                            add(H_SV, i, 0, svx, svy, svw, svh); // saturation/value plane
                            add(H_HUE, i, 0, svx, svy + svh + 4, svw, 11);
                        }
                        for (int q = 0; q < svw; q++) // paint saturation/value plane column strips
                            g.fillGradient(svx + q, svy, svx + q + 1, svy + svh, HudTheme.hsv(hue, q / (float) (svw - 1), 1f), 0xFF000000);
                        // The marker maps saturation onto x and inverted value onto y, over the
                        // plane's inner width and height minus 1.
                        int mx = svx + Math.round(hsv[1] * (svw - 1)), my = svy + Math.round((1f - hsv[2]) * (svh - 1));
                        g.outline(mx - 2, my - 2, 5, 5, 0xFFFFFFFF);
                        for (int q = 0; q < svw; q++) // paint hue strip
                            g.fill(svx + q, svy + svh + 6, svx + q + 1, svy + svh + 13, HudTheme.hsv(q / (float) svw, 1f, 1f));
                        int hx = svx + Math.round(hue * (svw - 1));
                        g.fill(hx - 1, svy + svh + 4, hx + 2, svy + svh + 15, 0xFFFFFFFF);
                        // Alpha is restored here for drawing the RGB-only stored colour.
                        HudTheme.box(g, bodyX + bodyW - 80, ry + 6, 28, 28, 0xFF000000 | l.customAccent);
                        g.text(font, String.format(Locale.ROOT, "#%06X", l.customAccent), bodyX + bodyW - 80, ry + 40, -4869462, false);
                    }
                    case KEY -> {
                        boolean wait = listening == r.key;
                        // The button caption reflects capture state, then whether the key is
                        // bound.
                        String b = wait ? "Press a key…" : (r.key.isUnbound() ? "Not set" : r.key.getTranslatedKeyMessage().getString());
                        int bwid = Math.max(50, font.width(b) + 16);
                        if (inView) add(H_KEY, i, 0, bodyX, ry, bodyW, rh);
                        int kx = bodyX + bodyW - bwid - 6, ky = ry + (rh - 16) / 2;
                        HudTheme.pill(g, kx, ky, bwid, 16,
                                wait ? accent : r.key.isUnbound() ? -14737635 : -14013913);
                        g.text(font, b, kx + (bwid - font.width(b)) / 2, ky + 4,
                                wait ? HudTheme.ON_ACCENT : r.key.isUnbound() ? -7435390 : -1184794, false);
                    }
                    default -> { }
                }
            }
        }
    }

    /** A small chevron glyph (down when collapsed, up when expanded) for the disclosure rows. */
    protected static void chevron(GuiGraphicsExtractor g, int x, int y, boolean up, int color) {
        for (int i = 0; i < 3; i++) {
            int yy = up ? y + 2 - i : y + i;
            g.fill(x + i, yy, x + i + 1, yy + 1, color);
            g.fill(x + 4 - i, yy, x + 5 - i, yy + 1, color);
        }
    }

    protected Hit add(int kind, int a, int b, int x, int y, int w, int h) {
        Hit hit = new Hit(kind, a, b, x, y, w, h);
        hits.add(hit);
        return hit;
    }

    protected Hit hit(double bx, double by) {
        // This searches newest first, so where two regions overlap, the one registered later wins.
        for (int i = hits.size() - 1; i >= 0; i--) if (hits.get(i).in(bx, by)) return hits.get(i);
        return null;
    }

    // ---- Mouse ------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        double bx = e.x() / scale, by = e.y() / scale;
        Hit h = hit(bx, by);
        boolean right = e.button() == 1; // GLFW_MOUSE_BUTTON_RIGHT
        // Any click cancels key capture. Clicking the key row again re-arms it below.
        listening = null;
        if (h == null) {
            focusRow = -1;
            // Outside the card closes the panel; empty space inside only drops focus.
            if (bx < cx || by < cy || bx > cx + W || by > cy + H) onClose();
            return true;
        }
        if (h.kind != H_FIELD) focusRow = -1; // clicking anything but a field drops focus
        flash = "";
        // The subclass sees the click after focus and flash are cleared but before any shared
        // handling.
        if (click(h, bx, by, right)) return true;
        switch (h.kind) {
            // ---- Section navigation.
            case H_NAV -> { if (h.a != section) { showSection(h.a); } }
            case H_CLOSE -> onClose();

            // ---- Clicking the row's chevron toggles its subtree.
            case H_CHEV -> rows.get(h.a).chevron.run();

            // ---- Options.
            case H_OPT -> rows.get(h.a).choose.accept(h.b);
            case H_ROW -> {
                Row r = rows.get(h.a);
                // Right-click on an expandable row flips its subtree instead of running the row
                // action.
                if (right && r.chevron != null) { r.chevron.run(); break; }
                if (r.act != null) r.act.run();
            }

            // ---- Text field: click to focus, then type; the button applies.
            case H_FIELD -> focusRow = h.a;

            // ---- Key bind: right-click clears; click then grabs the next key.
            case H_KEY -> {
                Row r = rows.get(h.a);
                if (right) {
                    // Right-click unbinds the key, rebuilds the key lookup so the change applies,
                    // and writes the options file.
                    r.key.setKey(InputConstants.UNKNOWN);
                    KeyMapping.resetMapping();
                    minecraft.options.save();
                } else {
                    listening = r.key;
                }
            }

            // ---- Value slider: grab it now and slide as the cursor moves.
            case H_SLIDER -> { dragKind = H_SLIDER; dragRow = h.a; slide(bx); }

            // ---- Swatches + free-colour picker: sample live.
            case H_SWATCH -> {
                Row r = rows.get(h.a);
                HudLayout l = r.layout.get();
                l.accent = h.b;
                // Picking a preset swatch forgets the held hue, so the next picker drag reads it
                // from the stored colour again.
                pickH = -1;
                HudTheme.sync(l);
                if (r.after != null) r.after.run();
            }
            case H_SV, H_HUE -> { dragKind = h.kind; dragRow = h.a; pick(h.kind, bx, by); }

            // ---- Button + field-side apply.
            case H_BTN -> { Row r = rows.get(h.a); if (r.act != null) r.act.run(); }
            default -> { }
        }
        return true;
    }

    private void slide(double bx) {
        // Rows are rebuilt every frame and the section may have changed mid-drag, so the stored
        // index is rechecked before use.
        if (dragRow >= rows.size()) return;
        Row r = rows.get(dragRow);
        if (r.type != RowType.SLIDER) return;
        Hit area = null;
        // The track geometry comes from the last drawn frame. If the dragged row has scrolled out
        // of view, it has no hit and the drag does nothing.
        for (Hit h : hits) if (h.kind == H_SLIDER && h.a == dragRow) area = h;
        if (area == null) return;
        // The slider hit is 3 units wider than the track on each side, so 3 is removed and the
        // width shrunk by 6 to map back onto the track. With a 200-wide track, a pointer 100 units
        // into the track gives t = 0.5, and points in the margins clamp to 0 or 1.
        double t = Math.max(0, Math.min(1, (bx - area.x - 3) / (area.w - 6.0)));
        double v = r.min + t * (r.max - r.min);
        // The value snaps to whole multiples of step, counted from zero rather than from min. For
        // example, 0.513 with step 0.05 rounds to 10 steps, giving 0.5. Step should be positive.
        r.set.accept((double) Math.round(v / r.step) * r.step);
    }

    private void pick(int kind, double bx, double by) {
        Hit area = null;
        // Only the last-registered region of this kind is used. With two pickers on screen, both
        // drag targets resolve to the later one.
        for (Hit h : hits) if (h.kind == kind) area = h;
        if (area == null) return;
        Row r = rows.get(area.a);
        HudLayout l = r.layout.get();
        float[] hsv = HudTheme.toHsv(l.customAccent);
        // The hue is seeded from the stored colour on the first pick, so a saturation/value drag
        // keeps the current hue.
        if (pickH < 0) pickH = hsv[0];
        float u = (float) Math.max(0, Math.min(1, (bx - area.x) / (area.w - 1.0)));
        if (kind == H_HUE) {
            // The hue is kept below 1 so it stays in the range [0, 1).
            pickH = Math.min(0.999f, u);
            // Saturation is floored at 0.05 and value at 0.2, so dragging the hue on a grey or
            // black colour still yields a visibly hued result.
            l.customAccent = HudTheme.hsv(pickH, Math.max(0.05f, hsv[1]), Math.max(0.2f, hsv[2])) & 0xFFFFFF;
        } else {
            float v = 1 - (float) Math.max(0, Math.min(1, (by - area.y) / (area.h - 1.0)));
            // customAccent holds RGB only. Alpha is masked off here and OR-ed back in where it is
            // drawn.
            l.customAccent = HudTheme.hsv(pickH, u, v) & 0xFFFFFF;
        }
        HudTheme.sync(l);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (dragKind == 0) return super.mouseDragged(e, dx, dy);
        double bx = e.x() / scale, by = e.y() / scale;
        if (dragKind == H_SLIDER) slide(bx); else pick(dragKind, bx, by);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (dragKind != 0) {
            int k = dragKind;
            dragKind = 0;
            // A slider's `after` runs once on release, not on every drag step.
            if (k == H_SLIDER) {
                // The row index is rechecked because the row list may have been rebuilt shorter
                // since the drag began.
                Row r = dragRow < rows.size() ? rows.get(dragRow) : null;
                if (r != null && r.after != null) r.after.run();
            }
            // Settings are saved once when any drag ends, not on every drag step.
            saveSettings();
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double smx, double smy, double sx, double sy) {
        if (sy == 0) return super.mouseScrolled(smx, smy, sx, sy);
        // Only a wheel right of the card skirt scrolls the rows, at 28 units per notch. Positive
        // sy (wheel up) moves toward the top, and the target is clamped on the next draw.
        if (smx / scale > cx + (CARD > 0 ? CARD : 0)) {
            scrollTarget -= (float) sy * 28f;
            return scrolledSection(sy);
        }
        return scrolledCard(sy);
    }

    /** Wheel over the content pane. */
    protected boolean scrolledSection(double sy) {
        return true;
    }

    /** Wheel over the card skirt. */
    protected boolean scrolledCard(double sy) {
        return true;
    }

    // ---- Keyboard ---------------------------------------------------------------------

    /** True while a field is focused or a key is being captured. */
    protected boolean typing() {
        return focusRow >= 0 || listening != null;
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        if (focusRow >= 0 && focusRow < rows.size()) {
            // Characters that are not allowed in chat are swallowed while a field has focus,
            // rather than passed on.
            if (!e.isAllowedChatCharacter()) return true;
            Row r = rows.get(focusRow);
            String v = r.text.get();
            // The length is checked before appending, so input stops once the text reaches 80
            // chars.
            if (v.length() < 80) r.setText.accept(v + e.codepointAsString());
            return true;
        }
        return super.charTyped(e);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        int k = e.key();
        if (listening != null) {
            // During capture, any key other than Esc is taken as the new binding and saved at
            // once.
            if (k == 256) { listening = null; return true; }                // Esc cancels
            if (k == 259 || k == 261) listening.setKey(InputConstants.UNKNOWN);  // Backspace/Delete clears
            else listening.setKey(InputConstants.getKey(e));
            KeyMapping.resetMapping();
            minecraft.options.save();
            flash = "Saved";
            listening = null;
            return true;
        }
        if (focusRow >= 0 && focusRow < rows.size()) {
            Row r = rows.get(focusRow);
            String v = r.text.get();
            if (k == 256) { focusRow = -1; return true; }                   // Esc drops focus
            // Both the main Enter key and keypad Enter drop focus and run the row action.
            if (k == 257 || k == 335) { focusRow = -1; if (r.act != null) r.act.run(); return true; }  // Enter applies
            if (k == 259) { if (!v.isEmpty()) r.setText.accept(v.substring(0, v.length() - 1)); return true; } // backspace
            // Ctrl+V appends the trimmed clipboard, cut to the same 80 chars as typing.
            if (e.hasControlDown() && k == 86) { String p = v + minecraft.keyboardHandler.getClipboard().trim(); r.setText.accept(p.substring(0, Math.min(80, p.length()))); return true; }
            // While a field has focus, every other key is consumed, so screen shortcuts do not
            // fire while typing.
            return true;
        }
        if (k == 267 || k == 266) {                                         // Page Down / Page Up cycle sections
            // order() must hold at least one entry, because both this cycle and init index into
            // it.
            int[] o = order();
            int idx = 0;
            for (int i = 0; i < o.length; i++) {
                if (o[i] == section) idx = i;
            }

            for (int n = 0; n < o.length; n++) {
                // Adding length - 1 steps back one without a negative modulo. With 4 sections at
                // index 0, Page Up gives (0 + 3) % 4 = 3. At most one full lap is tried, so with
                // no visible section the loop ends where it started.
                idx = (idx + (k == 267 ? 1 : o.length - 1)) % o.length;
                if (visible(o[idx])) break;
            }

            showSection(o[idx]);
            return true;
        }
        return super.keyPressed(e);
    }

    /**
     * The game keeps running behind the panel.
     */
    public boolean isPauseScreen() {
        return false;
    }

    public void onClose() {
        // Closing returns to the screen that opened the panel.
        minecraft.gui.setScreen(parent);
    }

    // ---- Automation hooks ---------------------------------------------------------------

    /** The panel card in screen coordinates. */
    public int[] cardRect() {
        // The panel keeps scaled units internally, so multiplying by scale gives screen
        // coordinates.
        return new int[]{Math.round(cx * scale), Math.round(cy * scale),
                Math.round(W * scale), Math.round(H * scale)};
    }

    /** Every live hit rect in screen coordinates, as {@code {x, y, w, h, kind, a}}. */
    public List<int[]> hitRects() {
        ArrayList<int[]> out = new ArrayList<>();
        for (Hit h : hits) out.add(new int[]{Math.round(h.x * scale), Math.round(h.y * scale),
                Math.round(h.w * scale), Math.round(h.h * scale), h.kind, h.a});
        return out;
    }

    /** Simulate a left-click on the first hit of a kind and row index. Goes through the normal
     * {@code mouseClicked} path; returns false when no such hit is live (wrong section or nothing
     * rendered). */
    public boolean clickHit(int kind, int a) {
        // A copy is iterated so that handlers run by the click cannot disturb the loop.
        for (Hit h : new ArrayList<>(hits)) {
            if (h.kind == kind && h.a == a) {
                MouseButtonEvent ev = new MouseButtonEvent((h.x + h.w / 2.0) * scale,
                        (h.y + h.h / 2.0) * scale, new MouseButtonInfo(0, 0));
                mouseClicked(ev, false);
                // The matching release ends any drag the click began, which also saves settings.
                mouseReleased(ev);
                return true;
            }
        }
        return false;
    }

    /** Scroll the content pane so {@code index} (into {@link #rows}) starts at the viewport top. */
    public void scrollToRow(int index) {
        float y = 0;
        for (int i = 0; i < Math.min(index, rows.size()); i++) {
            Row r = rows.get(i);
            // INFO rows wrap at the width the panel draws them at, as in panel().
            y += r.type == RowType.INFO ? infoHeight(r, bodyWidth() - 16) : r.height() + 2;
        }
        // Both values are set, so the view jumps with no glide. An out-of-range offset is clamped
        // on the next draw.
        scrollCur = y;
        scrollTarget = y;
    }

    /** Index into {@link #rows} (the last {@link #build} pass) of the row with the given label,
     * or -1. */
    public int rowIndex(String label) {
        // The first row with this label wins, searched in the list from the last build pass.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).label.equals(label)) return i;
        return -1;
    }

    /** {@link #clickHit(int, int)} that also matches the hit's sub-index {@code b}. */
    public boolean clickHit(int kind, int a, int b) {
        for (Hit h : new ArrayList<>(hits)) {
            if (h.kind == kind && h.a == a && h.b == b) {
                MouseButtonEvent ev = new MouseButtonEvent((h.x + h.w / 2.0) * scale,
                        (h.y + h.h / 2.0) * scale, new MouseButtonInfo(0, 0));
                mouseClicked(ev, false);
                mouseReleased(ev);
                return true;
            }
        }
        return false;
    }
}
