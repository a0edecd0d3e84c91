/*
 * Starts a game whose config is at the TOASTER tier and opens the options screen with F8. It
 * clicks each of the 18 options once, then reads the saved config and compares it with the value
 * each option should have moved to. Finally it checks options.txt for the profile's effect in the
 * world.
 */
package dev.selnefen.boost.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selnefen.boost.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoostScreenTest {

    @TempDir
    Path dir;

    /** The 18 options stand in three columns of six (centres x 166, 320, 474; y 56 + 24 per row). */
    @Test
    void everyOptionMovesOnAndIsSavedAndProfileAppliesInAWorld() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true, \"tier\": \"TOASTER\"}");
        List<String> lines = new ArrayList<>(List.of("world", "wait 10", "key F8", "wait 2"));
        // i / 6 picks the column and i % 6 the row; for example, i = 7 clicks x 320, y 80.
        for (int i = 0; i < 18; i++) lines.add("click " + (166 + i / 6 * 154) + " " + (56 + i % 6 * 24));
        String out = GameRun.play(dir, lines.toArray(String[]::new));
        JsonObject cfg = JsonParser.parseString(Files.readString(dir.resolve("config/liteglowboost.json"))).getAsJsonObject();
        JsonObject expected = JsonParser.parseString("{profile: PRETTY, fpsLimit: -1, targetFps: 30, renderScale: 90,"
                + " adaptiveRenderScale: false, sharpUpscale: true, turboShadersOff: true, adaptiveRenderDistance: false,"
                + " particleLimiter: false, entityLimiter: false, adaptiveShader: true, backgroundFps: 5, menuFps: 30,"
                + " batterySaver: true, batteryFpsCap: 40, heatGuard: false, hud: false, stutterLog: true}").getAsJsonObject();
        // Only keys in expected are checked, so extra keys in the saved file are ignored; the
        // failure message adds the game output.
        expected.keySet().forEach(k -> assertEquals(expected.get(k).getAsString(), cfg.get(k).getAsString(), k + "\n" + out));
        // Pretty moves TOASTER one tier nicer, to LOW's options.
        String options = Files.readString(dir.resolve("options.txt"));
        // The values are the ones written to the game's own options file.
        assertTrue(options.contains("renderDistance:8") && options.contains("particles:decreased"), options);
    }
}
