/*
 * Tests Doctor in two ways. In a running game, the Doctor screen's copy button must put the
 * recommended JVM arguments on the clipboard. Called directly, Doctor.run gets chosen options, a
 * heap size and arguments, and only its PROBLEM findings are kept. The direct test changes the
 * shared BoostConfig and HardwareInfo.gpuName and restores them afterwards.
 */
package dev.selnefen.boost.doctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.Probe;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.config.Profile;
import dev.selnefen.boost.config.Tier;
import dev.selnefen.boost.hardware.HardwareInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Options;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoctorTest {
    /**
     * Read through the keyboard handler on every tick, so the probe prints the clipboard text once
     * the copy changes it.
     */
    private static final String CLIPBOARD = "net.minecraft.client.Minecraft#getInstance().keyboardHandler.getClipboard()";

    @TempDir
    Path dir;

    @Test
    void doctorScreenCopiesTheRecommendedJavaArguments() throws Exception {
        // F8 > "Doctor" (165,200 in the 640x360 GUI), then "Copy Java arguments" (240,340).
        String out = GameRun.play(dir, false, List.of(Probe.watch(CLIPBOARD)), "world", "wait 10", "key F8", "click 165 200", "wait 2", "click 240 340", "wait 2");
        assertTrue(out.contains("[SCREEN] DoctorScreen"), out);
        // Pattern.quote keeps the watch's dots and parentheses literal. The backreference \1 makes
        // -Xms and -Xmx the same one-digit gigabyte count, such as -Xms4G -Xmx4G.
        assertTrue(out.lines().anyMatch(l -> l.matches(Pattern.quote("[PROBE] " + CLIPBOARD) + "=-Xms(\\d)G -Xmx\\1G -XX:\\+UseZGC")), out);
    }

    /**
     * Drops findings of any other severity and keeps only titles, in Doctor.run's order, so the
     * results compare as plain lists.
     */
    private List<String> problems(Options o, long heapMb, List<String> args) {
        return Doctor.run(o, heapMb, args).stream()
                .filter(f -> f.severity() == Doctor.Severity.PROBLEM).map(Doctor.Finding::title).toList();
    }

    @Test
    void flagsASmallHeapAnOldCollectorAndARenderDistanceTooFarForTheTier() {
        BoostConfig cfg = BoostConfig.get();
        Tier tier = cfg.tier;
        Profile profile = cfg.profile;
        String gpu = HardwareInfo.gpuName;
        try {
            // The GPU name is pinned so the findings do not depend on the machine running the
            // test.
            HardwareInfo.gpuName = "NVIDIA GeForce RTX 4070";
            cfg.tier = Tier.MEDIUM;
            cfg.profile = Profile.BALANCED;
            Options o = new Options(dir);
            o.renderDistance().set(16);
            // Expected in this order with MEDIUM and BALANCED: 1024 MB of heap, the serial
            // collector, and render distance 16.
            assertEquals(List.of("Java has only 1024 MB of memory", "An old garbage collector is set",
                    "Render distance 16 is far for this PC"), problems(o, 1024, List.of("-XX:+UseSerialGC")));
            cfg.profile = Profile.PRETTY; // MEDIUM shifted to HIGH sets 16 itself
            // With 8192 MB, G1 and the same distance of 16, no problem is left.
            assertEquals(List.of(), problems(o, 8192, List.of("-XX:+UseG1GC")));
        } finally {
            cfg.tier = tier;
            cfg.profile = profile;
            HardwareInfo.gpuName = gpu;
        }
    }
}
