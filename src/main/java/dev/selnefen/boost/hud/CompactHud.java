/*
 * Builds and paints the compact HUD boxes, one per module, from static arrays indexed by module
 * ordinal. build fills a module's label, value and warn rows from the game, the system or fixed
 * placeholder text, then calls measure to size the box from those rows and the font. draw reads
 * the same rows and the cached width and height to paint the box at a translated, scaled origin.
 * The armor and held stacks captured by build are shared with anyItem and draw, so both pick the
 * same layout. width and height run a sample build for a module that has never been measured, so
 * draw works before any real build.
 */
package dev.selnefen.boost.hud;

import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hardware.HardwareInfo;
import dev.selnefen.boost.mobile.Glint;
import dev.selnefen.boost.monitor.FrameMonitor;
import dev.selnefen.boost.music.Music;
import dev.selnefen.boost.music.MusicDraw;
import dev.selnefen.boost.music.MusicState;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * The compact HUD modules: {@link #build} fills each module's label and value rows and
 * measures its box, {@link #width} and {@link #height} report that box, and {@link #draw}
 * paints the module at a given origin and scale.
 */
public final class CompactHud {

    /**
     * PAD is the inner margin on every side and LINE the vertical pitch of one text row; measure
     * and draw both use them, so changing one moves the box size and the text layout together.
     */
    static final int PAD = 4;
    static final int LINE = 10;

    /**
     * Every per-module array below has one slot per module, indexed by its ordinal.
     */
    private static final int N = HudModule.COUNT;

    /**
     * labels and values are parallel: row i of one pairs with row i of the other, and rows() walks
     * labels by the length of values, so each build must keep them the same length. A label may be
     * null or empty, which hides it.
     */
    private static final String[][] labels = new String[N][];
    private static final String[][] values = new String[N][];
    /** Per-row alarm flag, rebuilt with the rows. */
    private static final int[][] warn = new int[N][];
    /**
     * A cached size of 0 means never measured; width() and height() treat that as the cue to run a
     * sample build.
     */
    private static final int[] width = new int[N];
    private static final int[] height = new int[N];
    /** Builds a pending shrink has waited, so a module doesn't flicker by a pixel and back. */
    private static final int[] shrinkWait = new int[N];

    /** Equipment from the last build, drawn as item icons. */
    private static final ItemStack[] armor = new ItemStack[4];
    /**
     * Main-hand stack from the last real build, reset to EMPTY by a sample build so the module
     * falls back to text rows.
     */
    private static ItemStack held = ItemStack.EMPTY;
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    private static final String[] FACING = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
    /**
     * Indexed by yaw rounded to 45° steps: index 0 matches yaw 0 and each later entry is 45°
     * further.
     */
    private static final String[] FACING_LONG = {
            "South", "South-west", "West", "North-west", "North", "North-east", "East", "South-east"
    };

    static {
        // Seed each module with one row and a one-slot warn array, so rows() and measure can read
        // row 0 before any build.
        for (int i = 0; i < N; i++) {
            labels[i] = new String[] { "" };
            values[i] = new String[] { "…" };
            warn[i] = new int[1];
        }
        // Slots start as EMPTY, not null, so anyItem and draw can call isEmpty on every entry.
        Arrays.fill(armor, ItemStack.EMPTY);
    }

    private CompactHud() {
    }

    /** Box width of a module; measured from a sample build if it hasn't been built yet. */
    public static int width(int id) {
        // If a sample build is already running, buildSample returns at once, width stays 0 and the
        // floor below applies.
        if (width[id] == 0) {
            buildSample(id);
        }
        // Floor of 12 px, so an unmeasured or blank module still gets a visible box.
        return Math.max(12, width[id]);
    }

    public static int height(int id) {
        if (height[id] == 0) {
            buildSample(id);
        }
        // Floor of 10 px for the same reason as the width floor.
        return Math.max(10, height[id]);
    }

    // Set while buildSample() runs a sample build: guards against re-entry and keeps the
    // music branch from starting playback tracking during it.
    private static boolean building;

    private static void buildSample(int id) {
        // build can reach width() or height() again through the layout it reads; the flag stops a
        // second nested sample build.
        if (building) {
            return;
        }
        building = true;
        try {
            // The sample flag swaps live data for placeholder text; speed and session time are
            // passed as 0 because the sample branches don't read them.
            build(HudModule.ALL[id], savedLayout(), true, 0, 0);
        } finally {
            // Reset in finally, so a throwing build can't leave every later sample build blocked.
            building = false;
        }
    }

    private static HudLayout savedLayout() {
        return BoostConfig.get().hudLayout;
    }

    /**
     * Installing new arrays does two things: warn gets a fresh zeroed array matching the value
     * count, so any warn flag must be written after set or one; and the new label array's identity
     * invalidates labelWidth's cache.
     */
    private static void set(int id, String[] l, String[] v) {
        labels[id] = l;
        values[id] = v;
        warn[id] = new int[v.length];
    }

    private static void one(int id, String l, String v) {
        set(id, new String[] { l }, new String[] { v });
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Build: pull every value, set its size
    // ──────────────────────────────────────────────────────────────────────────

    static void build(HudModule m, HudLayout l, boolean sample, double speed, long sessionSeconds) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        int id = m.ordinal();
        // True only for a real build with a player and level; sample builds and menus take the
        // placeholder branches.
        boolean world = p != null && mc.level != null && !sample;

        switch (m) {
            case PERFORMANCE -> one(id, "FPS", sample ? "144" : Integer.toString(mc.getFps()));

            case MEMORY -> {
                Runtime r = Runtime.getRuntime();
                // Shifting by 20 turns bytes into MiB. With 1240 used and 4096 max the value reads
                // "30% 1240 MB"; Math.max(1, max) keeps the division away from zero.
                long used = (r.totalMemory() - r.freeMemory()) >> 20;
                long max = r.maxMemory() >> 20;
                one(id, "MEM", sample ? "41% 1240 MB" : used * 100 / Math.max(1, max) + "% " + used + " MB");
            }

            // recentMs(0) is the newest frame, the same sample the rightmost sparkline bar in draw
            // uses.
            case FRAME_TIMES -> one(id, "FRAME", sample
                    ? "16.7 ms" : String.format(Locale.ROOT, "%.1f ms", FrameMonitor.recentMs(0)));

            case GPU -> {
                // A non-positive or non-finite reading is shown as n/a rather than a number.
                double gpu = mc.getGpuUtilization();
                // A reading of 67.6 shows as "68%"; NaN, infinities, zero and negatives all show
                // "n/a".
                one(id, "GPU", sample ? "68%"
                        : (gpu > 0 && Double.isFinite(gpu) ? Math.round(gpu) + "%" : "n/a"));
            }

            case SESSION -> one(id, "SESSION", sample ? "24:08" : clock(sessionSeconds));

            case CLOCK -> one(id, "CLOCK",
                    LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));

            case BATTERY -> {
                // Mobile reads the battery through Glint, desktop through HardwareInfo.
                int b = Glint.MOBILE
                        ? Glint.battery : HardwareInfo.batteryPercent;
                boolean plugged = Glint.MOBILE
                        ? Glint.charging : !HardwareInfo.onBattery;
                // A negative percentage means unknown; a plugged device gets a trailing " +", so
                // 74 while charging reads "74% +".
                one(id, "BAT", sample ? "74%" : (b < 0 ? "n/a" : b + "%" + (plugged ? " +" : "")));
                // Written after one(), which replaced the warn array; the warn appears only at 15%
                // or less and unplugged.
                if (!sample && b >= 0 && b <= 15 && !plugged) {
                    warn[id][0] = 1;
                }
            }

            // "left | right" clicks per second.
            case CPS -> {
                long t = System.nanoTime();
                // Index 0 is the left button and 1 the right, the same indices the keystroke mouse
                // row passes.
                one(id, "CPS", sample ? "8 | 2"
                        : HudInput.count(0, t) + " | " + HudInput.count(1, t));
            }

            case RESOURCE_PACKS -> one(id, "PACKS", sample
                    ? "2" : Integer.toString(mc.options.resourcePacks.size()));

            // Reads the layout, not the world, so sample and real builds report the same count.
            case ACTIVE_MODULES -> one(id, "HUD", l.countVisible() + " on");

            case SERVER_ADDRESS -> {
                ServerData s = mc.getConnection() == null ? null : mc.getConnection().getServerData();
                // Streamer mode hides the address even in a sample build; a connection without
                // server data reads "Singleplayer".
                one(id, "IP", l.streamerMode ? "Hidden"
                        : (sample ? "play.example.net"
                        : s == null ? "Singleplayer" : s.ip));
            }

            case PING -> {
                String v = "Local";
                // "Local" stands for the integrated server and for any state without a world; a
                // missing player entry on a remote server gives "n/a".
                if (world && !mc.hasSingleplayerServer()) {
                    PlayerInfo info = mc.getConnection() == null ? null
                            : mc.getConnection().getPlayerInfo(p.getUUID());
                    v = info == null ? "n/a" : info.getLatency() + " ms";
                }
                one(id, "PING", sample ? "42 ms" : v);
            }

            case COORDINATES -> {
                // Streamer mode collapses all three rows into a single "Hidden" row.
                if (l.streamerMode) {
                    one(id, "XYZ", "Hidden");
                } else if (!world) {
                    set(id, new String[] { "X", "Y", "Z" }, new String[] { "128", "64", "-256" });
                } else {
                    set(id, new String[] { "X", "Y", "Z" }, new String[] {
                            Integer.toString(p.getBlockX()),
                            Integer.toString(p.getBlockY()),
                            Integer.toString(p.getBlockZ())
                    });
                }
            }

            // Yaw 100 gives round(2.22) = 2, "West 100°"; yaw -30 gives round(-0.67) = -1,
            // floorMod to 7, "South-east 330°". floorMod keeps negative and wrapped yaw inside
            // both tables.
            case DIRECTION -> one(id, "FACING", world
                    ? FACING_LONG[Math.floorMod(Math.round(p.getYRot() / 45f), 8)]
                    + " " + Math.floorMod(Math.round(p.getYRot()), 360) + "°"
                    : "North 180°");

            case BIOME -> one(id, "BIOME", world
                    ? pretty(mc.level.getBiome(p.blockPosition()).unwrapKey()
                    .map(key -> key.identifier().getPath()).orElse("unknown"))
                    : "Plains");

            case WORLD_TIME -> {
                // Tick 0 of the day is 06:00.
                long ticks = world ? Math.floorMod(mc.level.getOverworldClockTime(), 24_000L) : 500;
                // 13000 ticks gives hour (13 + 6) % 24 = 19 and minute 0, "19:00"; the sample 500
                // ticks gives "06:30".
                one(id, "TIME", String.format(Locale.ROOT, "%02d:%02d",
                        (ticks / 1000 + 6) % 24, ticks % 1000 * 60 / 1000));
            }

            // Ticks 0 to 23999 are day 1; 50000 ticks gives floorDiv 2, so "3". floorDiv rounds
            // toward negative infinity for negative clocks.
            case DAY_COUNTER -> one(id, "DAY", world
                    ? Long.toString(Math.floorDiv(mc.level.getOverworldClockTime(), 24_000L) + 1) : "24");

            // Speeds of 100 or more read "fast" and skip the formatted number.
            case SPEED -> one(id, "SPEED", world
                    ? (speed < 100 ? String.format(Locale.ROOT, "%.1f b/s", speed) : "fast")
                    : "4.3 b/s");

            case VITALS -> {
                if (!world) {
                    set(id, new String[] { "HP", "FOOD" }, new String[] { "20", "20 · 5.0" });
                } else {
                    set(id, new String[] { "HP", "FOOD" }, new String[] {
                            Integer.toString(Math.round(p.getHealth())),
                            p.getFoodData().getFoodLevel() + " · "
                                    + String.format(Locale.ROOT, "%.1f", p.getFoodData().getSaturationLevel())
                    });
                    // Row 0 is HP and row 1 FOOD; both flags are set after set() has made the
                    // zeroed warn array.
                    if (p.getHealth() <= 6f) {
                        warn[id][0] = 1;
                    }
                    if (p.getFoodData().getFoodLevel() <= 6) {
                        warn[id][1] = 1;
                    }
                }
            }

            case EFFECTS -> {
                if (!world) {
                    set(id, new String[] { "Speed II", "Haste I" }, new String[] { "1:24", "0:42" });
                } else {
                    ArrayList<String> ls = new ArrayList<>();
                    ArrayList<String> vs = new ArrayList<>();
                    ArrayList<Integer> bad = new ArrayList<>();
                    // At most five effects are listed; the loop stops as soon as the fifth is
                    // added.
                    for (MobEffectInstance e : p.getActiveEffects()) {
                        ls.add(e.getEffect().value().getDisplayName().getString()
                                + (e.getAmplifier() > 0 ? " " + roman(e.getAmplifier() + 1) : ""));
                        // Duration ticks are divided by 20 into seconds before clock() formats
                        // them.
                        vs.add(e.isInfiniteDuration() ? "∞" : clock(e.getDuration() / 20));
                        // Harmful effects are flagged 1; rows() then colours both the label and
                        // the value for this module.
                        bad.add(e.getEffect().value().isBeneficial() ? 0 : 1);
                        if (ls.size() == 5) {
                            break;
                        }
                    }
                    if (ls.isEmpty()) {
                        one(id, "EFFECTS", "none");
                    } else {
                        set(id, ls.toArray(String[]::new), vs.toArray(String[]::new));
                        // The flags are copied after set(), whose new warn array has the same
                        // length as the effect list.
                        for (int i = 0; i < bad.size(); i++) {
                            warn[id][i] = bad.get(i);
                        }
                    }
                }
            }

            case ARMOR -> {
                if (!world) {
                    // Clearing the stacks makes anyItem false, so the sample is drawn as text
                    // rows.
                    Arrays.fill(armor, ItemStack.EMPTY);
                    set(id, new String[] { "HEAD", "CHEST", "LEGS", "FEET" },
                            new String[] { "363", "528", "495", "429" });
                } else {
                    int n = 0;
                    // First pass counts worn pieces so the value array holds one entry per worn
                    // piece, head to feet, with no gaps.
                    for (int i = 0; i < 4; i++) {
                        armor[i] = p.getItemBySlot(SLOTS[i]);
                        if (!armor[i].isEmpty()) {
                            n++;
                        }
                    }
                    String[] vs = new String[Math.max(1, n)];
                    int k = 0;
                    for (int i = 0; i < 4; i++) {
                        if (!armor[i].isEmpty()) {
                            // A piece that can't take damage gets an empty value and is drawn as
                            // an icon only.
                            vs[k++] = armor[i].isDamageableItem()
                                    ? Integer.toString(armor[i].getMaxDamage() - armor[i].getDamageValue()) : "";
                        }
                    }
                    // No armor at all leaves one slot, filled with a text row.
                    if (n == 0) {
                        vs[0] = "No armor";
                    }
                    set(id, new String[vs.length], vs);
                    // At most 10% durability left.
                    int j = 0;
                    // j follows the same compacted order as the value array, so warn[id][j] lines
                    // up with the right row. The rule is remaining × 10 ≤ max: max 363 with 330
                    // damage leaves 33, and 330 ≤ 363 flags it.
                    for (int i = 0; i < 4; i++) {
                        if (!armor[i].isEmpty()) {
                            ItemStack a = armor[i];
                            if (a.isDamageableItem() && (a.getMaxDamage() - a.getDamageValue()) * 10 <= a.getMaxDamage()) {
                                warn[id][j] = 1;
                            }
                            j++;
                        }
                    }
                }
            }

            case HELD_ITEM -> {
                if (!world) {
                    held = ItemStack.EMPTY;
                    one(id, "HAND", "Pickaxe 1561");
                } else {
                    held = p.getMainHandItem();
                    // Checked in order: an empty hand, then durability as "remaining / max", then
                    // a count above one as "x12", else the item's name.
                    String v = held.isEmpty() ? "Empty hand"
                            : held.isDamageableItem()
                            ? (held.getMaxDamage() - held.getDamageValue()) + " / " + held.getMaxDamage()
                            : held.getCount() > 1 ? "x" + held.getCount() : held.getHoverName().getString();
                    // The empty label leaves no label column, so the value sits next to the icon.
                    one(id, "", v);
                    // Same 10% durability rule as the armor rows.
                    if (held.isDamageableItem() && (held.getMaxDamage() - held.getDamageValue()) * 10 <= held.getMaxDamage()) {
                        warn[id][0] = 1;
                    }
                }
            }

            case MUSIC -> {
                MusicState s = Music.state();
                if (s.hasSong()) {
                    set(id, new String[] { "", "" }, new String[] {
                            s.title(), s.artist().isEmpty() ? s.app() : s.artist()
                    });
                } else {
                    set(id, new String[] { "", "" }, new String[] {
                            sample ? "Midnight Drive" : "Nothing playing",
                            sample ? "Glint Radio"
                                    : (Music.problem().isEmpty() ? "Spotify · YouTube" : "Unavailable")
                    });
                }
                // A sample build from buildSample() must not start the music source. Only a real build
                // does.
                if (!building) {
                    Music.ensureStarted();
                }
            }

            // Keystrokes are sized and drawn from fixed geometry; the empty row only keeps the
            // arrays valid.
            case KEYSTROKES -> one(id, "", "");
        }

        // Runs after every case, so the cached size always follows the rows just set; l.labels
        // decides whether the label column counts.
        measure(m, mc.font, l.labels);
    }

    /**
     * Only ARMOR and HELD_ITEM call this. It reads the stacks stored by the last build, so measure
     * and draw pick the same layout from them.
     */
    private static boolean anyItem(HudModule m) {
        if (m == HudModule.HELD_ITEM) {
            return !held.isEmpty();
        }
        for (ItemStack a : armor) {
            if (!a.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The label array each cached width in {@link #labelW} was measured for. */
    private static final String[][] labelWKey = new String[N][];
    private static final int[] labelW = new int[N];

    /**
     * Width of a module's widest label, or 0 when labels are hidden. Cached until the
     * module's label array is replaced.
     */
    private static int labelWidth(int id, Font font, boolean show) {
        if (!show) return 0;
        // Compares array identity, not contents; labelWKey starts null, so the first call for each
        // module always measures.
        if (labelWKey[id] == labels[id]) return labelW[id];
        int w = 0;
        for (String s : labels[id]) {
            // Null and empty labels add no width. When every label is empty, lw stays 0 and
            // callers also drop the 4 px gap after the label column.
            if (s != null && !s.isEmpty()) w = Math.max(w, font.width(s));
        }
        labelWKey[id] = labels[id];
        labelW[id] = w;
        return w;
    }

    private static void measure(HudModule m, Font font, boolean showLabels) {
        int id = m.ordinal();

        int w, h;
        switch (m) {
            case FRAME_TIMES -> {
                int lw = labelWidth(id,font,showLabels);
                // The floor of 72 is PAD × 2 plus 32 sparkline bars at 2 px pitch, so the strip
                // always fits.
                w = Math.max(72, PAD * 2 + lw + (lw > 0 ? 4 : 0) + font.width(values[id][0]));
                // 36 px in all: the text row at the top and bars up to 16 px rising from h - PAD.
                h = PAD * 2 + 28; // value row + sparkline strip
            }

            case ARMOR, HELD_ITEM -> {
                if (!anyItem(m)) {
                    int lw = labelWidth(id,font,showLabels);
                    int vw = 0;
                    for (String v : values[id]) {
                        vw = Math.max(vw, font.width(v));
                    }
                    w = PAD * 2 + lw + (lw > 0 ? 4 : 0) + vw;
                    // Three rows give 8 + 30 - 1 = 37; the -1 drops the spacing after the last
                    // row.
                    h = PAD * 2 + values[id].length * LINE - 1;
                } else if (m == HudModule.HELD_ITEM) {
                    // 16 px icon at x+4, value at x+23 - one row, icon height.
                    w = 23 + 4 + font.width(values[id][0]);
                    h = PAD * 2 + 16;
                } else {
                    // One 16 px row per worn piece.
                    int rows = values[id].length;
                    int vw = 0;
                    for (String v : values[id]) vw = Math.max(vw, font.width(v));
                    // The 3 px gap matches draw's text offset of 19 = 16 + 3; when every worn
                    // piece is undamageable, vw is 0 and the box is just the icon column.
                    w = PAD * 2 + 16 + (vw > 0 ? 3 + vw : 0);
                    h = PAD * 2 + rows * 16;
                }
            }

            case MUSIC -> {
                int tw = Math.max(font.width(values[id][0]), font.width(values[id][1]));
                // draw clips each line to w - (PAD + 28) - PAD, which works out to this capped
                // text width.
                w = PAD * 2 + 28 + Math.min(120, tw); // 24 px cover + gap
                h = PAD * 2 + 28;
            }

            case KEYSTROKES -> {
                int k = 20, gap = 2;
                // With k = 20 and gap = 2 the box is 8 + 60 + 4 = 72 px wide.
                w = PAD * 2 + 3 * k + 2 * gap;
                // WASD block + a full-width mouse row + a slim jump bar.
                h = PAD * 2 + 2 * (k + gap) + 14 + gap + 7;
            }

            default -> {
                int lw = labelWidth(id,font,showLabels);
                int vw = 0;
                for (String v : values[id]) {
                    vw = Math.max(vw, font.width(v));
                }
                w = PAD * 2 + lw + (lw > 0 ? 4 : 0) + vw;
                h = PAD * 2 + values[id].length * LINE - 1;
            }
        }

        // Growth is instant; a shrink waits until it exceeds 10 px or has lasted 6 builds,
        // so changing text doesn't jitter the box.
        if (w >= width[id] || width[id] - w > 10 || ++shrinkWait[id] > 6) {
            width[id] = w;
            shrinkWait[id] = 0;
        }
        height[id] = h;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Draw - same content as build's measure, just at a known origin
    // ──────────────────────────────────────────────────────────────────────────

    static void draw(GuiGraphicsExtractor g, HudLayout l, int id, int x, int y, float scale) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        HudModule m = HudModule.ALL[id];
        // May run a sample build if this module was never measured.
        int w = width(id);
        int h = height(id);

        // The plate needs its per-module switch on, a theme other than 2, and a positive opacity.
        boolean bg = l.backgrounds[id] && l.theme != 2 && l.opacity > 0; // theme 2 = no plate
        boolean paper = l.theme == 1 && bg; // light theme - dark ink, grey labels
        int value = paper ? 0xFF151513 : 0xFFEDEBE6;
        int label = paper ? 0xFF4A4843 : HudTheme.ACCENT;
        int bad = paper ? 0xFFB0442F : 0xFFFF8A75; // dark red on paper, light coral on glass
        // Never a shadow on paper; otherwise it follows the setting, and is forced on when
        // there's no plate behind the text.
        boolean shadow = !paper && (l.textShadow || !bg);

        // Translate then scale, so the local box (0..w, 0..h) grows about x, y; the pop at the end
        // restores the pose for the next module.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);

        // The dark plate is drawn at 62% of the chosen opacity.
        if (bg) {
            // On glass an opacity of 200 becomes round(200 × 0.62) = 124; the paper plate uses the
            // full opacity.
            HudTheme.pill(g, 0, 0, w, h, paper
                    ? HudTheme.alpha(0xFFE8E5DD, l.opacity)
                    : HudTheme.alpha(0xFF0B0B0A, Math.round(l.opacity * 0.62f)));
        }

        switch (m) {
            case FRAME_TIMES -> {
                rows(g, l, font, id, value, label, bad, shadow, 0);
                // 32 bars at 2 px pitch along the bottom edge.
                for (int n = 0; n < 32; n++) {
                    float ms = FrameMonitor.recentMs(31 - n); // oldest bar left, newest right
                    // ms / 3 rounded and clamped to 1..16: 16.7 ms draws 6 px, 60 ms would be 20
                    // and is capped at 16.
                    int bar = Math.min(16, Math.max(1, Math.round(ms / 3f)));
                    // Each bar is 1 px wide; above 50 ms it takes the warn colour, above 33 ms
                    // amber, otherwise the accent.
                    g.fill(PAD + n * 2, h - PAD - bar, PAD + n * 2 + 1, h - PAD,
                            ms > 50 ? bad : ms > 33 ? 0xFFD9B26A : HudTheme.ACCENT);
                }
            }

            case ARMOR, HELD_ITEM -> {
                if (!anyItem(m)) {
                    rows(g, l, font, id, value, label, bad, shadow, 0);
                } else if (m == HudModule.HELD_ITEM) {
                    g.item(held, PAD, PAD);
                    // x PAD + 19 matches the 23 px offset measure used; y + 4 sets the text beside
                    // the 16 px icon.
                    g.text(font, values[id][0], PAD + 19, PAD + 4, warn[id][0] == 1 ? bad : value, shadow);
                } else {
                    // Inventory slots, collapsed: an empty piece costs no row.
                    int row = 0;
                    // Empty slots are skipped without advancing row, so values and warn, built in
                    // the same compacted order, line up.
                    for (int i = 0; i < 4; i++) {
                        if (!armor[i].isEmpty()) {
                            int yy = PAD + row * 16;
                            g.item(armor[i], PAD, yy);
                            String v = values[id][row];
                            g.text(font, v, PAD + 19, yy + 4, warn[id][row] == 1 ? bad : value, shadow);
                            row++;
                        }
                    }
                    if (row == 0) {
                        g.text(font, values[id][0], PAD, PAD + 4, value, shadow);
                    }
                }
            }

            case MUSIC -> {
                MusicState s = Music.state();

                // 24 px cover art.
                MusicDraw.cover(g, PAD, PAD, 24);

                // Text starts after the 24 px cover and a 4 px gap.
                int tx = PAD + 28;
                // The room left in the cached box; plainSubstrByWidth cuts longer lines rather
                // than letting them overflow.
                int tw = w - tx - PAD;
                g.text(font, font.plainSubstrByWidth(values[id][0], tw), tx, PAD + 2, value, shadow);
                g.text(font, font.plainSubstrByWidth(values[id][1], tw), tx, PAD + 13,
                        paper ? 0xFF4A4843 : 0xFFB5B2AA, shadow);

                // Progress bar; a fixed placeholder fill while nothing is playing.
                float t = s.hasSong() ? s.progress() : 0.38f;
                // A 2 px track centred on h - PAD, filled from the left in proportion to t: w =
                // 100 and t = 0.5 fill 46 px.
                g.fill(PAD, h - PAD - 1, w - PAD, h - PAD + 1, paper ? 0x40000000 : 0x40FFFFFF);
                g.fill(PAD, h - PAD - 1, PAD + Math.round((w - PAD * 2) * t), h - PAD + 1, HudTheme.ACCENT);
            }

            case KEYSTROKES -> keystrokes(g, l, font, paper, shadow);

            default -> rows(g, l, font, id, value, label, bad, shadow, 0);
        }

        g.pose().popMatrix();
    }

    private static void rows(GuiGraphicsExtractor g, HudLayout l, Font font, int id,
                             int value, int label, int bad, boolean shadow, int top) {
        // Values start after the widest label plus a 4 px gap, so they line up across rows; with
        // labels hidden they start at PAD.
        int lw = labelWidth(id,font,l.labels);
        int vx = PAD + lw + (lw > 0 ? 4 : 0);
        for (int i = 0; i < values[id].length; i++) {
            int yy = PAD + top + i * LINE;
            String lab = labels[id][i];
            // Only EFFECTS tints a flagged label; other modules tint just the value.
            if (l.labels && lab != null && !lab.isEmpty()) {
                g.text(font, lab, PAD, yy,
                        warn[id][i] == 1 && HudModule.ALL[id] == HudModule.EFFECTS ? bad : label, shadow);
            }
            g.text(font, values[id][i], vx, yy, warn[id][i] == 1 ? bad : value, shadow);
        }
    }

    /**
     * W above A/S/D, then LMB/RMB spanning the WASD block's full width, then a slim jump bar.
     * Pressed keys get the accent pill and the on-accent label colour.
     */
    private static void keystrokes(GuiGraphicsExtractor g, HudLayout l, Font font, boolean paper, boolean shadow) {
        Options o = Minecraft.getInstance().options;
        int x0 = PAD, y0 = PAD;
        int k = 20, gap = 2;
        // Three 20 px keys and two 2 px gaps give 64 px, the width of the WASD block and the mouse
        // and jump rows.
        int full = 3 * k + 2 * gap;

        // W sits over the middle column; A, S and D share the second row, one key plus gap lower.
        key(g, font, o.keyUp.isDown(), label(o.keyUp, "W"), x0 + k + gap, y0, k, k, paper, shadow);
        key(g, font, o.keyLeft.isDown(), label(o.keyLeft, "A"), x0, y0 + k + gap, k, k, paper, shadow);
        key(g, font, o.keyDown.isDown(), label(o.keyDown, "S"), x0 + k + gap, y0 + k + gap, k, k, paper, shadow);
        key(g, font, o.keyRight.isDown(), label(o.keyRight, "D"), x0 + 2 * (k + gap), y0 + k + gap, k, k,
                paper, shadow);

        long t = System.nanoTime();
        int my = y0 + 2 * (k + gap);
        // (64 - 2) / 2 = 31 and 64 - 31 - 2 = 31; with an odd full width the right button takes
        // the extra pixel.
        int leftW = (full - gap) / 2;
        int rightW = full - leftW - gap;
        key(g, font, o.keyAttack.isDown(), clicks(font, HudInput.count(0, t), "LMB", leftW),
                x0, my, leftW, 14, paper, shadow);
        key(g, font, o.keyUse.isDown(), clicks(font, HudInput.count(1, t), "RMB", rightW),
                x0 + leftW + gap, my, rightW, 14, paper, shadow);

        int sy = my + 14 + gap;
        boolean jump = o.keyJump.isDown();
        // The jump bar is 7 px tall and full width; a 1 px line inset 18 px from each end runs
        // through its middle.
        HudTheme.pill(g, x0, sy, full, 7, jump ? HudTheme.ACCENT : paper ? 0x30000000 : 0x40FFFFFF);
        g.fill(x0 + 18, sy + 3, x0 + full - 18, sy + 4,
                jump ? HudTheme.ON_ACCENT : paper ? 0xFF4A4843 : 0xFFB5B2AA);
    }

    /** A mouse button's text: its name while idle, else "n CPS", or just n when that doesn't fit. */
    private static String clicks(Font font, int n, String idle, int w) {
        if (n == 0) return idle;
        String s = n + " CPS";
        // w - 2 matches key()'s clip width, so "12 CPS" only appears when it won't be cut and
        // shortens to "12" otherwise.
        return font.width(s) <= w - 2 ? s : Integer.toString(n);
    }

    private static String label(KeyMapping key, String fallback) {
        String s = key.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        // Bound names over three characters, such as a four-letter key name, fall back to the
        // given letter.
        return s.length() <= 3 ? s : fallback;
    }

    private static void key(GuiGraphicsExtractor g, Font font, boolean down, String text,
                            int x, int y, int w, int h, boolean paper, boolean shadow) {
        HudTheme.pill(g, x, y, w, h, down ? HudTheme.ACCENT
                : paper ? 0x30000000 : 0x40FFFFFF);
        int c = down ? HudTheme.ON_ACCENT : paper ? 0xFF151513 : 0xFFEDEBE6;
        // Clipped 1 px inside each edge; pressed keys drop the shadow on the accent colour.
        String s = font.plainSubstrByWidth(text, w - 2);
        // Centres the text: for a 20 px key, y + (20 - 8) / 2 + 1 = y + 7; the +1 in x rounds an
        // odd slack to the right.
        g.text(font, s, x + (w - font.width(s) + 1) / 2, y + (h - 8) / 2 + 1,
                c, shadow && !down);
    }

    // ── formatting ──────────────────────────────────────────────────────────────

    private static String pretty(String v) {
        if (v.isEmpty()) {
            return "Unknown";
        }
        // Only underscores change and only the first character is upper-cased: "dark_forest"
        // becomes "Dark forest".
        String s = v.replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String clock(long seconds) {
        // Negative input clamps to 0; under an hour 84 reads "1:24", and 3725 reads "1:02:05".
        seconds = Math.max(0, seconds);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String roman(int n) {
        // Numerals cover 1 to 5; any other level prints as digits, so 10 reads "10".
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(n);
        };
    }
}
