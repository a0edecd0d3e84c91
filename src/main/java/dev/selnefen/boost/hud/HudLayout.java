/*
 * Holds the saved HUD settings as arrays indexed by HudModule ordinal, plus single values for
 * appearance. Field initializers build the defaults. sanitize resizes the arrays to the current
 * module and board-slot counts through extend, then clamps every value into range. preset rebuilds
 * the enabled set and positions, then calls sanitize itself. copy and sameAs duplicate and compare
 * every field so callers can tell whether a layout was edited.
 */
package dev.selnefen.boost.hud;

/**
 * The glass HUD: per-module enabled flags, fractional positions (0..1 of the
 * screen), panel backgrounds and a global scale/opacity/theme.
 *
 * <p>{@link #sanitize} repairs legacy or partial objects.
 */
public final class HudLayout {
    /**
     * Titles in declaration order, so NAMES[i] labels the module whose ordinal is i.
     */
    public static final String[] NAMES = java.util.Arrays.stream(HudModule.ALL)
            .map(module -> module.title)
            .toArray(String[]::new);

    public float[] x = defaultsX();
    public float[] y = defaultsY();
    public boolean[] enabled = defaultsEnabled();
    public boolean[] backgrounds = booleans(true);
    public float[] widgetScale = scales();

    public float scale = 1.0f;       // global multiplier
    public int opacity = 80;          // background opacity %, 0..100
    public int theme = 0;             // 0..2
    public boolean snap = true;
    public boolean guides = true;
    public boolean showInChat = true;
    public boolean showInInventory = true;
    public boolean streamerMode = false;
    public boolean tooltips = true;

    public int snapDistance = 4;      // 2..16
    public int accent = 1;            // HudTheme.ACCENT_NAMES index
    public int customAccent = 0xBFFFA1; // 24-bit RGB
    public int style = 0;             // 0 compact pills · 1 roomy cards
    public int corners = 0;           // 0..2
    public boolean labels = true;
    public boolean textShadow = true;
    public boolean avoidOverlap = true;

    public static final int BOARD_SLOTS = 10;
    /**
     * -1 marks a board slot with no stored position; sanitize resets both coordinates of a slot
     * together.
     */
    public float[] boardX = autoBoard();
    public float[] boardY = autoBoard();
    public boolean[] boardCollapsed = new boolean[BOARD_SLOTS];

    private static float[] defaultsX() {
        float[] a = new float[HudModule.COUNT];
        // alternate between the left and right edges
        for (int i = 0; i < a.length; i++) a[i] = (i % 2);
        // These overrides replace the left/right alternation for a few modules; with i % 2, even
        // ordinals start at 0 and odd ones at 1.
        a[HudModule.COORDINATES.ordinal()] = 0.0f;
        a[HudModule.PING.ordinal()] = 1.0f;
        a[HudModule.MEMORY.ordinal()] = 1.0f;
        a[HudModule.ARMOR.ordinal()] = 1.0f;
        a[HudModule.FRAME_TIMES.ordinal()] = 0.0f;
        return a;
    }

    private static float[] defaultsY() {
        float[] a = new float[HudModule.COUNT];
        // two modules per row, rows 0.14 apart, capped at 0.9
        for (int i = 0; i < a.length; i++) a[i] = Math.min(0.9f, (i / 2) * 0.14f);
        a[HudModule.COORDINATES.ordinal()] = 0.28f;
        a[HudModule.PING.ordinal()] = 0.0f;
        a[HudModule.MEMORY.ordinal()] = 0.38f;
        a[HudModule.ARMOR.ordinal()] = 0.76f;
        a[HudModule.FRAME_TIMES.ordinal()] = 0.80f;
        return a;
    }

    private static boolean[] defaultsEnabled() {
        boolean[] a = new boolean[HudModule.COUNT];
        a[HudModule.PERFORMANCE.ordinal()] = true;
        return a;
    }

    private static boolean[] booleans(boolean v) {
        boolean[] a = new boolean[HudModule.COUNT];
        java.util.Arrays.fill(a, v);
        return a;
    }

    private static float[] scales() {
        float[] a = new float[HudModule.COUNT];
        java.util.Arrays.fill(a, 1.0f);
        return a;
    }

    private static float[] autoBoard() {
        float[] a = new float[BOARD_SLOTS];
        java.util.Arrays.fill(a, -1.0f);
        return a;
    }

