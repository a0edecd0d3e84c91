package dev.selnefen.boost.monitor;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.BoostConfig;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * With the stutter log on, writes each lag spike in a world and its likely cause to
 * logs/selnefen-boost-stutters.log. The file starts over each game session.
 */
public final class StutterLog {

	/** A spike is a frame over FLOOR_MS that also takes SPIKE_FACTOR times the recent average. */
	private static final float FLOOR_MS = 50f;
	private static final float SPIKE_FACTOR = 3f;
	/** Frames averaged before any spike is judged, so world loading is not logged. */
	private static final int WARMUP_FRAMES = 60;

	private record Spike(LocalTime time, float ms, float avgMs) {}

	private static final List<Spike> pending = new ArrayList<>();
	/** Collection time per collector at the last sample. */
	private static final Map<String, Long> gcTimes = new HashMap<>();
	private static boolean armed;
	private static boolean fresh;
	private static float avgMs;
	private static int frames;

	private StutterLog() {
	}

	public static void newSession() {
		fresh = true;
	}

	public static void arm() {
		armed = true;
		frames = 0;
		avgMs = 0;
		pending.clear();
	}

	public static void disarm() {
		sampleGc();
		armed = false;
	}

	public static void onFrame(float ms) {
		if (!armed || !BoostConfig.get().stutterLog) return;
		if (frames >= WARMUP_FRAMES && ms > FLOOR_MS && ms > avgMs * SPIKE_FACTOR) {
			pending.add(new Spike(LocalTime.now(), ms, avgMs));
		}
		frames++;
		// Moving average over roughly the last 50 frames, spikes included so a lasting drop stops
		// counting as spikes; the first frame seeds it.
		avgMs = frames == 1 ? ms : avgMs + (ms - avgMs) * 0.02f;
	}

	/** Once a second: the GC time since the last sample explains the spikes of that second. */
	public static void sampleGc() {
		long gcMs = 0;
		String collector = "";
		for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
			// Concurrent cycles (ZGC, Shenandoah) run beside the game; only their pauses stop it.
			if (b.getName().contains("Cycles")) continue;
			long t = Math.max(0, b.getCollectionTime());
			Long before = gcTimes.put(b.getName(), t);
			long delta = before == null ? 0 : t - before;
			if (delta > gcMs) {
				gcMs = delta;
				collector = b.getName();
			}
		}
		flush(gcMs, collector);
	}

	static void flush(long gcMs, String collector) {
		if (pending.isEmpty()) return;
		Runtime rt = Runtime.getRuntime();
		long usedMb = (rt.totalMemory() - rt.freeMemory()) >> 20;
		long maxMb = rt.maxMemory() >> 20;
		StringBuilder out = new StringBuilder();
		if (fresh) {
			out.append("SelneFen Boost stutter log, session of ").append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
					.append(System.lineSeparator());
		}
		for (Spike s : pending) {
			String cause = gcMs >= s.ms() / 2 ? "garbage collection (" + collector + ", " + gcMs + " ms)"
					: usedMb > maxMb * 9 / 10 ? "memory nearly full (" + usedMb + " of " + maxMb + " MB)"
					: "not garbage collection: likely chunk loading, a world save or another program";
			out.append(String.format(Locale.ROOT, "%s  %.0f ms frame (average %.1f ms)  cause: %s%n",
					s.time().format(DateTimeFormatter.ofPattern("HH:mm:ss")), s.ms(), s.avgMs(), cause));
		}
		pending.clear();
		Path file = FabricLoader.getInstance().getGameDir().resolve("logs").resolve("selnefen-boost-stutters.log");
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, out, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					fresh ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
			fresh = false;
		} catch (IOException e) {
			SelneFenBoost.LOG.warn("Could not write {}", file, e);
		}
	}
}
