package dev.selnefen.boost.mobile;

import dev.selnefen.boost.config.BoostConfig;

import net.minecraft.client.Minecraft;

/**
 * Turns a hot phone into an FPS cap: while the headroom is at or above {@link #HOT} the cap steps
 * down from the current FPS, once a second; below {@link #COOL} it steps back up until it reaches
 * the FPS it started from, where it lifts.
 */
public final class ThermalGovernor {

	private static final float HOT = 0.85f;
	private static final float COOL = 0.7f;
	private static final int STEP = 5;
	private static final int FLOOR = 30;

	/** 0 = no cap. */
	private static int cap;
	/** The FPS when capping began. */
	private static int ceiling;

	private ThermalGovernor() {
	}

	public static int cap() {
		return cap;
	}

	public static void reset() {
		cap = 0;
		ceiling = 0;
	}

	public static void secondTick() {
		if (!Glint.MOBILE || !BoostConfig.get().heatGuard) {
			reset();
			return;
		}
		step(Glint.headroom, Minecraft.getInstance().getFps());
	}

	static void step(float headroom, int fps) {
		if (headroom >= HOT) {
			if (cap == 0) ceiling = fps;
			cap = Math.max(FLOOR, (cap == 0 ? fps : cap) - STEP);
		} else if (cap > 0 && headroom < COOL) {
			cap += STEP;
			if (cap >= ceiling) cap = 0;
		}
	}
}
