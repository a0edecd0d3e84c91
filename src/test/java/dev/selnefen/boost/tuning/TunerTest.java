package dev.selnefen.boost.tuning;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TunerTest {
	private static final String WIDTH = "net.minecraft.client.Minecraft#getInstance().gameRenderer.lastLevelWidth";

	/**
	 * An unreachable target makes the controller step down: particles, entity distance, then render scale 90%. It
	 * only gets that far when its own writes compare equal to the next snapshot; leaving restores the options.
	 */
	@Test
	void adaptiveStepsReachRenderScaleAndLeavingRestoresTheOptions(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true, \"targetFps\": 1000}");
		String out = GameRun.play(dir, false, List.of(Probe.watch(WIDTH)), "world", "wait 400", "leave", "wait 2");
		assertTrue(Probe.saw(out, WIDTH, 1152), out);
		String options = Files.readString(dir.resolve("options.txt"));
		assertTrue(options.contains("particles:all") && options.contains("entityDistanceScaling:1.0"), options);
	}

	/** A render distance set by hand while paused starts the tuning over, from full render scale. */
	@Test
	void aManualChangeDropsTheLoweredRenderScale(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true, \"targetFps\": 1000}");
		String out = GameRun.play(dir, false, List.of(Probe.watch(WIDTH)),
				"world", "wait 400", "key ESC", "option renderDistance 8", "wait 60", "quit");
		int lowered = out.indexOf("[PROBE] " + WIDTH + "=1152");
		assertTrue(lowered > 0 && out.indexOf("[PROBE] " + WIDTH + "=1280", lowered) > 0, out);
	}
}
