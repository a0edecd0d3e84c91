/*
 * Builds the list of findings shown by the Doctor screen. The no-argument run gathers the live
 * options, the maximum heap in MB and the JVM arguments, then hands them to the package-private
 * overload. That overload checks each value against a threshold and appends findings in a fixed
 * order: memory, GC, render distance, simulation distance, VSync, GPU, battery, shaders. It reads
 * the BoostConfig singleton and the statics of HardwareInfo. run and recommendedJvmArgs both call
 * recommendedGb, so the advised heap is the same number in both places.
 */
package dev.selnefen.boost.doctor;

import com.sun.management.OperatingSystemMXBean;

import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.config.Tier;
import dev.selnefen.boost.hardware.HardwareInfo;
import dev.selnefen.boost.shader.IrisBridge;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

/** Plain-language findings on where the frames go: game options, Java memory and GC, hardware and config. */
public final class Doctor {

    public enum Severity { PROBLEM, TIP, INFO }

    public record Finding(Severity severity, String title, String advice) {}

    private Doctor() {}

    public static List<Finding> run() {
        // maxMemory is in bytes and the shift by 20 gives MB, e.g. 4294967296 bytes becomes 4096.
        return run(Minecraft.getInstance().options, Runtime.getRuntime().maxMemory() >> 20,
                ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    static List<Finding> run(Options o, long heapMb, List<String> jvmArgs) {
        BoostConfig cfg = BoostConfig.get();
        List<Finding> out = new ArrayList<>();
        // Computed once and used both for the thresholds and in both messages. gb * 768 is three
        // quarters of gb * 1024 MB, e.g. 4 GB advised gives 3072 MB, so a 2048 MB heap is a
        // PROBLEM.
        int gb = recommendedGb();
        // Below three quarters of what this PC's memory allows (e.g. under 3 GB where 4 GB is advised).
        if (heapMb < gb * 768L) {
            out.add(new Finding(Severity.PROBLEM, "Java has only " + heapMb + " MB of memory",
                    "The game keeps running out and stops to clean up, which shows as stutters. Give it " + gb
                            + " GB with the Java arguments below."));
        } else if (heapMb > 12 * 1024) {
            // The shift by 10 truncates to whole GB, so a 12500 MB heap passes the check above
            // 12288 and still reads "12 GB".
            out.add(new Finding(Severity.TIP, "Java has " + (heapMb >> 10) + " GB of memory",
                    "Far more than the game needs makes each clean-up pause longer. " + gb + " GB is plenty."));
        }
        // Only these exact argument strings match; any other spelling of the option is not
        // flagged.
        if (jvmArgs.contains("-XX:+UseSerialGC") || jvmArgs.contains("-XX:+UseParallelGC")) {
            out.add(new Finding(Severity.PROBLEM, "An old garbage collector is set",
                    "Serial and Parallel GC freeze the game while they clean up. Use the Java arguments below instead."));
        }
        int rd = o.renderDistance().get();
        // The profile's own distance is never flagged: 16 only where Boost itself sets it (HIGH after the profile shift).
        int far = cfg.tier.shift(cfg.profile.shift) == Tier.HIGH ? 16 : 12;
        // Example: tier MEDIUM with Pretty (+1) shifts to HIGH, so far is 16 and 14 is not
        // flagged. Tier HIGH with Max FPS (-1) shifts to MEDIUM, so far is 12.
        if (rd > far) {
            out.add(new Finding(Severity.PROBLEM, "Render distance " + rd + " is far for this PC",
                    "Every step out adds a ring of chunks to build and draw. " + far + " looks nearly the same and runs much faster."));
        }
        int sim = o.simulationDistance().get();
        if (sim > 12) {
            out.add(new Finding(Severity.TIP, "Simulation distance " + sim,
                    "Mobs, crops and redstone are run that far out, all on the CPU. 8 is plenty for most play."));
        }
        if (o.enableVsync().get()) {
            out.add(new Finding(Severity.TIP, "VSync is on",
                    "It holds FPS at your screen's refresh rate and adds input lag. Turn it off and pick F8 > FPS limit: Monitor."));
        }
        // gpuName stays "unknown" until readGpu runs, and that name matches no keyword, so it
        // rates MEDIUM and gives no finding here.
        Tier gpu = HardwareInfo.estimateTier();
        if (gpu == Tier.TOASTER) {
            out.add(new Finding(Severity.PROBLEM, "The game is drawn without a graphics driver (" + HardwareInfo.gpuName + ")",
                    "The CPU is doing the GPU's work. Install the driver for your graphics card or chip."));
        } else if (gpu == Tier.LOW) {
            out.add(new Finding(Severity.TIP, "Integrated or entry-level graphics (" + HardwareInfo.gpuName + ")",
                    "If this PC also has a graphics card, make Java use it (Windows: Settings > Display > Graphics > High performance). "
                            + "Otherwise F8 > Render scale 70% gives the most FPS."));
        }
        // onBattery stays false until the battery poller has read a discharging battery.
        if (HardwareInfo.onBattery && !cfg.batterySaver) {
            out.add(new Finding(Severity.TIP, "Running on battery",
                    "Laptops slow the graphics down when unplugged. Plug in, or turn on F8 > Battery saver to keep it cool."));
        }
        // Uses the stored tier rather than the GPU estimate. compareTo <= 0 against LOW matches
        // TOASTER and LOW.
        if (IrisBridge.activePack().isPresent() && cfg.tier.compareTo(Tier.LOW) <= 0) {
            out.add(new Finding(Severity.TIP, "Shaders are on",
                    "On a PC like this one shaders cost the most FPS. Try a lighter preset (F9) or Turbo mode."));
        }
        // The INFO finding is added only when no other check produced a finding.
        if (out.isEmpty()) {
            out.add(new Finding(Severity.INFO, "Nothing obvious is slowing the game down",
                    "If it still stutters, turn on F8 > Stutter log and read logs/selnefen-boost-stutters.log."));
        }
        return out;
    }

    /** The lines under DoctorScreen's title. */
    public static List<String> summary() {
        Minecraft mc = Minecraft.getInstance();
        // Two fixed lines: the GPU with the config tier, then the Java version, max heap in MB,
        // render distance and current FPS.
        return List.of(
                "GPU: " + HardwareInfo.gpuName + " (" + HardwareInfo.gpuBackend + "), " + BoostConfig.get().tier.label + " PC",
                "Java " + Runtime.version().feature() + ", " + (Runtime.getRuntime().maxMemory() >> 20) + " MB max memory, render distance "
                        + mc.options.renderDistance().get() + ", " + mc.getFps() + " FPS");
    }

    public static String recommendedJvmArgs() {
        int gb = recommendedGb();
        // Minimum and maximum heap are set to the same size, e.g. 4 gives "-Xms4G -Xmx4G
        // -XX:+UseZGC".
        return "-Xms" + gb + "G -Xmx" + gb + "G -XX:+UseZGC";
    }

    /** Heap in GB that suits the PC's memory: 6 from 16 GB, 4 from 8 GB, else 2. */
    private static int recommendedGb() {
        // The cast to the com.sun.management bean gives access to total physical memory, which is
        // in bytes and is shifted to MB.
        long ramMb = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() >> 20;
        // Example: 16384 MB gives 6, 8192 gives 4, exactly 7000 still gives 4, and 6999 gives 2.
        return ramMb >= 15_000 ? 6 : ramMb >= 7_000 ? 4 : 2;
    }
}
