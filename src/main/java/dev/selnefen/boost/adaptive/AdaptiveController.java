package dev.selnefen.boost.adaptive;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.Messages;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hardware.HardwareInfo;
import dev.selnefen.boost.mobile.Benchmark;
import dev.selnefen.boost.mobile.Glint;
import dev.selnefen.boost.shader.IrisBridge;
import dev.selnefen.boost.tuning.FpsBenchmark;
import dev.selnefen.boost.tuning.RenderScale;
import dev.selnefen.boost.tuning.ScreenshotMode;
import dev.selnefen.boost.tuning.Tuner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.level.ParticleStatus;

/**
 * The adaptive brain. Every second it looks at the average FPS of the last
 * several seconds:
 *
 *  - Below the target: step DOWN (cheapest visual sacrifice first).
 *  - Comfortably above the target for a long time: step UP again.
 *
 * It also remembers your settings before touching anything and puts them back
 * when you leave the world.
 */
public final class AdaptiveController {

    /**
     * One sample per second, so the history holds at most the last 60 seconds of FPS.
     */
    private static final int HISTORY = 60; // seconds of frame-rate samples kept

    private static final int[] fps = new int[HISTORY]; // circular FPS-per-second history
    private static int fpsCount;
    private static int fpsIndex;

    private static Tuner.Snapshot base; // user settings at world join (restore point)
    private static Tuner.Snapshot expected; // what was last written by us
    private static int level;
    private static long lastChange;
    private static long lastShaderChange;
    private static long playingSince;
    private static boolean scaleUseless; // last render-scale step didn't raise FPS
    private static float fpsBeforeScaleStep;

    private static float heatBest; // best sustained FPS seen (thermal model)
    private static int heatLowSeconds;
    // Test hook: shifts the clock so time-based rules can be checked without
    // waiting in real time.
    private static long clockOffset;

    private AdaptiveController() {}

    /**
     * The scale flag marks render-scale steps, so they can be measured and later dropped as a
     * group.
     */
    private record Step(Runnable run, boolean scale) {}

    private static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public static void advanceClockForTest(long millis) {
        clockOffset += millis;
    }

    /**
     * Test hook: feeds one simulated second of FPS through exactly the same
     * decision path as the live loop, so the auto-tune reaction can be
     * verified deterministically.
     */
    public static void simulateSecondForTest(int fpsValue) {
        // Nothing runs before onJoin has captured a restore point.
        if (base == null) {
            return;
        }
        push(fpsValue);
        int target = effectiveTarget();
        if (target > 0) {
            decide(target);
        } else if (BoostConfig.get().heatGuard) {
            heatGuard();
        }
    }

    /**
     * The FPS target currently in force: the configured target, clamped to the
     * battery cap while unplugged (when battery saver is on). 0 = adaptive off.
     */
    public static int effectiveTarget() {
        BoostConfig cfg = BoostConfig.get();
        int t = cfg.targetFps;
        // The battery cap only lowers an active target; a target of 0 keeps adaptive tuning off.
        if (t > 0 && cfg.batterySaver && HardwareInfo.onBattery) {
            t = Math.min(t, cfg.batteryFpsCap);
        }
        return t;
    }

    public static int level() {
        return level;
    }

    /** Called when a world is joined: capture the restore point, reset model. */
    public static void onJoin() {
        base = Tuner.Snapshot.take();
        expected = base;
        level = 0;
        RenderScale.resetAdaptive();
        scaleUseless = false;
        fpsBeforeScaleStep = 0f;
        clearHistory();
        // Let chunks load in first; on phones give a generous grace period.
        playingSince = now() + (Glint.MOBILE ? 25000 : 8000);
        lastChange = now();
        heatBest = 0;
        heatLowSeconds = 0;
    }

    public static void onLeave() {
        // At level 0 no tuning steps are applied, so nothing needs restoring.
        if (base != null && level > 0) {
            base.restore();
        }
        RenderScale.resetAdaptive();
        base = null;
        expected = null;
        level = 0;
    }

