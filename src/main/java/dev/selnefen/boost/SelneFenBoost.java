/*
 * Registers the client's key mappings, three HUD layers and lifecycle listeners at startup, then
 * drives recurring work from the end-of-tick event. Join and leave callbacks flip the inWorld
 * flag, so world setup and teardown each run once per session even when both disconnect and client
 * stopping fire. Each tick polls keys and per-frame tasks, and every twentieth tick runs slower
 * polls, skipping the world-dependent ones while no level is loaded. The key fields are static so
 * other screens can test key events through the public matchers, which answer false until
 * initialization has assigned them.
 */
package dev.selnefen.boost;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selnefen.boost.adaptive.AdaptiveController;
import dev.selnefen.boost.adaptive.AutoSetup;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.hardware.HardwareInfo;
import dev.selnefen.boost.host.GlintHost;
import dev.selnefen.boost.hud.HudArrangeScreen;
import dev.selnefen.boost.hud.HudEditSession;
import dev.selnefen.boost.hud.HudEditorScreen;
import dev.selnefen.boost.hud.HudScreens;
import dev.selnefen.boost.hud.PerfHud;
import dev.selnefen.boost.mobile.Benchmark;
import dev.selnefen.boost.mobile.Glint;
import dev.selnefen.boost.mobile.MobileScreens;
import dev.selnefen.boost.mobile.MobileSignals;
import dev.selnefen.boost.mobile.ThermalGovernor;
import dev.selnefen.boost.monitor.FrameMonitor;
import dev.selnefen.boost.monitor.StutterLog;
import dev.selnefen.boost.music.Music;
import dev.selnefen.boost.music.MusicDraw;
import dev.selnefen.boost.music.MusicOverlay;
import dev.selnefen.boost.music.MusicScreen;
import dev.selnefen.boost.music.Spotify;
import dev.selnefen.boost.screen.BoostScreen;
import dev.selnefen.boost.shader.IrisBridge;
import dev.selnefen.boost.skin.CustomSkin;
import dev.selnefen.boost.skin.SharedSkins;
import dev.selnefen.boost.tuning.FpsBenchmark;
import dev.selnefen.boost.tuning.FpsCap;
import dev.selnefen.boost.tuning.ScreenshotMode;
import dev.selnefen.boost.tuning.Tuner;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entry point: keybinds, HUD layer and the once-per-second maintenance tick. */
public final class SelneFenBoost implements ClientModInitializer {

    /**
     * The literal key translation prefix in key and musicKey repeats this value, so changing one
     * without the other splits the names.
     */
    public static final String MOD_ID = "liteglowboost";
    public static final Logger LOG = LoggerFactory.getLogger("SelneFen Boost");