    /**
     * Copies the overlapping prefix of old into the fresh defaults array. A shorter saved array
     * keeps its values and gains defaults for new modules, a longer one is cut, and null yields
     * plain defaults.
     */
    private static float[] extend(float[] old, float[] defaults) {
        if (old != null) System.arraycopy(old, 0, defaults, 0, Math.min(old.length, defaults.length));
        return defaults;
    }

    private static boolean[] extend(boolean[] old, boolean[] defaults) {
        if (old != null) System.arraycopy(old, 0, defaults, 0, Math.min(old.length, defaults.length));
        return defaults;
    }

    /** Keeps the layout usable when loaded from older or partial data. */
    public void sanitize() {
        // Arrays are resized before the index loops below, which read COUNT and BOARD_SLOTS
        // entries and would otherwise go out of bounds.
        if (x == null || x.length != HudModule.COUNT) x = extend(x, defaultsX());
        if (y == null || y.length != HudModule.COUNT) y = extend(y, defaultsY());
        if (enabled == null || enabled.length != HudModule.COUNT) enabled = extend(enabled, defaultsEnabled());
        if (backgrounds == null || backgrounds.length != HudModule.COUNT) backgrounds = extend(backgrounds, booleans(true));
        if (widgetScale == null || widgetScale.length != HudModule.COUNT) widgetScale = extend(widgetScale, scales());
        for (int i = 0; i < HudModule.COUNT; i++) {
            x[i] = clamp(x[i]);
            y[i] = clamp(y[i]);
            // Non-finite scales such as NaN fall back to 1.0; finite ones are held to 0.65..2.0,
            // so 3.0 becomes 2.0.
            widgetScale[i] = Float.isFinite(widgetScale[i])
                    ? Math.max(0.65f, Math.min(2.0f, widgetScale[i])) : 1.0f;
        }
        if (boardX == null || boardX.length != BOARD_SLOTS) boardX = extend(boardX, autoBoard());
        if (boardY == null || boardY.length != BOARD_SLOTS) boardY = extend(boardY, autoBoard());
        if (boardCollapsed == null || boardCollapsed.length != BOARD_SLOTS) boardCollapsed = extend(boardCollapsed, new boolean[BOARD_SLOTS]);
        for (int i = 0; i < BOARD_SLOTS; i++) {
            // A slot is kept only when both coordinates are finite and in 0..1, so boardX 0.5 with
            // boardY 1.2 ends as -1 and -1.
            if (!Float.isFinite(boardX[i]) || boardX[i] > 1) boardX[i] = -1;
            if (!Float.isFinite(boardY[i]) || boardY[i] > 1) boardY[i] = -1;
            if (boardX[i] < 0 || boardY[i] < 0) boardX[i] = boardY[i] = -1;
        }
        accent = Math.max(0, Math.min(HudTheme.ACCENT_NAMES.length - 1, accent));
        style = Math.max(0, Math.min(1, style));
        corners = Math.max(0, Math.min(2, corners));
        // Drops any bits above the 24-bit RGB value.
        customAccent &= 0xFFFFFF;
        scale = Float.isFinite(scale) ? Math.max(0.75f, Math.min(2.0f, scale)) : 1.0f;
        snapDistance = Math.max(2, Math.min(16, snapDistance));
        opacity = Math.max(0, Math.min(100, opacity));
        theme = Math.max(0, Math.min(2, theme));
    }

    private static float clamp(float v) {
        return Float.isFinite(v) ? Math.max(0.0f, Math.min(1.0f, v)) : 0.0f;
    }

    public int countEnabled() {
        int n = 0;
        for (boolean e : enabled) if (e) n++;
        return n;
    }

    public boolean visible(int id) {
        // Streamer mode hides COORDINATES and SERVER_ADDRESS even while they stay enabled, leaving
        // enabled[] untouched.
        return enabled[id] && !(streamerMode
                && (id == HudModule.COORDINATES.ordinal() || id == HudModule.SERVER_ADDRESS.ordinal()));
    }

    public int countVisible() {
        int n = 0;
        for (int id = 0; id < HudModule.COUNT; id++) if (visible(id)) n++;
        return n;
    }

    public void preset(int p) { preset(p, 427, 240); }

