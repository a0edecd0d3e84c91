/*
 * Unit tests for BoostConfig's file round trip. Each test points the Fabric loader's game
 * directory at a fresh temporary folder, writes or saves liteglowboost.json there and loads it
 * back. They cover a full save and load, a truncated file, out-of-range layout values and a save
 * that cannot write.
 */
package dev.selnefen.boost.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.hud.HudModule;
import dev.selnefen.boost.tuning.Turbo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.CloudStatus;
import net.minecraft.server.level.ParticleStatus;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoostConfigTest {

    @TempDir
    Path game;

    @BeforeEach
    void useTempGameDir() {
        // BoostConfig.file() resolves against this directory, as the first test checks. Without
        // this line the tests would use whatever game directory the loader already had.
        FabricLoaderImpl.INSTANCE.setGameDir(game);
    }

    private static void write(String json) throws IOException {
        // A fresh temporary folder has no config folder, so it is made first.
        Files.createDirectories(BoostConfig.file().getParent());
        Files.writeString(BoostConfig.file(), json);
    }

    @Test
    void savedChangesLoadBack() {
        BoostConfig cfg = new BoostConfig();
        cfg.tier = Tier.HIGH;
        cfg.profile = Profile.PRETTY;
        cfg.musicSavedGameVolume = 0.4;
        // The last assertion compares this with the loaded copy through Backup's equals, so every
        // one of these values must survive the JSON.
        cfg.turboBackup = new Turbo.Backup(12, 10, ParticleStatus.DECREASED, 0.75, 2, true, CloudStatus.FANCY,
                true, 4, true, false, 0.5, 5, false, 120, 90, "pack.zip", true);
        assertTrue(cfg.trySave());
        assertEquals(game.resolve("config/liteglowboost.json"), BoostConfig.file());

        BoostConfig back = BoostConfig.load();
        assertEquals(Tier.HIGH, back.tier);
        assertEquals(Profile.PRETTY, back.profile);
        assertEquals(0.4, back.musicSavedGameVolume);
        assertEquals(cfg.turboBackup, back.turboBackup);
    }

    @Test
    void brokenFileGivesDefaults() throws IOException {
        // The JSON breaks off after an opening brace, so parsing fails. The valid renderScale of
        // 50 is dropped as well and 100 comes back, so a broken file falls back to defaults as a
        // whole.
        write("{\"renderScale\": 50, \"turboBackup\": {");
        BoostConfig cfg = BoostConfig.load();
        assertEquals(100, cfg.renderScale);
        assertNull(cfg.turboBackup);
    }

    @Test
    void loadedLayoutIsSanitized() throws IOException {
        // corners 9 is out of range and x has one entry. Load is expected to bring corners to 2,
        // pad x to HudModule.COUNT entries and bring the 5.0 down to 1.
        write("{\"hudLayout\": {\"corners\": 9, \"x\": [5.0]}}");
        BoostConfig cfg = BoostConfig.load();
        assertEquals(2, cfg.hudLayout.corners);
        assertEquals(HudModule.COUNT, cfg.hudLayout.x.length);
        assertEquals(1f, cfg.hudLayout.x[0]);
    }

    @Test
    void trySaveReportsAFailedWrite() throws IOException {
        // A file where the config folder should be makes the write fail.
        Files.writeString(game.resolve("config"), "");
        // trySave is expected to return false rather than throw when the folder cannot be made.
        assertFalse(new BoostConfig().trySave());
    }
}