    /**
     * Category for the general keys; the media and lyrics keys go to MUSIC_CATEGORY instead.
     */
    private static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath(MOD_ID, "main"));

    /**
     * These stay null until onInitializeClient assigns them; handleKeys dereferences them without
     * a check, which holds because the tick listener is registered only after every assignment.
     */
    private static KeyMapping menuKey;
    private static KeyMapping presetKey;
    private static KeyMapping screenshotKey;
    private static KeyMapping hudKey;
    private static KeyMapping hudEditorKey;
    private static KeyMapping musicKey;
    private static KeyMapping musicToggleKey;
    private static KeyMapping musicNextKey;
    private static KeyMapping musicPrevKey;
    private static KeyMapping musicUpKey;
    private static KeyMapping musicDownKey;
    private static KeyMapping musicLikeKey;
    private static KeyMapping musicShuffleKey;
    private static KeyMapping musicRepeatKey;
    private static KeyMapping lyricsToggleKey;
    private static KeyMapping lyricsStyleKey;
    private static KeyMapping topBarKey;

    /**
     * Counts end-of-tick callbacks; tick uses it modulo 20 to gate once-per-second work.
     */
    private int ticks;
    /**
     * Guards onJoin and onLeave so repeated join events or a disconnect followed by client
     * stopping run each path only once.
     */
    private boolean inWorld;

    /** True when {@code event} is the music-player key. */
    public static boolean isMusicKey(KeyEvent event) {
        // Returns false before initialization, since the field is still null then.
        return musicKey != null && musicKey.matches(event);
    }

    /** Localized name of the bound music key, or empty when it is unbound. */
    public static String musicKeyName() {
        return musicKey == null || musicKey.isUnbound() ? ""
                : musicKey.getTranslatedKeyMessage().getString();
    }

    /** True when {@code event} is the HUD editor key. */
    public static boolean isHubKey(KeyEvent event) {
        return hudEditorKey != null && hudEditorKey.matches(event);
    }

    /** True when {@code event} is the HUD visibility toggle. */
    public static boolean isHudToggle(KeyEvent event) {
        return hudKey != null && hudKey.matches(event);
    }

    @Override
    public void onInitializeClient() {
        // Runs first, so the config is adjusted before hardware probing, screen registration and
        // key setup.
        Glint.applyMobileDefaults(BoostConfig.get());
        HardwareInfo.start();
        MobileScreens.register();
        HudScreens.register();
        // The numbers are default key codes read as KEYSYM; players can rebind them in Controls.
        menuKey = KeyMappingHelper.registerKeyMapping(key("menu", 297));
        presetKey = KeyMappingHelper.registerKeyMapping(key("preset", 298));
        screenshotKey = KeyMappingHelper.registerKeyMapping(key("screenshot", 296));
        hudKey = KeyMappingHelper.registerKeyMapping(key("hud", 295));
        hudEditorKey = KeyMappingHelper.registerKeyMapping(key("hud_editor", 344));
        // Music player + global media controls, all rebindable in Controls.
        musicKey = KeyMappingHelper.registerKeyMapping(musicKey("music_player", 78));
        // Passing the unknown key's value leaves these bindings unbound until the player assigns
        // them.
        musicToggleKey = KeyMappingHelper.registerKeyMapping(musicKey("music_toggle", InputConstants.UNKNOWN.getValue()));
        musicNextKey = KeyMappingHelper.registerKeyMapping(musicKey("music_next", InputConstants.UNKNOWN.getValue()));
        musicPrevKey = KeyMappingHelper.registerKeyMapping(musicKey("music_previous", InputConstants.UNKNOWN.getValue()));
        musicUpKey = KeyMappingHelper.registerKeyMapping(musicKey("music_volume_up", InputConstants.UNKNOWN.getValue()));
        musicDownKey = KeyMappingHelper.registerKeyMapping(musicKey("music_volume_down", InputConstants.UNKNOWN.getValue()));
        musicLikeKey = KeyMappingHelper.registerKeyMapping(musicKey("music_like", InputConstants.UNKNOWN.getValue()));
        musicShuffleKey = KeyMappingHelper.registerKeyMapping(musicKey("music_shuffle", InputConstants.UNKNOWN.getValue()));
        musicRepeatKey = KeyMappingHelper.registerKeyMapping(musicKey("music_repeat", InputConstants.UNKNOWN.getValue()));
        lyricsToggleKey = KeyMappingHelper.registerKeyMapping(musicKey("lyrics_toggle", InputConstants.UNKNOWN.getValue()));
        lyricsStyleKey = KeyMappingHelper.registerKeyMapping(musicKey("lyrics_style", InputConstants.UNKNOWN.getValue()));
        topBarKey = KeyMappingHelper.registerKeyMapping(musicKey("topbar_toggle", InputConstants.UNKNOWN.getValue()));

        // Each addLast appends to the end of the HUD layer list, so these draw in registration
        // order: music overlay, then toast, then the performance HUD on top.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "music_overlay"), MusicOverlay::render);
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "music_toast"), MusicDraw::toast);
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "hud"), PerfHud::render);

        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        // mc.execute schedules onJoin on the client thread, so world setup never runs on the
        // network thread that fires JOIN.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, mc) -> mc.execute(this::onJoin));
        // Disconnect tears down with shader reload allowed, then clears shared skins for the
        // session that just ended.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, mc) -> mc.execute(() -> {
                    onLeave(true);
                    SharedSkins.clear(mc);
                }));
        // On shutdown, onLeave is told not to reload shaders; if a disconnect already ran
        // teardown, onLeave returns at once and only Music.shutdown still runs.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            onLeave(false);
            Music.shutdown();
        });
        // These three listeners run once the client has started, when the saved key bindings and
        // game options are in place to inspect and repair.
        ClientLifecycleEvents.CLIENT_STARTED.register(Music::restoreGameMusic);
        ClientLifecycleEvents.CLIENT_STARTED.register(SelneFenBoost::repairKeys);
        ClientLifecycleEvents.CLIENT_STARTED.register(SelneFenBoost::fixAfkLimit);

        // A new stutter-log session starts once per launch; arming and disarming happen per world
        // in onJoin and onLeave.
        StutterLog.newSession();
        LOG.info("SelneFen Boost ready{}", Glint.MOBILE ? " (Glint Mobile)" : "");
    }

    /**
     * Resets Boost key bindings that were saved with an invalid negative key code
     * (other than the regular "unknown" key) back to unbound.
     */
    private static void repairKeys(Minecraft mc) {
        // Collects changes so the key lookup is rebuilt and options are saved once, not once per
        // broken binding.
        boolean changed = false;
        for (KeyMapping k : new KeyMapping[] {
                musicKey, musicToggleKey, musicNextKey, musicPrevKey, musicUpKey,
                musicDownKey, musicLikeKey, musicShuffleKey, musicRepeatKey,
                lyricsToggleKey, lyricsStyleKey, topBarKey,
                menuKey, presetKey, screenshotKey, hudKey, hudEditorKey }) {
            if (k == null) continue;
            // Re-parses the saved string; a binding is reset only when it has the unknown key's
            // type and a negative value other than the unknown key's own value, so plain unbound
            // keys pass untouched.
            InputConstants.Key key = InputConstants.getKey(k.saveString());
            if (key.getType() == InputConstants.UNKNOWN.getType()
                    && key.getValue() < 0 && key.getValue() != InputConstants.UNKNOWN.getValue()) {
                k.setKey(InputConstants.UNKNOWN);
                changed = true;
            }
        }
        if (changed) {
            // Rebuilds the key lookup so the cleared bindings stop matching, then persists them.
            KeyMapping.resetMapping();
            mc.options.save();
            LOG.info("Repaired Glint key bindings saved by an older version");
        }
    }

    /**
     * One-time: on desktop, switches an inactivity FPS limit of {@code AFK} to
     * {@code MINIMIZED}.
     */
    public static void fixAfkLimit(Minecraft mc) {
        BoostConfig cfg = BoostConfig.get();
        // The persisted flag makes this a no-op on every later start.
        if (cfg.afkLimitFixed) return;
        // The flag is set before the check, so mobile clients and desktop limits other than AFK
        // are marked done too. The save at the end always saves it.
        cfg.afkLimitFixed = true; // only once — respect a deliberate choice afterwards
        if (!Glint.MOBILE && mc.options.inactivityFpsLimit().get() == InactivityFpsLimit.AFK) {
            mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
            // The inactivity limit lives in game options, so those are saved separately from the
            // Boost config.
            mc.options.save();
            LOG.info("Inactivity FPS limit changed from AFK to Minimized (no more FPS drops when standing still)");
        }
        cfg.save();
    }

    private static final KeyMapping.Category MUSIC_CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath(MOD_ID, "music"));

    // Music bindings live in their own category.
    private static KeyMapping musicKey(String name, int glfwKey) {
        // KEYSYM makes the int a keyboard key code.
        return new KeyMapping("key.liteglowboost." + name, InputConstants.Type.KEYSYM,
                glfwKey, MUSIC_CATEGORY);
    }

    private static KeyMapping key(String name, int glfwKey) {
        return new KeyMapping("key.liteglowboost." + name, InputConstants.Type.KEYSYM,
                glfwKey, CATEGORY);
    }

    private void onJoin() {
        // A second join while already in a world returns here, so monitors and the HUD are not
        // reset mid-session.
        if (inWorld) return;
        inWorld = true;
        HardwareInfo.readGpu();
        IrisBridge.invalidate();
        FrameMonitor.reset();
        PerfHud.reset();
        StutterLog.arm();
        AdaptiveController.onJoin();
        AutoSetup.onJoin();
        ThermalGovernor.reset();
        Benchmark.onJoin();
    }

    private void onLeave(boolean canReloadShaders) {
        // Doing nothing when not in a world keeps shutdown after a disconnect from repeating
        // teardown.
        if (!inWorld) return;
        inWorld = false;
        Benchmark.onLeave();
        StutterLog.disarm();
        ScreenshotMode.disable(canReloadShaders);
        AutoSetup.onLeave();
        AdaptiveController.onLeave();
        // Both the game options and the Boost config are saved on every leave.
        Minecraft.getInstance().options.save();
        BoostConfig.get().save();
    }

    private void tick(Minecraft mc) {
        // Keys, the FPS benchmark, the FPS cap and mobile signals run every tick.
        handleKeys(mc);
        FpsBenchmark.tick(mc);
        FpsCap.update(mc);
        MobileSignals.tick(mc);
        // Everything below runs once per second (every 20 ticks).
        if (++ticks % 20 != 0) return;
        // These polls run in menus too, before the level check.
        StutterLog.sampleGc();
        CustomSkin.poll(mc);
        SharedSkins.poll(mc);
        GlintHost.poll(mc);
        // World-dependent work is skipped while no level is loaded.
        if (mc.level == null) return;
        // inGame is true only with the window focused, no screen open and the game not paused;
        // AutoSetup and AdaptiveController receive it.
        boolean inGame = mc.isWindowActive() && mc.gui.screen() == null && !mc.isPaused();
        ThermalGovernor.secondTick();
        Benchmark.secondTick(mc);
        AutoSetup.secondTick(inGame, mc.getFps());
        AdaptiveController.secondTick(mc, inGame);
        Music.secondTick(mc);
    }

    private void handleKeys(Minecraft mc) {
        // The HUD editor and the music player only open when no other screen is shown.
        while (hudEditorKey.consumeClick()) {
            if (mc.gui.screen() == null && mc.level != null) {
                mc.gui.setScreen(new HudEditorScreen((Screen) null));
            }
        }
        while (musicKey.consumeClick()) {
            if (mc.gui.screen() == null) mc.gui.setScreen(new MusicScreen(null));
        }
        // Media controls work regardless of the open screen.
        while (musicToggleKey.consumeClick()) Music.toggle();
        while (musicNextKey.consumeClick()) Music.next();
        while (musicPrevKey.consumeClick()) Music.previous();
        while (musicUpKey.consumeClick()) Music.volumeBy(0.05F);
        while (musicDownKey.consumeClick()) Music.volumeBy(-0.05F);
        while (musicLikeKey.consumeClick()) Spotify.like();
        while (musicShuffleKey.consumeClick()) Music.shuffle();
        while (musicRepeatKey.consumeClick()) Music.repeat();
        while (lyricsToggleKey.consumeClick()) { BoostConfig c = BoostConfig.get(); c.lyrics = !c.lyrics; c.save(); }
        // Style cycles 0, 1, 2 and wraps: from 2, (2 + 1) % 3 gives 0; picking a style also turns
        // lyrics on.
        while (lyricsStyleKey.consumeClick()) { BoostConfig c = BoostConfig.get(); c.lyricsStyle = (c.lyricsStyle + 1) % 3; c.lyrics = true; c.save(); }
        while (topBarKey.consumeClick()) { BoostConfig c = BoostConfig.get(); c.topBar = !c.topBar; c.save(); }
        while (menuKey.consumeClick()) {
            // Opens over any screen, passing the current one as the parent.
            mc.gui.setScreen(new BoostScreen(mc.gui.screen()));
        }
        while (hudKey.consumeClick()) {
            // Inside the HUD editor or arrange screen the key toggles the edited layout;
            // otherwise it flips the global HUD switch.
            HudEditSession draft = mc.gui.screen() instanceof HudEditorScreen editor ? editor.session()
                    : mc.gui.screen() instanceof HudArrangeScreen arrange ? arrange.session() : null;
            if (draft != null) {
                // The draft is checkpointed before its enabled flag flips, and the saved config
                // stays untouched while editing.
                draft.checkpoint();
                draft.enabled = !draft.enabled;
            } else {
                BoostConfig cfg = BoostConfig.get();
                cfg.hud = !cfg.hud;
                cfg.save();
            }
        }
        while (screenshotKey.consumeClick()) {
            ScreenshotMode.toggle();
        }
        while (presetKey.consumeClick()) {
            cyclePreset();
        }
    }

    /** Steps to the next preset of the active shader pack. */
    private static void cyclePreset() {
        // An empty list is handled by the message below, so the modulo that follows never divides
        // by zero.
        List<String> presets = IrisBridge.presets();
        if (presets.isEmpty()) {
            // The message tells apart Iris not being loaded from a pack without presets.
            Messages.actionBar(IrisBridge.irisLoaded()
                    ? "No shader pack with presets is active"
                    : "Shader presets need Iris");
            return;
        }
        // indexOf gives -1 when the current preset is not in the list, so (i + 1) becomes 0 and
        // the first preset is chosen; with three presets and the current at index 2, the step
        // wraps to index 0.
        int i = presets.indexOf(Tuner.currentShaderPreset());
        String next = presets.get((i + 1) % presets.size());
        // The action bar reports whether applying the preset succeeded.
        if (Tuner.applyShaderPreset(next)) {
            Messages.actionBar("Shader preset: " + next + "  (F9 for next)");
        } else {
            Messages.actionBar("Could not switch the shader preset");
        }
    }
}
