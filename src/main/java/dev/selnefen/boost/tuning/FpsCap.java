package dev.selnefen.boost.tuning;

import com.mojang.blaze3d.platform.Monitor;

import dev.selnefen.boost.adaptive.AdaptiveController;
import dev.selnefen.boost.adaptive.AutoSetup;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hardware.HardwareInfo;
import dev.selnefen.boost.mobile.ThermalGovernor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Computes the frame cap from the background, menu, battery, phone-heat and FPS-limit settings,
 * and the smooth frame cap that holds the FPS slightly above the adaptive controller's target.
 */
public final class FpsCap {

	/** 0 = no cap beyond the game's own limit. */
	public static volatile int cap = 0;

	/** What is capping, for the FPS overlay: "menu", "background", "battery", "phone heat", "limit", "smooth" or "". */
	public static volatile String reason = "";

	/** Chosen FPS Limit resolved for the current monitor: -1 follows the refresh rate, 0 means unlimited. */
	public static int limitFps(Minecraft mc) {
		int limit = BoostConfig.get().fpsLimit;
		// -1 follows the monitor but never below 30 (a 24 Hz report gives 30); any other negative
		// becomes 0, unlimited.
		return limit == -1 ? Math.max(30, monitorHz(mc)) : Math.max(0, limit);
	}

	/** Refresh rate of the window's current monitor, with 60 Hz when GLFW cannot report one. */
	public static int monitorHz(Minecraft mc) {
		try {
			Monitor monitor = mc.getWindow().findBestMonitor();
			int hz = monitor == null ? 0 : Math.round(monitor.currentMode().getRefreshRate());
			return hz > 0 ? hz : 60;
		} catch (RuntimeException | LinkageError e) {
			return 60;
		}
	}

	public static String limitLabel(int fpsLimit) {
		return fpsLimit == 0 ? "Unlimited" : fpsLimit == -1 ? "Monitor" : String.valueOf(fpsLimit);
	}

	/** Lowers the game's own frame limit to the current cap, if there is one. */
	public static int apply(int gameLimit) {
		// Read once so both comparisons see the same value of the volatile field. A cap of 30 with
		// a game limit of 120 gives 30; a cap of 200 leaves 120.
		int c = cap;
		return c > 0 && c < gameLimit ? c : gameLimit;
	}

	public static void update(Minecraft mc) {
		BoostConfig cfg = BoostConfig.get();
		// MAX_VALUE means no cap yet; each later rule applies only when strictly lower, and then
		// takes over the reason.
		int c = Integer.MAX_VALUE;
		String why = "";
		boolean inWorld = mc.level != null;
		Screen screen = mc.gui.screen();
		if (!mc.isWindowActive() && cfg.backgroundFps > 0) {
			c = cfg.backgroundFps;
			why = "background";
		}
		// Only real menus count as menus: a plain chat must stay at gameplay FPS, and nothing caps a screen
		// with no world behind it.
		if (inWorld && screen != null && !(screen instanceof ChatScreen) && cfg.menuFps > 0 && cfg.menuFps < c) {
			c = cfg.menuFps;
			why = "menu";
		}
		// Battery saver applies whenever it is lower than the caps above.
		if (cfg.batterySaver && HardwareInfo.onBattery && cfg.batteryFpsCap < c) {
			c = cfg.batteryFpsCap;
			why = "battery";
		}
		// The phone heat cap only applies in a world.
		int heat = ThermalGovernor.cap();
		if (inWorld && heat > 0 && heat < c) {
			c = heat;
			why = "phone heat";
		}
		int limit = limitFps(mc);
		if (inWorld && limit > 0 && limit < c && !ScreenshotMode.active()
				&& !AutoSetup.running()) {
			c = limit;
			why = "limit";
		}
		// Smooth frame cap: hold the FPS 30% above the controller's effective target, for example
		// a target of 60 gives a cap of 78.
		int target = AdaptiveController.effectiveTarget();
		if (inWorld && cfg.smoothFrameCap && target > 0 && !ScreenshotMode.active()
				&& !AutoSetup.running()) {
			int smooth = Math.round(target * 1.3f);
			if (smooth < c) {
				c = smooth;
				why = "smooth";
			}
		}
		// The benchmark measures the real uncapped framerate of this PC: a background or battery cap would
		// invalidate every figure it records.
		if (FpsBenchmark.running()) {
			c = Integer.MAX_VALUE;
			why = "";
		}
		// Any real cap is floored at 5 FPS, so a setting of 1 yields 5.
		cap = c == Integer.MAX_VALUE ? 0 : Math.max(5, c);
		reason = why;
	}

	private FpsCap() {}
}
