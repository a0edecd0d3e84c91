package dev.selnefen.boost.tuning;

import dev.selnefen.boost.config.BoostConfig;
import dev.selnefen.boost.shader.IrisBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.server.level.ParticleStatus;

/**
 * Writes the vanilla options that the profile, the adaptive controller and the shader-preset keys change.
 */
public final class Tuner {

	/** Tier-indexed settings, TOASTER first (see {@link #applyProfile()}). */
	private static final int[] RENDER = {6, 8, 12, 16};
	private static final int[] SIMULATION = {5, 6, 8, 10};
	private static final int[] BIOME_BLEND = {0, 1, 2, 3};
	private static final int[] MIPMAPS = {0, 2, 4, 4};
	private static final double[] ENTITY = {0.5, 0.75, 1.0, 1.0};
	private static final ParticleStatus[] PARTICLES = {ParticleStatus.MINIMAL, ParticleStatus.DECREASED, ParticleStatus.ALL, ParticleStatus.ALL};

	/** The options adaptive tuning changes; a snapshot that differs from the last one written means a manual change. */
	public record Snapshot(int renderDistance, ParticleStatus particles, double entityDistance) {

		public static Snapshot take() {
			Options o = Minecraft.getInstance().options;
			return new Snapshot(o.renderDistance().get(), o.particles().get(), o.entityDistanceScaling().get());
		}

		public void restore() {
			Options o = Minecraft.getInstance().options;
			setRenderDistance(renderDistance);
			o.particles().set(particles);
			o.entityDistanceScaling().set(entityDistance);
		}
	}

	/** Only writes a changed distance, since every write makes the game rebuild its chunks. */
	public static void setRenderDistance(int chunks) {
		OptionInstance<Integer> option = Minecraft.getInstance().options.renderDistance();
		if (option.get() != chunks) {
			option.set(chunks);
		}
	}

	public static int renderDistance() {
		return Minecraft.getInstance().options.renderDistance().get();
	}

	/** Quality settings of the PC's tier, moved one tier lighter (Max FPS) or nicer (Pretty) by the profile. */
	public static void applyProfile() {
		BoostConfig cfg = BoostConfig.get();
		int t = cfg.tier.shift(cfg.profile.shift).ordinal();
		Options o = Minecraft.getInstance().options;
		setRenderDistance(RENDER[t]);
		o.simulationDistance().set(SIMULATION[t]);
		o.particles().set(PARTICLES[t]);
		o.entityDistanceScaling().set(ENTITY[t]);
		o.biomeBlendRadius().set(BIOME_BLEND[t]);
		o.mipmapLevels().set(MIPMAPS[t]);
		// Smooth lighting from LOW up; shadows and fancy leaves from MEDIUM up.
		o.ambientOcclusion().set(t >= 1);
		o.entityShadows().set(t >= 2);
		o.cutoutLeaves().set(t >= 2);
		o.save();
	}

	/** The active pack's preset that best matches its options file, or "" when there is none. */
	public static String currentShaderPreset() {
		return IrisBridge.detectPreset().orElse("");
	}

	/** Writes the preset into the pack's options and reloads Iris; false when that failed. */
	public static boolean applyShaderPreset(String name) {
		return IrisBridge.applyPreset(name, true);
	}

	private Tuner() {}
}
