/*
 * Tests StutterLog's spike detection with fed frame times and GC reports, and once in a full game
 * run with a forced long frame. A frame is expected in the log only when it passes both a 50 ms
 * floor and three times the average. flush then writes it with a cause taken from the GC time and
 * collector name passed in.
 */
package dev.selnefen.boost.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.config.BoostConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StutterLogTest {

	@TempDir
	Path dir;

	@BeforeEach
	void arm() {
		// The log lives under the game directory, so the directory is pointed at the temporary
		// folder before the session starts.
		FabricLoaderImpl.INSTANCE.setGameDir(dir);
		StutterLog.newSession();
		StutterLog.arm();
	}

	@AfterEach
	void off() {
		// The config and the armed state are shared, so they are turned off after each test and
		// the next one starts with logging off.
		BoostConfig.get().stutterLog = false;
		StutterLog.disarm();
	}

	private static void frames(int n, float ms) {
		for (int i = 0; i < n; i++) {
			StutterLog.onFrame(ms);
		}
	}

	private Path log() {
		return dir.resolve("logs/selnefen-boost-stutters.log");
	}

	@Test
	void spikesAreLoggedWithTheirCauseAndNormalFramesAreNot() throws Exception {
		BoostConfig.get().stutterLog = true;
		frames(100, 10);
		StutterLog.onFrame(45); // over 3x the average but under the 50 ms floor
		frames(100, 20);
		// Worked: 3 x 20 = 60, above 55.
		StutterLog.onFrame(55); // over the floor but under 3x the average
		// Neither frame passed both checks, so this flush writes nothing and creates no file.
		StutterLog.flush(0, "");
		assertFalse(Files.exists(log()));
		StutterLog.onFrame(120);
		// The 80 ms of G1 Young Generation reported here is named as the cause of the preceding
		// 120 ms frame.
		StutterLog.flush(80, "G1 Young Generation");
		StutterLog.onFrame(120);
		// A GC time of zero gives the not garbage collection cause.
		StutterLog.flush(0, "");
		List<String> lines = Files.readAllLines(log());
		// The two spike lines land at indexes 1 and 2, after one leading line.
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(1).contains("120 ms frame") && lines.get(1).endsWith("cause: garbage collection (G1 Young Generation, 80 ms)"), lines.get(1));
		assertTrue(lines.get(2).contains("cause: not garbage collection"), lines.get(2));
	}

	@Test
	void nothingIsLoggedWithTheOptionOff() {
		// The stutterLog option stays false here, so even a 120 ms frame with GC time writes
		// nothing.
		frames(100, 10);
		StutterLog.onFrame(120);
		StutterLog.flush(80, "G1 Young Generation");
		assertFalse(Files.exists(log()));
	}

	@Test
	void aLagSpikeInAWorldReachesTheLog(@TempDir Path game) throws Exception {
		Files.createDirectories(game.resolve("config"));
		Files.writeString(game.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true, \"stutterLog\": true}");
		// The frame 400 step asks GameRun for a long frame. The pattern below accepts any time
		// from 400 to 499 ms.
		String out = GameRun.play(game, "world", "wait 100", "frame 400", "wait 40", "quit");
		Path file = game.resolve("logs/selnefen-boost-stutters.log");
		assertTrue(Files.exists(file), out);
		assertTrue(Files.readAllLines(file).stream().anyMatch(l -> l.matches(".* (4\\d\\d) ms frame .*cause: .*")), Files.readString(file));
	}
}
