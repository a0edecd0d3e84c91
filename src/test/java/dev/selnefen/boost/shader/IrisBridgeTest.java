/*
 * Plays a game with a shader pack, Mine, whose properties define FAST and FANCY profiles. F9 steps
 * the preset, the Hub's Turbo button switches to the bundled pack, and the same button, now Undo,
 * restores Mine. Assertions read the printed action-bar and chat lines and the properties files
 * written per pack. read loads one such file. The second test checks the message F9 gives without
 * Iris.
 */
package dev.selnefen.boost.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IrisBridgeTest {

    private static Properties read(Path file) throws Exception {
        Properties p = new Properties();
        // try-with-resources closes the reader even when load throws.
        try (Reader r = Files.newBufferedReader(file)) {
            p.load(r);
        }
        return p;
    }

    @Test
    void f9StepsPresetsTurboSwitchesToTheBundledPackAndUndoPutsYoursBack(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("shaderpacks/Mine/shaders"));
        // FAST turns SHADOWS off and FANCY turns it on, so landing on FANCY must leave
        // SHADOWS=true in Mine.txt.
        Files.writeString(dir.resolve("shaderpacks/Mine/shaders/shaders.properties"), "profile.FAST = !SHADOWS\nprofile.FANCY = SHADOWS\n");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/iris.properties"), "enableShaders=true\nshaderPack=Mine\n");

        // The Glint Hub opens on its Performance page; "Turbo!", then "Undo", sits at 487,139 in a 1280x720 window.
        String out = GameRun.play(dir, true, List.of(), "world", "wait 5", "key F9", "wait 2", "key RSHIFT", "wait 5",
                "click 487 139", "wait 5", "key ESC", "wait 2", "key F9", "wait 2", "key RSHIFT", "wait 5", "click 487 139", "wait 5");
        assertTrue(out.contains("[ACTION BAR] Shader preset: FANCY"), out);
        // Each pack's chosen options are written to a .txt file named after the pack.
        assertEquals("true", read(dir.resolve("shaderpacks/Mine.txt")).getProperty("SHADOWS"));
        assertTrue(out.contains("[CHAT] Turbo mode ON: render scale 70%, SelneFen Turbo shaders"), out);
        assertTrue(out.contains("[ACTION BAR] Shader preset: MEDIUM"), out);
        // The Turbo pack's options land in its own file beside the zip's name.
        assertEquals("1024", read(dir.resolve("shaderpacks/SelneFen-Turbo-1.1.zip.txt")).getProperty("shadowMapResolution"));
        // After Undo, iris.properties names Mine again.
        assertEquals("Mine", read(dir.resolve("config/iris.properties")).getProperty("shaderPack"));
    }

    @Test
    void f9WithoutIrisSaysItNeedsIris(@TempDir Path dir) throws Exception {
        assertTrue(GameRun.play(dir, "world", "wait 5", "key F9", "wait 2").contains("[ACTION BAR] Shader presets need Iris"));
    }
}
