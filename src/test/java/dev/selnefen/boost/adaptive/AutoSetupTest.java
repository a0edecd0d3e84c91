/*
 * Checks that re-running auto setup from the F8 screen inside a world replaces a saved HIGH tier
 * with the tier it measures.
 */
package dev.selnefen.boost.adaptive;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoSetupTest {

    /** F8's "Re-run auto setup" (320,202) rates the stand-in's software GPU, measures 6 + 12 seconds and keeps the tier. */
    @Test
    void reRunInAWorldMeasuresAndSetsTheTier(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // With firstRunDone already true, the setup chat line is expected to come from the button
        // press. The tier starts at HIGH, so the change to TOASTER shows.
        Files.writeString(dir.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true, \"tier\": \"HIGH\"}");
        // The long wait must outlast the whole measurement before quit.
        String out = GameRun.play(dir, "world", "wait 10", "key F8", "wait 2", "click 320 202", "wait 460", "quit");
        assertTrue(out.contains("[CHAT] First-time setup: your PC looks very low-end"), out);
        assertTrue(out.lines().anyMatch(l -> l.matches("\\[CHAT] Measured \\d+ FPS - .* Press F8 for options\\.")), out);
        String cfg = Files.readString(dir.resolve("config/liteglowboost.json"));
        // The rating is kept and firstRunDone stays set.
        assertTrue(cfg.contains("\"tier\": \"TOASTER\"") && cfg.contains("\"firstRunDone\": true"), cfg);
    }
}