    /** Called once per second from the client tick loop. */
    public static void secondTick(Minecraft mc, boolean playing) {
        if (base == null || ScreenshotMode.active() || AutoSetup.running() || Benchmark.running() || FpsBenchmark.running()) {
            return;
        }
        // The player may have changed options by hand: adopt manual changes as
        // the new restore point / starting level for the real situation.
        Tuner.Snapshot now = Tuner.Snapshot.take();
        // Any difference from our own last write counts as a manual change; it becomes the new
        // base without restoring any option. Level 0 holds no render-scale step, so that scale
        // and its measurement are dropped.
        if (!now.equals(expected)) {
            base = now;
            expected = now;
            level = 0;
            RenderScale.resetAdaptive();
            fpsBeforeScaleStep = 0f;
            clearHistory();
            heatBest = 0;
        }
        // Manual changes are adopted even while paused or in the grace period; only FPS sampling
        // waits.
        if (!playing || now() < playingSince) {
            return;
        }
        push(mc.getFps());
        int target = effectiveTarget();
        if (target > 0) {
            decide(target);
        } else if (BoostConfig.get().heatGuard) {
            heatGuard();
        }
    }

    private static void decide(int target) {
        long now = now();
        float avg5 = average(5);
        float avg15 = average(15);

        // Did the last render-scale step actually help? If it gave no FPS
        // gain, the world is CPU-bound: drop the scale steps and stop trying,
        // so the image is never blurred where it buys nothing.
        if (fpsBeforeScaleStep > 0f && fpsCount >= 5) {
            float before = fpsBeforeScaleStep;
            fpsBeforeScaleStep = 0f;
            // A step must gain at least 4%: from 50 FPS, avg5 has to reach 52.
            if (avg5 < before * 1.04f) {
                // Once scale steps leave the plan, keep only the non-scale
                // steps that were already applied at the current level.
                List<Step> old = plan();
                int keep = 0;
                // Scale steps form one contiguous run, so the other steps keep their order and the
                // first keep steps of the new plan are the ones already applied.
                for (int i = 0; i < Math.min(level, old.size()); i++) {
                    if (!old.get(i).scale()) {
                        keep++;
                    }
                }
                scaleUseless = true;
                level = keep;
                applyLevel();
                lastChange = now;
                clearHistory();
                SelneFenBoost.LOG.info(
                        "Render scale did not raise FPS ({} -> {}): CPU-bound, keeping full sharpness",
                        Math.round(before), Math.round(avg5));
                return;
            }
        }

        // Hysteresis: with a target of 60, step down below 51 (5 s average) and step up only at 72
        // or more (15 s average). The wider gap and the longer wait for upward steps prevent
        // flip-flopping. avg5 > 0 skips an empty history.
        if (avg5 > 0 && avg5 < target * 0.85f && now - lastChange > 4000) {
            stepDown(now);
        } else if (level > 0 && avg15 >= target * 1.2f && fpsCount >= 15 && now - lastChange > 20000) {
            level--;
            applyLevel();
            lastChange = now;
            clearHistory();
        }
    }

    private static void stepDown(long now) {
        List<Step> plan = plan();
        if (level < plan.size()) {
            // Remember we just stepped down a scale so the next decision can
            // tell whether resolution was even the bottleneck.
            fpsBeforeScaleStep = plan.get(level).scale() ? average(5) : 0f;
            level++;
            applyLevel();
            lastChange = now;
            clearHistory();
            return;
        }
        // Out of tuning steps; last resort is a lighter SelneFen preset (slow).
        BoostConfig cfg = BoostConfig.get();
        // Runs at most every 3 minutes. It moves one entry back in the presets list and does
        // nothing if the current preset is first or is not found.
        if (cfg.adaptiveShader && now - lastShaderChange > 180_000 && IrisBridge.isSelneFen()) {
            List<String> presets = IrisBridge.presets();
            int i = presets.indexOf(Tuner.currentShaderPreset());
            if (i > 0 && Tuner.applyShaderPreset(presets.get(i - 1))) {
                lastShaderChange = now;
                lastChange = now;
                clearHistory();
                Messages.chat("FPS is below your target - switched SelneFen to the "
                        + presets.get(i - 1) + " preset. Press F9 to change it back.");
            }
        }
    }

