/*
 * Holds two independent kinds of hardware facts in volatile statics. The first is battery state,
 * which a daemon thread reads every 30 seconds. On Windows it asks kernel32 through JNA; elsewhere
 * it scans the sysfs power_supply folders. The second is the GPU. readGpu copies the renderer and
 * backend names from the game's device, and estimateTier classifies the renderer name with ordered
 * keyword lists. Readers on other threads see the last values written, or the defaults before the
 * first write.
 */
package dev.selnefen.boost.hardware;

import com.mojang.blaze3d.systems.RenderSystem;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.config.Tier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Battery state (polled off the client thread) and the GPU the game renders with. */
public final class HardwareInfo {

    /**
     * Volatile because the poller thread writes these fields and game code reads them.
     */
    public static volatile boolean onBattery;
    /** -1 = no battery reading. */
    public static volatile int batteryPercent = -1;
    /**
     * Both GPU fields keep "unknown" until readGpu overwrites them.
     */
    public static volatile String gpuName = "unknown";
    public static volatile String gpuBackend = "unknown";

    /** Keyword rules on the GPU name, checked in this order; anything else is MEDIUM. */
    private static final List<String> STRONG = List.of("rtx", "rx 6", "rx 7", "rx 9");
    private static final List<String> SOFTWARE = List.of("llvmpipe", "softpipe", "swiftshader", "software", "basic render", "gdi generic");
    /**
     * Checked before WEAK, so "Intel Arc A770" matches "arc a" and rates MEDIUM even though it
     * also contains "intel".
     */
    private static final List<String> DISCRETE = List.of("arc(tm) a", "arc a", "arc(tm) b", "arc b", "rx vega");
    private static final List<String> WEAK = List.of("intel", "radeon graphics", "radeon(tm) graphics", "radeon vega", "radeon(tm) vega",
            "mali", "adreno", "powervr", "gt 710", "gt 730", "gt 1030", "mx1", "mx2", "mx3", "mx4", "mx5");

    private HardwareInfo() {}

    /** Starts the battery poller: now, then every 30 seconds. */
    public static void start() {
        // A failed native load of kernel32 surfaces as a LinkageError. It is caught together with
        // ordinary exceptions, logged at debug level, and the loop tries again on the next pass.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    if (System.getProperty("os.name", "").startsWith("Windows")) {
                        readWindows();
                    } else {
                        readLinux(Path.of("/sys/class/power_supply"));
                    }
                } catch (Exception | LinkageError e) {
                    SelneFenBoost.LOG.debug("No battery reading: {}", e.toString());
                }
                try {
                    // The sleep comes after the read, so the first reading is taken at once. An
                    // interrupt ends the thread.
                    Thread.sleep(30_000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "SelneFen battery");
        // As a daemon, the thread does not keep the JVM alive when the game exits.
        t.setDaemon(true);
        t.start();
    }

    public static void readGpu() {
        var device = RenderSystem.getDevice();
        gpuName = device.getRenderer();
        gpuBackend = device.getBackendName();
    }

    public static Tier estimateTier() {
        String n = gpuName.toLowerCase(Locale.ROOT);
        // The first list that matches wins, e.g. "NVIDIA GeForce RTX 3050" gives HIGH before any
        // later list is checked.
        if (STRONG.stream().anyMatch(n::contains)) return Tier.HIGH;
        if (SOFTWARE.stream().anyMatch(n::contains)) return Tier.TOASTER;
        if (DISCRETE.stream().anyMatch(n::contains)) return Tier.MEDIUM;
        if (WEAK.stream().anyMatch(n::contains)) return Tier.LOW;
        return Tier.MEDIUM;
    }

    /** Reads the power_supply folders: laptop batteries only, not those of a wireless mouse or pad (scope Device). */
    static void readLinux(Path root) throws IOException {
        // With no power_supply folder the result is not on battery and percent -1.
        boolean discharging = false;
        int pct = -1;
        if (Files.isDirectory(root)) {
            try (Stream<Path> s = Files.list(root)) {
                // Sorted so that the first battery, e.g. BAT0 before BAT1, supplies the percent.
                // Discharging is true if any battery reports it.
                for (Path p : s.sorted().toList()) {
                    // A missing type file reads as null, which is not "Battery", so that folder is
                    // skipped. A missing scope file reads as null too, so the battery is kept.
                    if (!"Battery".equals(read(p, "type")) || "Device".equals(read(p, "scope"))) continue;
                    String capacity = read(p, "capacity");
                    // A non-numeric capacity throws here, before the assignments below run, so the
                    // previous values stay in place.
                    if (pct < 0 && capacity != null) pct = Integer.parseInt(capacity);
                    discharging |= "Discharging".equals(read(p, "status"));
                }
            }
        }
        // Both fields are assigned only after the whole scan has finished.
        onBattery = discharging;
        batteryPercent = pct;
    }

    private static String read(Path dir, String name) {
        try {
            // Trimmed because sysfs values end with a newline; any read failure gives null.
            return Files.readString(dir.resolve(name)).trim();
        } catch (IOException e) {
            return null;
        }
    }

    private static void readWindows() {
        PowerStatus s = new PowerStatus();
        // If the call fails, the previous values are kept.
        if (!Kernel32.INSTANCE.GetSystemPowerStatus(s)) return;
        // BatteryFlag 128 = no system battery, 255 = unknown; ACLineStatus 0 = unplugged.
        int flag = s.BatteryFlag & 0xFF;
        // Java bytes are signed, so without the mask a stored 255 would read as -1.
        int pct = s.BatteryLifePercent & 0xFF;
        boolean battery = flag != 255 && (flag & 128) == 0;
        onBattery = battery && s.ACLineStatus == 0;
        // Any percent above 100 gives -1, the same as having no battery.
        batteryPercent = battery && pct <= 100 ? pct : -1;
    }

    public interface Kernel32 extends Library {
        /**
         * Loaded when the interface is first used, which happens only on the Windows path.
         */
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

        boolean GetSystemPowerStatus(PowerStatus status);
    }

    /**
     * JNA lays the fields out in this order, so order and widths must match the native
     * SYSTEM_POWER_STATUS: four bytes, then two 32-bit ints.
     */
    @Structure.FieldOrder({"ACLineStatus", "BatteryFlag", "BatteryLifePercent", "SystemStatusFlag", "BatteryLifeTime", "BatteryFullLifeTime"})
    public static class PowerStatus extends Structure {
        public byte ACLineStatus;
        public byte BatteryFlag;
        public byte BatteryLifePercent;
        public byte SystemStatusFlag;
        public int BatteryLifeTime;
        public int BatteryFullLifeTime;
    }
}
