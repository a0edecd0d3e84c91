package dev.selnefen.boost.tuning;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.Messages;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.monitor.FrameMonitor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * "Find my FPS": measures the frame rate in the current world with the player's settings, then again with the
 * Glint HUD and the music overlay hidden and at render scale 70% where those would change something. Posts the
 * numbers with tips based on them.
 */
public final class FpsBenchmark {

	private static final int WARMUP_TICKS = 60; // 3 seconds to settle
	private static final int MEASURE_SECONDS = 6;

	private enum Phase {
		YOURS,
		NO_HUD,
		SCALE
	}

	public record Result(String name, int avg, int low) {}

	private static boolean running;
	private static List<Phase> phases = List.of();
	private static int phaseIndex;
	private static int ticks;
	private static int seconds;
	private static long fpsSum;

	private static final List<Result> results = new ArrayList<>();

	/** The widget-hide phase is live: the caller suppresses the Glint HUD and the music overlay. */
	public static boolean hideOverlays() {
		// running is checked first: after the last phase phaseIndex equals phases.size(), so get
		// would throw.
		return running && phases.get(phaseIndex) == Phase.NO_HUD;
	}

	public static boolean running() {
		return running;
	}

	private static List<Result> last = List.of();
	private static int savedScale;

	public static List<Result> lastResults() {
		return last;
	}

	/** Starts the run in the current world, closing any open screen. */
	public static void start(Minecraft mc) {
		if (running || mc.level == null) {
			return;
		}
		BoostConfig cfg = BoostConfig.get();
		List<Phase> p = new ArrayList<>();
		p.add(Phase.YOURS);
		// Only offer phases that would actually change something about their setup.
		if (cfg.hud || cfg.topBar || cfg.lyrics) {
			p.add(Phase.NO_HUD);
		}
		if (RenderScale.supported() && cfg.renderScale > 70) {
			p.add(Phase.SCALE);
		}
		phases = p;
		phaseIndex = 0;
		results.clear();
		// Taken before beginPhase, which overwrites renderScale; restore() writes this value back.
		savedScale = cfg.renderScale;
		running = true;
		beginPhase();
		mc.gui.setScreen(null); // measure the world view, not a menu
		// Each phase takes WARMUP_TICKS / 20 + MEASURE_SECONDS seconds; with all three phases that
		// is 3 × (3 + 6) = 27.
		Messages.chat("Find my FPS: measuring for about " + (p.size() * ((WARMUP_TICKS / 20) + MEASURE_SECONDS))
				+ " seconds with every FPS limit off. Stand still and look around normally.");
	}

	public static void cancel() {
		if (!running) {
			return;
		}
		restore();
		running = false;
		Messages.chat("Find my FPS stopped.");
	}

	private static void beginPhase() {
		ticks = 0;
		seconds = 0;
		fpsSum = 0;
		BoostConfig cfg = BoostConfig.get();
		cfg.renderScale = phases.get(phaseIndex) == Phase.SCALE ? 70 : savedScale;
	}

	public static void tick(Minecraft mc) {
		if (!running) {
			return;
		}
		if (mc.level == null) { // left the world mid-run: restore and stop
			restore();
			running = false;
			return;
		}
		ticks++;
		if (ticks == WARMUP_TICKS) {
			FrameMonitor.reset(); // the low must cover this phase only
		}
		// Samples land on ticks 80, 100, ..., 180: one per second, six per phase, none during
		// warmup.
		if (ticks <= WARMUP_TICKS || ticks % 20 != 0) {
			return;
		}
		fpsSum += mc.getFps();
		seconds++;
		if (seconds < MEASURE_SECONDS) {
			Messages.actionBar("Find my FPS: " + label(phases.get(phaseIndex)) + " - " + mc.getFps() + " FPS");
			return;
		}
		// seconds equals MEASURE_SECONDS here, so the division never hits zero; the average is
		// truncated.
		results.add(new Result(label(phases.get(phaseIndex)), (int) (fpsSum / seconds),
				Math.round(FrameMonitor.onePercentLowFps())));
		phaseIndex++;
		if (phaseIndex < phases.size()) {
			beginPhase();
		} else {
			restore();
			running = false;
			// Only a finished run replaces last; cancelling or leaving the world keeps the
			// previous results.
			last = List.copyOf(results);
			report(mc);
		}
	}

	private static void restore() {
		BoostConfig.get().renderScale = savedScale;
	}

	private static String label(Phase p) {
		return switch (p) {
			case YOURS -> "your settings";
			case NO_HUD -> "without Glint HUD + music overlay";
			case SCALE -> "render scale 70%";
		};
	}

	private static void report(Minecraft mc) {
		// YOURS is always the first phase, so index 0 is the baseline.
		Result yours = results.get(0);
		int hz = FpsCap.monitorHz(mc);
		Messages.chat("Find my FPS - results (no limits):");
		for (Result r : results) {
			Messages.chat("  " + r.name() + ": " + r.avg() + " FPS (1% low " + r.low() + ")");
		}
		BoostConfig cfg = BoostConfig.get();
		List<String> tips = new ArrayList<>();
		// For example a 60 Hz screen needs an average of at least 120.
		if (yours.avg() >= hz * 2 && cfg.fpsLimit != 0) {
			tips.add("your PC runs far above your " + hz + " Hz screen: set FPS limit to Unlimited for the lowest"
					+ " input lag, or Monitor for a cooler PC");
		}
		if (yours.avg() < hz && cfg.fpsLimit == 0) {
			tips.add("FPS is below your " + hz + " Hz screen: try Turbo mode or a lower render distance");
		}
		for (Result r : results.subList(1, results.size())) {
			// Percent change against the baseline: 100 to 120 FPS gives +20. The max keeps a zero
			// baseline from dividing by zero.
			int gain = Math.round((r.avg() - yours.avg()) * 100.0f / Math.max(1, yours.avg()));
			// Phases are matched by the start of their label() text, so relabelling them silences
			// these tips. Gains from 8 to 14 give no scale tip.
			if (r.name().startsWith("render") && gain >= 15) {
				tips.add("render scale 70% gives +" + gain + "% here: worth turning on (F8 > Render scale)");
			}
			if (r.name().startsWith("render") && gain < 8) {
				tips.add("render scale barely helps here (" + (gain >= 0 ? "+" : "") + gain
						+ "%): your CPU is the limit, keep it at 100% for a sharp image");
			}
			if (r.name().startsWith("without") && gain >= 15) {
				tips.add("the Glint HUD and music overlay cost " + gain
						+ "% at this FPS: hide widgets you don't need (Right Shift)");
			}
		}
		// A low of 0 is skipped; with an average of 120, a low under 30 triggers this.
		if (yours.low() > 0 && yours.low() < yours.avg() / 4) {
			tips.add("big frame-time spikes (1% low " + yours.low() + "): check F8 > Doctor and the stutter log");
		}
		if (tips.isEmpty()) {
			tips.add("your settings fit your PC well");
		}
		for (String t : tips) {
			Messages.chat("  Tip: " + t + ".");
		}
		SelneFenBoost.LOG.info("Find my FPS: {}", results);
	}

	private FpsBenchmark() {}
}
