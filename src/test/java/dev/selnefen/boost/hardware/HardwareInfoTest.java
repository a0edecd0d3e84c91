/*
 * Tests three things in HardwareInfo: battery reading from a folder laid out like Linux's
 * power_supply entries, the tier estimate from the GPU name, and, in a full game run, the
 * first-join setup that rates the GPU and applies the profile. The fields it sets are static and
 * shared, so the tier test puts gpuName back when done.
 */
package dev.selnefen.boost.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selnefen.boost.GameRun;
import dev.selnefen.boost.config.Tier;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HardwareInfoTest {

    /**
     * Makes root/name and writes each key and value as a one-line file named by the key. keyValues
     * must come in pairs.
     */
    private static void supply(Path root, String name, String... keyValues) throws Exception {
        Path dir = Files.createDirectories(root.resolve(name));
        for (int i = 0; i < keyValues.length; i += 2) {
            Files.writeString(dir.resolve(keyValues[i]), keyValues[i + 1] + "\n");
        }
    }

    @Test
    void linuxReadsTheLaptopBatteryAndSkipsAMouseBattery(@TempDir Path root) throws Exception {
        // An offline mains supply alone is not expected to mean on battery. The mouse battery has
        // scope Device and is skipped, so no percent is known and -1 remains.
        supply(root, "AC", "type", "Mains", "online", "0");
        supply(root, "0_mouse", "type", "Battery", "scope", "Device", "capacity", "90", "status", "Discharging");
        HardwareInfo.readLinux(root);
        assertFalse(HardwareInfo.onBattery);
        assertEquals(-1, HardwareInfo.batteryPercent);
        // Reading the same root again with a system battery added gives discharging at 42 percent.
        supply(root, "BAT0", "type", "Battery", "capacity", "42", "status", "Discharging");
        HardwareInfo.readLinux(root);
        assertTrue(HardwareInfo.onBattery);
        assertEquals(42, HardwareInfo.batteryPercent);
    }

    private static void assertTier(Tier expected, String gpu) {
        // estimateTier reads the static gpuName, so each case sets it first and passes the name as
        // the failure message.
        HardwareInfo.gpuName = gpu;
        assertEquals(expected, HardwareInfo.estimateTier(), gpu);
    }

    @Test
    void tierFollowsTheGpuName() {
        String name = HardwareInfo.gpuName;
        try {
            assertTier(Tier.HIGH, "NVIDIA GeForce RTX 4070/PCIe/SSE2");
            assertTier(Tier.TOASTER, "llvmpipe (LLVM 15.0.7, 256 bits)");
            assertTier(Tier.MEDIUM, "Intel(R) Arc(TM) A770 Graphics");
            assertTier(Tier.LOW, "Intel(R) UHD Graphics 620");
            assertTier(Tier.LOW, "AMD Radeon(TM) Graphics");
            assertTier(Tier.MEDIUM, "NVIDIA GeForce GTX 1660 SUPER/PCIe/SSE2");
        } finally {
            HardwareInfo.gpuName = name;
        }
    }

    @Test
    void firstJoinRatesTheGameGpuAndAppliesTheProfileOneTierNicer(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The file has no firstRunDone, so joining a world runs first-time setup with the PRETTY
        // profile.
        Files.writeString(dir.resolve("config/liteglowboost.json"), "{\"profile\": \"PRETTY\"}");
        String out = GameRun.play(dir, "world", "wait 5", "quit");
        assertTrue(out.contains("[CHAT] First-time setup: your PC looks very low-end (Java2D software renderer)."), out);
        // TOASTER moved to LOW by Pretty.
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("renderDistance:8"));
    }
}
