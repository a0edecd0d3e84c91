package dev.selnefen.boost.hud;

import dev.selnefen.boost.config.BoostConfig;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

/** Global mouse-button feed for the CPS widget. One cheap callback, no polling. */
public final class HudInput {
    private HudInput() {}

    /** Press timestamps per button in a ring buffer; only the last second counts. */
    private static final long[][] clicks = new long[2][128];
    private static final int[] next = new int[2];

    public static void onPress(int button, int action) {
        // Only buttons 0 and 1 get a slot; any other button is dropped.
        int slot = button == 0 ? 0 : button == 1 ? 1 : -1;
        // action 1 is a press
        if (slot < 0 || action != 1) return;
        var mc = Minecraft.getInstance();
        var c = BoostConfig.get();
        // Clicks are not recorded while a screen is open, the HUD is hidden or the CPS widget is
        // off.
        if (mc.level == null || mc.gui.screen() != null || mc.gui.hud.isHidden()
                || !c.hud || !c.hudLayout.enabled[HudModule.CPS.ordinal()]) {
            return;
        }
        record(slot, System.nanoTime());
    }

    public static void record(int button, long now) {
        clicks[button][next[button]] = now;
        // The ring wraps after 128 presses and overwrites the oldest, so more than 128 presses
        // within one second are undercounted.
        next[button] = (next[button] + 1) % clicks[button].length;
    }

    public static int count(int button, long now) {
        int count = 0;
        for (long time : clicks[button]) {
            // Zero marks a never-used slot; the window is 1e9 ns, one second of System.nanoTime.
            if (time != 0L && now >= time && now - time < 1_000_000_000L) count++;
        }
        return count;
    }

    public static void reset() {
        Arrays.fill(clicks[0], 0L);
        Arrays.fill(clicks[1], 0L);
        next[0] = next[1] = 0;
    }
}
