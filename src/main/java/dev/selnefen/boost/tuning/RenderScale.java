package dev.selnefen.boost.tuning;

import dev.selnefen.boost.config.BoostConfig;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Renders the 3D world at a fraction of the window resolution and stretches the finished frame back to fit.
 */
public final class RenderScale {

	/** The values nextStep cycles through. */
	public static final int[] STEPS = {100, 90, 80, 70, 60, 50, 40};

	/** True once the render hook has run. */
	public static volatile boolean hooked;

	private static int adaptivePct = 100;

	/** Whether render scale works on this game version. */
	public static boolean supported() {
		if (hooked) {
			return true;
		}
		// Until the hook has run, detect support by the game version.
		return FabricLoader.getInstance().getModContainer("minecraft")
				.map(m -> m.getMetadata().getVersion().getFriendlyString().startsWith("26.3"))
				.orElse(false);
	}

	/** The factor the renderer actually applies: the user's maximum, further clamped by the adaptive pass. */
	public static int effectivePct() {
		// Screenshot mode always renders at native resolution.
		if (ScreenshotMode.active()) {
			return 100;
		}
		// The lower of the two wins, then 25 to 100 applies: user 80 with adaptive 60 gives 60; a
		// stored 10 gives 25.
		int p = Math.min(BoostConfig.get().renderScale, adaptivePct);
		return Math.max(25, Math.min(100, p));
	}

	public static float factor() {
		return effectivePct() / 100.0f;
	}

	public static int adaptive() {
		return adaptivePct;
	}

	/** The adaptive float-down walks this; the user's own setting is never touched. */
	public static void setAdaptive(int pct) {
		// Clamped to the same 25 to 100 range effectivePct applies, so 10 is stored as 25.
		adaptivePct = Math.max(25, Math.min(100, pct));
	}

	public static void resetAdaptive() {
		adaptivePct = 100;
	}

	/** Next value on the ladder, wrapping back to 100. Off-ladder values go back to 100. */
	public static int nextStep(int current) {
		for (int i = 0; i < STEPS.length; i++) {
			if (STEPS[i] == current) {
				// The modulo wraps the last step, 40, back to 100.
				return STEPS[(i + 1) % STEPS.length];
			}
		}
		return 100;
	}

	private RenderScale() {}
}
