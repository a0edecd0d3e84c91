/*
 * Builds a settings screen from a list of BoostOption entries, each pairing a label supplier, a
 * tooltip and a click action, and lays them out column by column in a grid sized from the window's
 * width and height. Every option button runs its action, saves the config and re-reads its label,
 * so the shared BoostConfig instance is the only state linking labels to actions. Numeric options
 * step through fixed arrays via next. The Turbo button rebuilds the whole screen, and closing
 * saves the config and returns to the parent screen.
 */
package dev.selnefen.boost.screen;

import dev.selnefen.boost.adaptive.AdaptiveController;
import dev.selnefen.boost.adaptive.AutoSetup;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hud.HudEditorScreen;
import dev.selnefen.boost.tuning.FpsBenchmark;
import dev.selnefen.boost.tuning.FpsCap;
import dev.selnefen.boost.tuning.RenderScale;
import dev.selnefen.boost.tuning.Tuner;
import dev.selnefen.boost.tuning.Turbo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One screen with every Boost setting. Buttons show the current state and cycle on
 * click; each change saves immediately. Laid out as columns that fill the window
 * width (2 in a narrow window, 3 in a wide one).
 */
public final class BoostScreen extends Screen {

    /**
     * Cycle orders for the numeric options; next wraps from the last entry back to the first, and
     * 0 is shown as "Off" for target, background and menu FPS, while LIMITS entries are labelled
     * through FpsCap.limitLabel.
     */
    private static final int[] TARGETS = {0, 30, 45, 60, 75, 90, 120, 144};
    private static final int[] BACKGROUND = {0, 5, 10, 15, 30};
    private static final int[] MENU = {0, 30, 60, 120};
    private static final int[] LIMITS = {0, -1, 30, 60, 120, 144, 165, 240, 360, 500, 1000};
    private static final int[] BATTERY = {30, 40, 50, 60};

    private final Screen parent;
    /**
     * Row pitch in pixels; init recomputes it from the window height, so 24 only holds until the
     * first layout.
     */
    private int step = 24;

