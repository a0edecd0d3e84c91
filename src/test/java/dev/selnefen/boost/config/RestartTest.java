/*
 * Changes two settings through the F8 screen and the Hub in one run. It then starts a second run
 * in the same temporary folder that only waits and quits, and expects the probe to see both
 * settings true there.
 */
package dev.selnefen.boost.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestartTest {
    private static final String BATTERY = "dev.selnefen.boost.config.BoostConfig#get().batterySaver",
            STREAMER = "dev.selnefen.boost.config.BoostConfig#get().hudLayout.streamerMode";

    @TempDir
    Path dir;

    @Test
    void f8AndHubSettingsSurviveARestart() throws Exception {
        // Both runs share these watches; each goes through BoostConfig.get(), so it reads the live
        // config.
        List<String> props = List.of(Probe.watch(BATTERY, STREAMER));
        // F8: Battery saver; its Glint Hub: Advanced, Streamer mode, Done.
        GameRun.play(dir, false, props, "world", "wait 10", "key F8", "wait 5", "click 473 79", "click 473 201",
                "wait 10", "click 253 240", "wait 10", "click 400 177", "wait 2", "click 202 238", "wait 5", "quit");
        // The probe's map starts empty, so the first tick of this run prints both values. A true
        // value can only come from the file the first run saved.
        String out = GameRun.play(dir, false, props, "wait 5", "quit");
        assertTrue(Probe.saw(out, BATTERY, true) && Probe.saw(out, STREAMER, true), out);
    }
}
