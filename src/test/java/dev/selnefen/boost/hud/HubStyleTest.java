package dev.selnefen.boost.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubStyleTest {
    private static final String ACCENT = "dev.selnefen.boost.hud.HudTheme#ACCENT";

    @TempDir
    Path dir;

    @Test
    void swatchAndCornersRestyleTheHud() throws Exception {
        // Style section: the Sky swatch, Square corners, Done.
        String out = GameRun.play(dir, false, List.of(Probe.watch(ACCENT)), "world", "wait 20", "shot before.png",
                "key RSHIFT", "wait 10", "click 253 192", "wait 10", "click 333 128", "click 461 142", "wait 2",
                "click 202 238", "wait 10", "shot after.png", "quit");
        assertTrue(Probe.saw(out, ACCENT, HudTheme.ACCENT_COLORS[2]), out);
        BufferedImage before = ImageIO.read(dir.resolve("before.png").toFile());
        BufferedImage after = ImageIO.read(dir.resolve("after.png").toFile());
        // The FPS label is in the accent; the HUD's top-left corner is cut while Round, filled when Square.
        assertTrue(pixels(before, HudTheme.ACCENT_COLORS[1]) > 0 && pixels(before, HudTheme.ACCENT_COLORS[2]) == 0);
        assertTrue(pixels(after, HudTheme.ACCENT_COLORS[2]) > 0 && pixels(after, HudTheme.ACCENT_COLORS[1]) == 0);
        assertEquals(before.getRGB(640, 20), before.getRGB(8, 8));
        assertNotEquals(after.getRGB(640, 20), after.getRGB(8, 8));
    }

    /** With a config that can't be written, the Music section's Open keeps the Hub and its edit (the Now playing widget). */
    @Test
    void openingTheMusicPlayerKeepsTheHubWhenItCannotSave() throws Exception {
        Files.createDirectories(dir.resolve("config/liteglowboost.json"));
        String undo = "net.minecraft.client.Minecraft#getInstance().gui.screen().session().canUndo()";
        String out = GameRun.play(dir, false, List.of(Probe.watch(undo)), "world", "wait 20", "key RSHIFT", "wait 5",
                "click 252.5 175", "wait 5", "click 494 226", "wait 2", "click 486 129", "wait 10", "quit");
        String last = out.lines().filter(l -> l.startsWith("[PROBE] " + undo + "=")).reduce((a, b) -> b).orElse("");
        assertEquals("[PROBE] " + undo + "=true", last, out);
        assertFalse(out.contains("[SCREEN] MusicScreen"), out);
    }

    /** Pixels of the colour in the HUD's corner of the frame. */
    private static int pixels(BufferedImage shot, int color) {
        int n = 0;
        for (int y = 0; y < 50; y++) for (int x = 0; x < 100; x++) if ((shot.getRGB(x, y) ^ color) << 8 == 0) n++;
        return n;
    }
}
