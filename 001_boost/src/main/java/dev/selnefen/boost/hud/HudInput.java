package dev.selnefen.boost.hud;

import dev.selnefen.boost.config.BoostConfig;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

/** Button press counter for the CPS widget. A short ring buffer per button - at most 128
 *  clicks are remembered, and only those from the last second are counted. */
public final class HudInput {
    /**
     * Static-only holder; all state lives in the two per-button ring buffers below.
     */
    private HudInput() {}

    /**
     * Ring capacity: at most 128 presses per button can be counted in any one second.
     */
    private static final int SIZE = 128;
    /**
     * One second in nanoseconds, the width of the counting window.
     */
    private static final long NS = 1_000_000_000L;
    /**
     * Row 0 is button 1 and row 1 is button 3; a slot holding 0 means empty.
     */
    private static final long[][] clicks = new long[2][SIZE];
    /**
     * Per-row write index into clicks, always in 0..SIZE-1.
     */
    private static final int[] next = new int[2];

    public static void onPress(int button, int action) {
        // Button 1 goes to slot 0, button 3 to slot 1; everything else is ignored.
        int idx = (button == 1) ? 0 : (button == 3) ? 1 : -1;
        if (idx < 0 || action != 1) return; // only presses count
        Minecraft mc = Minecraft.getInstance();
        BoostConfig c = BoostConfig.get();
        // Only count while in a world, with no screen open, the HUD visible and the CPS module on.
        if (mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden()
                || !c.hud || !c.hudLayout.enabled[HudModule.CPS.ordinal()]) return;
        record(idx, System.nanoTime());
    }

    /** Records one click for the given button at the given time (ns). */
    public static void record(int button, long now) {
        // Overwrites the oldest slot once the ring is full. A button index outside 0..1 throws.
        clicks[button][next[button]] = now;
        // Wraps the index, for example (127 + 1) % 128 = 0.
        next[button] = (next[button] + 1) % SIZE;
    }

    /** Click count of this button in the last 1 sec as of {@code now}; the caller formats it. */
    public static int count(int button, long now) {
        // Slots aren't cleared - empty (0) or older-than-a-second entries are simply skipped.
        int n = 0;
        for (long t : clicks[button]) {
            // now >= t drops timestamps later than now. A press exactly NS old no longer counts.
            if (t != 0 && now >= t && now - t < NS) n++;
        }
        return n;
    }

    /**
     * Zeroes every slot, so count returns 0 for both buttons until new presses arrive.
     */
    public static void reset() {
        Arrays.fill(clicks[0], 0L);
        Arrays.fill(clicks[1], 0L);
        next[0] = next[1] = 0;
    }
}