    /** Replaces the enabled set and stacks it into two columns for the given height. */
    public void preset(int p, int width, int height) {
        java.util.Arrays.fill(enabled, false);
        // Ids are ordinals, so reordering HudModule changes which modules each preset turns on;
        // any unlisted preset number turns on only ordinal 0.
        int[] ids = switch (p) {
            case 1 -> new int[] {0, 1, 2, 4, 6, 10};
            case 2 -> new int[] {0, 3, 5, 12, 14};
            case 3 -> new int[] {0, 1, 6, 7, 10, 18, 22};
            case 4 -> new int[] {0, 2, 4, 16, 17};
            case 5 -> new int[] {0, 2, 4, 12, 13};
            default -> new int[] {0};
        };
        // Only preset 5 turns streamer mode on; every other preset turns it off.
        streamerMode = p == 5;
        // each column stacks on its own cursor; roomy cards shrink (down to
        // 0.65) when the taller column would not fit the height
        float[] total = {0, 0};
        // Modules alternate columns by list position; each adds its style height plus a 6 px roomy
        // or 3 px compact gap to its column total.
        for (int i = 0; i < ids.length; i++) {
            total[i % 2] += presetHeight(ids[i]) + (style == 1 ? 6 : 3);
        }
        // Example: roomy style, height 240 and tallest column 200 give (240 - 80) / 200 = 0.8. A
        // small height bottoms out at 0.65, and compact style always keeps 1.
        float fit = style == 1
                ? Math.min(1f, Math.max(0.65f, (height - 80f) / Math.max(total[0], total[1])))
                : 1f;
        // Column cursors in pixels; in roomy style the right column starts 28 px lower than the
        // left.
        float[] used = {4f, style == 1 ? 32f : 4f};
        int order = 0;
        for (int id : ids) {
            enabled[id] = true;
            // Dividing by the global scale makes the two scales multiply to fit. sanitize then
            // raises results below 0.65, so global scale 2 with fit 1 stores 0.65, not 0.5.
            widgetScale[id] = fit / scale;
            int side = (order++ % 2);
            x[id] = side;
            // Turns the pixel cursor into a fraction of the vertical travel left for this widget,
            // so the first module in a column gets 0. In compact style at height 240, the second
            // left module after a 17 px first gets (24 - 4) / (240 - h - 8). The max keeps the
            // divisor at least 1.
            y[id] = (used[side] - 4f) / Math.max(1f, height - presetHeight(id) * fit - 8f);
            used[side] += presetHeight(id) * fit + (style == 1 ? 6 : 3);
        }
        // Clamps the new fractions and widget scales into range.
        sanitize();
    }

    private int presetHeight(int id) {
        return style == 1 ? HudModule.ALL[id].height() : HudModule.ALL[id].compactHeight();
    }

    /**
     * Arrays are cloned, so later edits to either layout leave the other alone.
     */
    public HudLayout copy() {
        HudLayout out = new HudLayout();
        out.x = x.clone();
        out.y = y.clone();
        out.enabled = enabled.clone();
        out.backgrounds = backgrounds.clone();
        out.widgetScale = widgetScale.clone();
        out.scale = scale;
        out.opacity = opacity;
        out.theme = theme;
        out.snap = snap;
        out.guides = guides;
        out.showInChat = showInChat;
        out.showInInventory = showInInventory;
        out.streamerMode = streamerMode;
        out.tooltips = tooltips;
        out.snapDistance = snapDistance;
        out.accent = accent;
        out.customAccent = customAccent;
        out.style = style;
        out.corners = corners;
        out.labels = labels;
        out.textShadow = textShadow;
        out.avoidOverlap = avoidOverlap;
        out.boardX = boardX.clone();
        out.boardY = boardY.clone();
        out.boardCollapsed = boardCollapsed.clone();
        return out;
    }

    /**
     * Compares exactly the fields copy() copies; a new field must be added to both, or a changed
     * layout may compare as unchanged.
     */
    public boolean sameAs(HudLayout other) {
        return java.util.Arrays.equals(x, other.x)
                && java.util.Arrays.equals(y, other.y)
                && java.util.Arrays.equals(enabled, other.enabled)
                && java.util.Arrays.equals(backgrounds, other.backgrounds)
                && java.util.Arrays.equals(widgetScale, other.widgetScale)
                && scale == other.scale
                && opacity == other.opacity
                && theme == other.theme
                && snap == other.snap
                && guides == other.guides
                && showInChat == other.showInChat
                && showInInventory == other.showInInventory
                && streamerMode == other.streamerMode
                && tooltips == other.tooltips
                && snapDistance == other.snapDistance
                && accent == other.accent
                && customAccent == other.customAccent
                && style == other.style
                && corners == other.corners
                && labels == other.labels
                && textShadow == other.textShadow
                && avoidOverlap == other.avoidOverlap
                && java.util.Arrays.equals(boardX, other.boardX)
                && java.util.Arrays.equals(boardY, other.boardY)
                && java.util.Arrays.equals(boardCollapsed, other.boardCollapsed);
    }
}
