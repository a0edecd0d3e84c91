package dev.selnefen.boost.mobile;

import dev.selnefen.boost.config.BoostConfig;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Glint Mobile, the phone launcher that runs the game with this mod, and what it reports. */
public final class Glint {

	/** The launcher starts the game with {@code -Dglint.mobile=true}. */
	public static final boolean MOBILE = Boolean.getBoolean("glint.mobile");

	/** Battery percent, -1 = unknown. */
	public static int battery = -1;
	public static boolean charging;
	/** Android's thermal headroom: 0 is cool, 1.0 is throttling; -1 = unknown. */
	public static float headroom = -1;

	private Glint() {
	}

	/** The game folder's {@code .glint}, shared with the launcher. */
	public static Path dir() {
		return FabricLoader.getInstance().getGameDir().resolve(".glint");
	}

	/**
	 * Lighter frame caps for a phone whose first-run setup has not run (AutoSetup keeps them on
	 * mobile); a desktop, and a phone already set up, keep their settings.
	 */
	public static void applyMobileDefaults(BoostConfig cfg) {
		if (!MOBILE || cfg.firstRunDone) return;
		cfg.fpsLimit = 60;
		cfg.menuFps = 30;
	}
}
