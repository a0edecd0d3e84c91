// Stand-in for Minecraft 26.3's GameRenderer: draws each frame (world, post effects, HUD, open screen) into the window's image.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public class GameRenderer {
    public int lastLevelWidth;
    public int lastLevelHeight;
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private BufferedImage frame;

    public GameRenderer(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new TextureTarget("Main", width, height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        this.frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public void resize(int width, int height) {
        mainRenderTarget.resize(width, height);
        frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /** The last finished frame. */
    public BufferedImage frame() {
        return frame;
    }

    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        Arrays.fill(((DataBufferInt) frame.getRaster().getDataBuffer()).getData(), 0);
        if (minecraft.level != null) {
            renderLevel(deltaTracker);
            applyPostEffects();
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(frame, minecraft.getWindow().getGuiScale());
        if (minecraft.level != null) minecraft.gui.hud.render(graphics, deltaTracker);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, (int) minecraft.mouseHandler.guiX(),
                    (int) minecraft.mouseHandler.guiY(), deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    /** Draws the world into the main target; records the size it drew at. */
    public void renderLevel(DeltaTracker deltaTracker) {
        lastLevelWidth = mainRenderTarget.width;
        lastLevelHeight = mainRenderTarget.height;
        minecraft.levelRenderer.renderLevel(frame, minecraft.level, minecraft.player,
                deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    /** No post-effect chain (such as a spectator view shader) is ever active in the stand-in. */
    private void applyPostEffects() {
    }
}
