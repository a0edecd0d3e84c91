package dev.selnefen.boost.tuning;

import dev.selnefen.boost.SelneFenBoost;
import dev.selnefen.boost.Messages;
import dev.selnefen.boost.adaptive.AdaptiveController;
import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.shader.IrisBridge;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.server.level.ParticleStatus;

/**
 * One-click FPS mode: changes a known set of vanilla options, the render scale, the frame limit and the Iris
 * shader pack at once, and Undo restores what was there before.
 */
public final class Turbo {

	/** Bundled with the mod; installed only when Turbo actually uses it. */
	public static final String PACK = "SelneFen-Turbo-1.1.zip";

	/** Highest render scale Turbo allows. */
	public static final int SCALE = 70;

	/**
	 * Snapshot of everything Turbo changed, kept in the config until Turbo is turned off.
	 */
	public record Backup(
			int renderDistance,
			int simulationDistance,
			ParticleStatus particles,
			double entityDistance,
			int biomeBlend,
			boolean entityShadows,
			CloudStatus clouds,
			boolean smoothLighting,
			int mipmaps,
			boolean cutoutLeaves,
			boolean improvedTransparency,
			double fadeIn,
			int menuBlur,
			boolean vsync,
			int framerateLimit,
			int renderScale,
			// The Iris shader pack and its on/off state before Turbo, so Undo can put them back.
			String shaderPack,
			boolean shadersOn) {}

	public static boolean active() {
		// Turbo's on/off state is only whether a backup exists in the config.
		return BoostConfig.get().turboBackup != null;
	}

	public static void toggle() {
		if (active()) {
			disable();
		} else {
			enable();
		}
	}

	public static void enable() {
		BoostConfig cfg = BoostConfig.get();
		if (cfg.turboBackup != null) {
			return; // already on - never back up twice
		}
		Minecraft mc = Minecraft.getInstance();
		Options o = mc.options;
		// Stop the adaptive controller first so the backup holds the player's own settings.
		AdaptiveController.onLeave();

		// Captured before any change below, so it describes the player's settings.
		boolean shadersOn = IrisBridge.shadersEnabled();
		cfg.turboBackup = new Backup(
				o.renderDistance().get(),
				o.simulationDistance().get(),
				o.particles().get(),
				o.entityDistanceScaling().get(),
				o.biomeBlendRadius().get(),
				o.entityShadows().get(),
				o.cloudStatus().get(),
				o.ambientOcclusion().get(),
				o.mipmapLevels().get(),
				o.cutoutLeaves().get(),
				o.improvedTransparency().get(),
				o.chunkSectionFadeInTime().get(),
				o.menuBackgroundBlurriness().get(),
				o.enableVsync().get(),
				o.framerateLimit().get(),
				cfg.renderScale,
				IrisBridge.configuredPack().orElse(null),
				shadersOn);
		// Save the backup before any option is changed.
		cfg.save();

		// Distances and entity scaling only ever go down: a player at render distance 4 stays at
		// 4.
		Tuner.setRenderDistance(Math.min(o.renderDistance().get(), 6));
		set(o.simulationDistance(), Math.min(o.simulationDistance().get(), 5));
		set(o.particles(), ParticleStatus.MINIMAL);
		set(o.entityDistanceScaling(), Math.min(o.entityDistanceScaling().get(), 0.5));
		set(o.biomeBlendRadius(), 0);
		set(o.entityShadows(), false);
		set(o.cloudStatus(), CloudStatus.OFF);
		set(o.ambientOcclusion(), false);
		set(o.mipmapLevels(), 0);
		set(o.cutoutLeaves(), false);
		set(o.improvedTransparency(), false);
		set(o.chunkSectionFadeInTime(), 0.0);
		set(o.menuBackgroundBlurriness(), 0);
		set(o.enableVsync(), false);
		set(o.framerateLimit(), 260);
		// Turbo never raises the render scale.
		cfg.renderScale = Math.min(cfg.renderScale, SCALE);
		// Both stores are saved so the lowered options and the clamped render scale persist
		// together.
		o.save();
		cfg.save();
		// Restart the adaptive controller against the new settings when in a world.
		if (mc.level != null) {
			AdaptiveController.onJoin();
		}

		String shader = "";
		// The pack is only touched when shaders were on. If install or setPack fails, shader stays
		// empty and the message leaves it out.
		if (shadersOn) {
			if (cfg.turboShadersOff) {
				IrisBridge.setPack(null, false);
				shader = ", shaders off";
			} else if (IrisBridge.installBundledPack(PACK)
					&& IrisBridge.setPack(PACK, true)) {
				shader = ", SelneFen Turbo shaders";
			}
		}
		SelneFenBoost.LOG.info("Turbo mode on");
		// effectivePct, not cfg.renderScale: the adaptive clamp or screenshot mode can make it
		// differ from SCALE.
		Messages.chat("Turbo mode ON: render scale " + RenderScale.effectivePct() + "%" + shader
				+ ", light settings. Press Undo Turbo in F8 to get your own settings back.");
	}

