package dev.selnefen.boost.tuning;

import dev.selnefen.boost.adaptive.AdaptiveController;
import dev.selnefen.boost.adaptive.AutoSetup;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hardware.HardwareInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Frame-rate limiter manager.
 *
 * Caps the game's FPS in situations where rendering faster is pointless:
 * while the window is in the background, in menus, or while on battery.
 * Optionally also holds the FPS slightly above the adaptive controller's
 * effective target.
 */
public final class FpsCap {

    /** Effective cap, or 0 = uncapped. */
    public static volatile int cap = 0;
    /** Why the cap is active ("background", "menu", "battery", "smooth"). */
    public static volatile String reason = "";

    private FpsCap() {}

    /** Recompute the effective cap. */
    public static void update(Minecraft mc) {
        BoostConfig cfg = BoostConfig.get();
        int c = Integer.MAX_VALUE;
        String why = "";

        boolean inWorld = mc.level != null;
        Screen screen = mc.gui.screen();

        if (!mc.isWindowActive() && cfg.backgroundFps > 0) {
            c = cfg.backgroundFps;
            why = "background";
        }
        // Each later rule replaces the cap only when it is lower, so the smallest limit and its
        // reason win.
        if (inWorld && screen != null && !(screen instanceof ChatScreen) && cfg.menuFps > 0 && cfg.menuFps < c) {
            c = cfg.menuFps;
            why = "menu";
        }
        if (cfg.batterySaver && HardwareInfo.onBattery && cfg.batteryFpsCap < c) {
            c = cfg.batteryFpsCap;
            why = "battery";
        }
        // Smooth frame cap: hold the FPS 30% above the controller's effective target.
        int target = AdaptiveController.effectiveTarget();
        if (inWorld && cfg.smoothFrameCap && target > 0
                && !ScreenshotMode.active() && !AutoSetup.running()) {
            // For example, a target of 60 gives a cap of 78.
            int smooth = Math.round(target * 1.3f);
            if (smooth < c) {
                c = smooth;
                why = "smooth";
            }
        }

        // MAX_VALUE means no rule applied, so the cap becomes 0 (uncapped). Any applied cap is
        // floored at 5; a menuFps of 2, or a batteryFpsCap of 0, gives 5.
        cap = (c == Integer.MAX_VALUE) ? 0 : Math.max(5, c);
        reason = why;
    }

    /** Combine the game's computed limit with the cap. */
    public static int apply(int gameLimit) {
        // Read the volatile once so the check and the result use the same value.
        int c = cap;
        return (c > 0 && c < gameLimit) ? c : gameLimit;
    }
}
