package dev.selnefen.boost.hud;

import dev.selnefen.boost.music.MusicOverlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Places the HUD widgets: each widget keeps the spot it was dropped on, and
 * when overlap avoidance is on it gets nudged to the nearest free slot around
 * it if it would overlap something reserved (hotbar, music bar, status
 * effects) or another widget.
 */
public final class HudPlacer
{
    /** Breathing room (px) kept between widgets and from the reserved strips. */
    public static final int GAP = 2;

    private HudPlacer() {}

    /** Rectangles ({@code x, y, w, h}) of every visible widget, placing {@code first} before the rest. */
    public static int[][] place(HudLayout l, int sw, int sh, int first)
    {
        int[][] out = new int[HudModule.COUNT][];
        ArrayList<int[]> placed = new ArrayList<>();
        if (l.avoidOverlap) placed.addAll(reserved(sw, sh));
        // Everything from this index on is a widget; entries below it are the reserved strips,
        // which only the first widget is allowed to ignore.
        int reservedCount = placed.size();

        // Pass 0 places {@code first} (skipped when it is negative); the later
        // passes walk every other module, so they settle one at a time around
        // whatever is already placed.
        for (int pass = 0; pass < HudModule.COUNT + 1; pass++) {
            int id = pass == 0 ? first : pass - 1;
            // Skip a negative first, skip first again on the later passes since pass 0 already
            // placed it, and skip hidden modules, whose out entry stays null.
            if (id < 0 || pass > 0 && id == first || !l.visible(id)) continue;
            float s = PerfHud.effectiveScale(l, id, sw, sh);
            int w = Math.round(PerfHud.widgetWidth(l, id) * s), h = Math.round(PerfHud.widgetHeight(l, id) * s);
            int[] r = {PerfHud.left(l, id, sw, sh), PerfHud.top(l, id, sw, sh), w, h};
            if (l.avoidOverlap) settle(r, placed, sw, sh,
                    pass == 0 ? reservedCount : 0); // the first one ignores the reserved strips and stays put
            out[id] = r;
            placed.add(r);
        }
        return out;
    }

    /** The strips widgets must keep out of. */
    public static List<int[]> reserved(int sw, int sh)
    {
        ArrayList<int[]> list = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        // The 186 px hotbar is centred, so its left edge is half of 186 (93) left of the middle;
        // it spans the bottom 41 px.
        list.add(new int[] {sw / 2 - 93, sh - 41, 186, 41}); // hotbar
        if (MusicOverlay.topBarVisible())
            list.add(MusicOverlay.topBarRect(sw)); // music player top bar
        LocalPlayer p = mc.player;
        if (p != null && !p.getActiveEffects().isEmpty()) { // status-effect icon columns
            int good = 0, bad = 0;
            for (MobEffectInstance e : p.getActiveEffects()) if (e.showIcon()) {
                if (e.getEffect().value().isBeneficial()) good++;
                else bad++;
            }
            // Each icon column is 25 px and the strip is as wide as the longer row. It is two rows
            // tall (52) only when both kinds show. Example: 3 good and 1 bad gives x = sw - 77,
            // width 77, height 52.
            int cols = Math.max(good, bad);
            if (cols > 0) list.add(new int[] {sw - cols * 25 - GAP, 0, cols * 25 + GAP,
                    bad > 0 && good > 0 ? 52 : 27});
        }
        return list;
    }

    /** Pushes {@code r} off whatever it overlaps, choosing the nearest free spot. */
    private static void settle(int[] r, List<int[]> placed, int sw, int sh, int skip)
    {
        int ox = r[0], oy = r[1];
        // Each move can land on a new overlap, so the number of moves is capped at 40; after that
        // the widget stays where it is, possibly still overlapping.
        for (int guard = 0; guard < 40; guard++) {
            int[] hit = null;
            for (int i = skip; i < placed.size(); i++) if (overlaps(r, placed.get(i))) {
                hit = placed.get(i);
                break;
            }
            if (hit == null) return;
            // four candidate slots hugging the blocking rect: below, above, right, left
            int[][] c = {{r[0], hit[1] + hit[3] + GAP}, {r[0], hit[1] - r[3] - GAP},
                    {hit[0] + hit[2] + GAP, r[1]}, {hit[0] - r[2] - GAP, r[1]}};
            int best = -1;
            long bestD = Long.MAX_VALUE;
            for (int i = 0; i < c.length; i++) {
                int x = c[i][0], y = c[i][1];
                // Candidates that would stick out past any screen edge are dropped.
                if (x < 0 || y < 0 || x + r[2] > sw || y + r[3] > sh) continue;
                // Squared distance from where the widget was dropped, in long so large offsets
                // cannot overflow.
                long d = (long) (x - ox) * (x - ox) + (long) (y - oy) * (y - oy);
                int[] t = {x, y, r[2], r[3]};
                for (int j = skip; j < placed.size(); j++) if (placed.get(j) != hit && overlaps(t, placed.get(j))) {
                    d += 1_000_000; // still allowed, just much less attractive
                    break;
                }
                if (d < bestD) {
                    bestD = d;
                    best = i;
                }
            }
            if (best < 0) return; // nowhere to go: leave it be
            r[0] = c[best][0];
            r[1] = c[best][1];
        }
    }

    /** Whether two {@code x, y, w, h} rectangles overlap. */
    public static boolean overlaps(int[] a, int[] b)
    {
        // Strict comparisons mean rectangles that only share an edge do not overlap, and a
        // zero-size one never does.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }
}
