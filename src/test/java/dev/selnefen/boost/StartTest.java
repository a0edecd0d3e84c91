/*
 * Starts the game once with a probe on RenderScale's hooked field. It opens a world, takes a
 * screenshot, presses F8, clicks and quits, then checks the printed output, the saved config and
 * options files, and two pixels of the screenshot.
 */
package dev.selnefen.boost;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    private static final String HOOKED = "dev.selnefen.boost.tuning.RenderScale#hooked";

    @TempDir
    Path dir;

    @Test
    void startsHooksOpensF8AndSavesOnQuit() throws Exception {
        // Probe.watch turns the field into the probe property, so the run prints its value on the
        // first tick and again on each change.
        String out = GameRun.play(dir, false, List.of(Probe.watch(HOOKED)), "world", "wait 10", "shot shot.png", "key F8", "click 165 55", "wait 2", "quit");
        assertTrue(out.contains("SelneFen Boost ready"), out);
        assertTrue(Probe.saw(out, HOOKED, true), out);
        assertTrue(out.contains("[SCREEN] BoostScreen"), out);
        // Read after quit, so the profile must have been written out on the way out.
        assertTrue(Files.readString(dir.resolve("config/liteglowboost.json")).contains("\"PRETTY\""));
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("key.liteglowboost.menu"));
        // The performance HUD sits in the top-left corner, over the plain sky.
        BufferedImage shot = ImageIO.read(dir.resolve("shot.png").toFile());
        // Pixel (12,20) lies under the HUD and (640,20) does not, so equal colours would mean
        // nothing was drawn there.
        assertNotEquals(shot.getRGB(640, 20), shot.getRGB(12, 20));
    }
}
