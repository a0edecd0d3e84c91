/*
 * Runs a scripted frame-time benchmark and saves its results. A request file found on joining a
 * world arms a ten-second countdown, and the once-a-second tick starts the run when it expires.
 * From then on, each frame turns the camera and records the gap since the previous frame, after a
 * short settle period. The run stops early on any disturbance, or it finishes by summarising the
 * samples into JSON files and a chat message. All state lives in static fields shared by these
 * calls.
 */
package dev.selnefen.boost.mobile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.Messages;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hardware.HardwareInfo;
import dev.selnefen.boost.shader.IrisBridge;
import dev.selnefen.boost.tuning.Tuner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class Benchmark {

	/**
	 * Only the measured part; a whole run lasts SETTLE_MS + SECONDS * 1000 = 63000 ms.
	 */
	public static final int SECONDS = 60;

	private static final int SETTLE_MS = 3000;
	/**
	 * 120000 samples over 60 s allows an average of 2000 FPS before the run is aborted.
	 */
	private static final int MAX_FRAMES = 120000;

	/**
	 * Holds milliseconds between consecutive frames; only the first count entries are valid.
	 */
	private static final float[] frames = new float[MAX_FRAMES];
	private static int count;
	private static long startNanos;
	private static long lastNanos;
	private static float startYaw, startPitch;
	private static boolean running;
	private static float headroomStart;
	private static int batteryStart;
	/**
	 * Wall-clock time in ms at which a requested run is due; 0 means nothing is pending.
	 */
	private static long pendingAt;

	private Benchmark() {
	}

	public static boolean running() {
		return running;
	}

	public static void onJoin() {
		Path req = Glint.dir().resolve("bench-request");
		try {
			// Deleting the file both detects and consumes the request, so one request arms at most
			// one countdown.
			if (Files.deleteIfExists(req)) {
				pendingAt = System.currentTimeMillis() + 10_000;
				Messages.chat("Benchmark starts in 10 seconds. Stand still in a safe test world; keep the game focused.");
			}
		} catch (IOException e) {
			SelneFenBoost.LOG.warn("Could not read the benchmark request", e);
		}
	}

	public static void onLeave() {
		if (running) abort("left the world");
		// Clears the countdown so it cannot fire in the next world joined.
		pendingAt = 0;
	}

	public static void secondTick(Minecraft mc) {
		// While a menu is open the start waits; it then happens on the first tick after the menu
		// closes. It also waits until first-run setup is done.
		if (pendingAt > 0 && System.currentTimeMillis() >= pendingAt && mc.gui.screen() == null
				&& BoostConfig.get().firstRunDone) {
			pendingAt = 0;
			start(mc);
		}
	}

	public static void start(Minecraft mc) {
		if (running || mc.player == null) return;
		if (!mc.hasSingleplayerServer()) {
			Messages.chat("Run benchmarks in a safe singleplayer test world.");
			return;
		}
		mc.gui.setScreen(null);
		running = true;
		count = 0;
		// Frames during the settle period still update lastNanos, so the first recorded sample is
		// a real gap from the last settle frame.
		lastNanos = 0;
		startNanos = System.nanoTime();
		startYaw = mc.player.getYRot();
		startPitch = mc.player.getXRot();
		// These snapshots are written next to the end values in the results for comparison.
		headroomStart = Glint.headroom;
		batteryStart = Glint.battery;
		Messages.actionBar("Benchmark running: " + SECONDS + " seconds, don't touch the screen");
	}

	public static void onFrame(Minecraft mc) {
		if (!running) return;
		LocalPlayer player = mc.player;
		if (player == null) {
			abort("no player");
			return;
		}
		// Losing window focus is treated the same as opening a menu.
		if (mc.gui.screen() != null || !mc.isWindowActive()) {
			abort("a menu was opened");
			return;
		}
		long now = System.nanoTime();
		long elapsedMs = (now - startNanos) / 1_000_000L;

		// One full turn over the settle time plus the measured seconds
		float progress = Math.min(1f, elapsedMs / (float) (SETTLE_MS + SECONDS * 1000));
		// Example: at 31500 ms progress is 0.5, so the camera faces startYaw + 180.
		float yaw = startYaw + 360f * progress;
		player.setYRot(yaw);
		// Setting the previous rotation to the same value keeps the frame from interpolating
		// between the old and new angle.
		player.yRotO = yaw;
		player.setXRot(8f);
		player.xRotO = 8f;

		// Checked before writing so count can never index past the array.
		if (count >= MAX_FRAMES) {
			abort("sample limit reached");
			return;
		}
		if (elapsedMs >= SETTLE_MS) {
			// Example: frames at 16.7 ms intervals store 16.7 each.
			if (lastNanos != 0) frames[count++] = (now - lastNanos) / 1_000_000f;
		}
		lastNanos = now;

		// At 63000 ms the run ends.
		if (elapsedMs >= SETTLE_MS + SECONDS * 1000L) finish(mc);
	}

	private static void restoreCamera() {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) {
			player.setYRot(startYaw);
			player.yRotO = startYaw;
			player.setXRot(startPitch);
			player.xRotO = startPitch;
		}
	}

	private static void abort(String why) {
		restoreCamera();
		running = false;
		Messages.chat("Benchmark stopped (" + why + "). Start it again from the pause menu.");
	}

	private static void finish(Minecraft mc) {
		restoreCamera();
		running = false;
		// The copy is trimmed to the samples actually recorded.
		Result r = Result.of(Arrays.copyOf(frames, count));
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("time", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		out.put("seconds", SECONDS);
		out.put("minecraft", SharedConstants.getCurrentVersion().name());
		out.put("shaderPreset", Tuner.currentShaderPreset());
		out.put("targetFps", BoostConfig.get().targetFps);
		out.put("frames", count);
		out.put("avgFps", round1(r.avgFps));
		out.put("low1Fps", round1(r.low1Fps));
		out.put("low01Fps", round1(r.low01Fps));
		out.put("p50Ms", round1(r.p50Ms));
		out.put("p99Ms", round1(r.p99Ms));
		out.put("stutters", r.stutters);
		out.put("renderDistance", Tuner.renderDistance());
		out.put("gpu", HardwareInfo.gpuName);
		out.put("backend", HardwareInfo.gpuBackend);
		out.put("shaderPack", IrisBridge.activePack().orElse(""));
		out.put("resourcePacks", String.join(",", mc.options.resourcePacks));
		out.put("headroomStart", headroomStart);
		out.put("headroomEnd", Glint.headroom);
		out.put("batteryStart", batteryStart);
		out.put("batteryEnd", Glint.battery);
		out.put("thermalCap", ThermalGovernor.cap());

		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String saved = "Results saved to .glint/bench-last.json.";
		try {
			Path dir = Glint.dir();
			Files.createDirectories(dir);
			String json = gson.toJson(out);
			Files.writeString(dir.resolve("bench-last.json"), json);
			// The same JSON goes to a fixed latest file and to a copy named by the current time in
			// ms.
			Files.writeString(dir.resolve("bench-" + System.currentTimeMillis() + ".json"), json);
		} catch (IOException e) {
			SelneFenBoost.LOG.warn("Could not save the benchmark", e);
			saved = "The results could not be saved.";
		}
		SelneFenBoost.LOG.info("Benchmark: {}", out);
		Messages.chat(String.format(Locale.ROOT,
				"Benchmark done: %.0f FPS average, %.0f FPS 1%% low, %d stutters. %s",
				r.avgFps, r.low1Fps, r.stutters, saved));
	}

	private static double round1(float v) {
		// Keeps one decimal: 59.96 becomes 599.6, rounds to 600, then 60.0.
		return Math.round(v * 10) / 10.0;
	}

	public record Result(float avgFps, float low1Fps, float low01Fps, float p50Ms, float p99Ms, int stutters) {

		/**
		 * With no samples every figure is 0. Otherwise average FPS is samples * 1000 / total ms;
		 * frames of 10, 20 and 30 ms give 3000 / 60 = 50 FPS. Any frame over 50 ms counts as a
		 * stutter.
		 */
		public static Result of(float[] ms) {
			if (ms.length == 0) return new Result(0, 0, 0, 0, 0, 0);
			double total = 0;
			int stutters = 0;
			for (float f : ms) {
				total += f;
				if (f > 50f) stutters++;
			}
			float[] s = ms.clone();
			// Ascending order puts the slowest frames at the end, which the low and percentile
			// figures read.
			Arrays.sort(s);
			return new Result(
					(float) (ms.length * 1000d / total),
					lowFps(s, 0.01),
					lowFps(s, 0.001),
					s[s.length / 2],
					s[Math.min(s.length - 1, (int) Math.ceil(s.length * 0.99) - 1)],
					stutters);
		}

		private static float lowFps(float[] sorted, double fraction) {
			// Averages the slowest n frames and turns that back into FPS. For 6000 samples at
			// 0.01, n is 60; for 500 samples at 0.001, 0.5 rounds up to 1.
			int n = Math.max(1, (int) Math.round(sorted.length * fraction));
			double sum = 0;
			for (int i = sorted.length - n; i < sorted.length; i++) sum += sorted[i];
			return (float) (n * 1000d / sum);
		}
	}
}
