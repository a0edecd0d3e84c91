/*
 * Installs the bundled Turbo pack as the active Iris pack and writes its options file. It also
 * writes a config with render scale 50 and a 30 FPS limit, then presses F7. Probes before and
 * after the ON message check the world width, the FPS cap and the active flag. The test also
 * counts shader pack loads and, after quit, reads back the pack's options file.
 */
package dev.selnefen.boost.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenshotModeTest {
	private static final String WIDTH = "net.minecraft.client.Minecraft#getInstance().gameRenderer.lastLevelWidth";
	private static final String CAP = "dev.selnefen.boost.tuning.FpsCap#cap";
	private static final String ACTIVE = "dev.selnefen.boost.tuning.ScreenshotMode#active()";

	@Test
	void f7DrawsFullSizeUncappedAtTheBestPresetAndShutdownOnlyWritesThePresetBack(@TempDir Path dir) throws Exception {
		String pack = "SelneFen-Turbo-1.1.zip";
		Files.createDirectories(dir.resolve("shaderpacks"));
		// Copies the pack from the test resources into the game's shaderpacks folder.
		try (InputStream in = ScreenshotModeTest.class.getResourceAsStream("/glint/" + pack)) {
			Files.copy(in, dir.resolve("shaderpacks").resolve(pack));
		}
		// These are the values the file must hold again after shutdown.
		Files.writeString(dir.resolve("shaderpacks").resolve(pack + ".txt"), "SHADOWS=true\nBLOOM=false\nshadowMapResolution=1024\n");
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/iris.properties"), "enableShaders=true\nshaderPack=" + pack + "\n");
		Files.writeString(dir.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true, \"renderScale\": 50, \"fpsLimit\": 30}");

		String out = GameRun.play(dir, true, List.of(Probe.watch(WIDTH, CAP, ACTIVE)), "world", "wait 10", "key F7", "wait 10", "quit");
		List<String> lines = out.lines().toList();
		// The ON message's position splits the output into lines before it and lines after it.
		int on = lines.indexOf("[ACTION BAR] Screenshot mode ON: full resolution, no FPS limit, auto-tuning paused, HIGH shaders  (F7 to leave)");
		// on > 0 requires the message to be found. Before it, the width is 640, half of the
		// 1280-wide window at scale 50, and the cap is 30.
		assertTrue(on > 0 && lines.subList(0, on).containsAll(List.of("[PROBE] " + WIDTH + "=640", "[PROBE] " + CAP + "=30")), out);
		// After it, the world renders at the full 1280 and the cap is 0, with no FPS limit.
		assertTrue(lines.subList(on, lines.size()).containsAll(List.of("[PROBE] " + ACTIVE + "=true", "[PROBE] " + WIDTH + "=1280", "[PROBE] " + CAP + "=0")), out);
		// HIGH was loaded once; on shutdown MEDIUM is only written back, with no second reload.
		assertEquals(1, lines.stream().filter(l -> l.equals("[IRIS] shader pack " + pack)).count(), out);
		// The .txt ends with shadowMapResolution=1024 as first written.
		assertTrue(Files.readString(dir.resolve("shaderpacks").resolve(pack + ".txt")).contains("shadowMapResolution=1024"));
	}
}
