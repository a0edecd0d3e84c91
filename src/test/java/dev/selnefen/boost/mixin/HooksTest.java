package dev.selnefen.boost.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HooksTest {
    private static final String FPS = "net.minecraft.client.Minecraft#getInstance().getFps()";
    private static final String REASON = "dev.selnefen.boost.tuning.FpsCap#reason";
    private static final String LOW = "dev.selnefen.boost.monitor.FrameMonitor#onePercentLowFps()";

    @TempDir
    Path dir;

    private void config(String json) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/liteglowboost.json"), "{\"firstRunDone\": true, " + json + "}");
    }

    /** The last value the probe printed for {@code watch} among {@code lines}. */
    private static float last(List<String> lines, String watch) {
        return lines.stream().filter(l -> l.startsWith("[PROBE] " + watch + "="))
                .map(l -> Float.parseFloat(l.substring(l.lastIndexOf('=') + 1))).reduce((a, b) -> b).orElse(0f);
    }

    /** The bottom-right corner of a screenshot, where the compact CPS pill sits. */
    private int[] pill(String shot) throws Exception {
        return ImageIO.read(dir.resolve(shot).toFile()).getRGB(1150, 610, 125, 38, null, 0, 125);
    }

    @Test
    void gameFollowsTheFpsLimitThenMenuFpsAndFramesGiveAOnePercentLow() throws Exception {
        config("\"fpsLimit\": 60, \"menuFps\": 30");
        // Without vsync or the game's own limit the stand-in draws hundreds of frames a second.
        Files.writeString(dir.resolve("options.txt"), "enableVsync:false\nmaxFps:260\n");
        String out = GameRun.play(dir, false, List.of(Probe.watch(FPS, REASON, LOW)), "world", "wait 60", "key F8", "wait 60");
        List<String> lines = out.lines().toList();
        int menu = lines.indexOf("[PROBE] " + REASON + "=menu");
        assertTrue(menu > 0, out);
        float inWorld = last(lines.subList(0, menu), FPS), inMenu = last(lines, FPS);
        // A busy machine may draw fewer frames than the cap, never more.
        assertTrue(inWorld > 31 && inWorld <= 61 && inMenu <= 31, out);
        assertTrue(last(lines, LOW) > 0, out);
    }

    @Test
    void clicksInAWorldRaiseTheClickCounter() throws Exception {
        config("\"hudLayout\": {\"enabled\": [true" + ", false".repeat(16) + ", true]}");
        GameRun.play(dir, "world", "wait 40", "shot before.png", "click 320 180", "click 320 180 right", "wait 12", "shot after.png");
        // "CPS 0 | 0" until the clicks count.
        assertFalse(Arrays.equals(pill("before.png"), pill("after.png")));
    }
}