    public BoostScreen(Screen parent) {
        super(Component.literal("SelneFen Boost"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Every label and action lambda below captures this one instance, so they all read and
        // write the config fetched when init ran.
        BoostConfig c = BoostConfig.get();
        List<BoostOption> opts = new ArrayList<>();
        opts.add(new BoostOption(() -> "Profile: " + c.profile.label,
                "Max FPS = one step lighter than your PC can do, Pretty = one step nicer. Applies right away.", b -> {
                    // Cycles the profile. The world check means that without a loaded world the
                    // choice is only stored.
                    c.profile = c.profile.next();
                    // Apply the new profile live once first-run setup is done and a world is loaded.
                    if (c.firstRunDone && minecraft.level != null) {
                        // The adaptive controller is stopped before the profile is applied and
                        // restarted after it, so applyProfile runs while the controller is not
                        // active.
                        AdaptiveController.onLeave();
                        Tuner.applyProfile();
                        AdaptiveController.onJoin();
                    }
                }));
        opts.add(new BoostOption(() -> "FPS limit: " + FpsCap.limitLabel(c.fpsLimit),
                "Highest FPS allowed. Unlimited = as fast as your PC can go; Monitor = your screen's refresh rate (cooler, quieter).",
                b -> c.fpsLimit = next(LIMITS, c.fpsLimit)));
        opts.add(new BoostOption(() -> "Keep FPS above: " + (c.targetFps == 0 ? "Off" : c.targetFps),
                "If FPS drops below this, details are lowered for a while and brought back when it can. Never caps FPS.",
                b -> c.targetFps = next(TARGETS, c.targetFps)));
        // When RenderScale.supported() is false the label gets a " (26.3)" suffix, but the value
        // still cycles through nextStep.
        opts.add(new BoostOption(() -> "Render scale: " + c.renderScale + "%" + (RenderScale.supported() ? "" : " (26.3)"),
                "Draw the world at fewer pixels and stretch it; the HUD stays sharp. 70% colours half the pixels: the biggest FPS boost on laptops and integrated graphics.",
                b -> c.renderScale = RenderScale.nextStep(c.renderScale)));
        // The tooltip embeds minRenderScale as it was when init ran, so a change made elsewhere
        // shows only after the screen is rebuilt.
        opts.add(new BoostOption(() -> "Adaptive scale: " + onOff(c.adaptiveRenderScale),
                "With a target FPS: lower render scale (down to " + c.minRenderScale + "%, set in Glint Hub) during heavy moments, before render distance.",
                b -> c.adaptiveRenderScale = !c.adaptiveRenderScale));
        opts.add(new BoostOption(() -> "Upscaling: " + (c.sharpUpscale ? "Sharp" : "Smooth"),
                "How a lower render scale is stretched: Smooth (soft, no jaggies) or Sharp (crisp pixels).",
                b -> c.sharpUpscale = !c.sharpUpscale));
        opts.add(new BoostOption(() -> "Turbo shaders: " + (c.turboShadersOff ? "Off" : "Turbo"),
                "What Turbo mode does with shaders: switch to the SelneFen Turbo pack (keeps a shader look) or turn shaders off (most FPS).",
                b -> c.turboShadersOff = !c.turboShadersOff));
        opts.add(new BoostOption(() -> "Smart distance: " + onOff(c.adaptiveRenderDistance),
                "Lower render distance during heavy moments (fights, villages).",
                b -> c.adaptiveRenderDistance = !c.adaptiveRenderDistance));
        opts.add(new BoostOption(() -> "Particle limiter: " + onOff(c.particleLimiter),
                "Fewer particles while FPS is low (explosions, farms).",
                b -> c.particleLimiter = !c.particleLimiter));
        opts.add(new BoostOption(() -> "Entity limiter: " + onOff(c.entityLimiter),
                "Draw far-away mobs and items less far while FPS is low.",
                b -> c.entityLimiter = !c.entityLimiter));
        opts.add(new BoostOption(() -> "Shader downgrade: " + onOff(c.adaptiveShader),
                "As a last resort, switch SelneFen to a lighter preset (never raised automatically).",
                b -> c.adaptiveShader = !c.adaptiveShader));
        opts.add(new BoostOption(() -> "Background FPS: " + (c.backgroundFps == 0 ? "Off" : c.backgroundFps),
                "FPS limit while the game window is not focused.",
                b -> c.backgroundFps = next(BACKGROUND, c.backgroundFps)));
        opts.add(new BoostOption(() -> "Menu FPS: " + (c.menuFps == 0 ? "Off" : c.menuFps),
                "FPS limit while a menu or inventory is open in a world.",
                b -> c.menuFps = next(MENU, c.menuFps)));
        opts.add(new BoostOption(() -> "Battery saver: " + onOff(c.batterySaver),
                "On battery: cap FPS so the laptop lasts longer and stays cool.",
                b -> c.batterySaver = !c.batterySaver));
        opts.add(new BoostOption(() -> "Battery FPS cap: " + c.batteryFpsCap,
                "FPS limit used by the battery saver.",
                b -> c.batteryFpsCap = next(BATTERY, c.batteryFpsCap)));
        opts.add(new BoostOption(() -> "Heat guard: " + onOff(c.heatGuard),
                "With Target FPS off: lower render distance if FPS keeps sinking (hot laptop).",
                b -> c.heatGuard = !c.heatGuard));
        opts.add(new BoostOption(() -> "Performance HUD: " + onOff(c.hud),
                "Small FPS / preset / battery panel in the corner. Key: F6.",
                b -> c.hud = !c.hud));
        opts.add(new BoostOption(() -> "Stutter log: " + onOff(c.stutterLog),
                "Write lag spikes and their likely cause to logs/selnefen-boost-stutters.log.",
                b -> c.stutterLog = !c.stutterLog));

        // Columns fill the window width (3 in a wide window, 2 in a narrow one).
        int gap = 4;
        // Three columns need at least 376 px (360 + 8 + 8). At width 427 that gives cols 3, colW
        // min(150, 411/3) = 137, totalW 419 and left 4. At width 300 it gives cols 2, colW 144,
        // totalW 292 and left 4.
        int cols = (width >= 360 + 2 * gap + 8) ? 3 : 2;
        int colW = Math.min(150, (width - 8 - gap * (cols - 1)) / cols);
        int totalW = colW * cols + gap * (cols - 1);
        int left = (width - totalW) / 2;
        // Ceiling division: the 18 options give 6 rows in three columns or 9 in two.
        int rows = (opts.size() + cols - 1) / cols;
        int top = 46;
        int bottomArea = 46;
        // The window height minus 92 px of header and footer is shared among the rows and clamped
        // to 20..24. Height 360 with 6 rows gives 268/6 = 44, clamped to 24. Height 240 with 9
        // rows gives 148/9 = 16, raised to 20.
        step = Math.max(20, Math.min(24, (height - top - bottomArea) / rows));

        // One-click Turbo toggle across the full width.
        addRenderableWidget(Button.builder(Component.literal(turboLabel()), b -> {
                    // rebuildWidgets re-runs init, so the Turbo label and every option label are
                    // regenerated from the state that toggle left behind.
                    Turbo.toggle();
                    rebuildWidgets();
                }).tooltip(Tooltip.create(Component.literal(
                        "Turbo: render scale 70%, SelneFen Turbo shaders, render distance 6, fast leaves, no clouds / smooth lighting / mipmaps / shadows, minimal particles, VSync off. Saves your settings first; click again to undo.")))
                .bounds(left, 22, totalW, 20).build());

        for (int i = 0; i < opts.size(); i++) {
            BoostOption o = opts.get(i);
            // Column-major order: with 6 rows, option 7 lands in column 1, row 1.
            int col = i / rows;      // fill top-to-bottom, then next column
            int row = i % rows;
            add(left + col * (colW + gap), top + row * step, colW, o.label(), o.tip(), o.action());
        }

        // The action row starts 2 px below the last grid row, so it moves with step and rows.
        int by = top + rows * step + 2;
        // With three columns each action button is one column wide. With two, totalW is split into
        // three buttons with two gaps, e.g. (292 - 8) / 3 = 94.
        int bw = cols == 3 ? colW : (totalW - gap * 2) / 3;
        addRenderableWidget(Button.builder(Component.literal("Doctor: why is my game slow?"),
                        b -> minecraft.gui.setScreen(new DoctorScreen(this)))
                .bounds(left, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Re-run auto setup"), b -> {
                    // Tells AutoSetup whether a world is loaded, then leaves through onClose,
                    // which also saves the config.
                    AutoSetup.reset(minecraft.level != null);
                    onClose();
                })
                .tooltip(Tooltip.create(Component.literal(
                        "Detect your hardware again and re-apply matching settings (runs when you are in a world).")))
                .bounds(left + bw + gap, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Glint Hub"),
                        b -> minecraft.gui.setScreen(new HudEditorScreen(this)))
                .bounds(left + 2 * (bw + gap), by, bw, 20).build());
        // Second action row: the FPS test and Done, centred.
        addRenderableWidget(Button.builder(Component.literal(
                        FpsBenchmark.running() ? "Stop FPS test" : "Find my FPS"),
                        b -> {
                            // The button text is chosen when init runs and this click does not
                            // rebuild the screen, so "Stop FPS test" / "Find my FPS" updates only
                            // on the next init.
                            if (FpsBenchmark.running()) {
                                FpsBenchmark.cancel();
                            } else {
                                FpsBenchmark.start(minecraft);
                            }
                        })
                .tooltip(Tooltip.create(Component.literal(
                        "About 30 seconds in a world with every FPS limit off: shows your real FPS, what the HUD and render scale cost, and what to change.")))
                .bounds(width / 2 - bw - gap / 2, by + 22, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 + gap / 2, by + 22, bw, 20).build());
    }

    /**
     * Click order matters: the action mutates the config, save persists it at once, and only then
     * is the label supplier read again, so the button shows the new value.
     */
    private void add(int x, int y, int w, Supplier<String> label, String tip,
                     Consumer<Button> action) {
        addRenderableWidget(Button.builder(Component.literal(label.get()), b -> {
                    action.accept(b);
                    BoostConfig.get().save();
                    b.setMessage(Component.literal(label.get()));
                }).tooltip(Tooltip.create(Component.literal(tip))).bounds(x, y, w, 20).build());
    }

    private static String turboLabel() {
        return Turbo.active() ? "Turbo mode: ON  (click to undo)" : "TURBO MODE  (max FPS, one click)";
    }

    /**
     * Returns the entry after current, wrapping at the end. A value not in the array falls back to
     * the first entry, e.g. next(BATTERY, 60) and next(BATTERY, 55) both give 30.
     */
    private static int next(int[] values, int current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    private static String onOff(boolean b) {
        return b ? "ON" : "OFF";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        // Drawn after super so the title sits over the background, at y 12 above the Turbo button
        // at y 22.
        g.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // Saving again on close persists changes that did not pass through add, such as those made
        // before leaving by Done or Re-run auto setup.
        BoostConfig.get().save();
        minecraft.gui.setScreen(parent);
    }
}