	public static void disable() {
		BoostConfig cfg = BoostConfig.get();
		Backup b = cfg.turboBackup;
		if (b == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		Options o = mc.options;
		// As in enable(), stop the adaptive controller before touching the options.
		AdaptiveController.onLeave();

		Tuner.setRenderDistance(b.renderDistance());
		set(o.simulationDistance(), b.simulationDistance());
		// A null enum in the backup leaves the current option as it is.
		if (b.particles() != null) {
			set(o.particles(), b.particles());
		}
		set(o.entityDistanceScaling(), b.entityDistance());
		set(o.biomeBlendRadius(), b.biomeBlend());
		set(o.entityShadows(), b.entityShadows());
		if (b.clouds() != null) {
			set(o.cloudStatus(), b.clouds());
		}
		set(o.ambientOcclusion(), b.smoothLighting());
		set(o.mipmapLevels(), b.mipmaps());
		set(o.cutoutLeaves(), b.cutoutLeaves());
		set(o.improvedTransparency(), b.improvedTransparency());
		set(o.chunkSectionFadeInTime(), b.fadeIn());
		set(o.menuBackgroundBlurriness(), b.menuBlur());
		set(o.enableVsync(), b.vsync());
		set(o.framerateLimit(), b.framerateLimit());
		cfg.renderScale = b.renderScale();
		// Cleared before saving, so the persisted config no longer reports Turbo as active.
		cfg.turboBackup = null;
		o.save();
		cfg.save();
		// Restart the adaptive controller against the restored settings when in a world.
		if (mc.level != null) {
			AdaptiveController.onJoin();
		}

		// Put the player's shader pack and on/off state back if they differ from what is set now.
		boolean nowOn = IrisBridge.shadersEnabled();
		String nowPack = IrisBridge.configuredPack().orElse(null);
		// A backup with no pack never counts as a pack change; then only the on/off state can
		// trigger a restore.
		boolean packChanged = b.shaderPack() != null && !b.shaderPack().equals(nowPack);
		// Skipped entirely when Iris is not loaded.
		if (IrisBridge.irisLoaded() && (nowOn != b.shadersOn() || packChanged)) {
			IrisBridge.setPack(b.shaderPack(), b.shadersOn());
		}
		SelneFenBoost.LOG.info("Turbo mode off - settings restored");
		Messages.chat("Turbo mode OFF: your own settings are back.");
	}

	/** Only sets an option whose value actually changes; failures are logged. */
	private static <T> void set(OptionInstance<T> option, T value) {
		try {
			// Unchanged values are not written. A null value throws inside the try and is only
			// logged, like any other failure, so one bad option never stops the rest.
			if (!value.equals(option.get())) {
				option.set(value);
			}
		} catch (RuntimeException e) {
			SelneFenBoost.LOG.warn("Turbo could not set an option", e);
		}
	}

	private Turbo() {}
}
