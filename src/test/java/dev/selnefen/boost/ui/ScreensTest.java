/*
 * Drives one long script that opens each screen, draws it and feeds it clicks, drags, scrolls,
 * keys and typing. Probes watch the open screen's section, undo, typing state, battery saver and
 * slim arms. The test asserts that each screen class was logged, that the probes saw the listed
 * values, and that the game's own output holds no crash, exception or error.
 */
package dev.selnefen.boost.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreensTest {
    private static final String SCREEN = "net.minecraft.client.Minecraft#getInstance().gui.screen()";
    /**
     * Built on SCREEN, so each expression reads from whichever screen is open when the probe
     * prints.
     */
    private static final String SECTION = SCREEN + ".section()", UNDO = SCREEN + ".session().canUndo()",
            TYPING = SCREEN + ".typing()", BATTERY = "dev.selnefen.boost.config.BoostConfig#get().batterySaver",
            SLIM = "dev.selnefen.boost.skin.SkinFiles#slim()";

    @TempDir
    Path dir;

    @Test
    void everyScreenOpensDrawsAndAnswersInput() throws Exception {
        String out = GameRun.play(dir, false, List.of(Probe.watch(SECTION, UNDO, TYPING, BATTERY, SLIM)),
                "title", "wait 10", "click 503 17", "wait 10", "click 483 102", "drag 60 150", "drag 90 150", "release",
                "wait 5", "key ESC", "world", "wait 20",
                // F8: an option, the Doctor (scrolled), the Hub's Style section, Page Down, Arrange.
                "key F8", "wait 5", "click 473 79", "click 165 201", "wait 5", "scroll 320 150 -3", "key ESC",
                "click 473 201", "wait 10", "click 253 192", "wait 10", "scroll 400 200 -3", "key PAGE_DOWN", "wait 5",
                "click 157 227", "wait 5", "scroll 30 20 2", "key RIGHT shift", "wait 5", "key ESC", "wait 10",
                "click 200 227", "wait 5", "key ESC", "wait 5", "key ESC", "key ESC",
                // Right Shift, then N: the music player's Advanced section, its Client ID field, the list.
                "key RSHIFT", "wait 5", "key ESC", "key N", "wait 10", "click 263 237", "wait 10", "click 487 207",
                "wait 10", "click 390 237", "wait 2", "type abc123", "scroll 390 180 -3", "wait 5", "key ESC", "key ESC",
                // The pause menu's Glint Hub and Skin & Cape.
                "key ESC", "wait 5", "click 590 17", "wait 5", "key ESC", "wait 5", "click 503 17", "wait 5", "quit");
        for (String s : List.of("SkinScreen", "BoostScreen", "DoctorScreen", "HudEditorScreen", "HudArrangeScreen",
                "MusicScreen", "PauseScreen")) {
            // The message names the missing screen and includes the whole output.
            assertTrue(out.contains("[SCREEN] " + s), s + "\n" + out);
        }
        // Each value must appear at least once during the run, not necessarily at the end.
        assertTrue(Probe.saw(out, SLIM, true) && Probe.saw(out, BATTERY, true) && Probe.saw(out, UNDO, true), out);
        // Sections 5, 6 and 7 must each be reached at some point.
        assertTrue(Probe.saw(out, SECTION, 5) && Probe.saw(out, SECTION, 6) && Probe.saw(out, SECTION, 7), out);
        assertTrue(Probe.saw(out, TYPING, true), out);
        // "." does not match a newline, so this cuts each probe line from "[PROBE]" to its end;
        // words like Exception inside printed values are not counted.
        String game = out.replaceAll("\\[PROBE].*", "");
        assertFalse(game.contains("[CRASH]") || game.contains("Exception") || game.contains("[ERROR]"), out);
    }
}
