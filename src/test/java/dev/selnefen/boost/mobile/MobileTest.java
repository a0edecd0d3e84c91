/*
 * Runs the game with files in .glint taking the launcher's part: a signals file, a Hub request
 * and, in one test, a benchmark request. With glint.mobile=true the probe must see the battery and
 * charging values and an FPS cap for phone heat. Two benchmarks must run, and the Hub request must
 * get a reply and save its setting. Without the property none of this shows and the request stays
 * unanswered.
 */
package dev.selnefen.boost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's side is played by the files it writes into {@code .glint}. */
class MobileTest {

	private static final String BATTERY = "dev.selnefen.boost.mobile.Glint#battery";
	private static final String CHARGING = "dev.selnefen.boost.mobile.Glint#charging";
	private static final String REASON = "dev.selnefen.boost.tuning.FpsCap#reason";
	/**
	 * Compared as whole lines with equals, so the text must match exactly.
	 */
	private static final String RUNNING = "[ACTION BAR] Benchmark running: 60 seconds, don't touch the screen";

	@TempDir
	Path dir;

	/** A hot phone, a benchmark request and a Hub request; the pause menu's Benchmark button sits at 461..545 x 8..28. */
	private String play(boolean mobile, String... lines) throws Exception {
		Path glint = Files.createDirectories(dir.resolve(".glint"));
		// The 0.9 headroom is what the mobile test expects to bring the phone heat reason on the
		// FPS cap.
		Files.writeString(glint.resolve("signals"), "battery=73\ncharging=true\nheadroom=0.9\n");
		// Asks for a click on the Sharp upscaling row. The reply should report row 7, and
		// sharpUpscale should be saved as true.
		Files.writeString(glint.resolve("host-request"), "row=Sharp upscaling\nclick=2\n");
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true}");
		List<String> props = new ArrayList<>(List.of(Probe.watch(BATTERY, CHARGING, REASON)));
		// The mobile test adds this property; everything else is the same in both tests.
		if (mobile) props.add("glint.mobile=true");
		return GameRun.play(dir, false, props, lines);
	}

	@Test
	void theLaunchersFilesReachTheHudTheFpsCapTheBenchmarkAndTheHub() throws Exception {
		Files.createDirectories(dir.resolve(".glint"));
		// An empty bench-request asks for a benchmark. The folder is made here because play writes
		// its own files only after this.
		Files.writeString(dir.resolve(".glint/bench-request"), "");
		String out = play(true, "world", "wait 240", "key ESC", "click 500 18", "wait 5", "key RSHIFT", "wait 30", "quit");
		assertTrue(Probe.saw(out, BATTERY, 73) && Probe.saw(out, CHARGING, true), out);
		assertTrue(Probe.saw(out, REASON, "phone heat"), out);
		// Started by the request once its 10 seconds passed, stopped by the pause menu, started again from it.
		assertTrue(out.contains("[CHAT] Benchmark starts in 10 seconds."), out);
		// Exactly two runs: one from the request and one from the pause menu's Benchmark button at
		// (500,18), inside the area given on play.
		assertEquals(2, out.lines().filter(RUNNING::equals).count(), out);
		String reply = Files.readString(dir.resolve(".glint/host-reply.json"));
		// The reply must start with row 7 and clicked true, and its card array must end in 2 and
		// 7.
		assertTrue(reply.startsWith("{\"row\":7,\"clicked\":true,\"card\":[") && reply.contains(",2,7]"), reply);
		assertTrue(Files.readString(dir.resolve("config/liteglowboost.json")).contains("\"sharpUpscale\": true"));
	}

	@Test
	void withoutThePropertyNoneOfItShows() throws Exception {
		// With the property off, RSHIFT is expected to open the HUD editor.
		String out = play(false, "world", "wait 60", "key ESC", "click 500 18", "wait 2", "key ESC", "key ESC", "key RSHIFT", "wait 30", "quit");
		assertFalse(Probe.saw(out, BATTERY, 73) || Probe.saw(out, REASON, "phone heat") || out.contains(RUNNING), out);
		// host-request still exists and no reply was written, so the request went unread.
		assertTrue(out.contains("[SCREEN] HudEditorScreen") && Files.exists(dir.resolve(".glint/host-request")), out);
		assertFalse(Files.exists(dir.resolve(".glint/host-reply.json")));
	}
}