    /** Ordered list of tuning steps, cheapest visual sacrifice first. */
    private static List<Step> plan() {
        BoostConfig cfg = BoostConfig.get();
        Options o = Minecraft.getInstance().options;
        List<Step> steps = new ArrayList<>();
        // Steps are derived from base, not from current options, so the same level always maps to
        // the same settings.
        if (cfg.particleLimiter && base.particles() == ParticleStatus.ALL) {
            steps.add(new Step(() -> o.particles().set(ParticleStatus.DECREASED), false));
        }
        if (cfg.entityLimiter && base.entityDistance() > 0.75) {
            steps.add(new Step(() -> o.entityDistanceScaling().set(0.75), false));
        }
        if (cfg.adaptiveRenderScale && !scaleUseless && RenderScale.supported()) {
            for (int pct : RenderScale.STEPS) {
                if (pct < cfg.renderScale && pct >= cfg.minRenderScale) {
                    steps.add(new Step(() -> RenderScale.setAdaptive(pct), true));
                }
            }
        }
        if (cfg.adaptiveRenderDistance) {
            // If base is already below the minimum, min equals base and no distance steps are
            // added. Base 11 with a minimum of 4 gives 9, 7, 5, then 4.
            int min = Math.min(cfg.minRenderDistance, base.renderDistance());
            for (int r = base.renderDistance() - 2; r > min; r -= 2) {
                int v = r;
                steps.add(new Step(() -> Tuner.setRenderDistance(v), false));
            }
            if (base.renderDistance() > min) {
                steps.add(new Step(() -> Tuner.setRenderDistance(min), false));
            }
        }
        if (cfg.particleLimiter && base.particles() != ParticleStatus.MINIMAL) {
            steps.add(new Step(() -> o.particles().set(ParticleStatus.MINIMAL), false));
        }
        if (cfg.entityLimiter && base.entityDistance() > 0.5) {
            steps.add(new Step(() -> o.entityDistanceScaling().set(0.5), false));
        }
        return steps;
    }

    private static void applyLevel() {
        List<Step> plan = plan();
        // The plan can shrink (config change, scale steps dropped), so level is clamped to it.
        level = Math.max(0, Math.min(level, plan.size()));
        // Levels are absolute: restore base, then replay the first level steps. Stepping up
        // therefore just replays fewer steps.
        base.restore();
        RenderScale.resetAdaptive();
        for (int i = 0; i < level; i++) {
            plan.get(i).run().run();
        }
        // Recording our own result stops secondTick from treating it as a manual change.
        expected = Tuner.Snapshot.take();
    }

    /**
     * Thermal model: a PC that was performing fine and then keeps losing a
     * large share of its FPS for minutes is likely thermal throttling. After
     * two minutes of that, render distance is lowered by 2.
     */
    private static void heatGuard() {
        // Needs a full 60 s window, so the rolling average smooths out short dips.
        if (fpsCount < HISTORY) {
            return;
        }
        float avg = average(HISTORY);
        if (avg > heatBest) {
            heatBest = avg;
            heatLowSeconds = 0;
            return;
        }
        // With a best of 90, the 60 s average must stay below 63 for 120 consecutive seconds. Any
        // recovery resets the count.
        if (heatBest >= 30 && avg < heatBest * 0.7f) {
            heatLowSeconds++;
        } else {
            heatLowSeconds = 0;
        }
        if (heatLowSeconds >= 120) {
            int min = BoostConfig.get().minRenderDistance;
            int rd = Tuner.renderDistance();
            if (rd - 2 >= min) {
                Tuner.setRenderDistance(rd - 2);
                expected = Tuner.Snapshot.take();
                // The lowered distance becomes the restore point, so onLeave will not undo it.
                base = expected; // heat backing off is permanent-ish for this session
                Messages.chat("FPS has been dropping for a while (the PC may be getting hot). Lowered render distance to " + (rd - 2) + ".");
            }
            // The model resets even when the minimum blocked the change, so a check that did
            // nothing still waits another full window.
            heatBest = 0;
            heatLowSeconds = 0;
            clearHistory();
        }
    }

    private static void push(int value) {
        fps[fpsIndex] = value;
        // fpsCount saturates at HISTORY, while the index keeps wrapping and overwrites the oldest
        // sample.
        fpsIndex = (fpsIndex + 1) % HISTORY;
        if (fpsCount < HISTORY) {
            fpsCount++;
        }
    }

    private static float average(int seconds) {
        int n = Math.min(seconds, fpsCount);
        if (n == 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 1; i <= n; i++) {
            // Walks backwards from the newest sample; adding HISTORY keeps the index non-negative.
            sum += fps[(fpsIndex - i + HISTORY) % HISTORY];
        }
        return (float) sum / n;
    }

    private static void clearHistory() {
        // Old values stay in the array but are never read, because average only looks at the last
        // fpsCount samples.
        fpsCount = 0;
        fpsIndex = 0;
    }
}
