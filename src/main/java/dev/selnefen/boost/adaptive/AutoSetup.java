package dev.selnefen.boost.adaptive;

import dev.selnefen.boost.Messages;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.config.Tier;
import dev.selnefen.boost.doctor.Doctor;
import dev.selnefen.boost.hardware.HardwareInfo;
import dev.selnefen.boost.mobile.Glint;
import dev.selnefen.boost.tuning.Tuner;

/**
 * First-run hardware assessment: instead of trusting the GPU name alone, we
 * measure how the game actually performs for a few seconds on the user's real
 * world, then fit the profile to that.
 */
public final class AutoSetup {

    private static final int WARMUP_SECONDS = 6;
    private static final int SAMPLE_SECONDS = 12;

    private static boolean running;
    private static int warmup;
    private static int samples;
    private static long sum;

    private AutoSetup() {}

    public static boolean running() {
        return running;
    }

    public static void onJoin() {
        BoostConfig cfg = BoostConfig.get();
        // firstRunDone is saved, so setup runs only once until reset clears it.
        if (cfg.firstRunDone) {
            return;
        }
        HardwareInfo.readGpu();
        cfg.tier = HardwareInfo.estimateTier();
        applyFpsDefaults(cfg);
        cfg.save();
        // The GPU-based profile applies immediately; the measurement only corrects it by one tier
        // afterwards.
        Tuner.applyProfile(); // quality settings fit the GPU family right away
        running = true;
        warmup = WARMUP_SECONDS;
        samples = 0;
        sum = 0;
        Messages.chat("First-time setup: your PC looks " + cfg.tier.label
                + " (" + HardwareInfo.gpuName + "). Applied matching settings - now checking real FPS for a few seconds...");
    }

    public static void onLeave() {
        running = false;
    }

    public static void reset(boolean inWorld) {
        BoostConfig cfg = BoostConfig.get();
        cfg.firstRunDone = false;
        cfg.save();
        // Outside a world, setup reruns on the next join instead.
        if (inWorld) {
            onJoin();
        }
    }

    /**
     * Frame-rate caps by tier (not on mobile): weak tiers get an fpsLimit of
     * -1 and a 60 FPS menu cap, all others 0 for both.
     */
    static void applyFpsDefaults(BoostConfig cfg) {
        // On mobile, the existing caps are kept.
        if (Glint.MOBILE) {
            return;
        }
        boolean weak = cfg.tier == Tier.TOASTER || cfg.tier == Tier.LOW;
        cfg.fpsLimit = weak ? -1 : 0;
        cfg.menuFps = weak ? 60 : 0;
    }

    /** Called once per second from the client tick loop. */
    public static void secondTick(boolean playing, int fps) {
        // Seconds not spent playing neither count down the warmup nor add samples.
        if (!running || !playing) {
            return;
        }
        if (warmup > 0) {
            warmup--;
            return;
        }
        sum += fps;
        samples++;
        if (samples < SAMPLE_SECONDS) {
            return;
        }
        // Integer division truncates: a sum of 1000 over 12 samples gives 83.
        finish((int) (sum / samples));
    }

    private static void finish(int avg) {
        running = false;
        BoostConfig cfg = BoostConfig.get();
        Tier before = cfg.tier;
        // Moves at most one tier. Averages from 35 to 110 keep the estimate, and the end tiers are
        // never shifted past.
        if (avg < 35 && cfg.tier != Tier.TOASTER) {
            cfg.tier = cfg.tier.shift(-1);
        } else if (avg > 110 && cfg.tier != Tier.HIGH) {
            cfg.tier = cfg.tier.shift(1);
        }
        cfg.firstRunDone = true;
        if (cfg.tier != before) {
            applyFpsDefaults(cfg);
        }
        cfg.save();
        if (cfg.tier != before) {
            Tuner.applyProfile();
        }
        // Re-captures the restore point after the profile change and restarts the grace period.
        // While setup was running, AdaptiveController skipped its ticks.
        AdaptiveController.onJoin(); // start a fresh FPS window for the new level
        String result = cfg.tier == before
                ? "Measured " + avg + " FPS - settings fit your PC."
                : "Measured " + avg + " FPS - adjusted to " + cfg.tier.label + " settings.";
        Messages.chat(result + " Press F8 for options.");

        // Point the player at any Doctor findings above INFO severity.
        long problems = Doctor.run().stream()
                .filter(f -> f.severity() != Doctor.Severity.INFO)
                .count();
        if (problems > 0) {
            Messages.chat("Found " + problems + " thing(s) slowing your game down - open F8 > Doctor to see how to fix them.");
        }
    }
}
