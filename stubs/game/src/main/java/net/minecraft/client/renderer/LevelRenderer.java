// Stand-in for Minecraft 26.3's LevelRenderer: paints a plain world backdrop (sky and ground) and owns the entity-outline target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Paints only two flat colour bands, sky and ground, split at a horizon that moves with pitch,
 * where the game draws real terrain and entities; resize touches only the outline target.
 */
public class LevelRenderer {
    private RenderTarget entityOutlineTarget;

    public LevelRenderer(int width, int height) {
        entityOutlineTarget = new TextureTarget("Entity Outline", width, height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
    }

    public void resize(int width, int height) {
        entityOutlineTarget.resize(width, height);
    }

    /** Sky (day or night by the clock) above a horizon that follows the camera pitch, ground below; colours by dimension. */
    public void renderLevel(BufferedImage canvas, ClientLevel level, LocalPlayer player, float partialTick) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        float pitch = player == null ? 0 : player.getViewXRot(partialTick);
        int horizon = Math.max(0, Math.min(h, h / 2 - Math.round(pitch / 90F * h)));
        boolean day = Math.floorMod(level.getOverworldClockTime(), 24000L) < 12000L;
        String dimension = level.dimension().identifier().getPath();
        Color sky = switch (dimension) {
            case "the_nether" -> new Color(0x330808);
            case "the_end" -> new Color(0x16121E);
            default -> day ? new Color(0x78A7FF) : new Color(0x0A0F2A);
        };
        Color ground = switch (dimension) {
            case "the_nether" -> new Color(0x6E2A24);
            case "the_end" -> new Color(0xDBDC9C);
            default -> new Color(0x5A8F3C);
        };
        Graphics2D g = canvas.createGraphics();
        g.setColor(sky);
        g.fillRect(0, 0, w, horizon);
        g.setColor(ground);
        g.fillRect(0, horizon, w, h - horizon);
        g.dispose();
    }
}
