package dev.selnefen.boost.tuning;

import dev.selnefen.boost.Messages;
import dev.selnefen.boost.shader.IrisBridge;

import java.util.List;

/**
 * Screenshot mode (F7): the world at full render scale, no FPS limit, adaptive tuning paused and the nicest
 * SelneFen preset, until it is turned off or the world is left.
 */
public final class ScreenshotMode {

	private static boolean active;
	/** The SelneFen preset that was active before; null when screenshot mode did not change it. */
	private static String previousPreset;

	public static boolean active() {
		return active;
	}

	public static void toggle() {
		if (active) {
			disable(true);
			Messages.actionBar("Screenshot mode OFF");
			return;
		}
		active = true;
		// SelneFen lists its presets lightest first (the adaptive downgrade steps back through them).
		List<String> presets = IrisBridge.presets();
		String now = Tuner.currentShaderPreset();
		if (IrisBridge.isSelneFen() && !presets.isEmpty() && !presets.getLast().equals(now)
				&& Tuner.applyShaderPreset(presets.getLast())) {
			previousPreset = now;
		}
		Messages.actionBar("Screenshot mode ON: full resolution, no FPS limit, auto-tuning paused"
				+ (previousPreset != null ? ", " + presets.getLast() + " shaders" : "") + "  (F7 to leave)");
	}

	/** Leaves screenshot mode; without a shader reload (client shutting down) the preset is only written back. */
	public static void disable(boolean canReloadShaders) {
		if (!active) {
			return;
		}
		active = false;
		if (previousPreset != null) {
			IrisBridge.applyPreset(previousPreset, canReloadShaders);
			previousPreset = null;
		}
	}

	private ScreenshotMode() {}
}
